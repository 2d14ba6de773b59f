package com.dalmelia.learn.loginmodule.utils.photo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Picture loading helpers.
 */
public class MyTool {

    /** Longest side of a picture loaded for the avatar. */
    public static final int MAX_SIDE = 700;

    /**
     * The picture at path, scaled down by powers of two until its longest side is at most MAX_SIDE
     * (null when it cannot be read).
     */
    public static Bitmap smallImageFromFile(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        int longest = Math.max(bounds.outWidth, bounds.outHeight);
        int sample = 1;
        while (longest > 0 && longest / sample > MAX_SIDE) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}

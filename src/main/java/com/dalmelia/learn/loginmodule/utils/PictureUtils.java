/*
 * Crops a bitmap to a circular avatar: the largest centred square is drawn through a filled circle
 * mask onto a new, transparent ARGB bitmap.
 */
package com.dalmelia.learn.loginmodule.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Picture helpers for the avatar.
 */
public class PictureUtils {

    /**
     * The largest centred circle of bitmap, transparent around it (null for null).
     */
    public static Bitmap toRoundBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // For a 400x300 bitmap, side is 300, left is (400-300)/2 = 50 and top is 0, so columns 50
        // to 349 are kept.
        int side = Math.min(width, height);
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        Bitmap output = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect src = new Rect(left, top, left + side, top + side);
        Rect dst = new Rect(0, 0, side, side);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawOval(new RectF(dst), paint);
        // SRC_IN keeps source pixels only where the opaque oval was drawn, so the corners stay
        // transparent and the oval's own colour never shows.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, src, dst, paint);
        return output;
    }
}

package com.dalmelia.learn.loginmodule.utils.photo;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saving pictures to storage.
 */
public class ImageUtil {

    /**
     * Writes bitmap as a JPEG to path (its folder made when missing); false when nothing was written.
     */
    public static boolean savePicToSdcard(Bitmap bitmap, String path) {
        if (bitmap == null || path == null) {
            return false;
        }
        File file = new File(path);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            return true;
        } catch (IOException e) {
            Log.e("ImageUtil", "cannot save " + path + ": " + e);
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // closed anyway
                }
            }
        }
    }
}

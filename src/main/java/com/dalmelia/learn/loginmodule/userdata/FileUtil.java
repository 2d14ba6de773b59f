/*
 * Offers three small path helpers: create a folder chain, test whether a path exists, and delete a
 * file or a whole folder tree. Each returns false for null input.
 */
package com.dalmelia.learn.loginmodule.userdata;

import java.io.File;

/**
 * File helpers of the module's data folder.
 */
public class FileUtil {

    public static boolean creatDirsIfNeed(String dir) {
        if (dir == null) {
            return false;
        }
        File f = new File(dir);
        // True when the folder already exists or mkdirs creates it; false when the path is an
        // existing file or creation fails.
        return f.isDirectory() || f.mkdirs();
    }

    public static boolean isFileExist(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * Deletes file, or a folder with everything in it.
     */
    public static boolean deleteFiles(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        if (file.isDirectory()) {
            // Children go first because File.delete fails on a non-empty folder; a null list,
            // which listFiles returns on an I/O error, just skips them. The return value reflects
            // only the top-level delete.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFiles(child);
                }
            }
        }
        return file.delete();
    }
}

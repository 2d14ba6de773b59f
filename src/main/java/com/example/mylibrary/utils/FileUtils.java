package com.example.mylibrary.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * File helpers taking plain paths; a null path is treated as a file that does not exist.
 */
public class FileUtils {

    public static boolean isExists(String path) {
        return path != null && new File(path).exists();
    }

    /** Creates the folder and its parents; true when it exists afterwards. */
    public static boolean mkdirs(String path) {
        if (path == null) {
            return false;
        }
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    /** Deletes the file, or the folder with everything in it; true when nothing is left. */
    public static boolean delete(String path) {
        if (path == null) {
            return false;
        }
        return deleteFile(new File(path));
    }

    private static boolean deleteFile(File file) {
        if (!file.exists()) {
            return true;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFile(child);
                }
            }
        }
        return file.delete();
    }

    /**
     * Paths of the files directly in the folder (sub-folders not counted); empty when it does not
     * exist or is a file.
     */
    public static List<String> getFolderSizeList(File folder) {
        List<String> files = new ArrayList<>();
        if (folder == null || !folder.exists()) {
            return files;
        }
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isFile()) {
                    files.add(child.getAbsolutePath());
                }
            }
        }
        return files;
    }

    /** Writes data to path, replacing it, creating its folder first; true on success. */
    public static boolean writeByteToFile(String path, byte[] data) {
        if (path == null || data == null) {
            return false;
        }
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            return false;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(data);
            out.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}

package com.example.mylibrary.DownLoadUtils;

import android.content.Context;

import org.wlf.filedownloader.FileDownloader;

/**
 * Sets up the shared downloader once: its default folder and how many files download at once.
 */
public class DownloadUtil {
    private static DownloadUtil instance;

    private DownloadUtil(Context context, String downloadDir, int downloadTaskSize) {
        FileDownloader.init(context, downloadDir, downloadTaskSize);
    }

    public static synchronized DownloadUtil getInstance(Context context, String downloadDir, int downloadTaskSize) {
        if (instance == null) {
            instance = new DownloadUtil(context, downloadDir, downloadTaskSize);
        }
        return instance;
    }
}

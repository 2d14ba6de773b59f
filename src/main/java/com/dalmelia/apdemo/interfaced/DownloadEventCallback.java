package com.dalmelia.apdemo.interfaced;

/**
 * Progress of a DownLoadTask, called on the download thread.
 */
public interface DownloadEventCallback {
    void onStart();

    /** Percent done, 0 to 100. */
    void onProgress(int progress);

    /** One of DownLoadTask's ERROR_ codes. */
    void onError(int errorCode);

    /** The file is saved and its CRC matches; savePath is its full path. */
    void onSuccess(String savePath);
}

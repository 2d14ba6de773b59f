// Stands for the FileDownloader library's (org.wlf.filedownloader) listener to a URL check before download.
package org.wlf.filedownloader.listener;

public interface OnDetectBigUrlFileListener {

    /** The URL is unknown to the downloader; fileSize is -1 when the server gave no length. */
    void onDetectNewDownloadFile(String url, String fileName, String saveDir, long fileSize);

    /** The downloader already holds a record of the URL. */
    void onDetectUrlFileExist(String url);

    void onDetectUrlFileFailed(String url, DetectBigUrlFileFailReason failReason);

    class DetectBigUrlFileFailReason extends Exception {
        public DetectBigUrlFileFailReason(String message, Throwable cause) {
            super(message, cause);
        }
    }
}

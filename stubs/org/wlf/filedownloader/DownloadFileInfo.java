// Stands for the FileDownloader library's (org.wlf.filedownloader) record of one download.
package org.wlf.filedownloader;

import java.io.File;

/**
 * One download known to {@link FileDownloader}, keyed by its URL. getStatus() gives the numbers of
 * FileDownloader's STATUS_ constants (5 completed, 8 completed but the saved file is gone).
 */
public class DownloadFileInfo {
    private final String url;
    private volatile String fileDir;
    private volatile String fileName;
    private volatile int status;
    private volatile long fileSize = -1;
    private volatile long downloadedSize;

    DownloadFileInfo(String url, String fileDir, String fileName) {
        this.url = url;
        this.fileDir = fileDir;
        this.fileName = fileName;
    }

    /** A copy as it is now, handed to listeners so later changes do not show through. */
    DownloadFileInfo snapshot() {
        DownloadFileInfo copy = new DownloadFileInfo(url, fileDir, fileName);
        copy.status = status;
        copy.fileSize = fileSize;
        copy.downloadedSize = downloadedSize;
        return copy;
    }

    public String getUrl() {
        return url;
    }

    public String getFileName() {
        return fileName;
    }

    /** Full path of the saved file: the folder given when the download was created, then the name. */
    public String getFilePath() {
        if (fileDir == null || fileName == null) {
            return null;
        }
        return new File(fileDir, fileName).getAbsolutePath();
    }

    public int getStatus() {
        return status;
    }

    /** Total size in bytes as the server gave it, -1 while unknown. */
    public long getFileSizeLong() {
        return fileSize;
    }

    public long getDownloadedSizeLong() {
        return downloadedSize;
    }

    String getFileDir() {
        return fileDir;
    }

    void setFileDir(String fileDir) {
        this.fileDir = fileDir;
    }

    void setFileName(String fileName) {
        this.fileName = fileName;
    }

    void setStatus(int status) {
        this.status = status;
    }

    void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    void setDownloadedSize(long downloadedSize) {
        this.downloadedSize = downloadedSize;
    }

    @Override
    public String toString() {
        return "DownloadFileInfo{url=" + url + ", path=" + getFilePath() + ", status=" + status
                + ", downloaded=" + downloadedSize + "/" + fileSize + "}";
    }
}

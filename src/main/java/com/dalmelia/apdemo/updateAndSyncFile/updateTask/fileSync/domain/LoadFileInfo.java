package com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.domain;

/**
 * One media file of a sync: where it was downloaded from and to, and its DownLoadStatus value.
 */
public class LoadFileInfo {
    private String FilePath;
    private String FileName;
    private String Uri;
    private int status;

    public String getFilePath() {
        return FilePath;
    }

    public void setFilePath(String filePath) {
        FilePath = filePath;
    }

    public String getFileName() {
        return FileName;
    }

    public void setFileName(String fileName) {
        FileName = fileName;
    }

    public String getUri() {
        return Uri;
    }

    public void setUri(String uri) {
        Uri = uri;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}

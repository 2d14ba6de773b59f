// Stands for the FileDownloader library's (org.wlf.filedownloader) listener to created, updated and deleted download records.
package org.wlf.filedownloader.listener;

import org.wlf.filedownloader.DownloadFileInfo;

public interface OnDownloadFileChangeListener {

    void onDownloadFileCreated(DownloadFileInfo downloadFileInfo);

    void onDownloadFileUpdated(DownloadFileInfo downloadFileInfo, Type type);

    void onDownloadFileDeleted(DownloadFileInfo downloadFileInfo);

    /**
     * What changed in an updated record.
     */
    enum Type {
        DOWNLOAD_STATUS, DOWNLOADED_SIZE, SAVE_DIR, SAVE_FILE_NAME, OTHER
    }
}

/*
 * A started service that listens to FileDownloader for as long as it exists: onCreate registers it
 * for status and file-change events, and onDestroy removes both registrations and pauses all
 * downloads. Most callbacks only log the file's status and name. A completed file with status 8 is
 * downloaded again through DownLoadUtils.statrLoad, and any other completed file is handed to
 * SetFileAsync on a background pool. A failure whose reason matches none of the listed types also
 * restarts the download by URL.
 */
package com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.view.View;

import com.dalmelia.apdemo.updateAndSyncFile.utils.DownLoadUtils;
import com.dalmelia.apdemo.util.LogMgr;

import org.wlf.filedownloader.DownloadFileInfo;
import org.wlf.filedownloader.FileDownloader;
import org.wlf.filedownloader.listener.OnDownloadFileChangeListener;
import org.wlf.filedownloader.listener.OnFileDownloadStatusListener;
import org.wlf.filedownloader.listener.OnRetryableFileDownloadStatusListener;

public class DownLoadService extends Service implements OnRetryableFileDownloadStatusListener, OnDownloadFileChangeListener {

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // With null returned, clients cannot bind, so the service works only as a started service.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registering here and unregistering in onDestroy keeps this service on the library's
        // listener lists only while the service exists.
        FileDownloader.registerDownloadStatusListener(this);
        FileDownloader.registerDownloadFileChangeListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FileDownloader.unregisterDownloadStatusListener(this);
        FileDownloader.pauseAll();
        FileDownloader.unregisterDownloadFileChangeListener(this);
    }


    /**
     * 下载出错需要重试
     *
     * @param downloadFileInfo
     * @param retryTime
     */
    @Override
    public void onFileDownloadStatusRetrying(DownloadFileInfo downloadFileInfo, int retryTime) {
        // The library calls this with the retry count; here the attempt is only logged.
        LogMgr.d("---service-->" + downloadFileInfo.getStatus() + "---filename" + downloadFileInfo.getFileName()+"下载失败重新下");
    }

    /**
     * 等待下载
     *
     * @param downloadFileInfo
     */
    @Override
    public void onFileDownloadStatusWaiting(DownloadFileInfo downloadFileInfo) {
        LogMgr.d("---service-等待下载->" + downloadFileInfo.getStatus() + "---filename" + downloadFileInfo.getFileName());
    }

    /**
     * 准备中
     *
     * @param downloadFileInfo
     */
    @Override
    public void onFileDownloadStatusPreparing(DownloadFileInfo downloadFileInfo) {
        LogMgr.d("---service-准备中->" + downloadFileInfo.getStatus() + "---filename" + downloadFileInfo.getFileName());
    }

    /**
     * 已准备好
     *
     * @param downloadFileInfo
     */
    @Override
    public void onFileDownloadStatusPrepared(DownloadFileInfo downloadFileInfo) {
        LogMgr.d("---service-已准备好->" + downloadFileInfo.getStatus() + "---filename" + downloadFileInfo.getFileName());
    }

    /**
     * 正在下载，记录下载进度
     *
     * @param downloadFileInfo
     * @param downloadSpeed
     * @param remainingTime
     */
    @Override
    public void onFileDownloadStatusDownloading(DownloadFileInfo downloadFileInfo, float downloadSpeed, long remainingTime) {
        // Both sizes are bytes divided by 1024 twice, so the units cancel in the ratio: 5 MiB
        // downloaded of 20 MiB gives 25. A file size of 0 makes the quotient infinite or NaN,
        // which is only logged.
        double downSize = downloadFileInfo.getDownloadedSizeLong() / 1024f / 1024f;
        double allSize = downloadFileInfo.getFileSizeLong() / 1024f / 1024f;
        double progress = (downSize / allSize) * 100;

        LogMgr.d("-6-max--->-11--Progress" + progress + "---filename" + downloadFileInfo.getFileName());
    }

    /**
     * 下载已被暂停
     *
     * @param downloadFileInfo
     */
    @Override
    public void onFileDownloadStatusPaused(DownloadFileInfo downloadFileInfo) {
        LogMgr.d("-----下载已被暂停---");
    }

    /**
     * 下载完成
     *
     * @param downloadFileInfo
     */
    @Override
    public void onFileDownloadStatusCompleted(final DownloadFileInfo downloadFileInfo) {
        LogMgr.d("---service-成功->" + downloadFileInfo.getStatus() + "---filename" + downloadFileInfo.getFileName());
        //状态为8时重新开始下载
        if (downloadFileInfo.getStatus() == 8) {
            DownLoadUtils.statrLoad(downloadFileInfo.getUrl(), null, null);
        } else {
            // Every other completion hands the file info to SetFileAsync on AsyncTask's shared
            // pool.
            new SetFileAsync(downloadFileInfo).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * 下载失败
     *
     * @param url
     * @param downloadFileInfo
     * @param failReason
     */
    @Override
    public void onFileDownloadStatusFailed(String url, DownloadFileInfo downloadFileInfo, OnFileDownloadStatusListener.FileDownloadStatusFailReason failReason) {
        //downloadFileInfo 可能为空，需要进行判断
        if (downloadFileInfo == null) {
            LogMgr.d("-------下载失败并且 downloadFileInfo为空-----");
        } else {
            LogMgr.d("---service--下载失败了>" + downloadFileInfo.getStatus() + "---filename" + downloadFileInfo.getFileName());
            // 下载失败的类型
            String failType = failReason.getType();
            failReason.getUrl();
            // Illegal URL, full storage, network denied, timeout and missing save file are not
            // retried; only the final else restarts the download.
            if (OnFileDownloadStatusListener.FileDownloadStatusFailReason.TYPE_URL_ILLEGAL.equals(failType)) {
                LogMgr.d("---service-下载失败->" + downloadFileInfo.getStatus() + "---filename" + downloadFileInfo.getFileName());
            } else if (OnFileDownloadStatusListener.FileDownloadStatusFailReason.TYPE_STORAGE_SPACE_IS_FULL.equals(failType)) {
            } else if (OnFileDownloadStatusListener.FileDownloadStatusFailReason.TYPE_NETWORK_DENIED.equals(failType)) {
                LogMgr.d("---service-下载失败->" + downloadFileInfo.getStatus() + "---filename" + downloadFileInfo.getFileName());
            } else if (OnFileDownloadStatusListener.FileDownloadStatusFailReason.TYPE_NETWORK_TIMEOUT.equals(failType)) {

                LogMgr.d("---service-下载失败->" + downloadFileInfo.getStatus() + "---filename" + downloadFileInfo.getFileName());
            } else if (OnFileDownloadStatusListener.FileDownloadStatusFailReason.TYPE_SAVE_FILE_NOT_EXIST.equals(failType)) {
                LogMgr.d("---service-下载失败->" + downloadFileInfo.getStatus() + "---filename" + downloadFileInfo.getFileName());
            } else {
                // 其他原因导致的下载失败，重新开始下载
                DownLoadUtils.statrLoad(downloadFileInfo.getUrl(), null, null);
                LogMgr.d("---service-下载失败- 删除后重新开始>" + downloadFileInfo.getStatus() + "---filename" + downloadFileInfo.getFileName());
            }
            failReason.getCause();
            failReason.getMessage();
        }
    }


    @Override
    public void onDownloadFileCreated(DownloadFileInfo downloadFileInfo) {
        // The three file-change callbacks only log; they arrive through the
        // registerDownloadFileChangeListener call in onCreate.
        LogMgr.d("--- 一个新下载文件被创建");
    }

    @Override
    public void onDownloadFileUpdated(DownloadFileInfo downloadFileInfo, OnDownloadFileChangeListener.Type type) {
        LogMgr.d("--- 一个下载文件被更新");
    }

    @Override
    public void onDownloadFileDeleted(DownloadFileInfo downloadFileInfo) {
        LogMgr.d("--- 一个下载文件被删除" + downloadFileInfo.toString());
    }

    /**
     * An inner class tied to the service instance, holding the completed file's info for its
     * background work.
     */
    class SetFileAsync extends AsyncTask<Void, View, Boolean> {
        DownloadFileInfo downloadFileInfo;

        public SetFileAsync(DownloadFileInfo downloadFileInfo) {
            this.downloadFileInfo = downloadFileInfo;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Boolean b) {
            super.onPostExecute(b);
            // Any result other than Boolean.TRUE, null included, prints the unpack-failure
            // message.
            if (!Boolean.TRUE.equals(b)) {
                System.out.println("----文件下载完成但是解压失败");
            }
        }

    }
}

/*
 * Downloads a file from a URL into a given directory under a given name, using the org.wlf
 * FileDownloader library. statrLoad first makes the directory. It then starts the download
 * directly, except when the library already holds a record for that URL with status 8; that record
 * is deleted first, and the download starts only after the delete succeeds. startDownLoad asks the
 * library to detect the URL and then either creates a new task or resumes the existing one.
 * getDownLoadProgress turns a DownloadFileInfo into a whole percentage.
 */
package com.dalmelia.apdemo.updateAndSyncFile.utils;

import com.dalmelia.apdemo.util.LogMgr;
import com.example.mylibrary.utils.FileUtils;

import org.wlf.filedownloader.DownloadFileInfo;
import org.wlf.filedownloader.FileDownloader;
import org.wlf.filedownloader.listener.OnDeleteDownloadFileListener;
import org.wlf.filedownloader.listener.OnDetectBigUrlFileListener;

/**
 * 下载
 **/
public class DownLoadUtils {
    public static void statrLoad(final String downloadUrl, final String saveDirPath, final String newFileName) {

        // 创建目标目录
        if (!FileUtils.isExists(saveDirPath)) {
            FileUtils.mkdirs(saveDirPath);
        }

        // 将要下载的文件的url转换为该文件对应的DownloadFileInfo
        DownloadFileInfo downloadFileInfo = FileDownloader.getDownloadFile(downloadUrl);
        // A null record means the library has no task for this URL, so the else branch starts one
        // fresh.
        if (null != downloadFileInfo && downloadFileInfo.getStatus() == 8) {
            LogMgr.d("--开始下载--》"+" 一个已下载文件重新开始下载--1-"+saveDirPath+"url-->"+downloadUrl);
            // 删掉旧任务
            FileDownloader.delete(downloadUrl, true, new OnDeleteDownloadFileListener() {
                @Override
                public void onDeleteDownloadFilePrepared(DownloadFileInfo needDelDownloadFileInfo) {
                }

                @Override
                public void onDeleteDownloadFileSuccess(DownloadFileInfo downloadFileInfo) {
                    LogMgr.d("--开始下载--》"+" 一个已下载文件重新开始下载--2-"+saveDirPath+"url-->"+newFileName);
                    // Starting from the delete callback keeps the new download from running before
                    // the old record is gone. If deletion fails, the failure callback does nothing
                    // and no download is started.
                    startDownLoad(downloadUrl, saveDirPath, newFileName);
                }

                @Override
                public void onDeleteDownloadFileFailed(DownloadFileInfo downloadFileInfo, DeleteDownloadFileFailReason failReason) {

                }
            });
        } else {
            LogMgr.d("--开始下载--》"+" 一个新文件开始下载--1-"+saveDirPath+"url-->"+downloadUrl);
            startDownLoad(downloadUrl, saveDirPath, newFileName);
        }
    }

    private static void startDownLoad(String downloadUrl, final String finalSaveDirPath, final String finalNewFileName){
        FileDownloader.detect(downloadUrl, new OnDetectBigUrlFileListener() {
            @Override
            public void onDetectNewDownloadFile(String url, String fileName, String saveDir, long fileSize) {
                LogMgr.d("--开始下载-4-》");
                // The directory and name given to statrLoad override the saveDir and fileName the
                // library detected.
                FileDownloader.createAndStart(url, finalSaveDirPath, finalNewFileName);
            }

            @Override
            public void onDetectUrlFileExist(String url) {
                LogMgr.d("--开始下载-5-》");
                // 继续上次任务
                FileDownloader.start(url);
            }

            @Override
            public void onDetectUrlFileFailed(String url, DetectBigUrlFileFailReason failReason) {
                // Detection failure is only logged; nothing retries.
                LogMgr.d("--开始下载-6-》"+failReason.getMessage());
            }
        });
    }
    /**
     * 获取进度
     * @param downloadFileInfo
     * @return
     */
    public static int getDownLoadProgress(DownloadFileInfo downloadFileInfo){
        double downloadSizeInM = 1.0f * downloadFileInfo.getDownloadedSizeLong() / 1024 / 1024;
        double fileSizeInM = 1.0f * downloadFileInfo.getFileSizeLong() / 1024 / 1024;
        // Both sizes are converted to megabytes before dividing, so the conversion cancels out.
        // The quotient is truncated: 5 MB of 20 MB gives 25, and 19.99 of 20 gives 99.
        return (int) (downloadSizeInM / fileSizeInM * 100);
    }
}

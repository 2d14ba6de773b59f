/*
 * Downloads an update APK on a background thread and installs it when done. The constructor
 * registers the download-status listener and takes the notification title and the file name from
 * the package and the UpdateInfo. run then checks FileDownloader for an existing record of the APK
 * URL. Depending on that record, it deletes and restarts the download, installs at once through
 * the main-thread handler, or starts a new download. Listener callbacks drive a progress
 * notification whose manager and id are static, and completion installs the file. The context must
 * be an Activity, since several paths cast it in order to finish it.
 */
package com.dalmelia.apdemo.updateAndSyncFile.updateTask.appUpdate.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalmelia.apdemo.updateAndSyncFile.task.TaskManager;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.appUpdate.domain.UpdateInfo;
import com.dalmelia.apdemo.updateAndSyncFile.utils.PathUtils;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.Utils;

import org.wlf.filedownloader.DownloadFileInfo;
import org.wlf.filedownloader.FileDownloader;
import org.wlf.filedownloader.listener.OnDeleteDownloadFileListener;
import org.wlf.filedownloader.listener.OnDetectBigUrlFileListener;
import org.wlf.filedownloader.listener.OnFileDownloadStatusListener;
import org.wlf.filedownloader.listener.simple.OnSimpleFileDownloadStatusListener;

/**应用程序更新工具类
 * <p>
 * <p>完成对APK的下载，以及调用安装过程
 */
public class AppUpdateThreadUtils extends Thread {
    // 标题信息,也是应用程序在通知栏的显示名称
    String appName;
    // 应用程序文件名称(取自下载地址最后一个"/"起的部分)
    String appfilename;
    // 上下文对象
    Context context = null;
    UpdateInfo updateInfo;

    /**
     * Static, so one notification id and manager are shared by every instance; initNotification
     * cancels the previous id before taking a new one.
     */
    static int notifyCode;
    static NotificationManager mNotificationManager;
    Notification.Builder mBuilder;

    /**
     * Bound to the main looper so that message 1, sent from the worker thread in update, installs
     * the APK and finishes the Activity on the UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                UpdateAppDownLoadUtils.installApk(context, appfilename);
                ((Activity) context).finish();
            }
        }
    };

    /**
     * 构造器
     *
     * @param context 传入上下文参数
     * @param update  更新信息，包含APK文件下载地址
     */
    public AppUpdateThreadUtils(Context context, UpdateInfo update) {
        // Registered before run so that callbacks from any download started by update reach this
        // instance. It is unregistered on completion or when detect fails.
        FileDownloader.registerDownloadStatusListener(mOnFileDownloadStatusListener);
        this.updateInfo = update;
        this.context = context;
        try {
            String pkName = context.getPackageName();
            PackageManager mPM = context.getPackageManager();
            PackageInfo pi = mPM.getPackageInfo(pkName, 0);
            Resources mResources = context.getResources();
            appName = mResources.getString(pi.applicationInfo.labelRes);
            String url = update.getApk_url();
            // Keeps the last slash: a URL ending in /files/app.apk gives /app.apk, the same value
            // passed to installApk on both install paths.
            appfilename = url.substring(url.lastIndexOf("/"));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void run() {
        super.run();
        update();
    }

    private void update() {
        String mSavePath = PathUtils.APP_UPGRADE;
        LogMgr.d("----下载路径---" + updateInfo.getApk_url());
        final String loadPath = updateInfo.getApk_url();
        // Any record the downloader already holds for this URL decides which of the three branches
        // below runs.
        DownloadFileInfo mTempDownloadFile = FileDownloader.getDownloadFile(loadPath);
        // With status 8 the old record is deleted, and startDownLoad runs only from the
        // delete-success callback, so the new download follows the deletion.
        if (mTempDownloadFile != null && mTempDownloadFile.getStatus() == 8) {
            LogMgr.d("----下载路径--1-" + mTempDownloadFile.toString());
            FileDownloader.delete(loadPath, false, new OnDeleteDownloadFileListener() {
                @Override
                public void onDeleteDownloadFilePrepared(DownloadFileInfo needDelDownloadFileInfo) {

                }

                @Override
                public void onDeleteDownloadFileSuccess(DownloadFileInfo downloadFileInfo) {
                    startDownLoad(loadPath,mSavePath);
                }

                @Override
                public void onDeleteDownloadFileFailed(DownloadFileInfo downloadFileInfo, DeleteDownloadFileFailReason failReason) {

                }
            });
        } else if (mTempDownloadFile != null && mTempDownloadFile.getStatus() == 5) {
            // With status 5 no download starts; installation is posted to the main-thread handler
            // instead of waiting for a completion callback.
            handler.sendEmptyMessage(1);
            LogMgr.d("----下载路径--2-"+mTempDownloadFile.getStatus());
        } else {
            startDownLoad(loadPath,mSavePath);
        }


    }
    private void startDownLoad(final String loadPath ,final String mSavePath) {
        // detect reports whether the URL is new or already known. Its callback then either creates
        // a download into the upgrade directory or starts the known one.
        FileDownloader.detect(loadPath, new OnDetectBigUrlFileListener() {
            @Override
            public void onDetectNewDownloadFile(String url, String fileName, String saveDir, long fileSize) {
                FileDownloader.createAndStart(loadPath, mSavePath, null);
            }

            @Override
            public void onDetectUrlFileExist(String url) {
                FileDownloader.start(url);
            }

            @Override
            public void onDetectUrlFileFailed(String url,
                                              DetectBigUrlFileFailReason failReason) {
                // No download starts: its listener is dropped, the prompt closes and the task ends.
                FileDownloader.unregisterDownloadStatusListener(mOnFileDownloadStatusListener);
                ((Activity) context).finish();
                TaskManager.getTaskManager().endTask();
            }
        });
    }

    /**
     * Turns download status callbacks into notification updates and, at the end, the install. The
     * waiting and preparing callbacks only log.
     */
    private OnFileDownloadStatusListener mOnFileDownloadStatusListener = new OnSimpleFileDownloadStatusListener() {
        @Override
        public void onFileDownloadStatusWaiting(DownloadFileInfo downloadFileInfo) {
            LogMgr.d("down-Url-0->"+downloadFileInfo.getUrl()+"-->"+downloadFileInfo.getStatus());
        }

        @Override
        public void onFileDownloadStatusPreparing(DownloadFileInfo downloadFileInfo) {
            LogMgr.d("down-Url-1->"+downloadFileInfo.getUrl()+"-->"+downloadFileInfo.getStatus());
        }

        @Override
        public void onFileDownloadStatusPrepared(DownloadFileInfo downloadFileInfo) {
                // The notification is set up only once the download is prepared. This call also
                // finishes the Activity, closing the prompt.
                initNotification();
            LogMgr.d("down-Url-2->"+downloadFileInfo.getUrl()+"-->"+downloadFileInfo.getStatus());
        }

        @Override
        public void onFileDownloadStatusDownloading(DownloadFileInfo downloadFileInfo, float downloadSpeed, long remainingTime) {
            // Each progress callback recomputes the percentage from byte counts and reposts the
            // notification with it.
            int progress = getDownLoadProgress(downloadFileInfo);
            setProgress(progress);

            LogMgr.d("down-Url-3->"+progress+"-->"+downloadFileInfo.getStatus());
        }

        @Override
        public void onFileDownloadStatusCompleted(DownloadFileInfo downloadFileInfo) {
            // Clears the progress notification and drops the listener before installing, so this
            // instance receives no further status callbacks.
            cancelNotification();
            /**
             * 反注册下载监听
             */
            FileDownloader.unregisterDownloadStatusListener(mOnFileDownloadStatusListener);
            UpdateAppDownLoadUtils.installApk(context, appfilename);
        }
        @Override
        public void onFileDownloadStatusFailed(String url, DownloadFileInfo downloadFileInfo, FileDownloadStatusFailReason failReason) {
            super.onFileDownloadStatusFailed(url, downloadFileInfo, failReason);
            // A failed download ends the current task after the default handling.
            TaskManager.getTaskManager().endTask();
        }
    };

    /**
     * 初始化通知栏
     */
    private void initNotification() {
        if(mNotificationManager!= null) {
            mNotificationManager.cancel(notifyCode);
        }

        // The id is the current time cut to an int, so each download usually gets a fresh id. The
        // same value goes into the delete intent as the extra named id.
        notifyCode = (int)System.currentTimeMillis();
        Intent intent = new Intent();
        intent.setClass(context, NotificationReceiver.class);
        intent.putExtra("id", notifyCode);
        intent.setAction("del_action");
        // Swiping the notification away broadcasts del_action with that id to
        // NotificationReceiver. With request code 0, FLAG_UPDATE_CURRENT replaces the extras of
        // any earlier matching pending intent.
        PendingIntent pintent= PendingIntent.getBroadcast(context, 0,intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The builder starts at 0 of 100 but is not posted here; the notification first appears on
        // the first setProgress call.
        mBuilder = new Notification.Builder(context);
        mBuilder.setContentTitle(appName)
                .setContentText(context.getResources().getString(Utils.getResourceIdByName("R.string.text_update_lib_down_ing")))
                .setWhen(System.currentTimeMillis())
                .setOngoing(true)
                .setProgress(100,0,false)
                .setDeleteIntent(pintent)
                .setSmallIcon(Utils.getResourceIdByName("R.drawable.update_lib_ic_launcher"))
                ;
        ((Activity)context).finish();
        ;

    }


    /**
     * Static so it can be called without the thread instance. Nulling the manager makes a second
     * call do nothing.
     */
    public static void cancelNotification() {
        if(mNotificationManager != null) {
            mNotificationManager.cancel(notifyCode);
            mNotificationManager = null;
        }
    }

    /**
     * 设置notification的进度
     * @param plan 进度百分比
     */
    private   void setProgress(int plan) {
        // mBuilder is set only by initNotification, so progress reported before the prepared
        // callback is logged instead of shown.
        if(mBuilder != null) {
            mBuilder.setProgress(100, plan, false);
            mBuilder.setContentText(context.getResources().getString(Utils.getResourceIdByName("R.string.text_update_lib_down_ing")) + plan+"%");
            mNotificationManager.notify(notifyCode, mBuilder.build());
        } else  {
            LogMgr.d("app 升级出现异常->");
        }
    }

    /**
     * Both sizes are converted to megabytes before dividing, which cancels out: 2.5 MB of 10 MB
     * gives 0.25 × 100 = 25. The cast truncates, so 99.9 shows as 99. A zero total with nothing
     * downloaded gives 0/0, which is NaN, and the int cast turns it into 0.
     */
    public  static int getDownLoadProgress(DownloadFileInfo fileInfo) {
        long total = fileInfo.getFileSizeLong();
        long singleProgress =  fileInfo.getDownloadedSizeLong();
        //等比计算
        double mTotal = (float) total / (1024 * 1024);
        double countProgress = (float) singleProgress / (1024 * 1024);
        double positionOfData = (countProgress / mTotal) * 100;
        return (int)positionOfData;
    }


}

/*
 * Checks the server for a newer STM8 firmware image, downloads it, and then offers the saved file
 * through an update dialog. getStm8Info posts a fixed series and the current STM8 version as form
 * parameters. The reply's code decides whether a DownLoadTask starts or the current TaskManager
 * task ends. downloadEventCallback ends the task on a download error. On success it either opens
 * the dialog through the stored Activity context or ends the task itself.
 */
package com.dalmelia.apdemo.updateAndSyncFile.updateTask.stm8;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.download.DownLoadTask;
import com.dalmelia.apdemo.enums.RobotEnum;
import com.dalmelia.apdemo.interfaced.DownloadEventCallback;
import com.dalmelia.apdemo.updateAndSyncFile.ApiUtils.ApiConstantPath;
import com.dalmelia.apdemo.updateAndSyncFile.task.TaskManager;
import com.dalmelia.apdemo.updateAndSyncFile.utils.PathUtils;
import com.dalmelia.apdemo.util.DialogFragmentConstants;
import com.dalmelia.apdemo.util.DialogFragmentUtils;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;
import com.example.mylibrary.utils.OkHttpStopCallback;
import com.example.mylibrary.utils.OkHttpUtils;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

/**
 * stm8升级
 */
public class Stm8Update {
    /**
     * Captured once in the constructor; the download below reads ScanQRAsyncTask's context
     * directly instead.
     */
    Context context = null;
    public static Stm8Update stm8Update = null;

    public static Stm8Update getInstance() {
        // Lazily created on the first call and reused afterwards.
        if (stm8Update == null) {
            stm8Update = new Stm8Update();
        }
        return stm8Update;
    }

    private Stm8Update() {
        context = ScanQRAsyncTask.getAsyncTask().mContext;
    }

    /**
     * Asynchronous; each callback below either starts a download or ends the task.
     */
    public void getStm8Info() {
        int type = ScanQRAsyncTask.getAsyncTask()
                                  .getConnectedRobotType();
        String series = RobotEnum.getRobotType(type)
                                       .getName();
        // Overwrites the value derived from the robot type, so the request always sends
        // "H0_STM8_RGB".
        series="H0_STM8_RGB";
        // Sent as POST parameters to stm8Url rather than as a query string.
        Map<String, String> params = new HashMap<>();
        params.put("series", series);
        params.put("verName", GlobalConfig.STM8_VERSION);
        OkHttpUtils.getInstance()
                   .post(ApiConstantPath.stm8Url, params, Stm8Info.class,
                           new OkHttpStopCallback<Stm8Info>() {
                               @Override
                               public void onSuccess(Response response, Stm8Info serviceInfo) { // 请求成功回调
                                   // Only the integer 1 starts a download; any other code ends the
                                   // task.
                                   if (serviceInfo.getCode() == 1) { // 请求成功
                                       String downloadUtl = ApiConstantPath.stmFileDownLoadUrl
                                                            + serviceInfo.getFileName();
                                       LogMgr.d("#### VersionUpdator:CheckeBrainDUpdateFunc downloadUtl = "
                                                + downloadUtl);
                                       String fileDir = PathUtils.STM8_UPGRADE;
                                       // 下载升级文件
                                       DownLoadTask task = new DownLoadTask(
                                               ScanQRAsyncTask.getAsyncTask().mContext,
                                               downloadUtl, serviceInfo.getFileName(),
                                               Long.parseLong(serviceInfo.getFileCrc()), fileDir);
                                       // Completion is reported to downloadEventCallback.
                                       task.setDownloadListener(downloadEventCallback);
                                       task.start();
                                   } else {
                                       TaskManager.getTaskManager()
                                                  .endTask();
                                   }
                               }

                               @Override
                               public void onFailure(Request request, Exception e) {
                                   // Network failure ends the task so the next task can run.
                                   super.onFailure(request, e);
                                   TaskManager.getTaskManager()
                                              .endTask();
                               }

                               @Override
                               public void onError(Response response, int code, Exception e) {
                                   // An error response likewise ends the task.
                                   super.onError(response, code, e);
                                   TaskManager.getTaskManager()
                                              .endTask();
                               }
                           });
    }

    /**
     * On a download error the task ends here. On success the task stays open until the user
     * answers the update dialog, or ends here when no dialog can be shown.
     */
    private DownloadEventCallback downloadEventCallback = new DownloadEventCallback() {

        @Override
        public void onStart() {
            LogMgr.d("#### VersionUpdator:DownloadEventCallback : onStart()");
        }

        @Override
        public void onProgress(int progress) {
        }

        // A failed download ends the task here, since no dialog will follow.
        @Override
        public void onError(int errorCode) {
            TaskManager.getTaskManager()
                       .endTask();
            LogMgr.d("#### VersionUpdator:DownloadEventCallback onError " + "code = " + errorCode);
        }

        @Override
        public void onSuccess(String savePath) {
            LogMgr.d("#### VersionUpdator:DownloadEventCallback onSuccess()" + " path = "
                     + savePath);
            // The dialog is offered only while the keep-alive connection is up; otherwise
            // execution falls through to end the task.
            if(TCPAsyncTask.getAsyncTask()
                    .getKeepLiveConnetState()) {
                try {
                    // runOnUiThread needs an Activity, so any other context falls through to end
                    // the task.
                    if(context instanceof Activity) {
                        ((Activity)context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // 显示对话框提示更新
                                Bundle action_data = new Bundle();
                                action_data.putString("dialog_fragment_data",
                                        savePath);
                                action_data.putInt(
                                        "dialog_fragment_action",
                                        DialogFragmentConstants.FRAGMENT_STM8_UPDATE);
                                DialogFragmentUtils.startActivity(action_data, context);
                            }
                        });
                        // Returning skips the endTask below, leaving the task open for the dialog.
                        return;
                    }
                } catch(Exception e) {
                    // An exception while scheduling the dialog falls through to end the task.
                    e.printStackTrace();
                }
            }
            // No dialog can be shown, so nothing else would end the task.
            TaskManager.getTaskManager()
                       .endTask();
        }
    };
}

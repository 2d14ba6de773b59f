/*
 * Checks the server for a newer STM32 firmware image for the connected robot, downloads it, and
 * then offers the saved file through an update dialog. getStm32Info builds a GET query from the
 * robot's series name and the current STM32 version. The reply decides whether a DownLoadTask
 * starts or the current TaskManager task ends. downloadEventCallback then ends the task on a
 * download error. On success it either opens the dialog through the stored Activity context or
 * ends the task itself. Once the dialog is shown, its buttons decide what happens next.
 */
package com.dalmelia.apdemo.updateAndSyncFile.updateTask.stm32;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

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
import com.dalmelia.apdemo.util.Parse;
import com.example.mylibrary.utils.OkHttpStopCallback;
import com.example.mylibrary.utils.OkHttpUtils;

import okhttp3.Request;
import okhttp3.Response;

/**
 * stm32升级
 */
public class Stm32Update {
    /**
     * Captured once in the constructor and never reassigned, so it stays whatever ScanQRAsyncTask
     * held when the singleton was first built.
     */
    Context context = null;
    public static Stm32Update stm32Update = null;

    public static Stm32Update getInstance() {
        // Lazily created on the first call; every later call returns the same instance and
        // context.
        if (stm32Update == null) {
            stm32Update = new Stm32Update();
        }
        return stm32Update;
    }

    private Stm32Update() {
        context = ScanQRAsyncTask.getAsyncTask().mContext;
    }

    /**
     * Starts the version check asynchronously; the outcome arrives only through the callbacks
     * below, each of which either starts a download or ends the task.
     */
    public void getStm32Info() {
        int type = ScanQRAsyncTask.getAsyncTask()
                                  .getConnectedRobotType();
        String series = RobotEnum.getRobotType(type)
                                       .getName();
        String verName = GlobalConfig.STM32_VERSION;
        // The query is plain concatenation: series "A" and verName "1.0" give stm32Url +
        // "?series=A&verName=1.0".
        String update_url = ApiConstantPath.stm32Url + "?series=" + series + "&verName=" + verName;
        OkHttpUtils.getInstance()
                   .get(update_url, Stm32Info.class, new OkHttpStopCallback<Stm32Info>() {
                       @Override
                       public void onSuccess(Response response, Stm32Info serviceInfo) { // 请求成功回调
                           // A null reply is treated like a failed check and ends the task so the
                           // task queue is not left waiting.
                           if (serviceInfo != null) { // 请求成功
                               String fileName = serviceInfo.getFileName();
                               String code = serviceInfo.getCode();
                               // The CRC text is converted here because DownLoadTask takes it as a
                               // long.
                               long crc = Parse.getInstance()
                                               .parseLong(serviceInfo.getFileCrc());
                               Log.e("errordata", "获取数据请求成功");
                               LogMgr.d("#### VersionUpdator:CheckeBrainDUpdateFunc code = "
                                        + code);
                               // Only "1" means an update is available; the comparison is on the
                               // string form of the code.
                               if (code.equals("1")) {
                                   String downloadUtl = ApiConstantPath.stmFileDownLoadUrl
                                                        + serviceInfo.getFileName();
                                   LogMgr.d("#### VersionUpdator:CheckeBrainDUpdateFunc downloadUtl = "
                                            + downloadUtl);
                                   String fileDir = PathUtils.BRAIN_D_UPGRADE;
                                   // 下载升级文件
                                   DownLoadTask task = new DownLoadTask(context, downloadUtl,
                                           fileName, crc, fileDir);
                                   // Completion is reported to downloadEventCallback, which
                                   // decides whether the task ends or the dialog is shown.
                                   task.setDownloadListener(downloadEventCallback);
                                   task.start();
                               } else {
                                   TaskManager.getTaskManager()
                                              .endTask();
                               }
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
     * On a download error the task ends here. On success the task stays open, and the dialog
     * decides whether the file is sent or the task is ended; with no dialog it ends here.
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
            // The dialog is offered only while the keep-alive connection reports it is up;
            // otherwise execution falls through to end the task.
            if(TCPAsyncTask.getAsyncTask()
                    .getKeepLiveConnetState()) {
                try {
                    // runOnUiThread needs an Activity, so a non-Activity context also falls
                    // through to end the task.
                    if(context instanceof Activity) {
                        ((Activity)context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // 显示对话框提示更新
                                Bundle action_data = new Bundle();
                                // The fragment reads the saved file path back from
                                // "dialog_fragment_data", and the action constant selects the
                                // STM32 update fragment.
                                action_data.putString("dialog_fragment_data",
                                        savePath);
                                action_data.putInt(
                                        "dialog_fragment_action",
                                        DialogFragmentConstants.FRAGMENT_STM32_UPDATE);
                                DialogFragmentUtils.startActivity(action_data, context);
                            }
                        });
                        // Returning skips the endTask below, leaving the task open for the dialog.
                        return;
                    }
                } catch(Exception e) {
                    // An exception while scheduling the dialog also falls through to end the task.
                    e.printStackTrace();
                }
            }
            // No dialog can be shown, so nothing else would end the task.
            TaskManager.getTaskManager()
                       .endTask();
        }
    };
}

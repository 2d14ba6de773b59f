/*
 * Background service that drives update and sync work through the shared TaskManager singleton. On
 * creation it queues and starts the app update task. It then registers a scan connection callback.
 * That callback's keep-alive handler logs robot state, refills the task queue when it is empty,
 * and checks for a BrainD update.
 */
package com.dalmelia.apdemo.updateAndSyncFile.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.async.VersionUpdator;
import com.dalmelia.apdemo.interfaced.ConnectStateChangeCallback;
import com.dalmelia.apdemo.qt.QTInterface;
import com.dalmelia.apdemo.updateAndSyncFile.enums.TaskEnum;
import com.dalmelia.apdemo.updateAndSyncFile.task.Task;
import com.dalmelia.apdemo.updateAndSyncFile.task.TaskManager;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.appUpdate.AppUpdateTask;
import com.dalmelia.apdemo.updateAndSyncFile.utils.UasServiceUtils;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.RobotClass;
import com.dalmelia.apdemo.util.Utils;

import java.util.Queue;

/**
 * description 更新和同步的服务
 */

public class UasService extends Service {

    private VersionUpdator versionUpdator;

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained before the callback is registered, since the keep-alive handler calls
        // checkBrianDUpdate on it.
        versionUpdator = VersionUpdator.getInstance(this);
        taskManager = TaskManager.getTaskManager();
        // Queued first, and startDoTask starts it only if no other task is already current.
        Task appUpdateTask = new AppUpdateTask(TaskEnum.APP_UPDATE);
        taskManager.addTask(appUpdateTask);
        taskManager.startDoTask();
        ScanQRAsyncTask.setScanQRCallBack(new ConnectStateChangeCallback() {
            @Override
            public void onStartConnect() {
                LogMgr.d("QRCallBack onStartConnect  ");
            }

            @Override
            public void onSuccess(int status, String message) {
                LogMgr.d("QRCallBack onSuccess:type:" + status + "  string:" + message);
                LogMgr.e("stm32版本号：" + GlobalConfig.STM32_VERSION);
            }

            @Override
            public void onFailure(int status, String message) {
                LogMgr.d("QRCallBack onFailure:type:" + status + "  string:" + message);
            }

            @Override
            public void onDiscontinue(int status) {

            }

            @Override
            public void onKeepLive(byte[] bytes) {
                LogMgr.e("返回数据：" + Utils.bytesToString(bytes, bytes.length));
                LogMgr.e("编程状态：" + TCPAsyncTask.getAsyncTask().getProgrammeRun(bytes));
                LogMgr.e("brain版本号1：" + GlobalConfig.BRAIN_VERSION);
                LogMgr.e("stm32版本号：" + GlobalConfig.STM32_VERSION);
                LogMgr.e("stm32语言：" + GlobalConfig.BRAIN_D_LANGUAGE);
                LogMgr.e("电机保护状态：" + TCPAsyncTask.getAsyncTask().getMotorProtectionState(bytes));
                Queue<Task> tasks = taskManager.getTaskQueue();

                // The queue excludes the running task, which was polled out when it started. So a
                // new batch is queued while the last task is still running, and startDoTask then
                // does nothing until that task ends.
                if (tasks != null && tasks.size() > 0) {
                    Task currentTask = tasks.peek();
                    if (currentTask instanceof AppUpdateTask) {
                    }
                } else {
                    // addTask drops any task whose type is already running or queued, so repeated
                    // keep-alives do not stack duplicates. Finished types are not checked and may
                    // be queued again.
                    taskManager.addTask(UasServiceUtils.getAddTask());
                    taskManager.startDoTask();
                }

                int type = QTInterface.getConnectedRobotType();
                boolean isBrainDRobot = RobotClass.isBranDRobot(type);

                // Runs on every keep-alive packet while the flag is set and the connected robot is
                // a BrainD type.
                if(isCheckBrainDUpdate && isBrainDRobot){
                    versionUpdator.checkBrianDUpdate(type, GlobalConfig.STM32_VERSION);
                }
            }
        });
    }

    /**
     * Package-private and true by default; nothing in this class changes it.
     */
    boolean isCheckBrainDUpdate = true;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    /**
     * Assigned in onCreate before the callback is registered, so the keep-alive handler sees a
     * non-null manager.
     */
    TaskManager taskManager = null;
}

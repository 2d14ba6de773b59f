/*
 * A task that, once started, runs the update check for the app's own package, using the context
 * held by ScanQRAsyncTask's current async task.
 */
package com.dalmelia.apdemo.updateAndSyncFile.updateTask.appUpdate;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.updateAndSyncFile.enums.TaskEnum;
import com.dalmelia.apdemo.updateAndSyncFile.task.Task;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.appUpdate.util.AppUpdate;

/**
 * desc: app 更新任务
 */

public class AppUpdateTask extends Task {

    public AppUpdateTask(TaskEnum taskType) {
        setTaskType(taskType);
    }

    @Override
    public void startTask() {
        AppUpdate.getInstance().init(ScanQRAsyncTask.getAsyncTask().mContext);
    }
}

/*
 * A queue task for file sync: startTask passes the context held by the ScanQRAsyncTask singleton
 * to ServiceUtils.getServiceJsonInfo, and does not itself call TaskManager's endTask.
 */
package com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.updateAndSyncFile.enums.TaskEnum;
import com.dalmelia.apdemo.updateAndSyncFile.task.Task;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.util.ServiceUtils;

/**
 * 文件同步的任务
 */

public class FileSyncTask extends Task {
    public FileSyncTask(TaskEnum taskType){
        this.setTaskType(taskType);
    }

    @Override
    public void startTask() {
        ServiceUtils.getServiceJsonInfo(ScanQRAsyncTask.getAsyncTask().mContext);
    }
}

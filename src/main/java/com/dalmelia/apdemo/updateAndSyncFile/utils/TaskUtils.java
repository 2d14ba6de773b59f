/*
 * Registers a TCPAsyncTask listener that runs each time a connection succeeds. It queues the STM32
 * update and server file sync tasks from UasServiceUtils and starts TaskManager. The stored STM32
 * version is reset first, so a version read on an earlier connection is not reused.
 */
package com.dalmelia.apdemo.updateAndSyncFile.utils;

import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.updateAndSyncFile.enums.TaskEnum;
import com.dalmelia.apdemo.updateAndSyncFile.task.TaskManager;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;

public class TaskUtils {
    /**
     * 监听TCP/IP连接，连接成功后添加任务
     * @param taskManager
     */
    public static void AddTask(final TaskManager taskManager){
        // 重置STM32版本号
        GlobalConfig.STM32_VERSION = "255.255.255.255";
        TCPAsyncTask.getAsyncTask().setUpdateListening(new TCPAsyncTask.UpdateListening() {
            @Override
            public void addUpdateTask() {
                LogMgr.d("连接成功开始添加任务栈");
                // 当前为APP升级任务时不清除已有任务
                if (taskManager.getCurrentTask() != null) {
                    TaskEnum taskEnum = taskManager.getCurrentTask().getTaskType();
                    // When the current task reports a null type, nothing is queued or started.
                    if (taskEnum != null) {
                        // Any other current task is cleared before the new tasks are queued; an
                        // APP_UPDATE task is kept and the new tasks are appended after it.
                        if (!taskEnum.equals(TaskEnum.APP_UPDATE)) {
                            taskManager.clearTask();
                            taskManager.addTask(UasServiceUtils.getAddTask());
                            taskManager.startDoTask();
                        } else {
                            taskManager.addTask(UasServiceUtils.getAddTask());
                            taskManager.startDoTask();
                        }
                    }
                } else {
                    taskManager.clearTask();
                    taskManager.addTask(UasServiceUtils.getAddTask());
                    taskManager.startDoTask();
                }
            }
        });
    }
}

/*
 * Supplies the task list that runs after connecting, and starts UasService.
 */
package com.dalmelia.apdemo.updateAndSyncFile.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dalmelia.apdemo.updateAndSyncFile.enums.TaskEnum;
import com.dalmelia.apdemo.updateAndSyncFile.service.UasService;
import com.dalmelia.apdemo.updateAndSyncFile.task.Task;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.FileSyncTask;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.stm32.Stm32UpdateTask;

import java.util.LinkedList;

public class UasServiceUtils {
    /**
     * 添加需要做的任务
     * */
    public static LinkedList<Task> getAddTask() {
        // A new list is built on each call, with the STM32 update first and then file sync, so
        // callers may modify it.
        LinkedList<Task> tasks = new LinkedList<>();
        tasks.add(new Stm32UpdateTask(TaskEnum.STM32));
        tasks.add(new FileSyncTask(TaskEnum.SERVER_FILE_SYNC));
        return tasks;
    }
    /**
     * The context must be an Activity; any other Context makes the cast throw ClassCastException.
     */
    public static void startService(Context context) {
        Intent uasService = new Intent(context, UasService.class);
        ((Activity) context).startService(uasService);
    }
}

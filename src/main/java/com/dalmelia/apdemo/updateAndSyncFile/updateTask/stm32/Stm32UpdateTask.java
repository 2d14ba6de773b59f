/*
 * Task wrapper that starts the STM32 update check when STM32 updating is switched on, and
 * otherwise ends itself at once so the task sequence moves on.
 */
package com.dalmelia.apdemo.updateAndSyncFile.updateTask.stm32;

import com.dalmelia.apdemo.updateAndSyncFile.enums.TaskEnum;
import com.dalmelia.apdemo.updateAndSyncFile.task.Task;
import com.dalmelia.apdemo.updateAndSyncFile.task.TaskManager;
import com.dalmelia.apdemo.util.ActivityConfigs;
import com.dalmelia.apdemo.util.LogMgr;

/**
 * 机器人升级stm32
 */
public class Stm32UpdateTask extends Task {
    
    /**
     * The type is passed to Task through setTaskType.
     */
    public Stm32UpdateTask(TaskEnum taskType) {
        setTaskType(taskType);
    }
    
    @Override
    public void startTask() {
        // Read on every start; the update dialog's cancel button sets this flag to false, so later
        // starts end immediately.
        if(ActivityConfigs.isUpdateStm32){
            Stm32Update.getInstance().getStm32Info();
        }else{
            TaskManager.getTaskManager()
                       .endTask();
            LogMgr.d("--同步-同步Stm32功能关闭-->" + ActivityConfigs.isUpdateStm32);
        }
    }
}

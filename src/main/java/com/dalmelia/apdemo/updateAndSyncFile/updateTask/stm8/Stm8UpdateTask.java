/*
 * Task wrapper that starts the STM8 update check when STM8 updating is switched on, and otherwise
 * ends itself at once so the task sequence continues.
 */
package com.dalmelia.apdemo.updateAndSyncFile.updateTask.stm8;

import com.dalmelia.apdemo.updateAndSyncFile.enums.TaskEnum;
import com.dalmelia.apdemo.updateAndSyncFile.task.Task;
import com.dalmelia.apdemo.updateAndSyncFile.task.TaskManager;
import com.dalmelia.apdemo.util.ActivityConfigs;
import com.dalmelia.apdemo.util.LogMgr;

/**
 * stm8升级
 */
public class Stm8UpdateTask extends Task {
    
    /**
     * The type is passed to Task through setTaskType.
     */
    public Stm8UpdateTask(TaskEnum taskType) {
        setTaskType(taskType);
    }
    
    @Override
    public void startTask() {
        // Read on every start, so changing the flag affects only later runs of this task.
        if(ActivityConfigs.isUpdateStm8){
            Stm8Update.getInstance().getStm8Info();
        }else{
            TaskManager.getTaskManager()
                       .endTask();
            LogMgr.d("--同步-同步Stm8功能关闭-->" + ActivityConfigs.isUpdateStm8);
        }
    }
}

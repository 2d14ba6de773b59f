/*
 * A Task whose constructor records the given TaskEnum as its type through setTaskType; startTask
 * has an empty body.
 */
package com.dalmelia.apdemo.updateAndSyncFile.updateTask.fUpdate;

import com.dalmelia.apdemo.updateAndSyncFile.enums.TaskEnum;
import com.dalmelia.apdemo.updateAndSyncFile.task.Task;

public class FUpdateTask extends Task {

    public FUpdateTask(TaskEnum taskEnum){
        this.setTaskType(taskEnum);
    }

    @Override
    public void startTask() {
    }
}

/*
 * Base class for a queued update or sync job. Subclasses supply startTask, while TaskManager binds
 * its completion listener and identifies tasks by their TaskEnum type.
 */
package com.dalmelia.apdemo.updateAndSyncFile.task;

import com.dalmelia.apdemo.updateAndSyncFile.enums.TaskEnum;

public abstract class Task {

    public abstract void startTask();

    private TaskEnum mTaskType; // taskType 标识

    private TaskListener mListener;
    /**
     * 添加任务回调，任务添加时对任务进行绑定
     * 对于 任务管理器 来说，该方法应该是隐藏的 不对外
     *
     * @param listener 任务的回调
     */
    void addTaskListener(TaskListener listener) {
        this.mListener = listener;
    }

    public TaskListener getTaskListener(){
        return mListener;
    }

    public void setTaskType(TaskEnum taskType) {
        this.mTaskType = taskType;
    }

    public TaskEnum getTaskType() {
        return mTaskType;
    }

    /**
     * Two tasks are equal whenever their types match, even if they are different objects;
     * TaskManager relies on this to reject duplicate types.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof Task
                && ((Task) obj).getTaskType() == this.mTaskType;
    }
}

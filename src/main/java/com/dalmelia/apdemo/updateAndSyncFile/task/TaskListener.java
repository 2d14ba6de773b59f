package com.dalmelia.apdemo.updateAndSyncFile.task;

/**
 * Told when a task has ended, so the next one can start.
 */
public interface TaskListener {
    void onEnd(Task task);
}

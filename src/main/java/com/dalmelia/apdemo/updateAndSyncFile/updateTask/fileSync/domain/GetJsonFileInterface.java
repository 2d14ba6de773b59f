package com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.domain;

/**
 * Result of asking for the robot's media JSON file: its full path (null after an offline sync,
 * which has no file of its own), or why there is none.
 */
public interface GetJsonFileInterface {
    void onSuccess(String path);

    void onFailure(String msg);
}

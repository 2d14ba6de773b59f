package com.dalmelia.apdemo.updateAndSyncFile.enums;

/**
 * Kinds of update and sync tasks; TaskManager keeps at most one task of each kind queued.
 */
public enum TaskEnum {
    /** The app's own update. */
    APP_UPDATE,
    /** The robot's STM32 firmware. */
    STM32,
    /** The robot's STM8 firmware. */
    STM8,
    /** Media files synced from the server to the robot. */
    SERVER_FILE_SYNC,
    /** Media files synced from the local folder to the robot, offline. */
    LOCAL_FILE_SYNC,
    /** F-series firmware. */
    F_UPDATE
}

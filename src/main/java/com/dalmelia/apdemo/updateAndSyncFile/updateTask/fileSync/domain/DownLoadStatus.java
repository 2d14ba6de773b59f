/*
 * Lists download states, each with a name string and an int code from 1 to 4. getDownLoadStatus
 * scans values() to map a code back to its state, so a code such as 0 or 5 yields null.
 */
package com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.domain;

public  enum DownLoadStatus {
    NOT_DOWNLOAD("NOT_DOWNLOAD", 1),
    DOWN_LOADING("DOWNLOADING", 2),
    DOWNLOAD_FINISH("NOT_DOWNLOAD", 3),
    //下载完并且发送完毕
    SEND_FINISH("NOT_DOWNLOAD", 4);;
    private String name;
    private int value;

    private DownLoadStatus(String name, int value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public int getValue() {
        return value;
    }

    /**
     * 根据数值获取相应的下载状态
     * @param value 状态值
     * @return 对应的状态，没有则为null
     */
    public static DownLoadStatus getDownLoadStatus(int value) {
        for (DownLoadStatus m : values()) {
            if (m.value == value) {
                return m;
            }
        }
        return null;
    }

}

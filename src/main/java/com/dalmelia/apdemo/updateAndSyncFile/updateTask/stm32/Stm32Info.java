/*
 * Server reply for the STM32 firmware check: a result code, a version name, and the file's CRC,
 * length and name, all stored as text and read by Stm32Update.
 */
package com.dalmelia.apdemo.updateAndSyncFile.updateTask.stm32;

public class Stm32Info {
    /**
     * Result code as text; Stm32Update starts a download only when it equals "1", and any other
     * value ends the current task.
     */
    private String code;
    private String verName;
    /**
     * Kept as a string; Stm32Update parses it into a long before passing it to DownLoadTask.
     */
    private String FileCrc;
    private String FileLen;
    /**
     * Appended to the download base URL and also used as the saved file's name.
     */
    private String FileName;

    public String getCode() {
        return this.code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getVerName() {
        return this.verName;
    }

    public void setVerName(String verName) {
        this.verName = verName;
    }

    public String getFileLen() {
        return this.FileLen;
    }

    public void setFileLen(String FileLen) {
        this.FileLen = FileLen;
    }

    public String getFileCrc() {
        return this.FileCrc;
    }

    public void setFileCrc(String FileCrc) {
        this.FileCrc = FileCrc;
    }

    public String getFileName() {
        return this.FileName;
    }

    public void setFileName(String FileName) {
        this.FileName = FileName;
    }
}

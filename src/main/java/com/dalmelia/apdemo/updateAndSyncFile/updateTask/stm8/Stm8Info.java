/*
 * Server reply for the STM8 firmware check: an integer result code, a version name, and the file's
 * CRC, length and name as text, read by Stm8Update.
 */
package com.dalmelia.apdemo.updateAndSyncFile.updateTask.stm8;

public class Stm8Info {

    /**
     * Integer here, unlike the STM32 reply; Stm8Update starts a download only when it equals 1.
     */
    private int code;
    private String verName;
    /**
     * Text that Stm8Update passes to Long.parseLong before the download starts.
     */
    private String FileCrc;
    private String FileLen;
    /**
     * Appended to the download base URL and used as the saved file's name.
     */
    private String FileName;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getVerName() {
        return verName;
    }

    public void setVerName(String verName) {
        this.verName = verName;
    }

    public String getFileLen() {
        return FileLen;
    }

    public void setFileLen(String FileLen) {
        this.FileLen = FileLen;
    }

    public String getFileCrc() {
        return FileCrc;
    }

    public void setFileCrc(String FileCrc) {
        this.FileCrc = FileCrc;
    }

    public String getFileName() {
        return FileName;
    }

    public void setFileName(String FileName) {
        this.FileName = FileName;
    }
}

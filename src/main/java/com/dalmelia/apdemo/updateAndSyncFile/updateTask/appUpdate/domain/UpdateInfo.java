package com.dalmelia.apdemo.updateAndSyncFile.updateTask.appUpdate.domain;

/**
 * Reply of the app-update query: code 1 means a newer version exists at apk_url;
 * force_update 1 means the user may not skip it.
 */
public class UpdateInfo {
    private int code;
    private int force_update;
    private String update_detail;
    private String apk_url;

    public UpdateInfo() {
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getForce_update() {
        return force_update;
    }

    public void setForce_update(int force_update) {
        this.force_update = force_update;
    }

    public String getUpdate_detail() {
        return update_detail;
    }

    public void setUpdate_detail(String update_detail) {
        this.update_detail = update_detail;
    }

    public String getApk_url() {
        return apk_url;
    }

    public void setApk_url(String apk_url) {
        this.apk_url = apk_url;
    }
}

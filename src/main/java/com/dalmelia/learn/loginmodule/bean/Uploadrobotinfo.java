package com.dalmelia.learn.loginmodule.bean;

/**
 * Reply of user.uploadrobotinfo (the robot's type and serial number were recorded).
 */
public class Uploadrobotinfo {

    private int code;
    private String msg = "";

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}

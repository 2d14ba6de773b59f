package com.dalmelia.learn.loginmodule.bean;

/**
 * Reply of user.updateuserinformation and user.updateuserinformation_en (profile change).
 */
public class Forgetuserinformation {

    private int code;
    private String msg = "";

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

}

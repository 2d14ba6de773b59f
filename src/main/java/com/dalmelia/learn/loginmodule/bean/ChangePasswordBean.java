package com.dalmelia.learn.loginmodule.bean;

/**
 * Reply of user.renewpwd (password change in the user centre).
 */
public class ChangePasswordBean {

    private int code;
    private String msg = "";

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

}

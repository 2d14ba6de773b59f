package com.dalmelia.learn.loginmodule.bean;

/**
 * Reply of user.mobileverify and user.emailverify (a verification code was sent).
 */
public class Emailverify {

    private int code;
    private String msg = "";

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

}

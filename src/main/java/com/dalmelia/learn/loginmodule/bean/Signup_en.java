package com.dalmelia.learn.loginmodule.bean;

/**
 * Reply of user.signup_en (e-mail sign-up).
 */
public class Signup_en {

    private int code;
    private String msg = "";
    private String user_id = "";

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getUser_id() {
        return user_id;
    }

}

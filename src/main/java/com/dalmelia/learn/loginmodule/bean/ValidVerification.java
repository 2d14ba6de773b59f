package com.dalmelia.learn.loginmodule.bean;

/**
 * Reply of user.validation_verification (token check): data.is_expire 0 while the token is valid.
 */
public class ValidVerification {

    private int code;
    private String msg = "";
    private Data data = new Data();

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public Data getData() {
        return data;
    }


    public static class Data {

        private int is_expire;

        public int getIs_expire() {
            return is_expire;
        }
    }
}

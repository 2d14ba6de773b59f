package com.dalmelia.learn.loginmodule.bean;

/**
 * Reply of user.updateuseravatar: data.avatar is the address of the new avatar.
 */
public class Updateuseravatar {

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

        private String avatar = "";

        public String getAvatar() {
            return avatar;
        }
    }
}

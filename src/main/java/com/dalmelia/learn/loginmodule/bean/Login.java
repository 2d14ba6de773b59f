package com.dalmelia.learn.loginmodule.bean;

/**
 * Reply of user.login (phone login): code 0 with the user id, the token and the profile data.
 */
public class Login {

    private int code;
    private String msg = "";
    private String user_id = "";
    private String token = "";
    private Data data = new Data();

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getUser_id() {
        return user_id;
    }

    public String getToken() {
        return token;
    }

    public Data getData() {
        return data;
    }


    public static class Data {

        private String nick_name = "";

        public String getNick_name() {
            return nick_name;
        }
    }
}

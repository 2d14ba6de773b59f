/*
 * Holds the profile reply of the logged-in user. It implements Serializable, so the whole object,
 * including the nested profile, can be passed between screens or stored as one value. Setters let
 * the code replace any field after parsing, such as after a local profile edit.
 */
package com.dalmelia.learn.loginmodule.bean;

import java.io.Serializable;

/**
 * Reply of user.getuser: the profile of the logged-in user (true_name and nickname Base64 on the wire).
 */
public class UserInfo implements Serializable {

    /**
     * A fixed version id keeps serialized copies readable as long as the field layout stays
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private int code;
    private String msg = "";
    private Data data = new Data();

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Data getData() {
        return data;
    }

    /**
     * Accepts null, after which getData returns null instead of the empty default.
     */
    public void setData(Data data) {
        this.data = data;
    }


    /**
     * Must be Serializable too, because serializing a UserInfo also serializes the Data it holds
     * and would fail otherwise.
     */
    public static class Data implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Every string field starts as "", so a reply missing a field still gives non-null getters
         * unless a setter later passes null.
         */
        private String user_id = "";
        private String mobile = "";
        private String mobile_2 = "";
        private String email = "";
        private String true_name = "";
        private String nickname = "";
        /**
         * Defaults to 0 when the reply omits it; the meaning of each value is decided by the code
         * that reads it.
         */
        private int sex;
        private String birthday = "";
        private String avatar = "";

        public String getUser_id() {
            return user_id;
        }

        public void setUser_id(String user_id) {
            this.user_id = user_id;
        }

        public String getMobile() {
            return mobile;
        }

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }

        public String getMobile_2() {
            return mobile_2;
        }

        public void setMobile_2(String mobile_2) {
            this.mobile_2 = mobile_2;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public String getTrue_name() {
            return true_name;
        }

        public void setTrue_name(String true_name) {
            this.true_name = true_name;
        }

        public String getNickname() {
            return nickname;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public int getSex() {
            return sex;
        }

        public void setSex(int sex) {
            this.sex = sex;
        }

        public String getBirthday() {
            return birthday;
        }

        public void setBirthday(String birthday) {
            this.birthday = birthday;
        }

        public String getAvatar() {
            return avatar;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }
    }
}

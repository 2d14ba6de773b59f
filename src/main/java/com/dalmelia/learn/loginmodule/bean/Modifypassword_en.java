package com.dalmelia.learn.loginmodule.bean;

/**
 * Reply of user.modifypassword_en (e-mail password reset with a verification code).
 */
public class Modifypassword_en extends Emailverify {
}

package com.dalmelia.learn.loginmodule.bean;

/**
 * Reply of user.modifypassword_v (phone password reset with a verification code).
 */
public class Modifypassword extends Emailverify {
}

package com.dalmelia.learn.loginmodule.bean;

/**
 * Reply of user.signup_en (e-mail sign-up).
 */
public class Signup_en extends Signup {
}

package com.dalmelia.learn.loginmodule.bean;

/**
 * Reply of user.login_en (e-mail login): code 0 with the user id, the token and the profile data.
 */
public class Login_en extends Login {
}

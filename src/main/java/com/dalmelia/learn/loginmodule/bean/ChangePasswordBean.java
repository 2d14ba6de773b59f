package com.dalmelia.learn.loginmodule.bean;

/**
 * Reply of user.renewpwd (password change in the user centre).
 */
public class ChangePasswordBean extends Emailverify {
}

package com.dalmelia.learn.loginmodule.bean;

/**
 * Reply of user.updateuserinformation and user.updateuserinformation_en (profile change).
 */
public class Forgetuserinformation extends Emailverify {
}

package com.dalmelia.learn.loginmodule.utils.res;

/**
 * Settings the account module shares at run time.
 */
public class GlobalConfig {

    /** Package name of the host app; set by the login screen when still empty. */
    public static String APP_PACKAGE_NAME = null;
}

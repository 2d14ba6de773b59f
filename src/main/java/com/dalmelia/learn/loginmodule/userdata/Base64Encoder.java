package com.dalmelia.learn.loginmodule.userdata;

import android.util.Base64;

/**
 * Base64 (standard alphabet, one line) of the profile texts sent to the account server.
 */
public class Base64Encoder {

    public static String encode(byte[] data) {
        if (data == null) {
            return "";
        }
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}

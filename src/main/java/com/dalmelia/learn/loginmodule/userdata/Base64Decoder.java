package com.dalmelia.learn.loginmodule.userdata;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Reads the Base64 profile texts of the account server back as UTF-8 text.
 */
public class Base64Decoder {

    /**
     * "" for null or ""; text that is not Base64 comes back as it is.
     */
    public static String decode(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        try {
            return new String(Base64.decode(text, Base64.DEFAULT), Charset.forName("UTF-8"));
        } catch (IllegalArgumentException e) {
            return text;
        }
    }
}

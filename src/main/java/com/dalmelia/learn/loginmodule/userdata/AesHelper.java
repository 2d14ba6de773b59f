package com.dalmelia.learn.loginmodule.userdata;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The encoding of the local region file (cp.dat): AES-128/CBC/PKCS5 with the module's own key,
 * written as one line of Base64.
 */
public class AesHelper {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final byte[] KEY = "lm.region.file.k".getBytes(UTF8);
    private static final byte[] IV = "lm.region.file.v".getBytes(UTF8);
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    /** The encoded text; "" for null or when encoding fails. */
    public static String encrypt(String text) {
        if (text == null) {
            return "";
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
            return Base64.encodeToString(cipher.doFinal(text.getBytes(UTF8)), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    /** The plain text; "" for null, "" or text that does not decode. */
    public static String decrypt(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
            return new String(cipher.doFinal(Base64.decode(text, Base64.NO_WRAP)), UTF8);
        } catch (Exception e) {
            return "";
        }
    }
}

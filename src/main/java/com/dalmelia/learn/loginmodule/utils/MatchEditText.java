package com.dalmelia.learn.loginmodule.utils;

import java.util.regex.Pattern;

/**
 * Checks of what the user typed: phone numbers, passwords, e-mail addresses. null or "" never match.
 */
public class MatchEditText {

    /** A mainland mobile number: 11 digits starting with 1 and 3-9. */
    private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");
    /** A phone number anywhere: an optional + and 5 to 20 digits, spaces or dashes between. */
    private static final Pattern PHONE_EN = Pattern.compile("^\\+?\\d[\\d -]{3,18}\\d$");
    /** 6 to 16 letters, digits or the usual symbols, no spaces. */
    private static final Pattern PASSWORD = Pattern.compile("^[\\x21-\\x7e]{6,16}$");
    private static final Pattern EMAIL = Pattern.compile(
            "^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    public static boolean testPhoneNumber(String phone) {
        return phone != null && PHONE.matcher(phone).matches();
    }

    public static boolean testPhoneNumBer_en(String phone) {
        return phone != null && PHONE_EN.matcher(phone).matches();
    }

    public static boolean testPassward(String pwd) {
        return pwd != null && PASSWORD.matcher(pwd).matches();
    }

    public static boolean testEmailFormat(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }
}

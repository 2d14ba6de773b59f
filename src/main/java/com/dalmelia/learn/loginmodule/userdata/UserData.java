package com.dalmelia.learn.loginmodule.userdata;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

/**
 * The signed-in session (user id, user name, token) and the module's data folder.
 */
public class UserData {

    /** The module's files (region, "don't remind me", avatar pictures) on external storage. */
    public static final String USER_DATA_DIR = Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator + "commander" + File.separator + "userdata";

    private static final String PREF_NAME = "lm_user_data";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_TOKEN = "token";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored session; fields are "" when nothing is stored.
     */
    public static LoginData getLoginData(Context context) {
        SharedPreferences sp = prefs(context);
        LoginData ld = new LoginData();
        ld.strUserId = sp.getString(KEY_USER_ID, "");
        ld.strUserName = sp.getString(KEY_USER_NAME, "");
        ld.strToken = sp.getString(KEY_TOKEN, "");
        return ld;
    }

    public static boolean setLoginData(Context context, String userId, String userName, String token) {
        return prefs(context).edit()
                .putString(KEY_USER_ID, userId == null ? "" : userId)
                .putString(KEY_USER_NAME, userName == null ? "" : userName)
                .putString(KEY_TOKEN, token == null ? "" : token)
                .commit();
    }

    /**
     * Forgets the token (the user id and name stay, for the next login).
     */
    public static boolean clearUserToken(Context context) {
        return prefs(context).edit().putString(KEY_TOKEN, "").commit();
    }

    public static class LoginData {
        public String strUserId = "";
        public String strUserName = "";
        public String strToken = "";
    }
}

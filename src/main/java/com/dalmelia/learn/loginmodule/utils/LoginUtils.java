package com.dalmelia.learn.loginmodule.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dalmelia.learn.loginmodule.TransparentActivity;
import com.dalmelia.learn.loginmodule.bean.Emailverify;
import com.dalmelia.learn.loginmodule.center.MyCenterActivity;
import com.dalmelia.learn.loginmodule.userdata.UserData;

import java.util.HashMap;

/**
 * What the rest of the app uses of the account module: opening the user centre (through the login
 * gate when nobody is signed in), asking whether someone is signed in, and reporting the robot the
 * app works with.
 */
public class LoginUtils {

    private static final String TAG = "LoginUtils";
    /** Request code of the login gate (TransparentActivity) started for the host activity. */
    public static final int REQUEST_LOGIN_GATE = 1201;
    public static final String EXTRA_APP_VERSION = "appVersion";
    public static final String ROBOT_INFO_URL = "http://api.store.example:81/v1/user.uploadrobotinfo";

    /**
     * Opens the user centre when a token is stored (the centre checks it with the server); otherwise
     * starts the login gate for a result ("loginState": "1" logged in, "0" skipped).
     *
     * @param orientation kept as MyConstant.ORIENTATION ("1" landscape)
     * @param regSource   kept as MyConstant.REG_SOURCE, sent with a sign-up
     * @param appVersion  the host app's version name
     */
    public static void gotoCenterActivity(Activity activity, String orientation, String regSource, String appVersion) {
        activity.getSharedPreferences(MyConstant.PREFTXT, Context.MODE_PRIVATE).edit()
                .putString(MyConstant.ORIENTATION, orientation)
                .putString(MyConstant.REG_SOURCE, regSource)
                .commit();
        if (isUserLogin(activity)) {
            activity.startActivity(new Intent(activity, MyCenterActivity.class));
        } else {
            Bundle bundle = new Bundle();
            bundle.putString(MyConstant.ORIENTATION, orientation);
            bundle.putString(MyConstant.REG_SOURCE, regSource);
            Intent intent = new Intent(activity, TransparentActivity.class);
            intent.putExtra("bundle", bundle);
            intent.putExtra(EXTRA_APP_VERSION, appVersion);
            activity.startActivityForResult(intent, REQUEST_LOGIN_GATE);
        }
    }

    /** True while a token is stored. */
    public static boolean isUserLogin(Activity activity) {
        String token = UserData.getLoginData(activity).strToken;
        return token != null && !token.isEmpty();
    }

    /**
     * Sends the robot's type and serial number (with the signed-in user, if any) to the account
     * server.
     */
    public static void uploadRobotInfo(Context context, final String robotType, final String sn) {
        UserData.LoginData ld = UserData.getLoginData(context);
        HashMap<String, String> params = new HashMap<String, String>();
        params.putAll(GetPostObject.getInstance(context).getGeneralMap());
        params.put("user_id", ld.strUserId);
        params.put("token", ld.strToken);
        params.put("robot_type", robotType == null ? "" : robotType);
        params.put("sn", sn == null ? "" : sn);
        MyOkHttpUtils.getInstance().postByQueue(context, ROBOT_INFO_URL, params, Emailverify.class,
                new MyOkHttpUtils.GetTextCallback<Emailverify>() {
                    @Override
                    public void getText(Emailverify result) {
                        Log.i(TAG, "robot " + robotType + "/" + sn + " reported: " + result.getCode() + " " + result.getMsg());
                    }

                    @Override
                    public void fail() {
                        Log.e(TAG, "robot " + robotType + "/" + sn + " not reported: network error");
                    }
                });
    }
}

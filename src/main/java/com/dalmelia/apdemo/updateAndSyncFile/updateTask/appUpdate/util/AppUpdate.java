/*
 * Asks an update server whether a newer build of an installed package exists and, if so, opens an
 * update dialog. Either init reads the package name, version code and label into the shared
 * singleton and then calls getAppUpdateInfo. That method posts these values, with the device
 * language, to one of two endpoints. A reply with code 1 is turned back into JSON and handed to
 * DialogFragmentUtils to start an activity. A null package name, any other code, a failure or an
 * error ends the current TaskManager task instead.
 */
package com.dalmelia.apdemo.updateAndSyncFile.updateTask.appUpdate.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.dalmelia.apdemo.updateAndSyncFile.task.TaskManager;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.appUpdate.domain.UpdateInfo;
import com.dalmelia.apdemo.util.DialogFragmentConstants;
import com.dalmelia.apdemo.util.DialogFragmentUtils;
import com.dalmelia.apdemo.util.LogMgr;
import com.example.mylibrary.utils.JsonUtil;
import com.example.mylibrary.utils.OkHttpStopCallback;
import com.example.mylibrary.utils.OkHttpUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

public class AppUpdate {

    /**
     * Lazily created singleton; the fields below hold whatever the latest init call managed to
     * read.
     */
    static AppUpdate appUpdate = null;
    Context context;
    int versionCode;
    String packageName;
    String appName;
    String TAG = "AppUpdate-->";
    private AppUpdate() {

    }
    public static AppUpdate getInstance() {
        if (appUpdate == null) {
            appUpdate = new AppUpdate();
        }
        return appUpdate;
    }

    /**
     * Reads the caller's own package. Exceptions are only printed, and the request still goes out
     * with whatever was read, so a first failed call sends version code 0.
     */
    public void init(Context context) {
        this.context = context;
        try {
            packageName = context.getPackageName();
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(packageName, 0);
            versionCode = info.versionCode;
            appName=context.getResources().getString(info.applicationInfo.labelRes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        getAppUpdateInfo();
    }

    /**
     * @param context
     * @param packageName 应用的包名
     */
    public void init(Context context, String packageName) {
        this.context = context;
        try {
            // The package checked is the given one, not the caller's. It is stored before the
            // lookup, so it is sent even if the lookup throws.
            this.packageName =packageName;
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(packageName, 0);
            versionCode = info.versionCode;
            appName=context.getResources().getString(info.applicationInfo.labelRes) ;
        } catch (Exception e) {
            e.printStackTrace();
        }
        getAppUpdateInfo();
    }



    private void getAppUpdateInfo() {
        String url = "http://update-server.example:81";
        // Builds accept-language from the context's language and the default locale's country: en
        // and US give en-US.
        String language = context.getResources().getConfiguration().locale.getLanguage();
        String region = Locale.getDefault().getCountry();
        language = language + "-" + region;
        StringBuffer surl = new StringBuffer(url);
        // With no package name there is nothing to ask about, so the task ends without any
        // request.
        if (packageName == null) {
            TaskManager.getTaskManager().endTask();
            return;
        } else if ( packageName.equals("com.app.appstoreclient") || packageName.equals("com.dalmelia.appsphone")){
            surl = surl.append("/api/appstore/updateandnews");
        }else {
            surl = surl.append("/api/appstore/apps/updateandnews");
        }

        Log.e("AppUpdate", "AppUpdate-url：" + surl.toString() );
        Map<String, String> mapParam = new HashMap<>();
        mapParam.put("package_name", packageName);
        // The version code is sent as a decimal string alongside the other posted parameters.
        mapParam.put("version_code", versionCode + "");
        mapParam.put("accept-language", language);
        LogMgr.d(">>>> AppUpdate-url = " + surl.toString() + "  package_name = " + packageName + " version_code = " + versionCode);
        OkHttpUtils.getInstance().post(surl.toString(), mapParam, UpdateInfo.class, new OkHttpStopCallback<UpdateInfo>() {
            @Override
            public void onSuccess(Response response, UpdateInfo updateInfo) {
                // Only code 1 opens the dialog, passing the whole UpdateInfo as JSON under
                // dialog_fragment_data with the app-update action. The task is not ended on this
                // path.
                if (updateInfo.getCode() == 1) {
                    Bundle bundle = new Bundle();
                    String json = JsonUtil.toJson(updateInfo);
                    LogMgr.d("app update json = " + json);
                    bundle.putInt("dialog_fragment_action", DialogFragmentConstants.FRAGMENT_APP_UPDATE);
                    bundle.putString("dialog_fragment_data", json);
                    DialogFragmentUtils.startActivity(bundle, AppUpdate.this.context);
                } else {
                    TaskManager.getTaskManager().endTask();
                }
            }

            @Override
            public void onFailure(Request request, Exception e) {
                super.onFailure(request, e);
                LogMgr.d(TAG + (e == null ? "unknown exception" : e.toString()));
                // A failure ends the task after logging, just as a non-1 code does; onError below
                // does the same.
                TaskManager.getTaskManager().endTask();
            }

            @Override
            public void onError(Response response, int errorCode, Exception e) {
                super.onError(response, errorCode, e);
                TaskManager.getTaskManager().endTask();
                LogMgr.d(TAG + errorCode + "-->" + (e == null ? "unknown exception" : e.toString()));
            }
        });
    }
}

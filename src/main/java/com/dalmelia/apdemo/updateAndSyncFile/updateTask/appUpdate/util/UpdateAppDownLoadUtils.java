package com.dalmelia.apdemo.updateAndSyncFile.updateTask.appUpdate.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.dalmelia.apdemo.updateAndSyncFile.utils.PathUtils;
import com.dalmelia.apdemo.util.LogMgr;

import java.io.File;

/**
 * Hands a downloaded APK to the system installer.
 */
public class UpdateAppDownLoadUtils {
    /** Authority of the FileProvider (declared in the manifest) that shares App_Upgrade/. */
    private static final String FILE_PROVIDER_SUFFIX = ".update.fileprovider";

    /**
     * Opens the installer for the APK saved in PathUtils.APP_UPGRADE under name (which may start with
     * "/"). Does nothing when the file is missing.
     */
    public static void installApk(Context context, String name) {
        if (context == null || name == null) {
            return;
        }
        File apk = new File(PathUtils.APP_UPGRADE, name.startsWith("/") ? name.substring(1) : name);
        if (!apk.exists()) {
            LogMgr.e("installApk: no file " + apk.getAbsolutePath());
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                uri = FileProvider.getUriForFile(context, context.getPackageName() + FILE_PROVIDER_SUFFIX, apk);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (RuntimeException e) {
                LogMgr.e("installApk: no file provider, " + e);
            }
        }
        if (uri == null) {
            uri = Uri.fromFile(apk);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }
}

/*
 * Reacts to system broadcasts. A locale change updates the BrainD media JSON file name to the new
 * language. Screen-on and unlock trigger an offline robot reconnect, and screen-off closes dialogs
 * and the scan connection, but these three are handled only while the app is in the foreground.
 * Screen state lives in the shared GlobalConfig flags IS_SCREEN_OFF and IS_CARRY_OUT_OFF, which
 * reconnect reads to decide whether to act.
 */
package com.dalmelia.apdemo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.enums.RobotEnum;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.util.DownLoadPath;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.util.ServiceCtrl;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.util.ServiceUtils;
import com.dalmelia.apdemo.util.ActivityConfigs;
import com.dalmelia.apdemo.util.ActivityUtils;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.RobotClass;
import com.dalmelia.apdemo.util.Utils;
import com.dalmelia.apdemo.util.WIFIUtil;

public class ScreenBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        // Checked before the foreground test, so a language change is handled even while the app
        // is in the background.
        if (action.equals("android.intent.action.LOCALE_CHANGED")) {// 如果系统语言发生改变时
            changeLang(context);
        }

        // Screen-on, screen-off and unlock events are ignored unless the app is in the foreground.
        if (!Utils.isAppOnForeground(context)) {
            return;
        }

        if (Intent.ACTION_SCREEN_ON.equals(action)) {// 开屏
            LogMgr.d("开屏");
            GlobalConfig.IS_SCREEN_OFF = true;
            reconnect(context);
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {// 锁屏
            LogMgr.d("锁屏");
            GlobalConfig.IS_SCREEN_OFF = false;
            // Clearing IS_CARRY_OUT_OFF here lets the next screen-on or unlock reach the reconnect
            // call.
            GlobalConfig.IS_CARRY_OUT_OFF = false;
            ActivityUtils.sendBroadCast(context, ActivityConfigs.BROADCAST_EVENT_KILL_DIALOGACTIVITY, null); // 关闭弹窗
            ScanQRAsyncTask.getAsyncTask().closeScan();
            LogMgr.d("GlobalConfig.IS_SCREEN_OFF:" + GlobalConfig.IS_SCREEN_OFF);
        } else if (Intent.ACTION_USER_PRESENT.equals(action)) {// 解锁
            LogMgr.d("解锁");
            GlobalConfig.IS_SCREEN_OFF = true;
            reconnect(context);
        }
    }

    private void reconnect(Context mContext) {
        // While IS_CARRY_OUT_OFF is true no reconnect happens, and in this class only the
        // screen-off branch resets it.
        if (GlobalConfig.IS_CARRY_OUT_OFF) {
            LogMgr.d("GlobalConfig.IS_CARRY_OUT_OFF:" + GlobalConfig.IS_CARRY_OUT_OFF);
            return;
        }
        GlobalConfig.IS_SCREEN_OFF = true;
        ScanQRAsyncTask.getAsyncTask().offLineConnect(mContext);
    }

    /**
     * 如果系统语言发生改变时
     */
    private void changeLang(final Context context) {
        final String lang = ServiceCtrl.getLang(context); // 取得当前系统语言
        LogMgr.d("切换语言" + lang);
        // When the callback's Boolean is false, the file name is updated only if a media version
        // exists. When it is true, a missing version defaults to "1" and the server update info is
        // also requested.
        WIFIUtil.isNetWorkAvailableOfGet(new Comparable<Boolean>() {
            @Override
            public int compareTo(@NonNull Boolean aBoolean) {
                int robotType = ScanQRAsyncTask.getAsyncTask().getConnectedRobotType();
                // Nothing is done unless the connected robot is a BrainD type.
                if (!RobotClass.isBranDRobot(robotType)) {
                    return 0;
                }
                String robot = RobotEnum.getRobotType(robotType).getName();
                String mediaVersion = ScanQRAsyncTask.getAsyncTask().getBrainDMediaVersion(context);
                if (!aBoolean) {
                    if (mediaVersion != null) {
                        // A version of "0" is replaced by "1": "0" gives "1" and "3" stays "3". A
                        // non-numeric string makes parseInt throw.
                        mediaVersion = Integer.parseInt(mediaVersion) == 0 ? "1" : mediaVersion;
                        DownLoadPath.setJsonFileName(context,
                                robot.toLowerCase(),
                                lang.toLowerCase(), mediaVersion);
                    }
                } else {
                    // Here a null or empty version also becomes "1", so the file name is always
                    // set before the update request.
                    mediaVersion = TextUtils.isEmpty(mediaVersion) || Integer.parseInt(mediaVersion) == 0 ? "1" : mediaVersion;
                    DownLoadPath.setJsonFileName(context,
                            robot.toLowerCase(),
                            lang.toLowerCase(), mediaVersion);
                    ServiceUtils.getServiceUpdateInfo(context, null);
                }
                return 0;
            }
        });
    }


}

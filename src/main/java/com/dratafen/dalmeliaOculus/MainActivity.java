/*
 * Runs the Unity player as the activity and lays a loading view over it until RemoveViewSplash is
 * called. onCreate drops a duplicate launch first, then sets up QR scanning, the shared Unity
 * handler, analytics and the connector, and checks this package for an update. Pause and resume
 * are reported to analytics. onStop closes the scan when the app is in the background or the
 * screen is off, and onDestroy closes the TCP task and stops the service.
 */
package com.dratafen.dalmeliaOculus;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;

import com.dalmelia.apdemo.api.DalmeliaConnector;
import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.service.DalmeliaService;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class MainActivity extends com.unity3d.player.UnityPlayerActivity
{
   /**
    * Static, so it is shared by every instance; onCreate binds it to the current activity with
    * Init(this).
    */
   public static UnityWrapperHandler unityWrapperHandler = new UnityWrapperHandler();
   private Context mContext;
   /**
    * Set to null once removed, so a second RemoveViewSplash call does nothing.
    */
   private View loaView = null;
    /**
     * 标记程序运行逻辑是否已经执行过
     */
   private boolean isRunned = false;

    /**
     * 标记当前应用是否在前台运行
     * true：前台运行  false：后台运行
     */
    private boolean isCurrentRunningForeground = true;

    public static final String UNITYOBJNAME = "root";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0)
        {//已有实例被带到前台时，结束这个重复启动的Activity
            finish();
            return;
        }
        // Assigned only after the duplicate check, so onDestroy can use a null mContext to spot a
        // launch that was finished early.
        mContext = this;

        ScanQRAsyncTask.getAsyncTask().init(this);

        unityWrapperHandler.Init(this);
        loaView = LayoutInflater.from(this).inflate(R.layout.activity_loading, null);
        // The overlay sits on top of the Unity view until RemoveViewSplash takes it off.
        mUnityPlayer.addView(loaView);

        MobclickAgent.setScenarioType(mContext, MobclickAgent.EScenarioType.E_UM_NORMAL);
        DalmeliaConnector.initialize(this);
        String packName = mContext.getPackageName();
        DalmeliaConnector.getConnector().checkAppUpdate(packName);
    }


    public void RemoveViewSplash()
    {
        if (loaView != null)
        {
            mUnityPlayer.removeView(loaView);
            loaView = null;
        }
    }
    @Override
    protected void onDestroy(){
        super.onDestroy();
        // A duplicate launch finished in onCreate before mContext was set; the link and the
        // service belong to the instance that stays.
        if (mContext == null) {
            return;
        }
        TCPAsyncTask.getAsyncTask().close();
        Intent intent = new Intent(this, DalmeliaService.class);
        stopService(intent);
    }
    @Override
    protected void onPause(){
        super.onPause();
        MobclickAgent.onPause(mContext);
    }
    @Override
    protected void onResume(){
        super.onResume();
        MobclickAgent.onResume(mContext);
    }

    @Override
    protected void onStop() {

        super.onStop();

        // Checked after super.onStop, from process importance rather than this activity's own
        // state.
        isCurrentRunningForeground = isRunningForeground();

        if(!isCurrentRunningForeground){
            //后台运行
            ScanQRAsyncTask.getAsyncTask().closeScan();

        } else {
            //前台运行
            PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            // Even with the app in the foreground, a screen that is off still closes the scan.
            boolean isScreenOn = powerManager.isScreenOn();
            if (!isScreenOn) {
                //锁屏
                ScanQRAsyncTask.getAsyncTask().closeScan();
            }

        }
    }


    /**
     * 判断当前应用程序处于前台还是后台
     */
    public boolean isRunningForeground() {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcessInfos = activityManager
                .getRunningAppProcesses();
        // 枚举进程
        for (ActivityManager.RunningAppProcessInfo appProcessInfo : appProcessInfos) {
            if (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                // The process is matched by name, so only this app's own foreground process
                // counts.
                if (appProcessInfo.processName.equals(getApplicationInfo().processName)) {
                    return true;
                }
            }
        }
        // Also reached when no process entry matches.
        return false;
    }

}

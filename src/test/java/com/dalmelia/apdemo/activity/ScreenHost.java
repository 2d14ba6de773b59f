package com.dalmelia.apdemo.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import com.dratafen.dalmeliaOculus.AppHost;
import com.dratafen.dalmeliaOculus.MainActivity;
import com.dalmelia.apdemo.enums.RobotEnum;
import com.dalmelia.robot.RobotStandIn;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** The phone's Wi-Fi as the system would report it, and the robot screens as Unity opens them. */
final class ScreenHost {

    private ScreenHost() {
    }

    /** The hotspot name of the brain B robot below. */
    static final String HOTSPOT = "DrataFen_-C-0001";

    /** A brain B robot (type C) on the robot address, its hotspot named HOTSPOT. */
    static RobotStandIn brainBRobot() throws java.io.IOException {
        return new RobotStandIn().bindAddress(AppHost.ROBOT_ADDRESS).brainD(false)
                .robotType(RobotEnum.C.getValue()).name(HOTSPOT).start();
    }

    /** A test's start: the phone on the Wi-Fi ssid (AppHost.launch gives the app a new process). */
    static void start(String ssid) {
        if (Boolean.getBoolean("robot.log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        wifi(ssid);
    }

    /** Puts the phone on the Wi-Fi named ssid, or off Wi-Fi when ssid is null. */
    static void wifi(String ssid) {
        ShadowChoreographer.setPaused(true);
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State state = ssid == null ? NetworkInfo.State.DISCONNECTED : NetworkInfo.State.CONNECTED;
        NetworkInfo info = ShadowNetworkInfo.newInstance(ssid == null ? NetworkInfo.DetailedState.DISCONNECTED
                : NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, state);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        shadowOf(cm).setActiveNetworkInfo(info);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID(ssid == null ? WifiManager.UNKNOWN_SSID : ssid);
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifiManager).setConnectionInfo(wifiInfo);
    }

    /** Starts the app, sets the robot type and asks for a scan as the Unity scripts do; returns the started intent. */
    static Intent startScanFromUnity(int robotType) {
        MainActivity main = AppHost.launch().get();
        MainActivity.unityWrapperHandler.Unity2Platform_InitScanLib("RobotManager");
        MainActivity.unityWrapperHandler.Unity2Platform_SetRobotType(String.valueOf(robotType), "1");
        MainActivity.unityWrapperHandler.Unity2Platform_StartScanning("");
        idle();
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Keeps the main looper and its frames going (the clock moves on a frame at a time, so the
     * app's endless animations cannot hold the looper) until done, or ms of real time pass.
     */
    static boolean pumpUntil(java.util.function.BooleanSupplier done, long ms) {
        ShadowChoreographer.setPaused(true);
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            AppHost.pump(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return true;
    }

    /** Moves the main looper's clock on by ms, a frame at a time, running what falls due. */
    static void advance(long ms) {
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Runs what is due on the main looper, and a few frames. */
    static void idle() {
        advance(100);
        AppHost.pump(0);
    }

    /** Closes everything the app opened, then the robot. */
    static void close(RobotStandIn robot) {
        try {
            AppHost.shutDown();
        } finally {
            robot.stop();
        }
    }

    static View view(View root, String name) {
        return root.findViewById(com.dalmelia.apdemo.util.Utils.getResourceIdByName("R.id." + name));
    }
}

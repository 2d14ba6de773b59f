package com.dalmelia.apdemo.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.async.UDPAsyncTask;
import com.dalmelia.apdemo.braind.EspWifiAdminSimple;
import com.dalmelia.apdemo.control.ClientDataProcess;
import com.dalmelia.apdemo.control.MessageThread;
import com.dalmelia.apdemo.control.SendBroadcastThread;
import com.dalmelia.apdemo.service.DalmeliaService;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.WIFIUtil;
import com.dratafen.dalmeliaOculus.AppHost;
import com.dratafen.dalmeliaOculus.MainActivity;
import com.dalmelia.robot.RobotStandIn;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** The phone's Wi-Fi as the system would report it, and the robot screens as Unity opens them. */
final class ScreenHost {

    private ScreenHost() {
    }

    /** A test's start: the link's statics as a new process has them, the phone on the Wi-Fi ssid. */
    static void start(String ssid) {
        if (Boolean.getBoolean("robot.log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        // The link's statics as a new process has them (they outlive a test in this JVM).
        GlobalConfig.IS_CANCEL_KEEP_LIVE = false;
        GlobalConfig.IS_CANCEL_CONNECT = false;
        GlobalConfig.BRAIND_HEARDBEAT_INDEX = 0;
        GlobalConfig.IS_CARRY_OUT_OFF = false;
        GlobalConfig.IS_CONNECT_AGAIN = true;
        GlobalConfig.IS_RECONNECT = true;
        GlobalConfig.ROBOT_IP = "";
        UDPAsyncTask.PACKAGE_INDEX = -1;
        GlobalConfig.IS_BRAIN_D_STOP_CONNECT = false;
        GlobalConfig.PROGRAMME_RUN = -1;
        MessageThread.isScanConnectByUser = false;
        ScanQRAsyncTask.getAsyncTask().isFirstHeartBeat = true;
        try {
            // ScanQRAsyncTask.init sets up once per process; a new test is a new process.
            Field esp = ScanQRAsyncTask.class.getDeclaredField("esp");
            esp.setAccessible(true);
            esp.set(ScanQRAsyncTask.getAsyncTask(), new EspWifiAdminSimple(RuntimeEnvironment.getApplication()));
            // So is the process's LocalBroadcastManager: the last test's screens hear nothing more.
            Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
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
        // A one-host subnet whose broadcast address is the robot stand-in's, as the service learns it.
        DhcpInfo dhcp = new DhcpInfo();
        try {
            dhcp.ipAddress = ByteBuffer.wrap(InetAddress.getByName(AppHost.ROBOT_ADDRESS).getAddress())
                    .order(ByteOrder.LITTLE_ENDIAN).getInt();
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
        dhcp.netmask = -1;
        shadowOf(wifiManager).setDhcpInfo(dhcp);
        GlobalConfig.QUADS = WIFIUtil.getBroadcastAddress(app);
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

    /**
     * Closes every socket, channel and timer the test opened, then the robot; drops this test's
     * service from the UDP and local broadcast listeners (the next test binds a service of its own).
     */
    static void close(RobotStandIn robot) {
        try {
            ScanQRAsyncTask.getAsyncTask().setAutoReconnect(false);
            TCPAsyncTask.getAsyncTask().close();
            ClientDataProcess.getDataProcess().closeTimer();
            SendBroadcastThread.getBroadcastThread().closeAllSocketSyn();
            if (DalmeliaService.service != null) {
                Field callback = DalmeliaService.class.getDeclaredField("resultCallback");
                callback.setAccessible(true);
                UDPAsyncTask.getAsyncTask().removeUDPResultCallback(
                        (UDPAsyncTask.UDPResultCallback) callback.get(DalmeliaService.service));
                Field receiver = DalmeliaService.class.getDeclaredField("broadcastReceiver");
                receiver.setAccessible(true);
                LocalBroadcastManager.getInstance(DalmeliaService.service.getApplicationContext())
                        .unregisterReceiver((BroadcastReceiver) receiver.get(DalmeliaService.service));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            robot.stop();
        }
    }

    static View view(View root, String name) {
        return root.findViewById(com.dalmelia.apdemo.util.Utils.getResourceIdByName("R.id." + name));
    }
}

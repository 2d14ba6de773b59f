package com.dratafen.dalmeliaOculus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.control.ClientDataProcess;
import com.dalmelia.apdemo.control.SendBroadcastThread;
import com.dalmelia.apdemo.control.SendFileAsyncTask;
import com.dalmelia.apdemo.service.DalmeliaService;
import com.dalmelia.apdemo.updateAndSyncFile.service.UasService;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.example.flysdktest.WavMediaInfo;
import com.dalmelia.apdemo.util.WIFIUtil;
import com.dalmelia.learn.loginmodule.service.MapLocationService;
import com.tordevia.vlc.ctrl.VlcCtrl;
import com.tordevia.vlc.view.WindowUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The Android host's part that Robolectric leaves to the caller: it creates the services the app
 * binds or starts, as the system would, lets the main looper run while the network works, and
 * collects what the app sends to Unity (the Unity stand-in prints each message on its own line).
 * Every address points at the stand-ins on loopback: the robot at -Drobot.address (127.0.0.2).
 */
public final class AppHost {

    public static final String ROBOT_ADDRESS = System.getProperty("robot.address", "127.0.0.2");

    private static final List<String> unityMessages = new CopyOnWriteArrayList<>();
    private static PrintStream console;

    private AppHost() {
    }

    /** Settings that point the app's broadcast address at the robot stand-in. */
    public static void pointAtStandIns() {
        GlobalConfig.BROADCAST_IP = ROBOT_ADDRESS;
        // A device names its UI thread "main" (loginmodule's Utils.showToast tests the name).
        Thread.currentThread().setName("main");
        // The phone's Wi-Fi as DHCP gives it: a one-host subnet whose broadcast address (which the
        // app computes as GlobalConfig.QUADS and sends to in place of BROADCAST_IP) is the robot's.
        try {
            byte[] robot = InetAddress.getByName(ROBOT_ADDRESS).getAddress();
            DhcpInfo dhcp = new DhcpInfo();
            dhcp.ipAddress = (robot[0] & 0xFF) | (robot[1] & 0xFF) << 8 | (robot[2] & 0xFF) << 16 | (robot[3] & 0xFF) << 24;
            dhcp.netmask = -1;
            Application app = RuntimeEnvironment.getApplication();
            shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
            GlobalConfig.QUADS = WIFIUtil.getBroadcastAddress(app);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        if (console == null) {
            console = System.out;
            System.setOut(new PrintStream(new OutputStream() {
                private final ByteArrayOutputStream line = new ByteArrayOutputStream();

                @Override
                public synchronized void write(int b) {
                    if (b == '\n') {
                        String text = new String(line.toByteArray(), StandardCharsets.UTF_8);
                        console.println(text);
                        unityMessages.add(text);
                        line.reset();
                    } else {
                        line.write(b);
                    }
                }
            }, true, StandardCharsets.UTF_8));
        }
        unityMessages.clear();
    }

    /**
     * Classes with process state: settings and flags, the singletons (a new process makes them again,
     * with its own Context and listeners) and the service a process has at most one of.
     */
    private static final String[] PROCESS_STATE = {"com.dalmelia.apdemo.util.GlobalConfig",
            "com.dalmelia.apdemo.util.ActivityConfigs", "com.dalmelia.apdemo.control.MessageThread",
            "com.dalmelia.apdemo.control.MessageHandler", "com.dalmelia.apdemo.async.UDPAsyncTask",
            "com.dalmelia.apdemo.async.TCPAsyncTask", "com.dalmelia.apdemo.async.ScanQRAsyncTask",
            "com.dalmelia.apdemo.async.VersionUpdator", "com.dalmelia.apdemo.service.DalmeliaService",
            "com.dalmelia.apdemo.updateAndSyncFile.task.TaskManager",
            "com.dalmelia.apdemo.updateAndSyncFile.updateTask.stm32.Stm32Update",
            "com.dalmelia.apdemo.updateAndSyncFile.updateTask.stm8.Stm8Update",
            "com.tordevia.vlc.util.VlcUtils", "com.example.mylibrary.DownLoadUtils.DownloadUtil",
            "org.wlf.filedownloader.FileDownloader", "android.support.v4.content.LocalBroadcastManager"};

    /**
     * Closes what the app opened (links, sockets, timers, the video window), then gives the
     * PROCESS_STATE classes the static values a new process starts with: each is read from a fresh
     * copy of the class, numbers, texts and nulls taken over (a singleton is then made anew), lists
     * and maps emptied.
     */
    public static void freshProcess() {
        shutDown();
        for (String name : PROCESS_STATE) {
            try {
                final Class<?> live = Class.forName(name, false, AppHost.class.getClassLoader());
                final byte[] bytes;
                try (InputStream in = live.getResourceAsStream(live.getSimpleName() + ".class")) {
                    bytes = in.readAllBytes();
                }
                Class<?> copy = Class.forName(name, true, new ClassLoader(live.getClassLoader()) {
                    @Override
                    protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException {
                        return n.equals(live.getName()) ? defineClass(n, bytes, 0, bytes.length) : super.loadClass(n, resolve);
                    }
                });
                for (Field field : live.getDeclaredFields()) {
                    int mod = field.getModifiers();
                    if (!Modifier.isStatic(mod) || field.isSynthetic()) {
                        continue;
                    }
                    Field fresh = copy.getDeclaredField(field.getName());
                    fresh.setAccessible(true);
                    field.setAccessible(true);
                    Object value = fresh.get(null);
                    if (Modifier.isFinal(mod)) { // a record or listener list starts empty
                        if (value instanceof java.util.Collection && ((java.util.Collection<?>) value).isEmpty()) {
                            ((java.util.Collection<?>) field.get(null)).clear();
                        } else if (value instanceof java.util.Map && ((java.util.Map<?, ?>) value).isEmpty()) {
                            ((java.util.Map<?, ?>) field.get(null)).clear();
                        }
                        continue;
                    }
                    if (value instanceof byte[]) {
                        value = ((byte[]) value).clone();
                    } else if (value != null && !(value instanceof String || value instanceof Number || value instanceof Boolean)) {
                        continue; // an object of the copy: the live one stays
                    }
                    field.set(null, value);
                }
            } catch (ReflectiveOperationException | java.io.IOException e) {
                throw new IllegalStateException(name, e);
            }
        }
    }

    /**
     * Closes everything the app opened, as the end of its process would: the video window, the
     * robot link's channels, sockets and timers (no reconnect after), file sending.
     */
    public static void shutDown() {
        if (WindowUtils.windowUtils != null) {
            VlcCtrl.getInstance().closeRtspWindow();
            pump(300);
        }
        GlobalConfig.IS_CANCEL_CONNECT = true; // no reconnect (ScanQRAsyncTask.setAutoReconnect(false))
        TCPAsyncTask.getAsyncTask().close();
        ClientDataProcess.getDataProcess().closeTimer();
        SendFileAsyncTask.getAsyncTask().stopSendFile();
        SendBroadcastThread.getBroadcastThread().closeAllSocketSyn();
    }

    /** Starts MainActivity as the launcher does, then the services it binds and starts. */
    public static ActivityController<MainActivity> launch() {
        freshProcess();
        pointAtStandIns();
        WavMediaInfo.install(); // the system's media player reads the speech files' length
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        provideServices();
        return controller;
    }

    /**
     * Creates DalmeliaService and MapLocationService for every bind (after ScanQRAsyncTask.init bound
     * it) and runs the services the app started.
     */
    public static void provideServices() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        if (DalmeliaService.service == null) {
            Service service = Robolectric.buildService(DalmeliaService.class).create().get();
            Intent bind = new Intent(app, DalmeliaService.class);
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName(app, DalmeliaService.class), service.onBind(bind));
            MapLocationService location = Robolectric.buildService(MapLocationService.class).create().get();
            bind = new Intent(app, MapLocationService.class);
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName(app, MapLocationService.class), location.onBind(bind));
        }
        Intent started;
        while ((started = shadowApp.getNextStartedService()) != null) {
            if (UasService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildService(UasService.class, started).create().startCommand(0, 1);
            }
        }
        pump(0);
    }

    /**
     * Runs the main looper for ms of real time, moving its clock along, so that messages the app
     * posts with a delay come due as they would on a device while network threads answer.
     */
    public static void pump(long ms) {
        long last = System.currentTimeMillis();
        long end = last + ms;
        do {
            try {
                Thread.sleep(ms > 0 ? 10 : 0);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms > 0 ? now - last : 10));
            last = now;
        } while (last < end);
    }

    /** Runs the main looper until done holds, or ms pass; whether it holds. */
    public static boolean await(java.util.function.BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            pump(20);
        }
        return true;
    }

    /** Runs the main looper until a Unity message containing text arrives, or ms pass. */
    public static String awaitUnity(String text, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            for (String message : unityMessages) {
                if (message.contains(text)) {
                    return message;
                }
            }
            if (System.currentTimeMillis() > end) {
                return null;
            }
            pump(50);
        }
    }

    public static List<String> unityMessages() {
        return unityMessages;
    }
}

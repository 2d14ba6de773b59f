package com.dratafen.dalmeliaOculus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.dalmelia.apdemo.service.DalmeliaService;
import com.dalmelia.apdemo.updateAndSyncFile.service.UasService;
import com.dalmelia.apdemo.util.GlobalConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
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
        // The support library's LocalBroadcastManager is a singleton that Robolectric does not
        // reset: a new application (each test) gets a new one, as a new process would.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        if (console == null) {
            console = System.out;
            System.setOut(new PrintStream(new OutputStream() {
                private final ByteArrayOutputStream line = new ByteArrayOutputStream();

                @Override
                public synchronized void write(int b) {
                    console.write(b);
                    if (b == '\n') {
                        unityMessages.add(new String(line.toByteArray(), StandardCharsets.UTF_8));
                        line.reset();
                    } else {
                        line.write(b);
                    }
                }
            }, true, StandardCharsets.UTF_8));
        }
        unityMessages.clear();
    }

    /** Starts MainActivity as the launcher does, then the services it binds and starts. */
    public static ActivityController<MainActivity> launch() {
        pointAtStandIns();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        provideServices();
        return controller;
    }

    /**
     * Creates DalmeliaService for every bind (after ScanQRAsyncTask.init bound it) and runs the
     * services the app started.
     */
    public static void provideServices() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        if (DalmeliaService.service == null || DalmeliaService.service.getApplication() != app) {
            Service service = Robolectric.buildService(DalmeliaService.class).create().get();
            Intent bind = new Intent(app, DalmeliaService.class);
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName(app, DalmeliaService.class), service.onBind(bind));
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
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (ms > 0) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        } while (System.currentTimeMillis() < end);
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

package com.dratafen.dalmeliaOculus;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.dalmelia.accountserver.AccountServer;
import com.dalmelia.apdemo.util.SharedPreferencesUtils;
import com.dalmelia.robot.RobotStandIn;
import com.dalmelia.updateserver.UpdateServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (README, "Start"): starts the robot, account and update server stand-ins on
 * loopback, launches MainActivity as the launcher does, then plays the Unity side: the calls of the
 * file -Dcalls=FILE, one a line, each on MainActivity.unityWrapperHandler by name and argument count
 * ({@code Unity2Platform_Method arg ...}) or on a static method of another class
 * ({@code full.class.Name.method arg ...}, a Context parameter gets the activity); {@code wait N}
 * runs the main looper and the network for N ms; {@code #} starts a comment. Arguments are split at
 * blanks ("double quotes" keep blanks, "" is empty) and converted to the parameter types: String,
 * int, long, boolean, float, double, byte[] (hex). Every UnitySendMessage is printed by the Unity
 * stand-in as object.method(text). Not a test: its name is outside surefire's default includes.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityStart {

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls");
        if (calls == null) {
            throw new IllegalArgumentException("give the call file: -Dcalls=FILE");
        }
        List<String> lines = Files.readAllLines(new File(calls).toPath(), StandardCharsets.UTF_8);
        RobotStandIn robot = robot();
        AccountServer accounts = new AccountServer(
                System.getProperty("account.address", AccountServer.DEFAULT_ADDRESS),
                AccountServer.DEFAULT_API_PORT, AccountServer.DEFAULT_LOCATION_PORT);
        String updates = System.getProperty("updates");
        UpdateServer updateServer = new UpdateServer(updates != null ? new File(updates)
                : Files.createTempDirectory("updates").toFile(),
                System.getProperty("update.address", UpdateServer.DEFAULT_BIND), UpdateServer.DEFAULT_PORT);
        ActivityController<MainActivity> controller = null;
        try {
            robot.start();
            accounts.start();
            updateServer.start();
            host("robot stand-in on " + robot.getBindAddress() + ", storage " + robot.getStorageFolder());
            if (Boolean.getBoolean("app.log")) {
                ShadowLog.stream = System.out;
            }
            if (Boolean.parseBoolean(System.getProperty("robot.saved", "true"))) {
                rememberRobot();
            }
            System.setSecurityManager(new SecurityManager() {
                @Override
                public void checkExit(int status) {
                    throw new Quit(status);
                }

                @Override
                public void checkPermission(Permission perm) {
                }
            });
            controller = AppHost.launch();
            // A device with none of the other apps the handler opens installed.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
            MainActivity activity = controller.get();
            host("MainActivity launched");
            afterCall(activity);
            for (String raw : lines) {
                String line = raw.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                List<String> words = split(line);
                if (words.get(0).equals("wait")) {
                    AppHost.pump(Long.parseLong(words.get(1)));
                    afterCall(activity);
                    continue;
                }
                System.out.println(">> " + line);
                try {
                    Object result = call(activity, words.get(0), words.subList(1, words.size()));
                    if (result != null) {
                        System.out.println("<< " + result);
                    }
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof Quit) {
                        host("the app quit: System.exit(" + ((Quit) e.getCause()).status + ")");
                        break;
                    }
                    System.out.println("!! " + e.getCause());
                } catch (Exception e) {
                    System.out.println("!! " + e);
                }
                afterCall(activity);
            }
            AppHost.pump(200);
            afterCall(activity);
        } finally {
            System.setSecurityManager(null);
            if (controller != null) {
                controller.pause().stop().destroy();
            }
            AppHost.shutDown();
            robot.stop();
            accounts.stop();
            updateServer.stop();
            File[] held = robot.getStorageFolder() == null ? null : robot.getStorageFolder().listFiles();
            if (held != null) {
                for (File f : held) {
                    if (!f.getName().startsWith(".")) {
                        host("robot holds " + f.getName() + " (" + f.length() + " bytes)");
                    }
                }
            }
        }
    }

    /** What System.exit throws while the start command runs: the app's process would end here. */
    static final class Quit extends SecurityException {
        final int status;

        Quit(int status) {
            super("System.exit(" + status + ")");
            this.status = status;
        }
    }

    /** The robot stand-in on -Drobot.address, with the options of -Drobot.options (its --help). */
    static RobotStandIn robot() {
        List<String> args = new ArrayList<>();
        args.add("--bind");
        args.add(AppHost.ROBOT_ADDRESS);
        if (!Boolean.getBoolean("robot.verbose")) {
            args.add("--quiet");
        }
        String options = System.getProperty("robot.options", "").trim();
        if (!options.isEmpty()) {
            args.addAll(split(options));
        }
        return RobotStandIn.fromArgs(args.toArray(new String[0]));
    }

    /**
     * The robot stand-in as the robot the app connected to last (its saved "ipName" setting), so that
     * Unity2Platform_ScanLibEnterForward reconnects to it without the scan screen.
     */
    static void rememberRobot() {
        SharedPreferencesUtils.putString(RuntimeEnvironment.getApplication(), "ipName", AppHost.ROBOT_ADDRESS);
    }

    /** Lets the main looper run, gives the services the app started, prints the screens it opened. */
    private static void afterCall(MainActivity activity) {
        AppHost.provideServices();
        AppHost.pump(50);
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            host("app opened " + (started.getComponent() != null ? started.getComponent().getShortClassName()
                    : started.getAction() + " " + started.getData()));
        }
    }

    private static void host(String text) {
        System.out.println("-- " + text);
    }

    /** Invokes name on the handler, or a static method when name is a class name plus a method. */
    static Object call(Context activity, String name, List<String> args) throws Exception {
        Object target = MainActivity.unityWrapperHandler;
        Class<?> type = UnityWrapperHandler.class;
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            target = null;
            type = Class.forName(name.substring(0, dot), true, UnityStart.class.getClassLoader());
            name = name.substring(dot + 1);
        }
        for (Method method : type.getMethods()) {
            Class<?>[] params = method.getParameterTypes();
            int given = 0;
            for (Class<?> p : params) {
                if (!Context.class.isAssignableFrom(p)) {
                    given++;
                }
            }
            if (!method.getName().equals(name) || given != args.size()) {
                continue;
            }
            Object[] values = new Object[params.length];
            int next = 0;
            for (int i = 0; i < params.length; i++) {
                values[i] = Context.class.isAssignableFrom(params[i]) ? activity : convert(args.get(next++), params[i]);
            }
            return method.invoke(target, values);
        }
        throw new NoSuchMethodException(type.getName() + "." + name + " with " + args.size() + " arguments");
    }

    private static Object convert(String text, Class<?> type) {
        if (type == String.class) {
            return text;
        } else if (type == int.class || type == Integer.class) {
            return Integer.decode(text);
        } else if (type == long.class || type == Long.class) {
            return Long.decode(text);
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.parseBoolean(text);
        } else if (type == float.class || type == Float.class) {
            return Float.parseFloat(text);
        } else if (type == double.class || type == Double.class) {
            return Double.parseDouble(text);
        } else if (type == byte[].class) {
            String hex = text.replaceFirst("^0[xX]", "").replaceAll("[\\s:-]", "");
            byte[] bytes = new byte[hex.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            return bytes;
        }
        throw new IllegalArgumentException("no conversion to " + type.getName());
    }

    /** Words split at blanks; "double quotes" keep blanks together, "" is an empty word. */
    static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder word = null;
        boolean quoted = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                if (word == null) {
                    word = new StringBuilder();
                }
            } else if (Character.isWhitespace(c) && !quoted) {
                if (word != null) {
                    words.add(word.toString());
                    word = null;
                }
            } else {
                if (word == null) {
                    word = new StringBuilder();
                }
                word.append(c);
            }
        }
        if (word != null) {
            words.add(word.toString());
        }
        return words;
    }
}

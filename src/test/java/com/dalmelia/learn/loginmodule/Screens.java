package com.dalmelia.learn.loginmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmelia.accountserver.AccountServer;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.learn.loginmodule.bean.Login;
import com.dalmelia.learn.loginmodule.userdata.LocationPlace;
import com.dalmelia.learn.loginmodule.userdata.UserData;
import com.dalmelia.learn.loginmodule.utils.MyOkHttpUtils;

import com.google.gson.Gson;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import com.dratafen.dalmeliaOculus.AppHost;
import com.dratafen.dalmeliaOculus.MainActivity;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Drives the account screens as Android would: opens the activity an activity started, hands a
 * finished activity's result back to the one that started it, and runs the main looper while the
 * account server stand-in answers.
 */
final class Screens {

    private static final Map<Activity, Object[]> opener = new IdentityHashMap<>();
    private static final Map<Activity, ActivityController<?>> controllers = new IdentityHashMap<>();
    /** The app's activity of the last gate(). */
    static MainActivity main;

    private Screens() {
    }

    /** A clean device: no session, no region, no "don't remind me"; the permissions granted. */
    static AccountServer start() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        app.getSharedPreferences("lm_user_data", Context.MODE_PRIVATE).edit().clear().commit();
        new File(UserData.USER_DATA_DIR, "cp.dat").delete();
        LocationPlace.clearCheckBoxState();
        opener.clear();
        controllers.clear();
        AccountServer server = new AccountServer();
        server.start();
        return server;
    }

    static void stop(AccountServer server) {
        server.stop();
        TCPAsyncTask.getAsyncTask().close();
        MyOkHttpUtils.getInstance().getClient().connectionPool().evictAll();
        opener.clear();
        controllers.clear();
    }

    /** Runs the main looper until done says so (or ms pass). */
    static void waitFor(BooleanSupplier done, long ms) {
        AppHost.await(done, ms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the activity from last started, checking it is cls. */
    static <T extends Activity> T open(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).peekNextStartedActivity();
        assertNotNull(cls.getSimpleName() + " not started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        shadowOf(from).getNextStartedActivity();
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        T activity = controller.get();
        opener.put(activity, new Object[]{from, intent});
        controllers.put(activity, controller);
        return activity;
    }

    /** The controller of an activity open() opened: to rotate, pause, stop or destroy it. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> controller(T activity) {
        return (ActivityController<T>) controllers.get(activity);
    }

    /** Waits until child finishes, hands its result to the activity that opened it; the result code. */
    static int back(Activity child, long ms) {
        waitFor(child::isFinishing, ms);
        assertTrue(child.getClass().getSimpleName() + " did not finish", child.isFinishing());
        ShadowActivity sc = shadowOf(child);
        Object[] o = opener.remove(child);
        if (o != null) {
            shadowOf((Activity) o[0]).receiveResult((Intent) o[1], sc.getResultCode(), sc.getResultIntent());
            shadowOf(Looper.getMainLooper()).idle();
        }
        return sc.getResultCode();
    }

    static String loginState(Activity finished) {
        Intent data = shadowOf(finished).getResultIntent();
        return data == null ? null : data.getStringExtra("loginState");
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // not a double click
        assertTrue(a.findViewById(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The first view of type cls under root. */
    static <T extends View> T find(View root, Class<T> cls) {
        if (cls.isInstance(root)) {
            return cls.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Text of the last module toast (Utils.showToast puts it in lm_toast's tv_message). */
    static String toast() {
        android.widget.Toast t = ShadowToast.getLatestToast();
        if (t == null) {
            return null;
        }
        if (t.getView() != null && t.getView().findViewById(R.id.tv_message) != null) {
            return ((TextView) t.getView().findViewById(R.id.tv_message)).getText().toString();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /** The app as Unity leaves it after the splash: the gate open, then the login screen of region. */
    static <T extends Activity> T gate(String region, Class<T> login) {
        main = AppHost.launch().get();
        LocationPlace.setLocation(main, region);
        MainActivity.unityWrapperHandler.Unity2Platform_HideSplash();
        AppHost.pump(100);
        TransparentActivity gate = open(main, TransparentActivity.class);
        waitFor(() -> shadowOf(gate).peekNextStartedActivity() != null, 5000);
        return open(gate, login);
    }

    /** An account made on the server, as from another device. */
    static void account(AccountServer server, String mobile, String pwd) throws IOException {
        post("user.mobileverify", "mobile", mobile, "type", "reg", "device_type", "android");
        post("user.signup_v", "mobile", mobile, "pwd", pwd, "verify_code", server.lastVerifyCode(mobile, "reg"));
    }

    /** An account made on the server and signed in here: its user id. */
    static String signedIn(AccountServer server, String mobile, String pwd) throws IOException {
        account(server, mobile, pwd);
        Login login = new Gson().fromJson(post("user.login", "mobile", mobile, "pwd", pwd), Login.class);
        UserData.setLoginData(RuntimeEnvironment.getApplication(), String.valueOf(login.getUser_id()), mobile,
                login.getToken());
        return String.valueOf(login.getUser_id());
    }

    static String post(String api, String... kv) throws IOException {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < kv.length; i += 2) {
            form.add(kv[i], kv[i + 1]);
        }
        Request request = new Request.Builder().url("http://api.store.example:81/v1/" + api).post(form.build()).build();
        try (Response r = MyOkHttpUtils.getInstance().getClient().newCall(request).execute()) {
            return r.body().string();
        }
    }

    /** The device's position, as the location service the screens bind finds it. */
    static void deviceAt(double latitude, double longitude) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        l.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(l);
    }
}

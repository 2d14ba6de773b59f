/*
 * Builds the common request fields from the single instance's application context. It keeps a
 * stable device id, preferring the system's ANDROID_ID and otherwise a random id saved in private
 * preferences. It also reads two values through an Activity's package manager: the SHA1 of the
 * signing certificate and a meta-data string from the manifest. Every getter falls back to "" on
 * failure instead of throwing.
 */
package com.dalmelia.learn.loginmodule.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The fields every account request shares (device, system, app), the device id, and the values the
 * IP location lookup is called with (the app's certificate SHA1 and the map key from the manifest).
 */
public class GetPostObject {

    /** Manifest meta-data holding the map service key. */
    public static final String MAP_KEY_META_DATA = "com.baidu.lbsapi.API_KEY";
    private static final String PREF_NAME = "lm_device";
    private static final String PREF_DEVICE_ID = "device_id";

    /**
     * One shared instance; the context given to the first getInstance call is the one kept.
     */
    private static GetPostObject sInstance;
    private final Context mContext;

    private GetPostObject(Context context) {
        // Holding the application context keeps the long-lived singleton from keeping an Activity
        // alive.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Synchronized so two threads calling at once cannot create two instances; later context
     * arguments are ignored.
     */
    public static synchronized GetPostObject getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GetPostObject(context);
        }
        return sInstance;
    }

    /**
     * device_id, device_type, device_model, os_version, app_version, language.
     */
    public Map<String, String> getGeneralMap() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("device_id", getDeviceId(mContext));
        map.put("device_type", "android");
        // String.valueOf turns a missing value into the text "null" rather than a null map entry.
        map.put("device_model", String.valueOf(Build.MODEL));
        map.put("os_version", String.valueOf(Build.VERSION.RELEASE));
        map.put("app_version", getVersionName(mContext));
        map.put("language", Locale.getDefault().getLanguage());
        return map;
    }

    private static String getVersionName(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // A missing versionName becomes "", so the field is always present.
            return pi.versionName == null ? "" : pi.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The system's ANDROID_ID; without one, a random id made once and kept.
     */
    public static String getDeviceId(Context context) {
        String id = null;
        try {
            // A lookup failure is treated like an absent id, so the stored fallback is used.
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            id = null;
        }
        if (id != null && !id.isEmpty()) {
            return id;
        }
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        id = sp.getString(PREF_DEVICE_ID, "");
        if (id.isEmpty()) {
            // A random UUID without its dashes gives a 32-character hex id.
            id = UUID.randomUUID().toString().replace("-", "");
            // commit saves the id synchronously, so every later call, even right after, reads the
            // same id.
            sp.edit().putString(PREF_DEVICE_ID, id).commit();
        }
        return id;
    }

    /**
     * SHA1 of the app's signing certificate as upper-case hex pairs joined by ':' ("" when unknown).
     */
    @SuppressWarnings("deprecation")
    public static String getSHA1(Activity activity) {
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            if (info.signatures == null || info.signatures.length == 0) {
                return "";
            }
            // Only the first signing certificate is hashed.
            Signature sig = info.signatures[0];
            byte[] digest = MessageDigest.getInstance("SHA1").digest(sig.toByteArray());
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < digest.length; i++) {
                if (i > 0) {
                    sb.append(':');
                }
                // Masking with 0xff stops negative bytes from sign-extending, so -1 prints as
                // "FF". A 20-byte SHA1 gives 20 pairs and 19 colons, 59 characters in all.
                sb.append(String.format(Locale.US, "%02X", digest[i] & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The map service key the manifest declares ("" when none).
     */
    public static String getBaiduKeyValue(Activity activity) {
        try {
            ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle meta = ai.metaData;
            if (meta != null) {
                // The value may be stored as any type in the manifest bundle, so it is read as an
                // Object and turned into text.
                Object value = meta.get(MAP_KEY_META_DATA);
                if (value != null) {
                    return String.valueOf(value);
                }
            }
        } catch (Exception e) {
            // no key declared
        }
        return "";
    }
}

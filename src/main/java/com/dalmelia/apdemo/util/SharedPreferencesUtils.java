/*
 * Keeps typed values by key in one private preferences file that every method opens by the same
 * name.
 */
package com.dalmelia.apdemo.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's settings (robot ip, types, versions, flags) in one preferences file.
 */
public class SharedPreferencesUtils {

	public static final String FILE_NAME = "dalmelia_apdemo";

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	public static void putInt(Context context, String key, int value) {
		// apply() changes the in-memory values at once and writes the file in the background, so a
		// later get sees the value before it is on disk.
		getPreferences(context).edit().putInt(key, value).apply();
	}

	public static int getInt(Context context, String key, int defValue) {
		// A key stored under another type makes this throw ClassCastException rather than return
		// defValue.
		return getPreferences(context).getInt(key, defValue);
	}

	public static void putString(Context context, String key, String value) {
		getPreferences(context).edit().putString(key, value).apply();
	}

	public static String getString(Context context, String key, String defValue) {
		return getPreferences(context).getString(key, defValue);
	}

	public static void putBoolean(Context context, String key, boolean value) {
		getPreferences(context).edit().putBoolean(key, value).apply();
	}

	public static boolean getBoolean(Context context, String key, boolean defValue) {
		return getPreferences(context).getBoolean(key, defValue);
	}
}

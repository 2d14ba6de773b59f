/*
 * Returns name without its first character, for example "C5" gives "5"; null or shorter input
 * gives "".
 */
package com.dalmelia.apdemo.braind.util;

import android.text.TextUtils;

public class AdapterUtils {
	public static String getRobotType(String name) {
		if (!TextUtils.isEmpty(name) && name.length() >= 2) {
			 return name.substring(1, name.length());
		}
        return "";
	}
}

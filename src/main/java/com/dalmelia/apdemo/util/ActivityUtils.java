package com.dalmelia.apdemo.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Events between the library's parts go as local broadcasts, where all its receivers listen.
 */
public class ActivityUtils {

	/**
	 * Sends a local broadcast with this action and extras (extras may be null).
	 */
	public static void sendBroadCast(Context context, String action, Bundle extras) {
		if (context == null) {
			LogMgr.e("sendBroadCast " + action + ": no context");
			return;
		}
		Intent intent = new Intent(action);
		if (extras != null) {
			intent.putExtras(extras);
		}
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}

package com.dalmelia.apdemo.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Toasts of the robot library: a new one replaces the one still showing. A duration other than
 * Toast.LENGTH_SHORT shows it long.
 */
public class MyToast {

	private static Toast current;

	public static Toast makeText(Context context, String text, int duration) {
		if (current != null) {
			current.cancel();
		}
		current = Toast.makeText(context.getApplicationContext() != null ? context.getApplicationContext() : context,
				text, duration == Toast.LENGTH_SHORT ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
		return current;
	}
}

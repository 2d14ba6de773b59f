package com.dalmelia.zxing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Closes the scanner after five minutes without a scan, so the camera is not left running. The
 * countdown runs only while the activity is resumed and restarts on each scan.
 */
public final class InactivityTimer {

	public static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

	private final Activity activity;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean running;
	private final Runnable finishTask = new Runnable() {
		@Override
		public void run() {
			activity.finish();
		}
	};

	public InactivityTimer(Activity activity) {
		this.activity = activity;
		onActivity();
	}

	/** A scan happened: start the countdown again. */
	public synchronized void onActivity() {
		handler.removeCallbacks(finishTask);
		handler.postDelayed(finishTask, INACTIVITY_DELAY_MS);
		running = true;
	}

	public synchronized void onPause() {
		handler.removeCallbacks(finishTask);
		running = false;
	}

	public synchronized void onResume() {
		if (!running) {
			onActivity();
		}
	}

	public synchronized void shutdown() {
		handler.removeCallbacks(finishTask);
		running = false;
	}
}

package com.dalmelia.zxing;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;

/**
 * Beeps and vibrates briefly when a code is read. The beep is left out when the phone's ringer
 * is silent or on vibrate.
 */
public final class BeepManager {

	private static final int BEEP_MS = 150;
	private static final long VIBRATE_MS = 200L;

	private final Activity activity;
	private ToneGenerator toneGenerator;
	private boolean playBeep;

	public BeepManager(Activity activity) {
		this.activity = activity;
		updatePrefs();
	}

	/** Reads the ringer mode and prepares the tone if a beep is wanted. */
	public synchronized void updatePrefs() {
		AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		playBeep = audioManager == null || audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
		if (playBeep && toneGenerator == null) {
			try {
				toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME / 2);
			} catch (Throwable e) {
				// no audio output (or no native tone support): stay silent
				toneGenerator = null;
			}
		}
	}

	public synchronized void playBeepSoundAndVibrate() {
		if (playBeep && toneGenerator != null) {
			toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_MS);
		}
		try {
			Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
			if (vibrator != null) {
				vibrator.vibrate(VIBRATE_MS);
			}
		} catch (SecurityException e) {
			// no vibrate permission
		}
	}

	public synchronized void close() {
		if (toneGenerator != null) {
			toneGenerator.release();
			toneGenerator = null;
		}
	}
}

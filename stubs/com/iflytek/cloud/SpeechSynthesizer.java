// Stand-in for the iFlytek cloud speech SDK (vendor jar + native library + cloud service, not to be had here).
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Text to speech. synthesizeToUri writes a real WAV file (16 kHz, 16-bit, mono PCM: a soft 440 Hz
 * tone) to the path given. Its length follows the text: 0.25 s per character (whitespace not
 * counted) at the default "speed" 50, scaled by 50/speed (speed 100 halves it, 25 doubles it).
 * Then, on the main looper: onBufferProgress 25, 50, 75, 100 and onCompleted(null).
 * An empty text returns error 20009 at once and calls no listener method.
 */
public class SpeechSynthesizer {
	static final int SAMPLE_RATE = 16000;
	private static final double SECONDS_PER_CHAR = 0.25;
	private static final int DEFAULT_SPEED = 50;

	private final HashMap<String, String> params = new HashMap<String, String>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private SpeechSynthesizer() {
	}

	/** Null until SpeechUtility.createUtility has run, as with the real SDK. */
	public static SpeechSynthesizer createSynthesizer(Context context, final InitListener listener) {
		if (SpeechUtility.current() == null) {
			return null;
		}
		SpeechSynthesizer synthesizer = new SpeechSynthesizer();
		if (listener != null) {
			synthesizer.mainHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onInit(0);
				}
			});
		}
		return synthesizer;
	}

	/** "params" with null clears every parameter; any other key with null removes that key. */
	public boolean setParameter(String key, String value) {
		synchronized (params) {
			if ("params".equals(key) && value == null) {
				params.clear();
			} else if (value == null) {
				params.remove(key);
			} else {
				params.put(key, value);
			}
		}
		return true;
	}

	public int synthesizeToUri(final String text, final String uri, final SynthesizerListener listener) {
		if (text == null || text.trim().length() == 0) {
			return SpeechError.ERROR_EMPTY_UTTERANCE;
		}
		final double seconds = durationFor(text, speed());
		new Thread("tts-stand-in") {
			@Override
			public void run() {
				SpeechError error = null;
				try {
					writeWav(new File(uri), seconds);
				} catch (IOException e) {
					Log.e("SpeechSynthesizer", "cannot write " + uri + ": " + e);
					error = new SpeechError(10114, "cannot write the audio file: " + e.getMessage());
				}
				report(text.length(), error, listener);
			}
		}.start();
		return 0;
	}

	private void report(final int length, final SpeechError error, final SynthesizerListener listener) {
		if (listener == null) {
			return;
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (error == null) {
					for (int percent = 25; percent <= 100; percent += 25) {
						listener.onBufferProgress(percent, 0, length * percent / 100, null);
					}
				}
				listener.onCompleted(error);
			}
		});
	}

	private int speed() {
		String value;
		synchronized (params) {
			value = params.get("speed");
		}
		try {
			int speed = value == null ? DEFAULT_SPEED : Integer.parseInt(value.trim());
			return Math.max(1, Math.min(100, speed));
		} catch (NumberFormatException e) {
			return DEFAULT_SPEED;
		}
	}

	static double durationFor(String text, int speed) {
		int chars = 0;
		for (int i = 0; i < text.length(); i++) {
			if (!Character.isWhitespace(text.charAt(i))) {
				chars++;
			}
		}
		return chars * SECONDS_PER_CHAR * DEFAULT_SPEED / speed;
	}

	/** Writes a RIFF/WAVE file of the given length, creating its folder. */
	static void writeWav(File file, double seconds) throws IOException {
		File parent = file.getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
			throw new IOException("cannot create " + parent);
		}
		int samples = (int) Math.round(seconds * SAMPLE_RATE);
		int dataBytes = samples * 2;
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(ascii("RIFF"));
			out.write(le32(36 + dataBytes));
			out.write(ascii("WAVE"));
			out.write(ascii("fmt "));
			out.write(le32(16));
			out.write(le16(1));                 // PCM
			out.write(le16(1));                 // mono
			out.write(le32(SAMPLE_RATE));
			out.write(le32(SAMPLE_RATE * 2));   // byte rate
			out.write(le16(2));                 // block align
			out.write(le16(16));                // bits per sample
			out.write(ascii("data"));
			out.write(le32(dataBytes));
			out.write(tone(0, samples, 440, 3000));
		} finally {
			out.close();
		}
	}

	/** 16-bit little-endian samples of a sine tone, starting at sample index first. */
	static byte[] tone(long first, int samples, double hz, int amplitude) {
		byte[] pcm = new byte[samples * 2];
		for (int i = 0; i < samples; i++) {
			short s = (short) (amplitude * Math.sin(2 * Math.PI * hz * (first + i) / SAMPLE_RATE));
			pcm[2 * i] = (byte) s;
			pcm[2 * i + 1] = (byte) (s >> 8);
		}
		return pcm;
	}

	private static byte[] ascii(String s) {
		return s.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
	}

	private static byte[] le32(int v) {
		return new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) };
	}

	private static byte[] le16(int v) {
		return new byte[] { (byte) v, (byte) (v >> 8) };
	}
}

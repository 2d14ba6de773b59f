// Stand-in for the iFlytek cloud speech SDK (vendor jar + native library + cloud service, not to be had here).
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Dictation: stands for the microphone and the cloud together. What the speaker says is a setting,
 * read when startListening runs:
 * <pre>
 *   -Diflytek.stand-in.words="hello world"          words heard, any language
 *   -Diflytek.stand-in.words.en_us="hello world"    words heard when "language" is en_us (wins over the above)
 *   -Diflytek.stand-in.words.zh_cn="你好 世界"        words heard when "language" is zh_cn (wins over the above)
 *   -Diflytek.stand-in.translation="bonjour"        the translation returned when "addcap" is "translate"
 *                                                   (unset: the stand-in has no translator and returns the
 *                                                   heard text itself as "dst")
 * </pre>
 * Words are separated by whitespace. While listening, onVolumeChanged reports every 100 ms a level
 * 0..30 with 100 ms of 16 kHz 16-bit PCM (a tone while the speaker talks, 0.3 s per word, then
 * silence). The session ends at stopListening(), or by itself "vad_eos" ms (default 1800) after the
 * last word, or, with no words at all, "vad_bos" ms (default 5000) after the start. It then calls
 * onEndOfSpeech and either onResult in the SDK's dictation JSON form
 * ({"sn":1,"ls":false,"ws":[{"bg":0,"cw":[{"sc":0,"w":"hello"}]},...]}, the words split into two
 * results, the second with ls true; in English each word after the first starts with a space), or
 * with translation on a single result with "trans_result":{"src":...,"dst":...}; or, when no words
 * were given, onError with 10118 (no speech). All callbacks run on the main looper.
 */
public class SpeechRecognizer {
	private static final int FRAME_MS = 100;
	private static final int WORD_MS = 300;

	private final HashMap<String, String> params = new HashMap<String, String>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private Session session;

	private SpeechRecognizer() {
	}

	/** Null until SpeechUtility.createUtility has run, as with the real SDK. */
	public static SpeechRecognizer createRecognizer(Context context, final InitListener listener) {
		if (SpeechUtility.current() == null) {
			return null;
		}
		SpeechRecognizer recognizer = new SpeechRecognizer();
		if (listener != null) {
			recognizer.mainHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onInit(0);
				}
			});
		}
		return recognizer;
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

	/** Starts a session (ending any running one without results); returns 0. */
	public synchronized int startListening(RecognizerListener listener) {
		if (session != null) {
			session.cancel();
		}
		HashMap<String, String> p;
		synchronized (params) {
			p = new HashMap<String, String>(params);
		}
		session = new Session(listener, p);
		session.start();
		return 0;
	}

	/** Ends listening now and delivers the result (or the no-speech error). */
	public synchronized void stopListening() {
		if (session != null) {
			session.finish();
			session = null;
		}
	}

	private synchronized void ended(Session s) {
		if (session == s) {
			session = null;
		}
	}

	private final class Session {
		private final RecognizerListener listener;
		private final String language;
		private final boolean translate;
		private final String[] words;
		private final int speakingMs;
		private final int vadBos;
		private final int vadEos;
		private final Timer timer = new Timer("iat-stand-in", true);
		private long frame;
		private boolean done;

		Session(RecognizerListener listener, HashMap<String, String> p) {
			this.listener = listener;
			String lang = p.get("language");
			this.language = lang == null ? "zh_cn" : lang;
			String addcap = p.get("addcap");
			this.translate = addcap != null && addcap.contains("translate");
			String spoken = System.getProperty("iflytek.stand-in.words." + language);
			if (spoken == null) {
				spoken = System.getProperty("iflytek.stand-in.words");
			}
			this.words = spoken == null || spoken.trim().length() == 0 ? new String[0] : spoken.trim().split("\\s+");
			this.speakingMs = words.length * WORD_MS;
			this.vadBos = intParam(p, "vad_bos", 5000);
			this.vadEos = intParam(p, "vad_eos", 1800);
		}

		void start() {
			post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.onBeginOfSpeech();
					}
				}
			});
			timer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					tick();
				}
			}, FRAME_MS, FRAME_MS);
		}

		private void tick() {
			long elapsed;
			synchronized (this) {
				if (done) {
					return;
				}
				elapsed = frame * FRAME_MS;
				frame++;
			}
			boolean speaking = elapsed < speakingMs;
			int samples = SpeechSynthesizer.SAMPLE_RATE * FRAME_MS / 1000;
			// The level rises and falls over each word, as a voice does.
			int amplitude = speaking ? 2000 + (int) (8000 * Math.sin(Math.PI * (elapsed % WORD_MS) / WORD_MS)) : 0;
			final byte[] pcm = SpeechSynthesizer.tone(elapsed * samples / FRAME_MS, samples, 220, amplitude);
			final int level = levelOf(pcm);
			post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.onVolumeChanged(level, pcm);
					}
				}
			});
			if ((words.length > 0 && elapsed >= speakingMs + vadEos) || (words.length == 0 && elapsed >= vadBos)) {
				finish();
				ended(this);
			}
		}

		void cancel() {
			synchronized (this) {
				done = true;
			}
			timer.cancel();
		}

		void finish() {
			synchronized (this) {
				if (done) {
					return;
				}
				done = true;
			}
			timer.cancel();
			final List<String> results = words.length == 0 ? null : results();
			post(new Runnable() {
				@Override
				public void run() {
					if (listener == null) {
						return;
					}
					listener.onEndOfSpeech();
					if (results == null) {
						listener.onError(new SpeechError(SpeechError.ERROR_NO_SPEECH, "no speech heard"));
						return;
					}
					for (int i = 0; i < results.size(); i++) {
						listener.onResult(new RecognizerResult(results.get(i)), i == results.size() - 1);
					}
				}
			});
		}

		private List<String> results() {
			List<String> out = new ArrayList<String>();
			boolean english = language.startsWith("en");
			try {
				if (translate) {
					StringBuilder src = new StringBuilder();
					for (int i = 0; i < words.length; i++) {
						src.append(i > 0 && english ? " " : "").append(words[i]);
					}
					String dst = System.getProperty("iflytek.stand-in.translation");
					JSONObject trans = new JSONObject();
					trans.put("src", src.toString());
					trans.put("dst", dst == null ? src.toString() : dst);
					JSONObject result = new JSONObject();
					result.put("sn", 1);
					result.put("ls", true);
					result.put("trans_result", trans);
					out.add(result.toString());
				} else {
					int half = (words.length + 1) / 2;
					out.add(iatJson(1, 0, half, english, half == words.length));
					if (half < words.length) {
						out.add(iatJson(2, half, words.length, english, true));
					}
				}
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			return out;
		}

		private String iatJson(int sn, int from, int to, boolean english, boolean last) throws JSONException {
			JSONArray ws = new JSONArray();
			for (int i = from; i < to; i++) {
				JSONObject cw = new JSONObject();
				cw.put("sc", 0);
				cw.put("w", (i > 0 && english ? " " : "") + words[i]);
				JSONObject w = new JSONObject();
				w.put("bg", i * WORD_MS / 10);
				w.put("cw", new JSONArray().put(cw));
				ws.put(w);
			}
			JSONObject result = new JSONObject();
			result.put("sn", sn);
			result.put("ls", last);
			result.put("bg", 0);
			result.put("ed", 0);
			result.put("ws", ws);
			return result.toString();
		}

		private void post(Runnable r) {
			mainHandler.post(r);
		}
	}

	/** RMS of 16-bit little-endian PCM mapped to the SDK's 0..30 volume scale. */
	private static int levelOf(byte[] pcm) {
		double sum = 0;
		int n = pcm.length / 2;
		for (int i = 0; i < n; i++) {
			short s = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
			sum += (double) s * s;
		}
		double rms = n == 0 ? 0 : Math.sqrt(sum / n);
		return (int) Math.min(30, Math.round(rms * 30 / 8000));
	}

	private static int intParam(HashMap<String, String> p, String key, int fallback) {
		try {
			String v = p.get(key);
			return v == null ? fallback : Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}
}

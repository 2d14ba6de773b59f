// Stand-in for the iFlytek cloud speech SDK (vendor jar + native library + cloud service, not to be had here).
package com.iflytek.cloud;

import android.content.Context;

/**
 * The SDK's entry point: createUtility(context, "appid=...") must run before a synthesizer or a
 * recognizer can be created (as with the real SDK, they come back null otherwise).
 */
public class SpeechUtility {
	private static SpeechUtility utility;

	private final Context context;
	private final String params;

	private SpeechUtility(Context context, String params) {
		this.context = context;
		this.params = params;
	}

	public static synchronized SpeechUtility createUtility(Context context, String params) {
		utility = new SpeechUtility(context, params);
		return utility;
	}

	static synchronized SpeechUtility current() {
		return utility;
	}

	String getParams() {
		return params;
	}

	Context getContext() {
		return context;
	}
}

// Stand-in for the iFlytek cloud speech SDK (vendor jar + native library + cloud service, not to be had here).
package com.iflytek.cloud;

import android.os.Bundle;

/** Dictation callbacks, all called on the main looper. */
public interface RecognizerListener {
	void onBeginOfSpeech();

	void onError(SpeechError error);

	void onEndOfSpeech();

	void onResult(RecognizerResult results, boolean isLast);

	void onVolumeChanged(int volume, byte[] data);

	void onEvent(int eventType, int arg1, int arg2, Bundle obj);
}

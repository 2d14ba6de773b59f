// Stand-in for the iFlytek cloud speech SDK (vendor jar + native library + cloud service, not to be had here).
package com.iflytek.cloud;

/** An SDK error: a numeric code and a description. */
public class SpeechError extends Exception {
	/** No speech was heard before the front end-point timeout (vad_bos). */
	static final int ERROR_NO_SPEECH = 10118;
	/** synthesizeToUri was given an empty text. */
	static final int ERROR_EMPTY_UTTERANCE = 20009;
	/** The engine was used before SpeechUtility.createUtility. */
	static final int ERROR_ENGINE_INIT_FAIL = 21001;

	private final int errorCode;

	public SpeechError(int errorCode, String description) {
		super(description);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	@Override
	public String toString() {
		return getMessage() + " (code " + errorCode + ")";
	}
}

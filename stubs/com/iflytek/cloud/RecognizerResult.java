// Stand-in for the iFlytek cloud speech SDK (vendor jar + native library + cloud service, not to be had here).
package com.iflytek.cloud;

/** One dictation result: the JSON text the cloud returned. */
public class RecognizerResult {
	private final String resultString;

	public RecognizerResult(String resultString) {
		this.resultString = resultString;
	}

	public String getResultString() {
		return resultString;
	}
}

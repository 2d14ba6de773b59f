// Stand-in for the iFlytek cloud speech SDK (vendor jar + native library + cloud service, not to be had here).
package com.iflytek.cloud;

/** Told once an engine object is ready; code 0 means success. */
public interface InitListener {
	void onInit(int code);
}

package com.dalmelia.apdemo.interfaced;

/**
 * Result of a message or file command sent to the robot over TCP: the robot's reply frame, or
 * why there is none.
 */
public interface TCPResultCallback {
	void onSuccess(byte[] data);

	void onFailure(String string);
}

package com.dalmelia.apdemo.interfaced;

/**
 * The robot link's state as the app sees it: a connect starts, succeeds (code, message) or
 * fails (code, message), the link breaks (port), and each heartbeat's payload.
 */
public interface ConnectStateChangeCallback {
	void onStartConnect();

	void onSuccess(int code, String message);

	void onFailure(int code, String message);

	void onDiscontinue(int port);

	void onKeepLive(byte[] data);
}

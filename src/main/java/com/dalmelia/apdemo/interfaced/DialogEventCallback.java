package com.dalmelia.apdemo.interfaced;

/**
 * Events of the connect dialogs: the user cancelled the reconnect.
 */
public interface DialogEventCallback {
	void onCancelReconnect();
}

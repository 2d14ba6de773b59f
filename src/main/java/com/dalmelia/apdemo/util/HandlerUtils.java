package com.dalmelia.apdemo.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * A Handler whose messages go to the IHandler set on it (none set: they are dropped).
 */
public class HandlerUtils extends Handler {

	public interface IHandler {
		void handleMessage(Message msg);
	}

	private IHandler mHandler;

	public HandlerUtils(Looper looper) {
		super(looper);
	}

	public void setHandler(IHandler handler) {
		this.mHandler = handler;
	}

	@Override
	public void handleMessage(Message msg) {
		IHandler handler = mHandler;
		if (handler != null) {
			handler.handleMessage(msg);
		}
	}
}

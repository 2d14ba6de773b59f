package com.dalmelia.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.dalmelia.apdemo.util.LogMgr;
import com.tordevia.vlc.ane.func.CloseRtspFunc;
import com.tordevia.vlc.ane.func.OpenRtspFunc;
import com.tordevia.vlc.ane.func.UpdateWindowFunc;

import java.util.HashMap;
import java.util.Map;

/**
 * The one context of the AIR native extension: it offers the video window functions to
 * ActionScript and passes the robot library's events to it as status events.
 */
public class threeExtensionContext extends FREContext {

	private static threeExtensionContext instance;

	public static synchronized threeExtensionContext Instance() {
		if (instance == null) {
			instance = new threeExtensionContext();
		}
		return instance;
	}

	/**
	 * Sends an event (code, e.g. "ConnectSucess" or "Error", with its text) to ActionScript.
	 * A null text is sent as "".
	 */
	public void NotifyFlash(String code, String level) {
		if (code == null) {
			return;
		}
		try {
			dispatchStatusEventAsync(code, level == null ? "" : level);
		} catch (IllegalArgumentException e) {
			LogMgr.e("NotifyFlash " + code + ": " + e);
		} catch (IllegalStateException e) {
			LogMgr.e("NotifyFlash " + code + ": " + e);
		}
	}

	@Override
	public Map<String, FREFunction> getFunctions() {
		Map<String, FREFunction> functions = new HashMap<String, FREFunction>();
		functions.put("OpenRtsp", new OpenRtspFunc());
		functions.put("CloseRtsp", new CloseRtspFunc());
		functions.put("UpdateWindow", new UpdateWindowFunc());
		return functions;
	}

	@Override
	public void dispose() {
		synchronized (threeExtensionContext.class) {
			if (instance == this) {
				instance = null;
			}
		}
	}
}

// Stand-in for the Adobe AIR runtime's com.adobe.fre API (FlashRuntimeExtensions.jar): an extension context; status events are printed and recorded instead of going to ActionScript.
package com.adobe.fre;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class FREContext {

	private Activity activity;
	private final List<String[]> statusEvents = new ArrayList<String[]>();

	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();

	/** The activity of the AIR application. */
	public Activity getActivity() {
		return activity;
	}

	/** Set by the runtime (here: the host or a test) to the AIR application's activity. */
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/** Queues a StatusEvent (code, level) for ActionScript. */
	public void dispatchStatusEventAsync(String code, String level) throws IllegalArgumentException, IllegalStateException {
		if (code == null || level == null) {
			throw new IllegalArgumentException("code and level must not be null");
		}
		synchronized (statusEvents) {
			statusEvents.add(new String[] { code, level });
		}
		System.out.println("FREContext.dispatchStatusEventAsync " + code + " / " + level);
	}

	/** The status events dispatched so far, oldest first, each {code, level}. */
	public List<String[]> getStatusEvents() {
		synchronized (statusEvents) {
			return new ArrayList<String[]>(statusEvents);
		}
	}
}

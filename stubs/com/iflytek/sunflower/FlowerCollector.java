// Stand-in for the iFlytek usage-statistics collector bundled with the speech SDK (it reports to outside servers, which no run here may reach): records nothing.
package com.iflytek.sunflower;

import android.content.Context;
import android.util.Log;

public class FlowerCollector {
	public static void onEvent(Context context, String eventId) {
		Log.d("FlowerCollector", "event " + eventId);
	}
}

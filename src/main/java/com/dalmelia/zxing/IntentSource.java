package com.dalmelia.zxing;

/**
 * Where a scan request came from. The scanner is only opened from inside the app.
 */
public enum IntentSource {
	NONE
}

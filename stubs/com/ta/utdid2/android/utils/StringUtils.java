// Stand-in for the UTDID SDK's StringUtils (not served on Maven Central): only the emptiness test the code calls.
package com.ta.utdid2.android.utils;

public class StringUtils {

	/** True for null or a zero-length string. */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}
}

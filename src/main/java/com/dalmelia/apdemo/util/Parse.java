package com.dalmelia.apdemo.util;

/**
 * Lenient number parsing of values that come from servers and files.
 */
public class Parse {

	private static Parse instance;

	private Parse() {
	}

	public static synchronized Parse getInstance() {
		if (instance == null) {
			instance = new Parse();
		}
		return instance;
	}

	/**
	 * Parses a decimal number, or a hexadecimal one written with a 0x prefix; surrounding blanks
	 * are ignored. Null, empty or malformed text gives 0.
	 */
	public long parseLong(String value) {
		if (value == null) {
			return 0L;
		}
		String text = value.trim();
		if (text.length() == 0) {
			return 0L;
		}
		try {
			if (text.startsWith("0x") || text.startsWith("0X")) {
				return Long.parseLong(text.substring(2), 16);
			}
			return Long.parseLong(text);
		} catch (NumberFormatException e) {
			return 0L;
		}
	}
}

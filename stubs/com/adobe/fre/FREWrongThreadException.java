// Stand-in for the Adobe AIR runtime's com.adobe.fre API (FlashRuntimeExtensions.jar): an FRE call made on a thread other than the runtime's.
package com.adobe.fre;

public class FREWrongThreadException extends Exception {
	public FREWrongThreadException() {
		super();
	}

	public FREWrongThreadException(String message) {
		super(message);
	}
}

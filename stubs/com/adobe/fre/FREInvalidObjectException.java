// Stand-in for the Adobe AIR runtime's com.adobe.fre API (FlashRuntimeExtensions.jar): the FREObject is no longer valid.
package com.adobe.fre;

public class FREInvalidObjectException extends Exception {
	public FREInvalidObjectException() {
		super();
	}

	public FREInvalidObjectException(String message) {
		super(message);
	}
}

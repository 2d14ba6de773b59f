// Stand-in for the Adobe AIR runtime's com.adobe.fre API (FlashRuntimeExtensions.jar): the FREObject does not hold the asked type.
package com.adobe.fre;

public class FRETypeMismatchException extends Exception {
	public FRETypeMismatchException() {
		super();
	}

	public FRETypeMismatchException(String message) {
		super(message);
	}
}

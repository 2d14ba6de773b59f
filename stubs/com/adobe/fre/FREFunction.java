// Stand-in for the Adobe AIR runtime's com.adobe.fre API (FlashRuntimeExtensions.jar): a function ActionScript calls through the extension context.
package com.adobe.fre;

public interface FREFunction {
	FREObject call(FREContext context, FREObject[] args);
}

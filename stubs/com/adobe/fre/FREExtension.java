// Stand-in for the Adobe AIR runtime's com.adobe.fre API (FlashRuntimeExtensions.jar): the entry class of a native extension.
package com.adobe.fre;

public interface FREExtension {
	void initialize();

	FREContext createContext(String contextType);

	void dispose();
}

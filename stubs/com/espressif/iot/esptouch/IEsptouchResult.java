// Stand-in for Espressif's ESP-Touch smart-config library (not served): one device that joined the Wi-Fi.
package com.espressif.iot.esptouch;

import java.net.InetAddress;

public interface IEsptouchResult {

	/** The address the device has on the Wi-Fi it joined. */
	InetAddress getInetAddress();
}

// Stand-in for Espressif's ESP-Touch smart-config library (not served): sends a Wi-Fi's SSID, BSSID and
// password to the devices listening on the phone's Wi-Fi and returns the address of each device that
// answers. Its own wire format: one UDP datagram to the Wi-Fi's broadcast address, port DEVICE_PORT,
// holding the three texts, each as a length byte and its UTF-8 bytes; a device answers the sender with
// the 4 bytes of its own IPv4 address.
package com.espressif.iot.esptouch;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EsptouchTask {

	/** The UDP port a device listens on for the Wi-Fi it is to join. */
	public static final int DEVICE_PORT = 7001;
	private static final int TIMEOUT_MS = 15000;
	private static final int RESEND_MS = 500;

	private final byte[] message;
	private final Context context;

	public EsptouchTask(String apSsid, String apBssid, String apPassword, Context context) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String text : new String[] { apSsid, apBssid, apPassword }) {
			byte[] bytes = (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
			out.write(bytes.length);
			out.write(bytes, 0, bytes.length);
		}
		this.message = out.toByteArray();
		this.context = context.getApplicationContext();
	}

	/**
	 * Sends the Wi-Fi every RESEND_MS until expectTaskResultCount devices have answered or TIMEOUT_MS
	 * have passed; returns the devices that answered (none: an empty list). Throws when the phone is not
	 * on a Wi-Fi or the network refuses the datagrams.
	 */
	public List<IEsptouchResult> executeForResults(int expectTaskResultCount) throws IOException {
		InetAddress target = broadcastAddress();
		List<IEsptouchResult> results = new ArrayList<IEsptouchResult>();
		List<InetAddress> seen = new ArrayList<InetAddress>();
		DatagramSocket socket = new DatagramSocket();
		try {
			socket.setBroadcast(true);
			socket.setSoTimeout(RESEND_MS);
			long end = System.currentTimeMillis() + TIMEOUT_MS;
			byte[] buf = new byte[64];
			while (results.size() < expectTaskResultCount && System.currentTimeMillis() < end) {
				socket.send(new DatagramPacket(message, message.length, target, DEVICE_PORT));
				DatagramPacket answer = new DatagramPacket(buf, buf.length);
				try {
					socket.receive(answer);
				} catch (SocketTimeoutException e) {
					continue;
				}
				if (answer.getLength() == 4) {
					final InetAddress device = InetAddress.getByAddress(Arrays.copyOf(buf, 4));
					if (!seen.contains(device)) {
						seen.add(device);
						results.add(new IEsptouchResult() {
							public InetAddress getInetAddress() {
								return device;
							}
						});
					}
				}
			}
		} finally {
			socket.close();
		}
		return results;
	}

	/** The broadcast address of the phone's Wi-Fi, from what DHCP gave it. */
	private InetAddress broadcastAddress() throws IOException {
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = wifi == null ? null : wifi.getDhcpInfo();
		if (dhcp == null || dhcp.ipAddress == 0) {
			throw new IOException("not on a Wi-Fi");
		}
		int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
		byte[] quads = new byte[4];
		for (int k = 0; k < 4; k++) {
			quads[k] = (byte) (broadcast >> (k * 8));
		}
		return InetAddress.getByAddress(quads);
	}
}

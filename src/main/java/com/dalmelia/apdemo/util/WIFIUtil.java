package com.dalmelia.apdemo.util;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.dalmelia.apdemo.updateAndSyncFile.ApiUtils.ApiConstantPath;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Wi-Fi and network helpers: the Wi-Fi's broadcast address, dropping the current Wi-Fi, and
 * whether the update server can be reached.
 */
public class WIFIUtil {

	/** Time allowed for the reachability check's connect and read. */
	public static final int CHECK_TIMEOUT_MS = 3000;

	/**
	 * The broadcast address of the Wi-Fi subnet (from DHCP: ip | ~netmask), 4 bytes in network
	 * order; null when the Wi-Fi has no address.
	 */
	public static byte[] getBroadcastAddress(Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null) {
			return null;
		}
		DhcpInfo dhcp = wifiManager.getDhcpInfo();
		if (dhcp == null || dhcp.ipAddress == 0) {
			return null;
		}
		int mask = dhcp.netmask;
		if (mask == 0) {
			mask = 0x00FFFFFF; // /24, in DhcpInfo's little-endian order
		}
		int broadcast = (dhcp.ipAddress & mask) | ~mask;
		byte[] quads = new byte[4];
		for (int k = 0; k < 4; k++) {
			quads[k] = (byte) ((broadcast >> (k * 8)) & 0xFF);
		}
		return quads;
	}

	/**
	 * Drops the current Wi-Fi connection.
	 */
	public static void disConnect(Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null) {
			wifiManager.disconnect();
		}
	}

	/**
	 * Checks on a background thread whether the update server answers an HTTP GET, and hands the
	 * answer to cb.compareTo(...) on the main thread (true: it answered with any status).
	 */
	public static void isNetWorkAvailableOfGet(final Comparable<Boolean> cb) {
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean available = checkGet("http://" + ApiConstantPath.HOST_URL + ApiConstantPath.PORT_81 + "/");
				LogMgr.d("isNetWorkAvailableOfGet " + available);
				if (cb == null) {
					return;
				}
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						cb.compareTo(available);
					}
				});
			}
		}, "NetWorkAvailableOfGet").start();
	}

	private static boolean checkGet(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(CHECK_TIMEOUT_MS);
			connection.setReadTimeout(CHECK_TIMEOUT_MS);
			connection.setUseCaches(false);
			return connection.getResponseCode() > 0;
		} catch (Exception e) {
			LogMgr.d("isNetWorkAvailableOfGet " + url + ": " + e);
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}

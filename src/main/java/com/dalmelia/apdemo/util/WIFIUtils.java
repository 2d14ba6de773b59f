/*
 * Reports Wi-Fi state through ConnectivityManager and WifiManager, and builds or finds network
 * configurations. Security is taken from the last scan results by SSID, falling back to the saved
 * configuration with the connected network id, and both paths end in the SECURITY_ constants.
 * SSIDs are unquoted before comparing with scan results and quoted before comparing with
 * configurations, so callers may pass either form.
 */
package com.dalmelia.apdemo.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * Wi-Fi networks: whether one is connected, their security, and their configurations.
 * <p>
 * Security values: 0 = unknown (the network is not in the scan results), 1 = open, 2 = WEP,
 * 3 = WPA/WPA2 (PSK).
 */
public class WIFIUtils {

	public static final int SECURITY_UNKNOWN = 0;
	public static final int SECURITY_NONE = 1;
	public static final int SECURITY_WEP = 2;
	public static final int SECURITY_WPA = 3;

	private static WifiManager getWifiManager(Context context) {
		return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public static boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		// Looks only at the Wi-Fi network, so a mobile data connection does not count.
		NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info != null && info.isConnected();
	}

	/**
	 * The security of the connected Wi-Fi: from the scan results, else from its saved
	 * configuration; 0 when unknown.
	 */
	public static int getCurrentSecurity(Context context) {
		WifiManager wifiManager = getWifiManager(context);
		WifiInfo info = wifiManager.getConnectionInfo();
		if (info == null) {
			return SECURITY_UNKNOWN;
		}
		// getSSID may come back in quotes; unquote strips them so the bare SSIDs of the scan
		// results can match.
		String ssid = unquote(info.getSSID());
		int security = getSecurity(context, ssid);
		if (security != SECURITY_UNKNOWN) {
			return security;
		}
		List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
		if (configs != null) {
			for (WifiConfiguration config : configs) {
				// Matched by network id, not SSID, so the connected network's own configuration is
				// chosen.
				if (config.networkId == info.getNetworkId()) {
					return getSecurity(config);
				}
			}
		}
		return SECURITY_UNKNOWN;
	}

	/**
	 * The security of the network with this SSID in the last scan results; 0 when it is not
	 * there.
	 */
	public static int getSecurity(Context context, String ssid) {
		if (ssid == null) {
			return SECURITY_UNKNOWN;
		}
		List<ScanResult> results = getWifiManager(context).getScanResults();
		if (results == null) {
			return SECURITY_UNKNOWN;
		}
		// The first scan result with this SSID wins; later ones with the same name are not looked
		// at.
		String wanted = unquote(ssid);
		for (ScanResult result : results) {
			if (wanted.equals(result.SSID)) {
				return getSecurity(result.capabilities);
			}
		}
		return SECURITY_UNKNOWN;
	}

	/**
	 * The security named by a scan result's capabilities ("[WPA2-PSK-CCMP][ESS]" → 3).
	 */
	public static int getSecurity(String capabilities) {
		if (capabilities == null) {
			return SECURITY_NONE;
		}
		// WEP is tested first, so "[WEP][ESS]" gives 2; "[WPA2-PSK-CCMP][ESS]" then matches PSK
		// for 3, and "[ESS]" alone falls through to 1. SAE is counted as 3 too.
		if (capabilities.contains("WEP")) {
			return SECURITY_WEP;
		}
		if (capabilities.contains("PSK") || capabilities.contains("WPA") || capabilities.contains("SAE")) {
			return SECURITY_WPA;
		}
		return SECURITY_NONE;
	}

	private static int getSecurity(WifiConfiguration config) {
		// WPA_PSK key management wins over a WEP key set in the same configuration.
		if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
			return SECURITY_WPA;
		}
		if (config.wepKeys != null && config.wepKeys[0] != null) {
			return SECURITY_WEP;
		}
		return SECURITY_NONE;
	}

	/**
	 * A configuration for joining this network with this password and security (1 open, 2 WEP,
	 * 3 WPA).
	 */
	@SuppressWarnings("deprecation")
	public static WifiConfiguration createWifiInfo(Context context, String ssid, String password, int security) {
		WifiConfiguration config = new WifiConfiguration();
		// Quotes are stripped then re-added, so "Home" and "\"Home\"" both give "\"Home\"".
		config.SSID = "\"" + unquote(ssid) + "\"";
		String pwd = password == null ? "" : password;
		switch (security) {
		case SECURITY_WEP:
			config.hiddenSSID = true;
			// A key of 10, 26 or 58 hex digits is stored bare as hex; anything else, such as
			// "secret", is quoted and so taken as ASCII text.
			if (isHexWepKey(pwd)) {
				config.wepKeys[0] = pwd;
			} else {
				config.wepKeys[0] = "\"" + pwd + "\"";
			}
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			config.wepTxKeyIndex = 0;
			break;
		case SECURITY_WPA:
			config.preSharedKey = "\"" + pwd + "\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
			config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
			break;
		default:
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			break;
		}
		config.status = WifiConfiguration.Status.ENABLED;
		return config;
	}

	/**
	 * The saved configuration of the network with this SSID, or null.
	 */
	public static WifiConfiguration isExsits(Context context, String ssid) {
		if (ssid == null) {
			return null;
		}
		List<WifiConfiguration> configs = getWifiManager(context).getConfiguredNetworks();
		if (configs == null) {
			return null;
		}
		// Saved SSIDs are compared in the quoted form createWifiInfo writes, so a configuration
		// whose SSID is stored bare does not match.
		String quoted = "\"" + unquote(ssid) + "\"";
		for (WifiConfiguration config : configs) {
			if (quoted.equals(config.SSID)) {
				return config;
			}
		}
		return null;
	}

	private static boolean isHexWepKey(String key) {
		int len = key.length();
		// Only these three lengths pass; Character.digit then rejects any non-hex character, e.g.
		// "12345678G0".
		if (len != 10 && len != 26 && len != 58) {
			return false;
		}
		for (int i = 0; i < len; i++) {
			if (Character.digit(key.charAt(i), 16) < 0) {
				return false;
			}
		}
		return true;
	}

	private static String unquote(String ssid) {
		// Needing length above 1 leaves a lone quote character unchanged; null becomes "", so
		// callers never get null back.
		if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			return ssid.substring(1, ssid.length() - 1);
		}
		return ssid == null ? "" : ssid;
	}
}

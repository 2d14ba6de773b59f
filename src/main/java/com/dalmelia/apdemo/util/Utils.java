package com.dalmelia.apdemo.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.enums.RobotEnum;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Helpers of the robot library: resource ids by name, byte and frame helpers, the local address,
 * and small things about the app's state.
 * <p>
 * Resources are resolved by name in the app's package. The Context comes from
 * ScanQRAsyncTask.mContext (set by ScanQRAsyncTask.init, which the app runs at start) or else the
 * application context of the last Context handed to one of the methods here that take one
 * (activities call updateLanguage in onCreate).
 */
public class Utils {

	private static Context sAppContext;

	// ---------------------------------------------------------------- resources by name

	/**
	 * The id of a resource named "R.type.name" or "some.pkg.R.type.name", looked up by name in
	 * the app's resources; 0 when it does not exist. "R.styleable.Styleable_attr" gives the
	 * attribute's index in its styleable (see ResourcesUtils), -1 when unknown.
	 */
	public static int getResourceIdByName(String resName) {
		if (resName == null) {
			return 0;
		}
		int r = resName.lastIndexOf("R.");
		String rest = r >= 0 ? resName.substring(r + 2) : resName;
		int dot = rest.indexOf('.');
		if (dot <= 0 || dot == rest.length() - 1) {
			LogMgr.e("getResourceIdByName: bad name " + resName);
			return 0;
		}
		String type = rest.substring(0, dot);
		String name = rest.substring(dot + 1);
		if ("styleable".equals(type)) {
			return ResourcesUtils.getStyleableIndex(name);
		}
		Context context = getContext();
		if (context == null) {
			LogMgr.e("getResourceIdByName: no context for " + resName);
			return 0;
		}
		int id = context.getResources().getIdentifier(name, type, context.getPackageName());
		if (id == 0) {
			LogMgr.e("getResourceIdByName: not found " + resName);
		}
		return id;
	}

	private static Context getContext() {
		Context context = null;
		try {
			context = ScanQRAsyncTask.getAsyncTask().mContext;
		} catch (Throwable t) {
			context = null;
		}
		if (context != null) {
			return context;
		}
		return sAppContext;
	}

	private static void remember(Context context) {
		if (context != null) {
			Context app = context.getApplicationContext();
			sAppContext = app != null ? app : context;
		}
	}

	// ---------------------------------------------------------------- bytes

	/** Hex of all bytes, e.g. "AA 55 00 0C". */
	public static String bytesToString(byte[] bytes) {
		return bytesToString(bytes, bytes == null ? 0 : bytes.length);
	}

	/** Hex of the first len bytes (fewer if the array is shorter). */
	public static String bytesToString(byte[] bytes, int len) {
		if (bytes == null) {
			return "null";
		}
		int n = Math.max(0, Math.min(len, bytes.length));
		StringBuilder sb = new StringBuilder(n * 3);
		for (int i = 0; i < n; i++) {
			if (i > 0) {
				sb.append(' ');
			}
			sb.append(String.format(Locale.US, "%02X", bytes[i] & 0xFF));
		}
		return sb.toString();
	}

	/** A byte read unsigned (0..255). */
	public static int byte2Int(byte b) {
		return b & 0xFF;
	}

	/** a followed by b. */
	public static byte[] byteMerger(byte[] a, byte[] b) {
		int la = a == null ? 0 : a.length;
		int lb = b == null ? 0 : b.length;
		byte[] result = new byte[la + lb];
		if (la > 0) {
			System.arraycopy(a, 0, result, 0, la);
		}
		if (lb > 0) {
			System.arraycopy(b, 0, result, la, lb);
		}
		return result;
	}

	/** 4 bytes big-endian from offset. */
	public static int bytesToInt2(byte[] src, int offset) {
		return ((src[offset] & 0xFF) << 24) | ((src[offset + 1] & 0xFF) << 16)
				| ((src[offset + 2] & 0xFF) << 8) | (src[offset + 3] & 0xFF);
	}

	/** 2 bytes big-endian from offset, unsigned. */
	public static int bytesToInt2_2(byte[] src, int offset) {
		return ((src[offset] & 0xFF) << 8) | (src[offset + 1] & 0xFF);
	}

	/** 4 bytes big-endian from offset, unsigned (e.g. a CRC32). */
	public static long bytesToLong2(byte[] src, int offset) {
		return bytesToInt2(src, offset) & 0xFFFFFFFFL;
	}

	/** Percent (0..100) of done in total. */
	public static int getPorgress(int done, long total) {
		if (total <= 0) {
			return 100;
		}
		long percent = (long) done * 100 / total;
		return (int) Math.max(0, Math.min(100, percent));
	}

	// ---------------------------------------------------------------- frames

	/** A Brain D heartbeat reply: cmd1 0xA0 with cmd2 0x06, 0x12, 0x22 or 0x52. */
	public static boolean isBrainDHeartBeatRes(byte cmd1, byte cmd2) {
		return cmd1 == (byte) 0xA0 && (cmd2 == 0x06 || cmd2 == 0x12 || cmd2 == 0x22 || cmd2 == 0x52);
	}

	/** A file transfer reply: cmd1 0xA0 with cmd2 0x01..0x08. */
	public static boolean isFileTranstorResp(byte cmd1, byte cmd2) {
		return cmd1 == (byte) 0xA0 && cmd2 >= 0x01 && cmd2 <= 0x08;
	}

	/** A whole frame: header AA 55, declared length and check byte right. */
	public static boolean isValidateData(byte[] data) {
		return data != null && com.dalmelia.apdemo.data.DataProcess.dataVerify(data, data.length) != null;
	}

	/**
	 * The robot's answer to "does this file exist" (A0 07): payload byte 0 is 0 when it holds
	 * the file and 1 when the file must be sent (as SyncRobotFileFragment reads it).
	 */
	public static boolean isBrainDFileExist(byte[] data) {
		return data != null && data.length >= 12 && data[5] == (byte) 0xA0 && data[6] == 0x07
				&& data[11] == 0;
	}

	/**
	 * The type value of a robot type name (as in a hotspot SSID "Dalmelia-M-xxxx"), ignoring
	 * case; 0 for an unknown name.
	 */
	public static int analysisRobotType(String name) {
		if (name == null) {
			return 0;
		}
		String n = name.trim();
		for (RobotEnum robot : RobotEnum.values()) {
			if (robot.getName().equalsIgnoreCase(n)) {
				return robot.getValue();
			}
		}
		return 0;
	}

	// ---------------------------------------------------------------- device

	public static int getSystemVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * The device's IPv4 address (Wi-Fi first, then any other non-loopback one) as 4 bytes;
	 * 127.0.0.1 when there is none.
	 */
	public static byte[] getLocalIp() {
		InetAddress address = findLocalAddress();
		return address != null ? address.getAddress() : new byte[] { 127, 0, 0, 1 };
	}

	/** getLocalIp as text. */
	public static String getLocalHostIp() {
		InetAddress address = findLocalAddress();
		return address != null ? address.getHostAddress() : "127.0.0.1";
	}

	/** The /24 broadcast address of an IPv4 address ("192.168.1.7" → "192.168.1.255"). */
	public static String getBroadCastIP(String ip) {
		if (ip == null) {
			return null;
		}
		int last = ip.lastIndexOf('.');
		if (last < 0) {
			return ip;
		}
		return ip.substring(0, last) + ".255";
	}

	private static InetAddress findLocalAddress() {
		InetAddress other = null;
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface ni : interfaces) {
				if (!ni.isUp() || ni.isLoopback()) {
					continue;
				}
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
						if (ni.getName() != null && ni.getName().startsWith("wlan")) {
							return address;
						}
						if (other == null) {
							other = address;
						}
					}
				}
			}
		} catch (Exception e) {
			LogMgr.e("getLocalIp " + e);
		}
		return other;
	}

	/** True when the app's process is in the foreground. */
	public static boolean isAppOnForeground(Context context) {
		if (context == null) {
			return false;
		}
		remember(context);
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (am == null) {
			return false;
		}
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes == null) {
			return false;
		}
		String packageName = context.getPackageName();
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			if (packageName.equals(process.processName)
					&& process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Has the media scanner (re)scan the files in a folder on external storage, given relative to
	 * it (e.g. "dalmelia/scratch/").
	 */
	public static void reScanFile(Context context, String dir) {
		if (context == null || dir == null) {
			return;
		}
		remember(context);
		File folder = new File(Environment.getExternalStorageDirectory(), dir);
		File[] files = folder.listFiles();
		if (files == null || files.length == 0) {
			return;
		}
		List<String> paths = new ArrayList<String>();
		for (File file : files) {
			if (file.isFile()) {
				paths.add(file.getAbsolutePath());
			}
		}
		if (!paths.isEmpty()) {
			MediaScannerConnection.scanFile(context.getApplicationContext(),
					paths.toArray(new String[paths.size()]), null, null);
		}
	}

	/**
	 * Sets the activity's resources to the device's current language, so the library's screens
	 * follow the system language even when the host app changed its own configuration.
	 */
	@SuppressWarnings("deprecation")
	public static void updateLanguage(Activity activity) {
		if (activity == null) {
			return;
		}
		remember(activity);
		Resources resources = activity.getResources();
		Configuration config = resources.getConfiguration();
		Locale locale = Locale.getDefault();
		if (!locale.equals(config.locale)) {
			config.setLocale(locale);
			resources.updateConfiguration(config, resources.getDisplayMetrics());
		}
	}

	/** Hides the soft keyboard of the activity. */
	public static void closeKeyboard(Activity activity) {
		if (activity == null) {
			return;
		}
		remember(activity);
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm == null) {
			return;
		}
		View view = activity.getCurrentFocus();
		if (view == null) {
			view = activity.getWindow().getDecorView();
		}
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/** {width, height} of the screen in pixels. */
	public static int[] getWindowInfo(Context context) {
		remember(context);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return new int[] { dm.widthPixels, dm.heightPixels };
	}
}

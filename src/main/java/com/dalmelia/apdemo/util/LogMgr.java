package com.dalmelia.apdemo.util;

import android.util.Log;

import com.dalmelia.apdemo.updateAndSyncFile.utils.PathUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The library's log. A message is written when its priority (android.util.Log's: DEBUG 3, WARN
 * 5, ERROR 6) is at least GlobalConfig.LOG_LEVEL. Between startExportLog and stopExportLog each
 * written message is also appended to a file under PathUtils.PATH + "log/".
 */
public class LogMgr {

	public static final String TAG = "Dalmelia";
	public static final String LOG_DIR = "log";

	private static Writer exportWriter;
	private static File exportFile;

	public static void d(String msg) {
		log(Log.DEBUG, msg);
	}

	public static void w(String msg) {
		log(Log.WARN, msg);
	}

	public static void e(String msg) {
		log(Log.ERROR, msg);
	}

	private static void log(int priority, String msg) {
		if (priority < GlobalConfig.LOG_LEVEL) {
			return;
		}
		String text = String.valueOf(msg);
		try {
			Log.println(priority, TAG, text);
		} catch (Throwable t) {
			// outside an Android runtime (e.g. the robot stand-in on a plain JVM)
			System.out.println(level(priority) + "/" + TAG + ": " + text);
		}
		export(priority, text);
	}

	/**
	 * Starts copying the log into a new file, log/dalmelia_yyyyMMdd_HHmmss.log under the
	 * library's folder on external storage. Nothing happens when an export is already running or
	 * the file cannot be opened.
	 */
	public static void startExportLog() {
		synchronized (LogMgr.class) {
			if (exportWriter != null) {
				return;
			}
			File dir = new File(PathUtils.PATH, LOG_DIR);
			if (!dir.exists() && !dir.mkdirs()) {
				Log.w(TAG, "startExportLog: cannot create " + dir);
				return;
			}
			String name = "dalmelia_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".log";
			File file = new File(dir, name);
			try {
				exportWriter = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
				exportFile = file;
			} catch (IOException e) {
				Log.w(TAG, "startExportLog: cannot open " + file, e);
				exportWriter = null;
				exportFile = null;
			}
		}
		d("startExportLog " + exportFile);
	}

	/**
	 * Stops copying the log and closes the file.
	 */
	public static void stopExportLog() {
		synchronized (LogMgr.class) {
			if (exportWriter == null) {
				return;
			}
			try {
				exportWriter.close();
			} catch (IOException e) {
				Log.w(TAG, "stopExportLog", e);
			}
			exportWriter = null;
			exportFile = null;
		}
	}

	private static void export(int priority, String text) {
		synchronized (LogMgr.class) {
			if (exportWriter == null) {
				return;
			}
			try {
				String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
				exportWriter.write(time + " " + level(priority) + "/" + TAG + ": " + text + "\n");
				exportWriter.flush();
			} catch (IOException e) {
				Log.w(TAG, "export log", e);
			}
		}
	}

	private static String level(int priority) {
		switch (priority) {
		case Log.DEBUG:
			return "D";
		case Log.WARN:
			return "W";
		case Log.ERROR:
			return "E";
		default:
			return String.valueOf(priority);
		}
	}
}

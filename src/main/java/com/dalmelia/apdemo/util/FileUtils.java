package com.dalmelia.apdemo.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.zip.CRC32;

/**
 * File helpers of the robot library.
 */
public class FileUtils {

	/**
	 * CRC32 of a file's content; 0 when it cannot be read.
	 */
	public static long getCRC32(File file) {
		CRC32 crc = new CRC32();
		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(file));
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				crc.update(buffer, 0, read);
			}
			return crc.getValue();
		} catch (IOException e) {
			LogMgr.e("getCRC32 " + file + ": " + e);
			return 0;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}

	/**
	 * Deletes everything inside a folder (the folder itself stays); a file path is deleted.
	 */
	public static void deleteAll(String path) {
		if (path == null) {
			return;
		}
		File file = new File(path);
		if (!file.exists()) {
			return;
		}
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteTree(child);
				}
			}
		} else if (!file.delete()) {
			LogMgr.e("deleteAll: cannot delete " + file);
		}
	}

	private static void deleteTree(File file) {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteTree(child);
				}
			}
		}
		if (!file.delete()) {
			LogMgr.e("deleteAll: cannot delete " + file);
		}
	}

	/**
	 * The files (not folders) directly in a folder, sorted by name; empty when there are none,
	 * null when the path is not a folder.
	 */
	public static List<File> getFileList(String dir) {
		if (dir == null) {
			return null;
		}
		File folder = new File(dir);
		File[] files = folder.listFiles();
		if (files == null) {
			return null;
		}
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return a.getName().compareTo(b.getName());
			}
		});
		List<File> list = new ArrayList<File>();
		for (File file : files) {
			if (file.isFile()) {
				list.add(file);
			}
		}
		return list;
	}
}

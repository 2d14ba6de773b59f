package com.dalmelia.apdemo.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a folder of the app's assets to a folder on the device.
 */
public class AssetsCopyer {

	/**
	 * Copies assetsDir (and its sub-folders) from the assets into destDir. A file already there
	 * with the same size is kept. Returns whether everything was copied.
	 */
	public static boolean releaseAssets(Context context, String assetsDir, String destDir) {
		if (context == null || assetsDir == null || destDir == null) {
			return false;
		}
		String source = trimSlashes(assetsDir);
		File dest = new File(destDir);
		try {
			return copy(context.getAssets(), source, dest);
		} catch (IOException e) {
			LogMgr.e("releaseAssets " + assetsDir + " -> " + destDir + ": " + e);
			return false;
		}
	}

	private static boolean copy(AssetManager assets, String path, File dest) throws IOException {
		String[] children = assets.list(path);
		if (children != null && children.length > 0) {
			if (!dest.exists() && !dest.mkdirs()) {
				throw new IOException("cannot create " + dest);
			}
			boolean ok = true;
			for (String child : children) {
				String childPath = path.length() == 0 ? child : path + "/" + child;
				ok &= copy(assets, childPath, new File(dest, child));
			}
			return ok;
		}
		return copyFile(assets, path, dest);
	}

	private static boolean copyFile(AssetManager assets, String path, File dest) throws IOException {
		InputStream in;
		try {
			in = assets.open(path);
		} catch (IOException e) {
			// an empty folder or a missing asset: nothing to copy
			LogMgr.d("releaseAssets: no asset " + path);
			return true;
		}
		try {
			int size = in.available();
			if (dest.isFile() && size > 0 && dest.length() == size) {
				return true;
			}
			File parent = dest.getParentFile();
			if (parent != null && !parent.exists() && !parent.mkdirs()) {
				throw new IOException("cannot create " + parent);
			}
			OutputStream out = new FileOutputStream(dest);
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} finally {
				out.close();
			}
			return true;
		} finally {
			in.close();
		}
	}

	private static String trimSlashes(String path) {
		String p = path;
		while (p.startsWith("/")) {
			p = p.substring(1);
		}
		while (p.endsWith("/")) {
			p = p.substring(0, p.length() - 1);
		}
		return p;
	}
}

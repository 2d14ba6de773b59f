/*
 * Copies an input stream into a file through a sibling .tmp file that is then renamed into place,
 * and leaves an existing target untouched. deleteFile removes a single file so that a later copy
 * can replace it.
 */
package com.dratafen.dalmeliaOculus;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 文件工具：供 UnityWrapperHandler 拷贝 assets 文件使用。
 */
public class FileHelper {

	/**
	 * 删除文件；文件不存在时什么也不做。
	 */
	public static void deleteFile(String fullPath) {
		if (fullPath == null) {
			return;
		}
		File file = new File(fullPath);
		// isFile() is false for directories and missing paths, so only a regular file is deleted.
		if (file.isFile() && !file.delete()) {
			Log.e("FileHelper", "deleteFile failed: " + fullPath);
		}
	}

	/**
	 * 把输入流写到目标文件（需要时建立上级目录），完成后关闭输入流。
	 * 目标文件已存在时保持不动并返回 true（要覆盖须先 deleteFile）。
	 *
	 * @return 目标文件写成功或已存在为 true，写入出错为 false
	 */
	public static boolean copyFile(InputStream in, String targetFullPath) {
		File target = new File(targetFullPath);
		FileOutputStream out = null;
		try {
			// The finally block also closes the input stream on this early return.
			if (target.exists()) {
				return true;
			}
			File parent = target.getParentFile();
			if (parent != null && !parent.exists() && !parent.mkdirs()) {
				Log.e("FileHelper", "copyFile cannot create " + parent);
				return false;
			}
			File temp = new File(targetFullPath + ".tmp");
			out = new FileOutputStream(temp);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			// Closed and nulled before the rename, so all bytes are written out and finally does
			// not close the stream twice.
			out.close();
			out = null;
			return temp.renameTo(target);
		} catch (IOException e) {
			Log.e("FileHelper", "copyFile " + targetFullPath + ": " + e);
			return false;
		} finally {
			try {
				in.close();
			} catch (IOException ignored) {
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignored) {
				}
			}
		}
	}
}

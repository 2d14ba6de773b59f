/*
 * Runs the download on its own thread once started. It calls onStart first, then onProgress as
 * bytes arrive, and every path that returns ends with one onSuccess or one onError call. Bytes are
 * streamed into fileName + ".part", and that file is renamed over the target only after its CRC
 * matches. The target is therefore replaced only by a file that passed the check.
 */
package com.dalmelia.apdemo.download;

import android.content.Context;

import com.dalmelia.apdemo.interfaced.DownloadEventCallback;
import com.dalmelia.apdemo.util.LogMgr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.CRC32;

/**
 * Downloads one firmware file to dir + fileName and checks it against the CRC-32 the server gave
 * (java.util.zip.CRC32 of the whole file). A file already there with the right CRC is not fetched
 * again; one with a wrong CRC is deleted and reported as ERROR_CRC.
 */
public class DownLoadTask extends Thread {
    public static final int ERROR_PARAM = 1;
    public static final int ERROR_NETWORK = 2;
    public static final int ERROR_HTTP = 3;
    public static final int ERROR_SAVE = 4;
    public static final int ERROR_CRC = 5;

    private final Context context;
    private final String url;
    private final String fileName;
    private final long crc;
    private final String dir;
    private DownloadEventCallback listener;

    public DownLoadTask(Context context, String url, String fileName, long crc, String dir) {
        super("DownLoadTask");
        this.context = context;
        this.url = url;
        this.fileName = fileName;
        this.crc = crc;
        this.dir = dir;
    }

    public void setDownloadListener(DownloadEventCallback listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener != null) {
            listener.onStart();
        }
        // This check runs after onStart, so the listener sees onStart even when it then gets
        // ERROR_PARAM.
        if (url == null || fileName == null || dir == null) {
            fail(ERROR_PARAM, "missing url, name or folder");
            return;
        }
        File folder = new File(dir);
        // isDirectory is tested first because mkdirs returns false for a folder that already
        // exists.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            fail(ERROR_SAVE, "cannot create " + dir);
            return;
        }
        File target = new File(folder, fileName);
        // crcOf returns -1 on a read failure, which no CRC-32 (0..0xFFFFFFFF) equals, so an
        // unreadable file is fetched again unless crc itself is -1.
        if (target.isFile() && crcOf(target) == crc) {
            LogMgr.d("DownLoadTask: already have " + target);
            succeed(target);
            return;
        }
        File temp = new File(folder, fileName + ".part");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // Any status other than 200 fails here, 206 included, before the .part file is opened.
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                fail(ERROR_HTTP, "HTTP " + code + " for " + url);
                return;
            }
            // This is -1 when the server sends no length; then no progress is reported until the
            // final 100.
            long total = conn.getContentLengthLong();
            InputStream in = conn.getInputStream();
            OutputStream out = null;
            try {
                out = new FileOutputStream(temp);
                byte[] buf = new byte[16 * 1024];
                long done = 0;
                int lastPercent = -1;
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    done += n;
                    if (total > 0 && listener != null) {
                        // The sum uses long arithmetic, so done * 100 cannot overflow on large
                        // files. For example, 5,000,000 bytes done of 20,000,000 gives 25, and
                        // each percent is reported once.
                        int percent = (int) (done * 100 / total);
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            listener.onProgress(percent);
                        }
                    }
                }
            } finally {
                in.close();
                if (out != null) {
                    out.close();
                }
            }
        } catch (IOException e) {
            // Any I/O failure, including one while closing the streams, removes the partial file
            // and reports ERROR_NETWORK.
            temp.delete();
            fail(ERROR_NETWORK, String.valueOf(e));
            return;
        } finally {
            // This finally also runs on the HTTP-error return above.
            if (conn != null) {
                conn.disconnect();
            }
        }
        // The CRC is read back from disk after the streams are closed.
        long got = crcOf(temp);
        if (got != crc) {
            temp.delete();
            fail(ERROR_CRC, "CRC " + got + " != " + crc + " for " + url);
            return;
        }
        // The old target is removed first because File.renameTo can fail when the destination
        // exists. If the rename still fails, neither file is kept.
        if (target.exists()) {
            target.delete();
        }
        if (!temp.renameTo(target)) {
            temp.delete();
            fail(ERROR_SAVE, "cannot save " + target);
            return;
        }
        // This forces a final 100 when the length was unknown. It can repeat a 100 the loop
        // already sent; the already-downloaded path skips it.
        if (listener != null) {
            listener.onProgress(100);
        }
        succeed(target);
    }

    private void succeed(File file) {
        if (listener != null) {
            listener.onSuccess(file.getAbsolutePath());
        }
    }

    /**
     * The message goes only to the log; the listener gets just the code.
     */
    private void fail(int code, String message) {
        LogMgr.e("DownLoadTask: " + message);
        if (listener != null) {
            listener.onError(code);
        }
    }

    /** CRC-32 of the file's bytes, -1 when it cannot be read. */
    private static long crcOf(File file) {
        CRC32 crc32 = new CRC32();
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                crc32.update(buf, 0, n);
            }
            return crc32.getValue();
        } catch (IOException e) {
            return -1;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}

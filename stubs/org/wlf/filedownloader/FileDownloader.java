// Stands for the FileDownloader library (org.wlf.filedownloader): a small working HTTP downloader with the calls the app makes.
package org.wlf.filedownloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.wlf.filedownloader.listener.OnDeleteDownloadFileListener;
import org.wlf.filedownloader.listener.OnDetectBigUrlFileListener;
import org.wlf.filedownloader.listener.OnDownloadFileChangeListener;
import org.wlf.filedownloader.listener.OnFileDownloadStatusListener;
import org.wlf.filedownloader.listener.OnFileDownloadStatusListener.FileDownloadStatusFailReason;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files over HTTP (java.net.HttpURLConnection) into the folder given, keeping one record
 * per URL in memory. Downloads run on a pool of the size given to {@link #init}; each is written to
 * a temporary file outside the save folder and moved there when complete. Listeners are told on the
 * main thread, with a copy of the record as it was at that moment.
 */
public final class FileDownloader {

    static final int STATUS_WAITING = 1;
    static final int STATUS_PREPARING = 2;
    static final int STATUS_PREPARED = 3;
    static final int STATUS_DOWNLOADING = 4;
    static final int STATUS_COMPLETED = 5;
    static final int STATUS_PAUSED = 6;
    static final int STATUS_ERROR = 7;
    static final int STATUS_FILE_NOT_EXIST = 8;

    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 15000;
    private static final long PROGRESS_INTERVAL_MS = 100;

    private static Context appContext;
    private static String defaultSaveDir;
    private static ExecutorService downloadExecutor;
    private static ExecutorService detectExecutor;
    private static Handler mainHandler;

    /**
     * Download records are kept only in these in-memory maps and are lost when the process ends,
     * unlike the FileDownloader library, which stores its records in a database.
     */
    private static final Map<String, DownloadFileInfo> records = new ConcurrentHashMap<>();
    private static final Map<String, DownloadJob> jobs = new ConcurrentHashMap<>();
    private static final List<OnFileDownloadStatusListener> statusListeners = new CopyOnWriteArrayList<>();
    private static final List<OnDownloadFileChangeListener> changeListeners = new CopyOnWriteArrayList<>();

    private FileDownloader() {
    }

    /**
     * Sets the default save folder (also the parent of the temporary folder) and how many downloads
     * run at once. Later calls change neither once downloads exist.
     */
    public static synchronized void init(Context context, String downloadDir, int downloadTaskSize) {
        if (context != null) {
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
        defaultSaveDir = downloadDir;
        if (downloadExecutor == null) {
            downloadExecutor = Executors.newFixedThreadPool(Math.max(1, downloadTaskSize));
        }
    }

    private static synchronized ExecutorService downloadExecutor() {
        if (downloadExecutor == null) {
            downloadExecutor = Executors.newFixedThreadPool(1);
        }
        return downloadExecutor;
    }

    private static synchronized ExecutorService detectExecutor() {
        if (detectExecutor == null) {
            detectExecutor = Executors.newCachedThreadPool();
        }
        return detectExecutor;
    }

    private static synchronized Handler mainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    private static void post(Runnable r) {
        mainHandler().post(r);
    }

    // ---------------------------------------------------------------- listeners

    public static void registerDownloadStatusListener(OnFileDownloadStatusListener listener) {
        if (listener != null && !statusListeners.contains(listener)) {
            statusListeners.add(listener);
        }
    }

    public static void unregisterDownloadStatusListener(OnFileDownloadStatusListener listener) {
        statusListeners.remove(listener);
    }

    public static void registerDownloadFileChangeListener(OnDownloadFileChangeListener listener) {
        if (listener != null && !changeListeners.contains(listener)) {
            changeListeners.add(listener);
        }
    }

    public static void unregisterDownloadFileChangeListener(OnDownloadFileChangeListener listener) {
        changeListeners.remove(listener);
    }

    // ---------------------------------------------------------------- records

    /**
     * The record of url, or null. A completed record whose file has gone from disk reports status 8.
     */
    public static DownloadFileInfo getDownloadFile(String url) {
        if (url == null) {
            return null;
        }
        DownloadFileInfo info = records.get(url);
        if (info != null && info.getStatus() == STATUS_COMPLETED) {
            String path = info.getFilePath();
            if (path == null || !new File(path).exists()) {
                info.setStatus(STATUS_FILE_NOT_EXIST);
                notifyUpdated(info, OnDownloadFileChangeListener.Type.DOWNLOAD_STATUS);
            }
        }
        return info;
    }

    /**
     * Stops and forgets the download of url, deleting the saved file too when deleteDownloadedFile.
     * The listener is told on the main thread.
     */
    public static void delete(final String url, final boolean deleteDownloadedFile,
                              final OnDeleteDownloadFileListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                final DownloadFileInfo info = url == null ? null : records.get(url);
                if (info == null) {
                    if (listener != null) {
                        listener.onDeleteDownloadFileFailed(null,
                                new OnDeleteDownloadFileListener.DeleteDownloadFileFailReason("no download of " + url));
                    }
                    return;
                }
                if (listener != null) {
                    listener.onDeleteDownloadFilePrepared(info.snapshot());
                }
                DownloadJob job = jobs.remove(url);
                if (job != null) {
                    job.cancel(false);
                }
                records.remove(url);
                boolean deleted = true;
                if (deleteDownloadedFile && info.getFilePath() != null) {
                    File file = new File(info.getFilePath());
                    if (file.exists()) {
                        deleted = file.delete();
                    }
                }
                DownloadFileInfo copy = info.snapshot();
                for (OnDownloadFileChangeListener l : changeListeners) {
                    l.onDownloadFileDeleted(copy);
                }
                if (listener != null) {
                    if (deleted) {
                        listener.onDeleteDownloadFileSuccess(copy);
                    } else {
                        listener.onDeleteDownloadFileFailed(copy,
                                new OnDeleteDownloadFileListener.DeleteDownloadFileFailReason("cannot delete " + info.getFilePath()));
                    }
                }
            }
        });
    }

    /**
     * Tells the listener, on the main thread, whether url is already known, or else asks the server
     * (HEAD) for its name and size.
     */
    public static void detect(final String url, final OnDetectBigUrlFileListener listener) {
        if (listener == null) {
            return;
        }
        if (url != null && records.containsKey(url)) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onDetectUrlFileExist(url);
                }
            });
            return;
        }
        detectExecutor().execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("HEAD");
                    conn.setConnectTimeout(CONNECT_TIMEOUT);
                    conn.setReadTimeout(READ_TIMEOUT);
                    final int code = conn.getResponseCode();
                    final long size = conn.getContentLengthLong();
                    if (code >= 400) {
                        failDetect(url, listener, "HTTP " + code, null);
                        return;
                    }
                    post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDetectNewDownloadFile(url, fileNameOf(url), defaultSaveDir, size);
                        }
                    });
                } catch (Exception e) {
                    failDetect(url, listener, String.valueOf(e), e);
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
    }

    private static void failDetect(final String url, final OnDetectBigUrlFileListener listener,
                                   final String message, final Throwable cause) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onDetectUrlFileFailed(url,
                        new OnDetectBigUrlFileListener.DetectBigUrlFileFailReason(message, cause));
            }
        });
    }

    /**
     * Creates the record of url and starts downloading it into saveDir (the init folder when null) as
     * fileName (the URL's last path segment when null). A URL already known is downloaded again with
     * the new folder and name.
     */
    public static void createAndStart(String url, String saveDir, String fileName) {
        String dir = saveDir != null ? saveDir : defaultSaveDir;
        String name = fileName != null ? fileName : fileNameOf(url);
        DownloadFileInfo info = url == null ? null : records.get(url);
        boolean created = false;
        if (info == null) {
            info = new DownloadFileInfo(url, dir, name);
            if (url != null) {
                records.put(url, info);
            }
            created = true;
        } else {
            info.setFileDir(dir);
            info.setFileName(name);
        }
        if (created) {
            final DownloadFileInfo copy = info.snapshot();
            post(new Runnable() {
                @Override
                public void run() {
                    for (OnDownloadFileChangeListener l : changeListeners) {
                        l.onDownloadFileCreated(copy);
                    }
                }
            });
        }
        submit(info);
    }

    /**
     * Starts the known download of url again (from the first byte). Does nothing while it runs.
     */
    public static void start(String url) {
        DownloadFileInfo info = url == null ? null : records.get(url);
        if (info == null) {
            notifyFailed(url, null, new FileDownloadStatusFailReason(url, "no download of " + url,
                    FileDownloadStatusFailReason.TYPE_URL_ILLEGAL, null));
            return;
        }
        submit(info);
    }

    /** Pauses every waiting or running download; each reports paused. */
    public static void pauseAll() {
        for (DownloadJob job : jobs.values()) {
            job.cancel(true);
        }
    }

    private static void submit(DownloadFileInfo info) {
        String url = info.getUrl();
        if (url != null) {
            DownloadJob running = jobs.get(url);
            if (running != null && !running.cancelled) {
                return;
            }
        }
        DownloadJob job = new DownloadJob(info);
        if (url != null) {
            jobs.put(url, job);
        }
        info.setStatus(STATUS_WAITING);
        // Every submit starts again from byte 0, and the job sends no Range header, unlike the
        // FileDownloader library, which resumes a paused download from where it stopped.
        info.setDownloadedSize(0);
        notifyStatus(info, null, 0, 0);
        downloadExecutor().execute(job);
    }

    // ---------------------------------------------------------------- notifying

    private static void notifyStatus(DownloadFileInfo info, final FileDownloadStatusFailReason reason,
                                     final float speed, final long remaining) {
        final DownloadFileInfo copy = info.snapshot();
        final int status = copy.getStatus();
        post(new Runnable() {
            @Override
            public void run() {
                for (OnFileDownloadStatusListener l : statusListeners) {
                    switch (status) {
                        case STATUS_WAITING:
                            l.onFileDownloadStatusWaiting(copy);
                            break;
                        case STATUS_PREPARING:
                            l.onFileDownloadStatusPreparing(copy);
                            break;
                        case STATUS_PREPARED:
                            l.onFileDownloadStatusPrepared(copy);
                            break;
                        case STATUS_DOWNLOADING:
                            l.onFileDownloadStatusDownloading(copy, speed, remaining);
                            break;
                        case STATUS_PAUSED:
                            l.onFileDownloadStatusPaused(copy);
                            break;
                        case STATUS_COMPLETED:
                            l.onFileDownloadStatusCompleted(copy);
                            break;
                        case STATUS_ERROR:
                            l.onFileDownloadStatusFailed(copy.getUrl(), copy, reason);
                            break;
                        default:
                            break;
                    }
                }
                for (OnDownloadFileChangeListener l : changeListeners) {
                    l.onDownloadFileUpdated(copy, status == STATUS_DOWNLOADING
                            ? OnDownloadFileChangeListener.Type.DOWNLOADED_SIZE
                            : OnDownloadFileChangeListener.Type.DOWNLOAD_STATUS);
                }
            }
        });
    }

    private static void notifyFailed(final String url, final DownloadFileInfo info,
                                     final FileDownloadStatusFailReason reason) {
        post(new Runnable() {
            @Override
            public void run() {
                for (OnFileDownloadStatusListener l : statusListeners) {
                    l.onFileDownloadStatusFailed(url, info, reason);
                }
            }
        });
    }

    private static void notifyUpdated(DownloadFileInfo info, final OnDownloadFileChangeListener.Type type) {
        final DownloadFileInfo copy = info.snapshot();
        post(new Runnable() {
            @Override
            public void run() {
                for (OnDownloadFileChangeListener l : changeListeners) {
                    l.onDownloadFileUpdated(copy, type);
                }
            }
        });
    }

    // ---------------------------------------------------------------- helpers

    /** The last path segment of url, decoded, without query; "download" when there is none. */
    static String fileNameOf(String url) {
        if (url == null) {
            return null;
        }
        String path = url;
        int q = path.indexOf('?');
        if (q >= 0) {
            path = path.substring(0, q);
        }
        int hash = path.indexOf('#');
        if (hash >= 0) {
            path = path.substring(0, hash);
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        try {
            name = URLDecoder.decode(name, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException ignored) {
        }
        return name.isEmpty() ? "download" : name;
    }

    private static File tempDir() {
        if (defaultSaveDir != null) {
            return new File(defaultSaveDir, ".filedownloader_temp");
        }
        if (appContext != null && appContext.getCacheDir() != null) {
            return new File(appContext.getCacheDir(), "filedownloader_temp");
        }
        return new File(System.getProperty("java.io.tmpdir"), "filedownloader_temp");
    }

    private static String failType(Exception e) {
        if (e instanceof SocketTimeoutException) {
            return FileDownloadStatusFailReason.TYPE_NETWORK_TIMEOUT;
        }
        if (e instanceof UnknownHostException || e instanceof ConnectException
                || e instanceof NoRouteToHostException) {
            return FileDownloadStatusFailReason.TYPE_NETWORK_DENIED;
        }
        if (e instanceof MalformedURLException || e instanceof IllegalArgumentException) {
            return FileDownloadStatusFailReason.TYPE_URL_ILLEGAL;
        }
        return FileDownloadStatusFailReason.TYPE_UNKNOWN;
    }

    /** Thrown inside a job when writing to disk fails. */
    private static final class SaveException extends IOException {
        SaveException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** Thrown inside a job when the server answers with an error status. */
    private static final class HttpStatusException extends IOException {
        final int code;

        HttpStatusException(int code) {
            super("HTTP " + code);
            this.code = code;
        }
    }

    private static final class DownloadJob implements Runnable {
        final DownloadFileInfo info;
        volatile boolean cancelled;
        volatile boolean pausedByUser;

        DownloadJob(DownloadFileInfo info) {
            this.info = info;
        }

        void cancel(boolean reportPause) {
            pausedByUser = reportPause;
            cancelled = true;
        }

        private boolean stopIfCancelled(File temp) {
            if (!cancelled) {
                return false;
            }
            if (temp != null) {
                temp.delete();
            }
            if (pausedByUser) {
                info.setStatus(STATUS_PAUSED);
                notifyStatus(info, null, 0, 0);
            }
            jobs.remove(info.getUrl(), this);
            return true;
        }

        @Override
        public void run() {
            if (stopIfCancelled(null)) {
                return;
            }
            String url = info.getUrl();
            info.setStatus(STATUS_PREPARING);
            notifyStatus(info, null, 0, 0);
            File temp = null;
            HttpURLConnection conn = null;
            try {
                if (url == null) {
                    throw new MalformedURLException("null url");
                }
                if (info.getFileDir() == null) {
                    throw new SaveException("no save folder", null);
                }
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(CONNECT_TIMEOUT);
                conn.setReadTimeout(READ_TIMEOUT);
                int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new HttpStatusException(code);
                }
                long total = conn.getContentLengthLong();
                info.setFileSize(total);
                info.setDownloadedSize(0);
                File dir = new File(info.getFileDir());
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new SaveException("cannot create " + dir, null);
                }
                File tmpDir = tempDir();
                if (!tmpDir.isDirectory() && !tmpDir.mkdirs()) {
                    throw new SaveException("cannot create " + tmpDir, null);
                }
                temp = new File(tmpDir, Integer.toHexString(url.hashCode()) + "_" + System.nanoTime() + ".temp");
                info.setStatus(STATUS_PREPARED);
                notifyStatus(info, null, 0, 0);
                if (stopIfCancelled(temp)) {
                    return;
                }
                info.setStatus(STATUS_DOWNLOADING);
                long started = System.currentTimeMillis();
                long lastNotify = 0;
                long done = 0;
                InputStream in = conn.getInputStream();
                OutputStream out;
                try {
                    out = new FileOutputStream(temp);
                } catch (IOException e) {
                    in.close();
                    throw new SaveException(String.valueOf(e), e);
                }
                try {
                    byte[] buf = new byte[16 * 1024];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        if (cancelled) {
                            break;
                        }
                        try {
                            out.write(buf, 0, n);
                        } catch (IOException e) {
                            throw new SaveException(String.valueOf(e), e);
                        }
                        done += n;
                        info.setDownloadedSize(done);
                        long now = System.currentTimeMillis();
                        if (now - lastNotify >= PROGRESS_INTERVAL_MS) {
                            lastNotify = now;
                            notifyProgress(started, now, done, total);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                if (stopIfCancelled(temp)) {
                    return;
                }
                if (total < 0) {
                    info.setFileSize(done);
                } else if (done != total) {
                    throw new IOException("connection closed after " + done + " of " + total + " bytes");
                }
                notifyProgress(started, System.currentTimeMillis(), done, info.getFileSizeLong());
                File target = new File(dir, info.getFileName());
                moveTo(temp, target);
                info.setStatus(STATUS_COMPLETED);
                jobs.remove(url, this);
                notifyStatus(info, null, 0, 0);
            } catch (Exception e) {
                if (temp != null) {
                    temp.delete();
                }
                if (stopIfCancelled(null)) {
                    return;
                }
                String type;
                if (e instanceof HttpStatusException) {
                    int code = ((HttpStatusException) e).code;
                    type = code == 404 || code == 400 || code == 410
                            ? FileDownloadStatusFailReason.TYPE_URL_ILLEGAL
                            : FileDownloadStatusFailReason.TYPE_HTTP_ERROR;
                } else if (e instanceof SaveException) {
                    String msg = String.valueOf(e.getMessage());
                    type = msg.contains("ENOSPC") || msg.contains("No space")
                            ? FileDownloadStatusFailReason.TYPE_STORAGE_SPACE_IS_FULL
                            : FileDownloadStatusFailReason.TYPE_SAVE_FILE_NOT_EXIST;
                } else {
                    type = failType(e);
                }
                info.setStatus(STATUS_ERROR);
                jobs.remove(url, this);
                notifyStatus(info, new FileDownloadStatusFailReason(url, String.valueOf(e.getMessage()), type, e), 0, 0);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        private void notifyProgress(long started, long now, long done, long total) {
            float seconds = Math.max(1, now - started) / 1000f;
            float speedKb = done / 1024f / seconds;
            long remaining = total > 0 && speedKb > 0 ? (long) ((total - done) / 1024f / speedKb) : -1;
            notifyStatus(info, null, speedKb, remaining);
        }

        private void moveTo(File temp, File target) throws IOException {
            if (target.exists() && !target.delete()) {
                throw new SaveException("cannot replace " + target, null);
            }
            if (temp.renameTo(target)) {
                return;
            }
            // Different file systems: copy, then drop the temporary file.
            InputStream in = new FileInputStream(temp);
            try {
                OutputStream out = new FileOutputStream(target);
                try {
                    byte[] buf = new byte[16 * 1024];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                throw new SaveException(String.valueOf(e), e);
            } finally {
                in.close();
                temp.delete();
            }
        }
    }
}

package com.dalmelia.apdemo.async;

import android.app.Activity;
import android.content.Context;

import com.dalmelia.apdemo.download.DownLoadTask;
import com.dalmelia.apdemo.enums.RobotEnum;
import com.dalmelia.apdemo.interfaced.DownloadEventCallback;
import com.dalmelia.apdemo.updateAndSyncFile.ApiUtils.ApiConstantPath;
import com.dalmelia.apdemo.updateAndSyncFile.enums.TaskEnum;
import com.dalmelia.apdemo.updateAndSyncFile.task.TaskManager;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.stm32.Stm32Info;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.stm32.Stm32UpdateTask;
import com.dalmelia.apdemo.updateAndSyncFile.utils.DialogUtils;
import com.dalmelia.apdemo.updateAndSyncFile.utils.PathUtils;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.RobotClass;
import com.example.mylibrary.utils.OkHttpStopCallback;
import com.example.mylibrary.utils.OkHttpUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import okhttp3.Response;

/**
 * Firmware checks outside the task queue: the brain-D STM32 check on heartbeats (prompting with
 * DialogUtils' dialog) and the F-series firmware kept ready in PathUtils.F_UPGRADE. Both ask the
 * same server query as Stm32Update (ApiConstantPath.stm32Url?series=&amp;verName=) and download with
 * DownLoadTask. Downloaded files are named as the server names them, "&lt;series&gt;_&lt;version&gt;.&lt;ext&gt;".
 */
public class VersionUpdator {
    private static final String UNKNOWN_VERSION = "255.255.255.255";
    private static VersionUpdator instance;

    private Context context;
    private final DialogUtils dialogUtils = new DialogUtils();
    /** Robot and version last checked, so each version reported is checked once. */
    private String lastBrainDCheck;
    private boolean brainDChecking;
    private boolean fChecking;

    private VersionUpdator(Context context) {
        this.context = context;
    }

    /** The one instance; an Activity given later replaces the context (the newest screen shows the dialog). */
    public static synchronized VersionUpdator getInstance(Context context) {
        if (instance == null) {
            instance = new VersionUpdator(context);
        } else if (context instanceof Activity) {
            instance.context = context;
        }
        return instance;
    }

    /**
     * Checks once per reported version whether newer STM32 firmware exists for the robot; if so,
     * downloads it and offers it in the update dialog. Left to the queue while an STM32 task is
     * queued or running, and skipped while the version is unknown. ActivityConfigs.isUpdateStm32
     * switches only the queued task: the Unity bridge clears it at start and asks here itself
     * (UnityWrapperHandler.CheckStmVersion).
     */
    public void checkBrianDUpdate(int type, String stm32Version) {
        if (stm32Version == null || stm32Version.isEmpty() || UNKNOWN_VERSION.equals(stm32Version)) {
            return;
        }
        RobotEnum robot = RobotEnum.getRobotType(type);
        if (robot == null) {
            return;
        }
        String key = robot.getName() + "@" + stm32Version;
        synchronized (this) {
            if (brainDChecking || key.equals(lastBrainDCheck)) {
                return;
            }
            lastBrainDCheck = key;
            if (TaskManager.getTaskManager().isTaskExist(new Stm32UpdateTask(TaskEnum.STM32))) {
                return;
            }
            brainDChecking = true;
        }
        askServer(robot.getName(), stm32Version, PathUtils.BRAIN_D_UPGRADE, new DownloadEventCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onError(int errorCode) {
                LogMgr.d("#### VersionUpdator:CheckeBrainDUpdateFunc download error " + errorCode);
                brainDChecking = false;
            }

            @Override
            public void onSuccess(final String savePath) {
                brainDChecking = false;
                if (context instanceof Activity) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialogUtils.isCheckUpdate = true;
                            dialogUtils.showStm32UpdateNotifyDialog(savePath, context);
                        }
                    });
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                brainDChecking = false;
            }
        });
    }

    public boolean isStm32UpdateDialogShowing() {
        return dialogUtils.isStm32UpdateDialogShowing();
    }

    public void closeStm32UpdateDialog() {
        dialogUtils.closeStm32UpdateDialog();
    }

    /**
     * When an F-series robot is connected, fetches newer firmware for it (if the server has any)
     * into PathUtils.F_UPGRADE, for getFUpdatePath.
     */
    public void checkF12Update() {
        RobotEnum robot = RobotEnum.getRobotType(ScanQRAsyncTask.getAsyncTask().getConnectedRobotType());
        if (robot == null || !RobotClass.F_CLASS.contains(robot)) {
            return;
        }
        synchronized (this) {
            if (fChecking) {
                return;
            }
            fChecking = true;
        }
        String local = newestLocalVersion(robot.getName());
        askServer(robot.getName(), local == null ? "0.0.0.0" : local, PathUtils.F_UPGRADE, new DownloadEventCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onError(int errorCode) {
                fChecking = false;
            }

            @Override
            public void onSuccess(String savePath) {
                LogMgr.d("#### VersionUpdator: F firmware ready " + savePath);
                fChecking = false;
            }
        }, new Runnable() {
            @Override
            public void run() {
                fChecking = false;
            }
        });
    }

    /**
     * Path of the downloaded F-series firmware of version versionTarget for the robot type, or null
     * when it has not been downloaded.
     */
    public String getFUpdatePath(int type, String versionTarget) {
        RobotEnum robot = RobotEnum.getRobotType(type);
        if (robot == null || versionTarget == null) {
            return null;
        }
        String wanted = robot.getName() + "_" + versionTarget;
        File[] files = new File(PathUtils.F_UPGRADE).listFiles();
        if (files == null) {
            return null;
        }
        for (File file : files) {
            if (file.isFile() && baseName(file.getName()).equalsIgnoreCase(wanted)) {
                return file.getAbsolutePath();
            }
        }
        return null;
    }

    /** The highest version among the downloaded files of series in F_UPGRADE, or null. */
    private String newestLocalVersion(String series) {
        File[] files = new File(PathUtils.F_UPGRADE).listFiles();
        if (files == null) {
            return null;
        }
        String prefix = series.toLowerCase() + "_";
        String best = null;
        for (File file : files) {
            String base = baseName(file.getName());
            if (file.isFile() && base.toLowerCase().startsWith(prefix)) {
                String version = base.substring(prefix.length());
                if (best == null || compareVersion(version, best) > 0) {
                    best = version;
                }
            }
        }
        return best;
    }

    private void askServer(String series, String version, final String saveDir,
                           final DownloadEventCallback downloadCallback, final Runnable onNoUpdate) {
        String url = ApiConstantPath.stm32Url + "?series=" + encode(series) + "&verName=" + encode(version);
        OkHttpUtils.getInstance().get(url, Stm32Info.class, new OkHttpStopCallback<Stm32Info>() {
            @Override
            public void onSuccess(Response response, Stm32Info info) {
                if (info == null || !"1".equals(info.getCode()) || info.getFileName() == null) {
                    onNoUpdate.run();
                    return;
                }
                long crc;
                try {
                    crc = Long.parseLong(info.getFileCrc().trim());
                } catch (RuntimeException e) {
                    onNoUpdate.run();
                    return;
                }
                DownLoadTask task = new DownLoadTask(context, ApiConstantPath.stmFileDownLoadUrl + info.getFileName(),
                        info.getFileName(), crc, saveDir);
                task.setDownloadListener(downloadCallback);
                task.start();
            }

            @Override
            public void onFailure(okhttp3.Request request, Exception e) {
                super.onFailure(request, e);
                onNoUpdate.run();
            }

            @Override
            public void onError(Response response, int code, Exception e) {
                super.onError(response, code, e);
                onNoUpdate.run();
            }
        });
    }

    private static String baseName(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static int compareVersion(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long va = i < pa.length ? parse(pa[i]) : 0;
            long vb = i < pb.length ? parse(pb[i]) : 0;
            if (va != vb) {
                return va < vb ? -1 : 1;
            }
        }
        return 0;
    }

    private static long parse(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}

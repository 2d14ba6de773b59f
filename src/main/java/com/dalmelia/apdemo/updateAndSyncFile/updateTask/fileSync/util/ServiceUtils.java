package com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.util;

import android.content.Context;
import android.os.Bundle;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.enums.RobotEnum;
import com.dalmelia.apdemo.updateAndSyncFile.ApiUtils.ApiConstantPath;
import com.dalmelia.apdemo.updateAndSyncFile.task.TaskManager;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.domain.GetJsonFileInterface;
import com.dalmelia.apdemo.util.ActivityConfigs;
import com.dalmelia.apdemo.util.DialogFragmentConstants;
import com.dalmelia.apdemo.util.DialogFragmentUtils;
import com.dalmelia.apdemo.util.LogMgr;
import com.example.mylibrary.utils.FileUtils;
import com.example.mylibrary.utils.JsonUtil;
import com.example.mylibrary.utils.OkHttpStopCallback;
import com.example.mylibrary.utils.OkHttpUtils;
import com.google.gson.JsonElement;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

/**
 * The media sync's talk with the server.
 * <ul>
 * <li>ApiConstantPath.stmContrastUrl, form POST series (robot, lower case), lang, version (the
 * robot's media version): {"code":1,"version":"N","files":[url,...]} when the server has a newer
 * set N for that robot and language, else {"code":0}.</li>
 * <li>ApiConstantPath.stmUpdateUrl, GET ?series=&amp;lang=&amp;version=: {"code":1,"version":"N",
 * "content":{...}}, content being the set's JSON description, which is saved as
 * DownLoadPath.getJsonFile.</li>
 * </ul>
 */
public class ServiceUtils {

    /** Reply of the sync version query. */
    static class SyncVersionInfo {
        int code;
        String version;
        List<String> files;
    }

    /** Reply of the sync JSON query. */
    static class SyncJsonInfo {
        int code;
        String version;
        JsonElement content;
    }

    /**
     * Asks the server whether the connected robot's media are out of date. If they are, saves the new
     * set's JSON file and opens the sync screen with the list of media URLs; if not, records the
     * robot's own set as the current one; either way (or sync off, robot without media, no answer)
     * ends the current task.
     */
    public static void getServiceJsonInfo(final Context context) {
        if (!Boolean.TRUE.equals(ActivityConfigs.isUpdateSyncFile)) {
            LogMgr.d("sync: media sync is off");
            TaskManager.getTaskManager().endTask();
            return;
        }
        RobotEnum robot = RobotEnum.getRobotType(ScanQRAsyncTask.getAsyncTask().getConnectedRobotType());
        if (context == null || robot == null || !ServiceCtrl.isSupportRotbot(robot.getName())) {
            LogMgr.d("sync: robot has no media sync " + robot);
            TaskManager.getTaskManager().endTask();
            return;
        }
        final String series = robot.getName().toLowerCase();
        final String lang = ServiceCtrl.getLang(context).toLowerCase();
        final String current = ScanQRAsyncTask.getAsyncTask().getBrainDMediaVersion(context);
        Map<String, String> params = new HashMap<>();
        params.put("series", series);
        params.put("lang", lang);
        params.put("version", current == null ? "0" : current);
        OkHttpUtils.getInstance().post(ApiConstantPath.stmContrastUrl, params, SyncVersionInfo.class,
                new OkHttpStopCallback<SyncVersionInfo>() {
                    @Override
                    public void onSuccess(Response response, final SyncVersionInfo info) {
                        if (info == null || info.code != 1 || info.version == null
                                || info.files == null || info.files.isEmpty()) {
                            LogMgr.d("sync: media up to date");
                            // The robot's own set is the current one (0 counts as 1, as on a
                            // language change), so its JSON can be fetched later.
                            String held = current == null || current.equals("0") ? "1" : current;
                            DownLoadPath.setJsonFileName(context, series, lang, held);
                            TaskManager.getTaskManager().endTask();
                            return;
                        }
                        DownLoadPath.setJsonFileName(context, series, lang, info.version);
                        getServiceUpdateInfo(context, new GetJsonFileInterface() {
                            @Override
                            public void onSuccess(String path) {
                                Bundle bundle = new Bundle();
                                bundle.putInt(DialogFragmentConstants.DIALOG_FRAGMENT_ACTION,
                                        DialogFragmentConstants.FRAGMENT_SYNC_VOICE);
                                bundle.putString(DialogFragmentConstants.DIALOG_FRAGMENT_DATA,
                                        JsonUtil.toJson(info.files));
                                DialogFragmentUtils.startActivity(bundle, context);
                            }

                            @Override
                            public void onFailure(String msg) {
                                LogMgr.d("sync: " + msg);
                                TaskManager.getTaskManager().endTask();
                            }
                        });
                    }

                    @Override
                    public void onFailure(Request request, Exception e) {
                        super.onFailure(request, e);
                        TaskManager.getTaskManager().endTask();
                    }

                    @Override
                    public void onError(Response response, int code, Exception e) {
                        super.onError(response, code, e);
                        TaskManager.getTaskManager().endTask();
                    }
                });
    }

    /**
     * Fetches the JSON description of the current media set (DownLoadPath.getJsonFileName) into
     * DownLoadPath.getJsonFile, then tells callback (which may be null) its path or why not.
     */
    public static void getServiceUpdateInfo(final Context context, final GetJsonFileInterface callback) {
        final String name = DownLoadPath.getJsonFileName(context);
        final String lang = SendFileUtils.getJsonLanguage(name);
        final String version = SendFileUtils.getJsonVersion(name);
        if (name == null || lang == null || version == null) {
            if (callback != null) {
                callback.onFailure("no media set chosen");
            }
            return;
        }
        String series = name.substring(0, name.length() - lang.length() - version.length() - 2);
        String url = ApiConstantPath.stmUpdateUrl + "?series=" + encode(series) + "&lang=" + encode(lang)
                + "&version=" + encode(version);
        OkHttpUtils.getInstance().get(url, SyncJsonInfo.class, new OkHttpStopCallback<SyncJsonInfo>() {
            @Override
            public void onSuccess(Response response, SyncJsonInfo info) {
                if (info == null || info.code != 1 || info.content == null) {
                    if (callback != null) {
                        callback.onFailure("no media set " + name + " on the server");
                    }
                    return;
                }
                String path = DownLoadPath.getJsonFile(context);
                byte[] data = info.content.toString().getBytes(Charset.forName("UTF-8"));
                if (FileUtils.writeByteToFile(path, data)) {
                    if (callback != null) {
                        callback.onSuccess(path);
                    }
                } else if (callback != null) {
                    callback.onFailure("cannot write " + path);
                }
            }

            @Override
            public void onFailure(Request request, Exception e) {
                super.onFailure(request, e);
                if (callback != null) {
                    callback.onFailure(String.valueOf(e));
                }
            }

            @Override
            public void onError(Response response, int code, Exception e) {
                super.onError(response, code, e);
                if (callback != null) {
                    callback.onFailure("server error " + code);
                }
            }
        });
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}

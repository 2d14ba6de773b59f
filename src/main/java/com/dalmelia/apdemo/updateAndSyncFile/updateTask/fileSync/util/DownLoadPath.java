package com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.util;

import android.content.Context;

import com.dalmelia.apdemo.updateAndSyncFile.utils.PathUtils;
import com.dalmelia.apdemo.util.SharedPreferencesUtils;

import java.io.File;

/**
 * Where the media of the robot's current sync set live. A sync set is named
 * "&lt;robot&gt;_&lt;lang&gt;_&lt;version&gt;" (all lower case, e.g. "h0_en_3"); its media are in the
 * folder PathUtils.FILE_SYNC + name and its JSON description is the file PathUtils.FILE_SYNC + name
 * + ".json" beside it.
 */
public class DownLoadPath {
    private static final String KEY_JSON_FILE_NAME = "key_sync_json_file_name";

    /** Remembers the sync set of this robot, language and media version. */
    public static void setJsonFileName(Context context, String robot, String lang, String version) {
        if (robot == null || lang == null || version == null) {
            return;
        }
        String name = robot.toLowerCase() + "_" + lang.toLowerCase() + "_" + version.toLowerCase();
        SharedPreferencesUtils.putString(context, KEY_JSON_FILE_NAME, name);
    }

    /** The name of the current sync set, or null when none was set. */
    public static String getJsonFileName(Context context) {
        String name = SharedPreferencesUtils.getString(context, KEY_JSON_FILE_NAME, "");
        return name == null || name.isEmpty() ? null : name;
    }

    /** Full path of the current set's JSON file, or null when no set was chosen. */
    public static String getJsonFile(Context context) {
        String name = getJsonFileName(context);
        if (name == null) {
            return null;
        }
        return PathUtils.FILE_SYNC + name + ".json";
    }

    /**
     * The media folder of the current set, created if missing (no trailing separator); null when no
     * set was chosen, "0" when the folder cannot be created.
     */
    public static String getDownLoadAudio(Context context) {
        String name = getJsonFileName(context);
        if (name == null) {
            return null;
        }
        File dir = new File(PathUtils.FILE_SYNC + name);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return "0";
        }
        return dir.getAbsolutePath();
    }
}

package com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.util;

import android.content.Context;
import android.os.Bundle;

import com.dalmelia.apdemo.util.DialogFragmentConstants;
import com.dalmelia.apdemo.util.DialogFragmentUtils;
import com.dalmelia.apdemo.util.GlobalConfig;

import java.util.Locale;

/**
 * Which robots take part in media sync, and the values a sync is keyed by.
 */
public class ServiceCtrl {
    /**
     * Robots (RobotEnum names, upper case) whose media are synced; robotArray[3] is the robot that
     * also has a default media set to sync offline.
     */
    public static String[] robotArray = {"H1", "H2", "Q0", "H0"};

    /** Lowest robot firmware version (dotted) that can hold synced media. */
    private static final String MIN_SYNC_ROBOT_VERSION = "1.0.0.0";

    /** The system language, e.g. "en". */
    public static String getLang(Context context) {
        Locale locale = null;
        if (context != null && context.getResources() != null) {
            locale = context.getResources().getConfiguration().locale;
        }
        if (locale == null) {
            locale = Locale.getDefault();
        }
        return locale.getLanguage();
    }

    public static boolean isSupportRotbot(String robot) {
        if (robot == null) {
            return false;
        }
        for (String name : robotArray) {
            if (name.equalsIgnoreCase(robot)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the robot's firmware (dotted version, as the robot reports it) is new enough for
     * media sync.
     */
    public static boolean isNeedGetService(String robot, String robotVer) {
        if (!isSupportRotbot(robot) || robotVer == null || robotVer.trim().isEmpty()) {
            return false;
        }
        return compareVersion(robotVer.trim(), MIN_SYNC_ROBOT_VERSION) >= 0;
    }

    /** Opens the offline sync screen for the media in dir. */
    public static void showDefaultSyncFragment(Context context, String dir) {
        Bundle bundle = new Bundle();
        bundle.putInt(DialogFragmentConstants.DIALOG_FRAGMENT_ACTION, DialogFragmentConstants.FRAGMENT_SYNC_DEFAULT_VOICE);
        bundle.putString(DialogFragmentConstants.DIALOG_FRAGMENT_DATA, dir);
        DialogFragmentUtils.startActivity(bundle, context);
    }

    /**
     * The robot's media version as a decimal number string: the last run of digits of mediaVer
     * (or, when it is null, of the version the robot last reported); null when there is none.
     */
    public static String getJsonVersion(Context context, String mediaVer) {
        String text = mediaVer != null ? mediaVer : GlobalConfig.BRAIN_JSON_VERSION;
        if (text == null) {
            return null;
        }
        int end = text.length();
        while (end > 0 && !Character.isDigit(text.charAt(end - 1))) {
            end--;
        }
        int start = end;
        while (start > 0 && Character.isDigit(text.charAt(start - 1))) {
            start--;
        }
        if (start == end) {
            return null;
        }
        return String.valueOf(Integer.parseInt(text.substring(start, Math.min(end, start + 9))));
    }

    /** Compares dotted versions part by part as numbers; missing or non-numeric parts count as 0. */
    static int compareVersion(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        int n = Math.max(pa.length, pb.length);
        for (int i = 0; i < n; i++) {
            long va = i < pa.length ? parsePart(pa[i]) : 0;
            long vb = i < pb.length ? parsePart(pb[i]) : 0;
            if (va != vb) {
                return va < vb ? -1 : 1;
            }
        }
        return 0;
    }

    private static long parsePart(String part) {
        try {
            return Long.parseLong(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}

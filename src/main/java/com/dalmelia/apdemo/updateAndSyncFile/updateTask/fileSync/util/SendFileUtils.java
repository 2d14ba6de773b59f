package com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.util;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.async.UDPAsyncTask;
import com.dalmelia.apdemo.control.SendFileAsyncTask;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;

import java.nio.charset.Charset;

/**
 * Sending the synced media to the robot and telling it which media set it now holds.
 * The robot answers the two UDP commands with frames of the same command bytes, which
 * DalmeliaService broadcasts as "set_robot_json_version" and "format_robot".
 */
public class SendFileUtils {
    /** File form of media files on the brain-D file channel. */
    public static final int MEDIA_FILE_FORM = 17;
    private static final int ROBOT_PORT = 9999;
    /** Set media version: payload = version (2 bytes, big-endian) + language (ASCII). */
    private static final int CMD1_SET_JSON_VERSION = 0xA0;
    private static final int CMD2_SET_JSON_VERSION = 0x54;
    /** Format the robot's media storage: empty payload. */
    private static final int CMD1_FORMAT = 0xF0;
    private static final int CMD2_FORMAT = 0x0D;

    /** The language part of a set name "robot_lang_version", or null. */
    public static String getJsonLanguage(String jsonName) {
        String[] parts = split(jsonName);
        return parts == null ? null : parts[parts.length - 2];
    }

    /** The version part of a set name "robot_lang_version", or null. */
    public static String getJsonVersion(String jsonName) {
        String[] parts = split(jsonName);
        return parts == null ? null : parts[parts.length - 1];
    }

    /** The robot name may hold "_" itself (c1_1), so the parts are taken from the end. */
    private static String[] split(String jsonName) {
        if (jsonName == null) {
            return null;
        }
        String[] parts = jsonName.split("_");
        return parts.length < 3 ? null : parts;
    }

    /**
     * Tells the robot the media version and language it now holds. True when the command went out
     * (robot connected, version a number); the answer comes as the "set_robot_json_version" broadcast.
     */
    public static boolean setRobotJsonVersion(String version, String lang) {
        if (version == null || lang == null || !isConnected()) {
            return false;
        }
        int ver;
        try {
            ver = Integer.parseInt(version.trim());
        } catch (NumberFormatException e) {
            LogMgr.e("setRobotJsonVersion: version is not a number: " + version);
            return false;
        }
        byte[] langBytes = lang.getBytes(Charset.forName("US-ASCII"));
        byte[] payload = new byte[2 + langBytes.length];
        payload[0] = (byte) ((ver >> 8) & 0xFF);
        payload[1] = (byte) (ver & 0xFF);
        System.arraycopy(langBytes, 0, payload, 2, langBytes.length);
        sendToRobot(payload, CMD1_SET_JSON_VERSION, CMD2_SET_JSON_VERSION);
        return true;
    }

    /**
     * Asks the robot to format its media storage. True when the command went out; the answer comes
     * as the "format_robot" broadcast.
     */
    public static boolean sendFormatCommand() {
        if (!isConnected()) {
            return false;
        }
        sendToRobot(new byte[0], CMD1_FORMAT, CMD2_FORMAT);
        return true;
    }

    /**
     * Sends one media file over the file channel. The callback fails with 2 (CRC error, send again),
     * 21 (the robot must format its storage) or 3 (no such file).
     */
    public static void sendFileToRobot(int type, String path, String name, SendFileAsyncTask.SendFileCallBack callBack) {
        SendFileAsyncTask.getAsyncTask().sendFile2C0(type, MEDIA_FILE_FORM, path, name, false, callBack);
    }

    private static boolean isConnected() {
        return TCPAsyncTask.getAsyncTask().getKeepLiveConnetState()
                && GlobalConfig.ROBOT_IP != null && !GlobalConfig.ROBOT_IP.isEmpty();
    }

    private static void sendToRobot(byte[] payload, int cmd1, int cmd2) {
        int robotType = ScanQRAsyncTask.getAsyncTask().getConnectedRobotType();
        UDPAsyncTask.getAsyncTask().sendOnceReceiveMore(GlobalConfig.ROBOT_IP, ROBOT_PORT, ROBOT_PORT,
                payload, robotType, cmd1, cmd2);
    }
}

/*
 * Holds identifiers that screens share: action strings, the "type" key with four distinct codes
 * from 1 to 4, broadcast event names, bundle keys, and a few mutable static flags. There are no
 * methods, so every read and write of the flags, and any order between them, happens in the
 * classes that use this one, and a value written anywhere stays for the life of the process.
 */
package com.dalmelia.apdemo.util;

public class ActivityConfigs {

	public static final String CLOSE_DIALOG = "close_dialog";
	public static final String FORMAT_ROBOT = "format_robot";
	public static final String SHOW_WIFI_DIALOG = "show_wifi_dialog";
	public static final String SHOW_WIFI_LOADING_DIALOG = "show_wifi_loading_dialog";
	public static final String SET_ROBOT_JSON_VERSION = "set_robot_json_version";
	
	public static final String TYPE = "type";
	public static final int ERROR_TYPE = 1;
	public static final int REPEAT_TYPE = 2;
	public static final int SUCCESS_TYPE = 3;
	public static final int RECONNECT_TYPE = 4;

	/* 使用到的全局变量 */
	public static Boolean isUpdateSyncFile = true;// 文件同步升级
	/**
	 * Each update flag starts as true, so every update step counts as enabled until some code sets
	 * it to false.
	 */
	public static Boolean isUpdateStm32 = true;
	public static Boolean isUpdateStm8 = true;

	public static boolean isNext = false;// 动作批量下载
	public static boolean isCancel = true;// 动作批量下载 全局变量判断是否点击取消下载

	// 广播事件名称
	public static String BROADCAST_EVENT_KILL_DIALOGACTIVITY = "dalmelia_event_kill_DialogActivity";
	public static String BROADCAST_EVENT_KILL_SCANC0ACTIVITY = "dalmelia_event_kill_ScanC0Activity";
	public static String BROADCAST_EVENT_KILL_SCAN_ACTIVITY = "dalmelia_event_kill_Scan_Activity";
	public static String BROADCAST_EVENT_ANEW_SCAN_ACTIVITY = "dalmelia_event_anew_Scan_Activity";
	public static String BROADCAST_EVENT_SHOW_LOADINGACTIVITY = "dalmelia_event_show_LoadingActivity";
	public static String BROADCAST_EVENT_SHOW_CONNECT_SUCCESS = "dalmelia_event_show_connect_success";
	public static String BROADCAST_EVENT_SHOW_CONNECT_FAILED = "dalmelia_event_show_connect_failed";
	public static String BROADCAST_EVENT_ROBOT_UPGRAGE_SUCCESS = "dalmelia_event_robot_upgrage_success";
	public static String BROADCAST_EVENT_ROBOT_UPGRAGE_FAILED = "dalmelia_event_robot_upgrage_failed";
	/**
	 * The bundle keys are non-final, so a sender and its receiver match only while both read the
	 * same field at run time.
	 */
	public static String BUNDLE_KEY_APP_TYPE = "key_app_type";
	public static String BUNDLE_KEY_APP_VERSION = "key_app_version";
	public static String BUNDLE_KEY_MESSAGE = "key_app_message";
	public static String BUNDLE_KEY_ROBOT_IP = "key_robot_ip";
	public static String BUNDLE_KEY_NOT_ROBOT_IP = "key_not_robot_ip";
}

/*
 * Constant values shared across screens: integer action codes, a tag and activity-action name, key
 * names for Wi-Fi name, BSSID, password and robot IP list, and a few plain string labels.
 */
package com.dalmelia.apdemo.braind;

public class C0Constants {

	public static final String TAG = "tag";
	public static final String ACTIVITY_ACTION = "activity_action";
	public static final int FRAGMENT_ACTION_SCAN_RESOULT = 1003;
	public static final int FRAGMENT_ACTION_ADD_ROBOT = 1004;
	public static final int FRAGMENT_ACTION_INPUT_WIFI_INFO = 1005;
	public static final int FRAGMENT_ACTION_LOADING = 1009;
	public static final int FRAGMENT_ACTION_UPDATING = 1011;
	public static final int FRAGMENT_ACTION_UPDATING_SUCCESS = 1012;
	public static final int FRAGMENT_ACTION_UPDATING_FAILED = 1013;
	/**
	 * This and BRAIN_B_SETTING_WIFI are both 1014, so a comparison on the value cannot tell them
	 * apart and one switch cannot list both as cases.
	 */
	public static final int FRAGMENT_ACTION_BRAIN_B_HOTSPOT_CONNECT = 1014;
	public static final int BRAIN_B_SETTING_WIFI = 1014;
	public static final int BRAIN_B_SETTING_HOTSPOT = 1015;
	public static final String KEY_WIFI_SSID = "key_wifi_ssid";// wifi名称
	public static final String KEY_WIFI_BSSID = "key_wifi_bssid";// wifi BSSID
	public static final String KEY_WIFI_PASSWORD = "key_wifi_password";// wifi密码
	public static final String KEY_ROBOT_IP_LIST = "key_robot_ip_list";// 机器人ip列表
	public static final String START_COLLOCATE_2 = "start_collocate_2";
	public static final String START_COLLOCATE_3 = "start_collocate_3";
	public static final String SETTING_WIFI_1 = "setting_wifi_1";
}

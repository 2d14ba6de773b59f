/*
 * Names the two bundle keys for a dialog request and its data, and numbers dialog kinds 0 to 6 as
 * non-final static ints.
 */
package com.dalmelia.apdemo.util;

public class DialogFragmentConstants {
	public static final String DIALOG_FRAGMENT_ACTION = "dialog_fragment_action";
	public static final String DIALOG_FRAGMENT_DATA = "dialog_fragment_data";
	public static int FRAGMENT_WIFI_SETING = 0;
	public static int FRAGMENT_SYNC_VOICE = 1;
	public static int FRAGMENT_WIFI_SETING_F12 = 2;
	public static int FRAGMENT_APP_UPDATE = 3;
	public static int FRAGMENT_SYNC_DEFAULT_VOICE=4;
	public static int FRAGMENT_STM8_UPDATE = 5;
	public static int FRAGMENT_STM32_UPDATE = 6;
}

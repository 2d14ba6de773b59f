package com.dalmelia.apdemo.data;

/**
 * Text of the command channel's state for display: showtext is the latest state, showtext0 the
 * history as a string of 1 (connected) and 0 (broken or failed).
 */
public class DataBuffer {
	public static String showtext = "";
	public static String showtext0 = "";
}

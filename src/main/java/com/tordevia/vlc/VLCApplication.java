package com.tordevia.vlc;

import android.app.Application;
import android.content.Context;

/**
 * Application of the video module. Its static context holds the context of the window that is
 * open: VlcUtils sets it when a window opens, WindowUtils clears it when the window closes.
 */
public class VLCApplication extends Application
{
	public static Context context;
}

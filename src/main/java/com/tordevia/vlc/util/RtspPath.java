/*
 * Storage locations under the external storage root; PATH ends with a separator so file names can
 * be appended, as PhotoGraphUtils does with PHOTO_GRAPH_PIC_NAME.
 */
package com.tordevia.vlc.util;

import android.os.Environment;

import java.io.File;

public class RtspPath
{
	public static String PATH							= Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "dalmelia" + File.separator + "com.dalmelia.rtsp" + File.separator;
	public static String SHEAR_PIC_PATH					= PATH + "image" + File.separator;
	public static String SHEAR_PIC_NAME					= "shearImage.png";

	public static String PHOTO_GRAPH_PIC_NAME			= "photoGraph.png";
}

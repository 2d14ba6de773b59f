package com.tordevia.vlc.doMain;

import android.graphics.Bitmap;

/**
 * Events of the video window and of the robot camera photo; VlcCallBack implements every one
 * empty.
 */
public interface CallBack
{
	/** A screenshot of the window was saved at filePath. */
	void onCapture(String filePath, Bitmap bitMap);

	/** A camera photo was saved at filePath; progress tells how far the transfer got. */
	void onPhotoGraph(String filePath, String progress);

	/** Opening, playing or taking a photo failed; str says why. */
	void failure(String str);

	/** The stream is playing. */
	void succeed();

	/** The window was dragged to x, y. */
	void windowPosition(int x, int y);

	/** The window was closed. */
	void onCloseWindow();
}

/*
 * No-op implementation of CallBack: every method has an empty body, so callers can subclass it and
 * override only the events they need.
 */
package com.tordevia.vlc.doMain;

import android.graphics.Bitmap;

public class VlcCallBack implements CallBack
{
	
	@Override
	public void onCapture(String filePath,Bitmap bitMap)
	{
		
	}
	
	@Override
	public void onPhotoGraph(String filePath, String progress)
	{
		
	}

	@Override
	public void failure(String str)
	{
		
	}
	
	@Override
	public void succeed()
	{
		
	}
	
	@Override
	public void windowPosition(int x, int y)
	{
		
	}

	@Override
	public void onCloseWindow()
	{
		
	}
}

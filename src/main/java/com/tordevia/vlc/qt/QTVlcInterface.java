/*
 * Static entry points for opening, closing and repositioning the RTSP window, each forwarding to
 * the VlcCtrl singleton; opening passes a null callback.
 */
package com.tordevia.vlc.qt;

import android.content.Context;

import com.tordevia.vlc.ctrl.VlcCtrl;

public class QTVlcInterface
{
	public static void startPlayRtsp(Context mContext,boolean isShowDeleteImage,boolean isDrag,int delayOpenTime)
	{		
		VlcCtrl.getInstance().startPlayRtsp(mContext,isShowDeleteImage,isDrag,null);
	}
	
	public static void closeRtspWindow(Context mContext)
	{
		VlcCtrl.getInstance().closeRtspWindow();
	}
	
	public static void updateWindowOrientation(int x,int y,int width,int height)
	{	
		VlcCtrl.getInstance().updateWindowOrientation(x, y, width, height);
	}
}

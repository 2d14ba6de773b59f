/*
 * Lazily created singleton front for the player and window helpers: window operations are moved
 * onto the main looper before reaching WindowUtils or VlcUtils, while the photo calls register UDP
 * listeners and trigger a capture on the caller's thread.
 */
package com.tordevia.vlc.ctrl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dalmelia.apdemo.async.UDPAsyncTask;
import com.tordevia.vlc.doMain.VlcCallBack;
import com.tordevia.vlc.util.PhotoGraphUtils;
import com.tordevia.vlc.util.VlcUtils;
import com.tordevia.vlc.view.WindowUtils;

/** <br> 文件描述：远程标尺视频方法接口 类
 */
public class VlcCtrl
{
	static VlcCtrl	vlcCtrl	= null;
	String			TAG		= "VlcCtrl";
	
	/* 单例模式 */
	public static VlcCtrl getInstance()
	{
		if (vlcCtrl == null)
		{
			vlcCtrl = new VlcCtrl();
		}
		
		return vlcCtrl;
	}
	
	// ************************DO--Api************************************** //
	public void startPlayRtsp(Context mContext,boolean isShowDeleteImage,boolean isDrag,VlcCallBack vlcCallBack, int... params)
	{		
		runOnMain(() -> VlcUtils.playRtsp(mContext,isShowDeleteImage,isDrag, vlcCallBack,params));		
	}
	
	public void updateWindowOrientation(int x,int y,int width,int height)
	{	
		runOnMain(() -> WindowUtils.getInstance().updateViewLayout(x, y, width, height));			
	}
	
	public void closeRtspWindow()
	{
		runOnMain(() -> WindowUtils.getInstance().closeWindow());	
		// Runs right after the close is posted or run inline, so later getInstance calls build a
		// new object while a queued close still executes.
		vlcCtrl = null;
	}
	
	public void startCapture()
	{
		runOnMain(() -> WindowUtils.getInstance().capture());	
	}
	
	/** Unity and Qt call from their own threads; the window and its Handler live on the main thread. */
	private static void runOnMain(Runnable r)
	{
		// Runs inline when already on the main looper, so main-thread callers see the effect
		// before returning; otherwise it is queued.
		if (Looper.myLooper() == Looper.getMainLooper()) r.run(); else new Handler(Looper.getMainLooper()).post(r);
	}
	
	public void photoGraph(UDPAsyncTask.UDPResultCallback cameraListener)
	{
		UDPAsyncTask.getAsyncTask().addCamaraResultCallback(cameraListener);
		VlcUtils.photoGraph();
	}
	
	public void photoGraphV2(VlcCallBack vlcCallBack)
	{
		// A null callback makes this a no-op; otherwise the capture is triggered first and the
		// reassembling listener is registered after it.
		if(vlcCallBack!=null)
		{
			VlcUtils.photoGraph();
			PhotoGraphUtils.photoGraph(vlcCallBack);
		}		
	}
}

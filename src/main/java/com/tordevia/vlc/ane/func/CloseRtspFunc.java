/*
 * Native function that logs the call and asks the VlcCtrl singleton to close the RTSP window; it
 * reads no arguments and always returns null, even after an IllegalStateException.
 */
package com.tordevia.vlc.ane.func;

import com.dalmelia.apdemo.util.LogMgr;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.tordevia.vlc.ctrl.VlcCtrl;

/** <br> 文件描述：关闭Rtsp类
 */
public class CloseRtspFunc implements FREFunction
{
	
	@Override
	public FREObject call(FREContext context, FREObject[] args)
	{
		FREObject re = null;
		try
		{
			LogMgr.d("#### FREFunction:CloseRtspFunc");
			VlcCtrl.getInstance().closeRtspWindow();
		}
		catch(IllegalStateException e)
		{
			e.printStackTrace();
		}
		return re;
	}
}

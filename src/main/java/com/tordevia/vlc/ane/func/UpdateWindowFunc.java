/*
 * Native function that moves and resizes the RTSP window: it reads x, y, width and height as
 * integers and passes them to the VlcCtrl singleton, which applies them on the main thread.
 */
package com.tordevia.vlc.ane.func;

import com.dalmelia.apdemo.util.LogMgr;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;
import com.tordevia.vlc.ctrl.VlcCtrl;

/** <br> 文件描述：修改试图类
 */
public class UpdateWindowFunc implements FREFunction
{
	@Override
	public FREObject call(FREContext context, FREObject[] args)
	{
		FREObject re = null;
		try
		{
			LogMgr.d("#### FREFunction:UpdateWindowFunc");
			// Fewer than four arguments is a silent no-op, and the result is null in every case,
			// so the caller gets no confirmation.
			if (args.length >= 4)
			{
				int x = args[0].getAsInt();
				int y = args[1].getAsInt();
				int width = args[2].getAsInt();
				int height = args[3].getAsInt();
				
				VlcCtrl.getInstance().updateWindowOrientation(x, y, width, height);
			}
		}
		catch(IllegalStateException e)
		{
			e.printStackTrace();
		}
		catch(FREInvalidObjectException e)
		{
			e.printStackTrace();
		}
		catch(FREWrongThreadException e)
		{
			e.printStackTrace();
		}
		catch(FRETypeMismatchException e)
		{
			e.printStackTrace();
		}
		return re;
	}
}

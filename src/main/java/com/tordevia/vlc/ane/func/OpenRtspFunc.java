/*
 * Native function that opens the RTSP player window through the VlcCtrl singleton, using the
 * caller's activity and two boolean arguments, and answers "OK" once the request has been handed
 * to VlcCtrl.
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

/** <br> 文件描述：Rtsp类
 */
public class OpenRtspFunc implements FREFunction
{
	@Override
	public FREObject call(FREContext context, FREObject[] args)
	{
		FREObject re = null;
		try
		{
			 // With fewer than two arguments nothing is opened and null is returned; extra
			 // arguments are ignored.
			 if (args.length >= 2)
			 {
				 boolean isShowDeleteImage = args[0].getAsBool();
				 boolean isDrag = args[1].getAsBool();
				
				 
				 LogMgr.d("#### FREFunction:OpenRtspFunc");
				 // Argument 0 is passed as the delete-image flag and argument 1 as the drag flag,
				 // with a null callback.
				 VlcCtrl.getInstance().startPlayRtsp(context.getActivity(),isShowDeleteImage,isDrag, null);
				 LogMgr.d("#### FREFunction:OpenRtspFunc = ");
					
					re = FREObject.newObject("OK");
			 }
		}
		catch(FREWrongThreadException e)
		{

		}
		catch(IllegalStateException e)
		{
			e.printStackTrace();
		}
		catch(FREInvalidObjectException e)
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

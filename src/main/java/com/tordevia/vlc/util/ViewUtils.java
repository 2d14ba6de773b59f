/*
 * Sizes the RTSP surface inside a floating window and makes that window draggable. setSurfaceView
 * stores width and height in fields that the onWindowMove listener later reuses to keep the window
 * size while moving, so it should run first. The constructor's view must be a RelativeLayout.
 */
package com.tordevia.vlc.util;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.Utils;
import com.tordevia.vlc.doMain.VlcCallBack;

/**
 * <br>
 * 文件描述： 对控件的 初始设定 大小，声音，颜色等之类，
 */
public class ViewUtils
{
	private static final String		LOG_TAG	= "WindowUtils";
	
	/**
	 * Kept from the last setSurfaceView call; left unchanged when params has neither 4 nor 6
	 * entries.
	 */
	int					width,height,gaugeWidth,gaugeHeight;
	Context		context;
	boolean						isDrag;
	View 						view;
	
	public ViewUtils(Context context,boolean isDrag,View view)
	{
		this.isDrag = isDrag;
		this.context = context;
		this.view = view;		
	}
	
	/**
	 * 
	 * 功能描述: 设置窗体大小
	 * 
	 * @param surfaceView :rtsp视图
	 * @param params 参数
	 */
	public void setSurfaceView(GLSurfaceView surfaceView,int[] params)
	{
		ViewGroup.LayoutParams lp = surfaceView.getLayoutParams(); 
		// Indices 2 and 3 are width and height; a 6-entry array adds gauge width and height at 4
		// and 5.
		if(params.length == 4)
		{
			width = params[2];
			height = params[3];
			gaugeHeight = 0;
			gaugeWidth = 0;
		}
		else if(params.length == 6)
		{
			width = params[2];
			height = params[3];
			gaugeWidth = params[4];
			gaugeHeight = params[5];
		}		
		if(width>0 && height>0)
		{
			// When dragging, the surface gives up the gauge area: width 800 with gauge width 100
			// leaves 700 pixels.
			if(isDrag)
			{
				lp.width = width-gaugeWidth;
				lp.height = height-gaugeHeight;	
			}
			else
			{
				lp.width = width;
				lp.height = height;
			}		
			if(view!=null)
			{
				RelativeLayout rl = (RelativeLayout) view;
				if(width>height)
				{
					rl.setBackgroundResource(Utils.getResourceIdByName("com.dalmelia.apdemo.R.drawable.vlc_move_landscapel_bg"));
				}
				else
				{
					rl.setBackgroundResource(Utils.getResourceIdByName("com.dalmelia.apdemo.R.drawable.vlc_move_vertical_bg"));
				}		
			}					
			surfaceView.setLayoutParams(lp);		
		}		
	}
	
	/**
	 * 
	 * 功能描述: 设置觉可移动
	 * 
	 * @param params
	 *            设置的参数
	 * @param mWindowManager
	 *            WindowManager的实例
	 */
	public void onWindowMove(final WindowManager.LayoutParams params, final WindowManager mWindowManager,final VlcCallBack vlcCallBack)
	{
		view.setOnTouchListener(new View.OnTouchListener()
		{
			int	oldOffsetX, oldOffsetY,tag = 0;// 定义用于计算手指滑动了多少距离的临时变量
			float lastX,lastY;
			
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				LogMgr.d("setOnTouchListener-----onTouch>");
				// Returning true consumes every event, so a non-draggable window never moves.
				if (!isDrag)
				{// 如果不允许拖动，直接返回true

					return true;
				}

				int action = event.getAction();
				float x = event.getX();
				float y = event.getY();					
				// tag 0 means no drag is in progress, so the window's current position becomes the
				// reference.
				if (tag == 0)
				{																																						
					oldOffsetX = params.x;// 记录拖动前窗口的位置
					oldOffsetY = params.y;// 记录拖动前窗口的位置
				}

				Log.i(LOG_TAG, "oldOffsetX-->" + oldOffsetX + "oldOffsetY-->" +oldOffsetY+"action-->"+action);						

				if (action == MotionEvent.ACTION_DOWN)
				{
					lastX = x;
					lastY = y;
				}
				else if (action == MotionEvent.ACTION_MOVE)
				{					
					// The cast binds before the division, so it is integer division by 3: a
					// 31-pixel move gives 10. lastX and lastY change only on ACTION_DOWN, so each
					// move event adds a third of the distance from the touch-down point.
					params.x += (int) (x - lastX)/3;// 更新悬浮窗控件布局
					params.y += (int) (y - lastY)/3;// 更新悬浮窗控件布局
					tag = 1;
					
					Log.i(LOG_TAG, "oldOffsetX-->" + oldOffsetX + "oldOffsetY-1->" +oldOffsetY+"lastX-->"+lastX+"lastY-1->"
							+lastY);				
					Log.i(LOG_TAG, " oldOffset -->" + params.x + "--params.y-1->" +  params.y);

					if (mWindowManager != null)
					{
						// 保持设定的窗口大小
						if (width != 0 && height != 0)
						{
						    params.width = width;
		                    params.height = height;
						}
						if(vlcCallBack!=null)
						{
							vlcCallBack.windowPosition(params.x, params.y);
						}
						mWindowManager.updateViewLayout(v, params);// 刷新显示
					}
				}
				else if (action == MotionEvent.ACTION_UP)
				{
					int newOffsetX = params.x;
					int newOffsetY = params.y;
					// Only a drag of more than 20 pixels on an axis clears tag, so the next touch
					// records a new start.
					if (Math.abs(oldOffsetX - newOffsetX) > 20 || Math.abs(oldOffsetY - newOffsetY) > 20)
					{
						tag = 0;
					}
				}

				return false;
			}
		});
	}
	
	private int getStatusBarHeight()
	{
		int result = 0;
		// Result stays 0 when the platform has no status_bar_height dimension.
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen",
		    "android");
		if(resourceId > 0)
			result = context.getResources().getDimensionPixelSize(resourceId);
		return result;
	}
}

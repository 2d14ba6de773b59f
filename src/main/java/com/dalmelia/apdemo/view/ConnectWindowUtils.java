/*
 * Shows one floating prompt window over other apps through WindowManager, using a single shared
 * instance. openWindow inflates the prompt layout, builds the LayoutParams and adds the view.
 * updateLocation then moves the window and changes its text through those same params, and
 * closeWindow removes it. The isShown flag guards both ends, so the view is added at most once
 * between closes. view, params and mWindowManager persist across calls, so later updates act on
 * the window that openWindow created.
 */
package com.dalmelia.apdemo.view;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dalmelia.apdemo.util.Utils;

public class ConnectWindowUtils {
	private WindowManager mWindowManager;
	private Context mContext;
	private WindowManager.LayoutParams params;

	private View view; // 蒙板View
	private TextView message; // 蒙板的提示消息

	/**
	 * Created lazily by getInstance; every caller gets this same object, so all the window state
	 * below is shared.
	 */
	static ConnectWindowUtils connectWindowUtils;
	/**
	 * 单例
	 */
	public static ConnectWindowUtils getInstance() {
		if (connectWindowUtils == null) {
			connectWindowUtils = new ConnectWindowUtils();
		}
		return connectWindowUtils;
	}

	/**
	 * 是否有蒙板标记
	 */
	boolean isShown;

	/**
	 * 打开蒙板
	 * 
	 * @param context
	 * @param messageId
	 *            蒙板消息
	 * @param gravity
	 *            消息展示的位置
	 * @param offsetX
	 *            X偏移量
	 * @param offsetY
	 *            Y偏移量
	 */
	public void openWindow(Context context, String messageId, int gravity,
			int offsetX, int offsetY) {
		windowInfo = Utils.getWindowInfo(context);
		// While a window is shown, a repeat call changes nothing, not even the message;
		// closeWindow must run first.
		if (!isShown) {
			isShown = true;
			int viewId = Utils.getResourceIdByName("R.layout.scan_6_prompt_view");
			view = LayoutInflater.from(context).inflate(
					viewId, null);
			int messageViewId = Utils.getResourceIdByName("R.id.scan_6_window_message");
			message = (TextView) view.findViewById(messageViewId);

			// The window service comes from the application context and is kept, so later calls
			// need no context of their own.
			mContext = context.getApplicationContext();
			mWindowManager = (WindowManager) mContext
					.getSystemService(Context.WINDOW_SERVICE);

			PackageManager pm = context.getPackageManager();
			String permission = "android.permission.SYSTEM_ALERT_WINDOW";
			params =  new WindowManager.LayoutParams();
			String packageName = context.getPackageName();
			// TYPE_PHONE needs SYSTEM_ALERT_WINDOW; without that grant the window falls back to
			// the toast type.
			boolean hasAlertWindowPermission = (pm.checkPermission(permission, packageName) == PackageManager.PERMISSION_GRANTED);
			if (hasAlertWindowPermission) {
				params.type = WindowManager.LayoutParams.TYPE_PHONE;
			} else {
				params.type = WindowManager.LayoutParams.TYPE_TOAST;
			}
			
			// Not focusable and not touch-modal, so key input stays with the window below and
			// touches outside the prompt pass through; NO_LIMITS lets it be placed partly off
			// screen.
			params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
					| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
			// 设置窗口的宽和高
			params.width = WindowManager.LayoutParams.WRAP_CONTENT;
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			// 设置窗口初始停靠位置.
			if (offsetX != 0 || offsetY != 0) {
				params.x = offsetX;
				params.y = offsetY;
			}
			
			params.format = PixelFormat.RGBA_8888;
			params.gravity = gravity;
			mWindowManager.addView(view, params);
            if (message != null) {
				// messageId is a resource name, in the same form as the layout names above, and is
				// resolved to an id before setText.
				message.setText(Utils.getResourceIdByName(messageId));
			}
		}

	}

	/**
	 * 更新消息位置
	 * 
	 * @param messageId
	 * @param gravity
	 * @param offsetX
	 * @param offsetY
	 */
	public void updateLocation(String messageId, int gravity, final int offsetX,
			final int offsetY) {
		// Params may not exist yet if openWindow was never called; they are still filled in so a
		// later call has values.
		if (params == null) {
			params = new WindowManager.LayoutParams();
		}
		// 设置窗口类型和flag; an added window keeps the type openWindow gave it, as a type cannot
		// change after the add.
		if (!isShown) {
			params.type = WindowManager.LayoutParams.TYPE_PHONE;
		}

		params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		params.format = PixelFormat.RGBA_8888;
		// 设置悬浮窗口位置
		params.x = offsetX;
		params.y = offsetY;

		params.gravity = gravity;
        // view and mWindowManager are only set by openWindow, so before it this call only stores
        // the new position.
        if (view != null && mWindowManager != null) {
			mWindowManager.updateViewLayout(view, params);
		}
		if (message != null && messageId != null) {
			message.setText(Utils.getResourceIdByName(messageId));
		}
	}

	/**
	 * 关闭蒙板
	 */
	public void closeWindow() {
		// Clearing isShown lets the next openWindow inflate and add a new view.
		if (view != null && isShown && mWindowManager != null) {
			mWindowManager.removeView(view);
			isShown = false;
		}
	}

	private int[] windowInfo;


}

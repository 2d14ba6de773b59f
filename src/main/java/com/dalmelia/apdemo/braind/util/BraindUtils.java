/*
 * Builds screen parts that depend on the robot type reported by the ScanQRAsyncTask singleton.
 */
package com.dalmelia.apdemo.braind.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.enums.RobotEnum;
import com.dalmelia.apdemo.util.RobotClass;
import com.dalmelia.apdemo.util.Utils;

public class BraindUtils {
	
	/**
	 * Empties the title container and puts a navigation bar in it. By default this is the "m"
	 * navigation layout; for a C-brain type it is the "c" layout, and the C background is set on
	 * view. Returns the inflated bar so callers can bind its views.
	 */
	public static View addTitleIView (Context context,View view,boolean isShowBg) {
		LinearLayout layout = view.findViewById(Utils.getResourceIdByName("R.id.scan_6_title_layout"));
		layout.removeAllViews();
		
		View navigationView = LayoutInflater.from(context).inflate(
				Utils.getResourceIdByName("R.layout.scan_6_m_navigation_layout"), null);
		int type = ScanQRAsyncTask.getAsyncTask().getType();
		RobotEnum.getRobotType(type);
		if (RobotClass.isBranCRobot(type)) {
			navigationView = LayoutInflater.from(context).inflate(
							Utils.getResourceIdByName("R.layout.scan_6_c_navigation_layout"), null);
			view.setBackgroundResource(Utils.getResourceIdByName("R.drawable.scan_6_c_bg"));
		}

		layout.addView(navigationView);
		return navigationView;
	}

	/**
	 * Makes view visible only when the main robot for the type is C; it never hides it, so the
	 * layout's default visibility applies otherwise.
	 */
	public static void showHotspotText(View view) {
		int type = ScanQRAsyncTask.getAsyncTask().getType();
		RobotEnum robotEnum = RobotClass.getMainRobotByValue2(RobotEnum.getRobotType(type));
		if (RobotEnum.C.equals(robotEnum)) {
			view.setVisibility(View.VISIBLE);
		}
	
	}

}

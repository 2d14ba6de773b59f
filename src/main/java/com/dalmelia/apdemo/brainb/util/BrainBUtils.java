/*
 * Helpers for the brain B screens. Two of them convert a comma-joined flag string to and from an
 * array. The third fills a screen's title area with a navigation bar chosen by the robot type of
 * the current scan task.
 */
package com.dalmelia.apdemo.brainb.util;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.enums.RobotEnum;
import com.dalmelia.apdemo.util.RobotClass;
import com.dalmelia.apdemo.util.Utils;

/**
 * Brain B 工具类
 */
public class BrainBUtils {
	/**
	 * 将字符串数组(true,false,false)转换成字符串(true,false,false)
	 */
	public static String stringArrayToString(String[] guideTag){
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < guideTag.length; i++) {
			// Commas go only between items, e.g. {"true","false","false"} becomes
			// "true,false,false"; an empty array gives "".
			sb.append(guideTag[i] + (guideTag.length -1 == i ? "" : ","));
		}
		return sb.toString();
	}
	/**
	 * 字符串(true,false,false)转换成字符串数组(true,false,false)
	 */
	public static String[] stringToStringArra(String guideTag){
		// Null or empty input yields three "0" entries; otherwise the array length follows the
		// input, so "true,false" gives two entries.
		String[] strArra = {"0","0","0"};
		if(!TextUtils.isEmpty(guideTag)){
			strArra = guideTag.split(",");
		}

		return strArra;
	}
	/**
	 * 添加导航标题界面
	 */
	public static View addTitleIView(Context context,View view){
		LinearLayout scan_6_title_layout = (LinearLayout) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_title_layout"));
		// Clearing first keeps repeated calls from stacking navigation bars in the title area.
		scan_6_title_layout.removeAllViews();
		View navigationView = LayoutInflater.from(context).inflate(Utils.getResourceIdByName("R.layout.scan_6_brain_b_m_navigation_layout"), null);
		int type = ScanQRAsyncTask.getAsyncTask().getType();
		RobotEnum.getRobotType(type);

		// For C robots the default navigation layout is replaced and the whole screen gets the C
		// background.
		if (RobotClass.isBranCRobot(type)) {
			navigationView = LayoutInflater.from(context).inflate(Utils.getResourceIdByName("R.layout.scan_6_brain_b_c_navigation_layout"), null);
			view.setBackgroundResource(Utils.getResourceIdByName("R.drawable.scan_6_c_bg"));
		}
		scan_6_title_layout.addView(navigationView);
		return navigationView;
	}
}

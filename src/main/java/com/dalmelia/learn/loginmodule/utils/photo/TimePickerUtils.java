/*
 * Builds one shared birthday date picker and fills a text field with the chosen date.
 * initTimePicker must run before showPickView or setDefaultTime, because both use the static
 * picker it creates. The picker shows only year, month and day, from 1900-01-01 up to today. On
 * confirm it writes the date into the given TextView as yyyy-MM-dd, recolors the text and calls
 * the stored callback. setDefaultTime preselects a saved date when one is given and falls in
 * range; otherwise it preselects today.
 */
package com.dalmelia.learn.loginmodule.utils.photo;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.dalmelia.learn.loginmodule.R;
import com.bigkoo.pickerview.TimePickerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimePickerUtils {


	/**
	 * Replaced on each initTimePicker call, so showPickView and setDefaultTime always act on the
	 * most recently built picker.
	 */
	private static TimePickerView mPickerView;
	/**
	 * The select listener reads this static field when a date is confirmed, not the argument it
	 * was built with, so a later initTimePicker call also redirects selections from earlier
	 * pickers.
	 */
	private static CheckSubmitClickable checkSubmitClickable;
	@SuppressWarnings({ "deprecation", "unchecked" })
	public static void initTimePicker(final Activity activity,final TextView childBirthday,final CheckSubmitClickable clickAble) {

		initInterface(clickAble);

		// 自定义显示空间的起始和结束
		Calendar startDate = Calendar.getInstance();
		startDate.set(1900, Calendar.JANUARY, 1);
		Calendar endDate = Calendar.getInstance();
		// Calendar.set with year, month and day keeps the time of day from getInstance, so the end
		// bound is the current moment today.
		endDate.set(endDate.get(Calendar.YEAR), endDate.get(Calendar.MONTH), endDate.get(Calendar.DAY_OF_MONTH));
		// The six type flags are year, month, day, hour, minute and second, so only the date
		// columns appear; the range limits selection to 1900-01-01 through today.
		mPickerView = new TimePickerView.Builder(activity, new TimePickerView.OnTimeSelectListener() {

			@Override
			public void onTimeSelect(Date date, View v) {// 选中事件回调

				childBirthday.setText(getTime(date));
				childBirthday.setTextColor(activity.getResources().getColor(R.color.lm_edt_data_color));
				checkSubmitClickable.timePickerSelect();

			}
		}).setType(new boolean[] { true, true, true, false, false, false }).isCyclic(true)
				.setContentSize(18).setRangDate(startDate, endDate).isCyclic(false).setOutSideCancelable(false)
				.setTitleText(activity.getResources().getText(R.string.lm_birthday).toString())
				.setSubmitText(activity.getResources().getText(R.string.lm_confirm).toString())
				.setCancelText(activity.getResources().getText(R.string.lm_cancel).toString()).build();

	}


	private static void initInterface(CheckSubmitClickable clickAble)
	{
		checkSubmitClickable = clickAble;
	}
	/**
	 * Months and days are zero-padded, so 5 March 2010 becomes "2010-03-05", the same dash form
	 * setSavedBirthdayTime splits.
	 */
	private static String getTime(Date date) {// 可根据需要自行截取数据显示
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		return dateFormat.format(date);
	}

	public static void showPickView() {
		mPickerView.show();
	}

	public static  void setDefaultTime(String birthTimeFromKOP)
	{

		Calendar selectedDate = Calendar.getInstance();
		// The argument must not be null, since isEmpty is called on it directly.
		if(birthTimeFromKOP.isEmpty())
		{
			mPickerView.setDate(selectedDate);     // 无已保存的生日时默认选中当天
		}
		else
		{
			setSavedBirthdayTime(birthTimeFromKOP);
		}
	}
	public static void hintKeyBoard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm.isActive() && activity.getCurrentFocus() != null) {
			if (activity.getCurrentFocus().getWindowToken() != null) {
				imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}
	//为生日日历设置初始值
	private static void setSavedBirthdayTime(String strFormKOP)
	{
		String splitTimeStr = "-";
		// Expects at least three numeric parts separated by dashes, e.g. "1985-07-03" gives year
		// 1985, month 7, day 3; fewer parts or non-numbers throw before the range check.
		String[] savedBirthTime = strFormKOP.split(splitTimeStr);
		int year = Integer.parseInt(savedBirthTime[0]);
		int month = Integer.parseInt(savedBirthTime[1]);
		int day = Integer.parseInt(savedBirthTime[2]);

		Calendar calendar = Calendar.getInstance();

		// "1985-07-03" becomes "19850703" for parsing with the yyyyMMdd pattern below.
		String savedTime = savedBirthTime[0] + savedBirthTime[1] + savedBirthTime[2];
		String earliestTime = "19000101";
		SimpleDateFormat dataFormat = new SimpleDateFormat("yyyyMMdd");
		long savedMillis = 0;
		long earliestMillis = 0;
		try {
			savedMillis = dataFormat.parse(savedTime).getTime();
			// Subtracting one millisecond lets the strict greater-than test below accept
			// 1900-01-01 itself.
			earliestMillis = dataFormat.parse(earliestTime).getTime()- 1;
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// 仅当保存的日期在 1900-01-01 与当前时间之间时才使用
		if(savedMillis != 0 &&(savedMillis < Calendar.getInstance().getTimeInMillis())
				&& earliestMillis != 0 &&savedMillis > earliestMillis)
		{
			// Calendar months are zero-based, hence month-1; if the range test fails, the calendar
			// keeps the current time and the picker shows today.
			calendar.set(year,month-1,day);
		}

		mPickerView.setDate(calendar);
	}
	public interface CheckSubmitClickable{
		public void timePickerSelect();
	}


}

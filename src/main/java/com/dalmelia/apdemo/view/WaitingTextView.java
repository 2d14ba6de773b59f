/*
 * Animates trailing dots after a formatted string, cycling one, two and three dots every 400 ms
 * through a Handler loop.
 */
package com.dalmelia.apdemo.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dalmelia.apdemo.util.Utils;

@SuppressLint("NewApi")
public class WaitingTextView extends TextView {
	/**
	 * Cycle position: 1 and 2 show one and two dots, then 3 (0 mod 3) shows three and resets to 1.
	 */
	int number = 1;
	int textNumber;
	String str;
	UpdateHandler updateHandler;

	public WaitingTextView(Context context) {
		super(context);

	}

	public WaitingTextView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		textNumber = Utils.getResourceIdByName("R.string.text_number");
		// str is used as a format string with one argument, the run of dots.
		str = context.getString(textNumber);
		// The handler reschedules itself while the view is attached; detaching stops it and
		// attaching starts it again. The one-argument constructor never starts it.
		updateHandler = new UpdateHandler();
		updateHandler.sendEmptyMessage(0);

	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (updateHandler != null) {
			updateHandler.removeMessages(0);
			updateHandler.sendEmptyMessage(0);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (updateHandler != null) {
			updateHandler.removeMessages(0);
		}
	}

	class UpdateHandler extends Handler {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// The message code is reused for the next post, keeping it 0 so removeMessages(0)
			// cancels the loop.
			int tPosition = msg.what;
			if (number % 3 == 1) {
				WaitingTextView.this.setText(String.format(str, "."));
				number++;
			} else if (number % 3 == 2) {
				WaitingTextView.this.setText(String.format(str, ".."));
				number++;
			} else {
				WaitingTextView.this.setText(String.format(str, "..."));
				number = 1;
			}
			// Each message schedules the next, so a full cycle of three frames takes 1.2 s.
			sendEmptyMessageDelayed(tPosition, 400);
		}
	}
}

package com.dalmelia.apdemo.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

/**
 * A title-less dialog with a transparent window background, for content views built by the
 * caller.
 */
public class BaseDialog extends Dialog {

	public BaseDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = getWindow();
		if (window != null) {
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
	}

	/**
	 * Dismisses the dialog if it is showing.
	 */
	public void destroy() {
		if (isShowing()) {
			try {
				dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}

/*
 * Shows a centered long toast with a custom icon, message and waiting-dots view, reusing one Toast
 * and one inflated layout across calls.
 */
package com.dalmelia.apdemo.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.Utils;

public class ShowMovePointToast {
	Context context;
	View layout;
	Toast toast;

	public ShowMovePointToast(Context context) {
		this.context = context;
		layout = LinearLayout.inflate(context, Utils.getResourceIdByName("R.layout.braind_toast_layout"), null);
	}

	public void makeText(int imgResourceid, int message, boolean isShowPoint) {
		try {
			ImageView mImageView = (ImageView) layout.findViewById(Utils.getResourceIdByName("R.id.toast_image"));
			TextView mTextView = (TextView) layout.findViewById(Utils.getResourceIdByName("R.id.toast_text"));
			TextView mPoint = (TextView) layout.findViewById(Utils.getResourceIdByName("R.id.toast_waiting"));

			// Each call first resets text and icon to the connect-success defaults; the arguments
			// then override them.
			mImageView.setVisibility(View.VISIBLE);

			mTextView.setText(Utils.getResourceIdByName("R.string.connect_success"));
			mImageView.setImageResource(Utils.getResourceIdByName("R.drawable.braind_icon_success"));
			// Image and dot visibility are applied only when the toast is first built; later calls
			// update just the message, so the icon stays the success default set above.
			if (toast == null) {
				toast = Toast.makeText(context, "", Toast.LENGTH_LONG);
				if (imgResourceid != 0) {
					mImageView.setImageResource(imgResourceid);
				}
				// A zero id keeps the default.
				if (message != 0) {
					mTextView.setText(message);
				}
				if (isShowPoint) {
					mPoint.setVisibility(View.VISIBLE);
				} else {
					mPoint.setVisibility(View.GONE);
				}
				toast.setView(layout);
				toast.setGravity(Gravity.CENTER, 0, 0);
			} else {
				if (message != 0) {
					mTextView.setText(message);
				}
			}

			toast.show();
		} catch (Exception e) {
			LogMgr.d("ShowMovePointToast-->toast异常");
			e.printStackTrace();
		}
	}

}

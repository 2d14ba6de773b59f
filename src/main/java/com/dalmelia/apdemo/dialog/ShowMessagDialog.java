package com.dalmelia.apdemo.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmelia.apdemo.util.Utils;
import com.dalmelia.apdemo.view.BaseDialog;

/**
 * A waiting dialog: an image, a message and optionally the animated dots (layout
 * braind_toast_layout). It cannot be cancelled by the user; the caller dismisses it.
 */
public class ShowMessagDialog {

	private final BaseDialog dialog;

	/**
	 * @param drawableRes image shown, 0 for none
	 * @param stringRes   message string resource, 0 for none
	 * @param showPoint   whether the waiting dots are shown
	 */
	public ShowMessagDialog(Context context, int drawableRes, int stringRes, boolean showPoint) {
		dialog = new BaseDialog(context);
		View view = LayoutInflater.from(context).inflate(
				Utils.getResourceIdByName("R.layout.braind_toast_layout"), null);
		ImageView image = (ImageView) view.findViewById(Utils.getResourceIdByName("R.id.toast_image"));
		TextView text = (TextView) view.findViewById(Utils.getResourceIdByName("R.id.toast_text"));
		View point = view.findViewById(Utils.getResourceIdByName("R.id.toast_waiting"));
		if (drawableRes != 0) {
			image.setImageResource(drawableRes);
			image.setVisibility(View.VISIBLE);
		} else {
			image.setVisibility(View.GONE);
		}
		if (stringRes != 0) {
			text.setText(stringRes);
		}
		point.setVisibility(showPoint ? View.VISIBLE : View.GONE);
		dialog.setContentView(view);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
	}

	public void showDialog() {
		if (!dialog.isShowing()) {
			dialog.show();
		}
	}

	public void dismissDiolog() {
		dialog.destroy();
	}
}

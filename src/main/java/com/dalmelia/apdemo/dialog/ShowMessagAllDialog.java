/*
 * Shows a confirm dialog with a message and OK/Cancel buttons, built from a layout and ids looked
 * up by resource name. The constructor wires both buttons to whatever listener
 * setDiaLogOnClickListener has stored by the time of the click. With no listener, either button
 * simply closes the dialog. setShowText may be called before or after showDialog.
 */
package com.dalmelia.apdemo.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalmelia.apdemo.util.Utils;
import com.dalmelia.apdemo.view.BaseDialog;

/**
 * A message with an OK and a Cancel button (layout confirm_select_dialog_new). Touching outside
 * does not close it; each button calls the listener, which decides whether to dismiss.
 */
public class ShowMessagAllDialog {

	public interface DiaLogOnClickListener {
		void okClick();

		void cancelClick();
	}

	private final Context mContext;
	private final BaseDialog dialog;
	private final TextView contentText;
	private final Button okButton;
	private final Button cancelButton;
	private DiaLogOnClickListener listener;

	public ShowMessagAllDialog(Context context) {
		mContext = context;
		dialog = new BaseDialog(context);
		View view = LayoutInflater.from(context).inflate(
				Utils.getResourceIdByName("R.layout.confirm_select_dialog_new"), null);
		contentText = (TextView) view.findViewById(Utils.getResourceIdByName("R.id.tv_confirm_content"));
		okButton = (Button) view.findViewById(Utils.getResourceIdByName("R.id.btn_confirm"));
		cancelButton = (Button) view.findViewById(Utils.getResourceIdByName("R.id.btn_cancel"));
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A listener replaces the default close, so with one set the dialog stays open
				// until the listener calls dismissMessageDialog.
				if (listener != null) {
					listener.okClick();
				} else {
					dismissMessageDialog();
				}
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.cancelClick();
				} else {
					dismissMessageDialog();
				}
			}
		});
		dialog.setContentView(view);
		// With the back key and outside touches both ignored, only the buttons or
		// dismissMessageDialog can close it.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
	}

	public void showDialog() {
		// Calling showDialog again while it is showing does nothing.
		if (!dialog.isShowing()) {
			dialog.show();
		}
	}

	/**
	 * A null message leaves the text as it is; a null button text gives the default OK/Cancel
	 * label.
	 */
	public void setShowText(String message, String okText, String cancelText) {
		if (message != null) {
			contentText.setText(message);
		}
		// Both labels are set on every call, so passing null brings back the default label even
		// after a custom one was set earlier.
		okButton.setText(okText != null ? okText
				: mContext.getString(Utils.getResourceIdByName("R.string.button_ok")));
		cancelButton.setText(cancelText != null ? cancelText
				: mContext.getString(Utils.getResourceIdByName("R.string.button_cancel")));
	}

	public void setDiaLogOnClickListener(DiaLogOnClickListener listener) {
		this.listener = listener;
	}

	public boolean isShowing() {
		return dialog.isShowing();
	}

	public void dismissMessageDialog() {
		dialog.destroy();
	}
}

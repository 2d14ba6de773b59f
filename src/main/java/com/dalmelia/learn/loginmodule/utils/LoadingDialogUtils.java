/*
 * Creates and at once shows a themed progress dialog with the loading message. closeDialog
 * dismisses such a dialog, doing nothing on null or hidden dialogs and swallowing any exception
 * dismiss throws.
 */
package com.dalmelia.learn.loginmodule.utils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

import com.dalmelia.learn.loginmodule.R;

public class LoadingDialogUtils {

    public static Dialog createLoadingDialog(Context context) {
        ProgressDialog dialog = new ProgressDialog(context,R.style.wait_dialog);
        dialog.setMessage(context.getResources().getString(R.string.lm_dialog_toast));
        dialog.setCanceledOnTouchOutside(false);
        // The back key can cancel the dialog, but touches outside it cannot.
        dialog.setCancelable(true);
        dialog.show();
        return dialog;
    }

    public static void closeDialog(Dialog mDialogUtils) {
        if (mDialogUtils != null && mDialogUtils.isShowing()) {
            try {
                mDialogUtils.dismiss();
            } catch (Exception e) {

            }
        }

    }
}

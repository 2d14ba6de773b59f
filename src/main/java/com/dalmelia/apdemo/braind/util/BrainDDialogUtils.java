/*
 * Shows one shared configuration-failed message dialog over ScanC0Activity. The dialog and
 * activity are kept in static fields, so a later call or button can dismiss the earlier dialog.
 * showConfigFailed replaces any dialog still showing. OK dismisses and switches the activity to
 * fragment 1004, while Cancel only dismisses.
 */
package com.dalmelia.apdemo.braind.util;

import android.app.Activity;

import com.dalmelia.apdemo.activity.ScanC0Activity;
import com.dalmelia.apdemo.dialog.ShowMessagAllDialog;
import com.dalmelia.apdemo.util.Utils;

public class BrainDDialogUtils {
    static ShowMessagAllDialog showMessagAlleDialog = null;
    static ScanC0Activity scanC0Activity;

    /**
     * The context must be a ScanC0Activity or the cast throws ClassCastException; a finishing
     * activity gets no dialog.
     */
    public static void showConfigFailed(Activity context) {
        scanC0Activity = (ScanC0Activity) context;
        if (scanC0Activity.isFinishing()) {
            return;
        }
        // Closes a previous dialog before the static field is overwritten, so two dialogs are not
        // left on screen.
        dismissMessageDialog();
        showMessagAlleDialog = new ShowMessagAllDialog(context);
        showMessagAlleDialog.showDialog();
        showMessagAlleDialog.setShowText(context.getResources().getString(Utils.getResourceIdByName("R.string.txt_c_config_faile")),
                context.getResources().getString(Utils.getResourceIdByName("R.string.txt_to_reconfigure")), null);
        showMessagAlleDialog.setDiaLogOnClickListener(new ShowMessagAllDialog.DiaLogOnClickListener() {

            @Override
            public void okClick() {
                dismissMessageDialog();
                scanC0Activity.switchFragment(1004, null);
            }
            @Override
            public void cancelClick() {
                dismissMessageDialog();
            }
        });
    }

    /**
     * Dismisses only while the dialog is showing and the stored activity is not finishing;
     * otherwise the static reference is left in place.
     */
    public static void dismissMessageDialog() {
        if (showMessagAlleDialog != null
                && showMessagAlleDialog.isShowing()
                && scanC0Activity != null
                && !scanC0Activity.isFinishing()) {
            showMessagAlleDialog.dismissMessageDialog();
            showMessagAlleDialog = null;
        }
    }
}

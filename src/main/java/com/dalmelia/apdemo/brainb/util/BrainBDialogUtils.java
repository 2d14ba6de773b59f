/*
 * Shows a connection-failure message dialog and closes it, keeping the one dialog this class
 * created in a static field. Each show first dismisses a visible earlier dialog and then builds a
 * new one; both buttons dismiss it, and OK also finishes the calling screen.
 */
package com.dalmelia.apdemo.brainb.util;

import android.app.Activity;
import android.content.Context;

import com.dalmelia.apdemo.dialog.ShowMessagAllDialog;
import com.dalmelia.apdemo.util.Utils;

public class BrainBDialogUtils {
    /**
     * Holds the last dialog created by showScanFailed; dismissMessageDialog resets it to null once
     * it has closed a showing dialog.
     */
    static ShowMessagAllDialog showMessagAlleDialog = null;
    public static void showScanFailed(final Context context){
        BrainBDialogUtils.dismissMessageDialog();
        BrainBDialogUtils.showMessagAlleDialog = new ShowMessagAllDialog(context);
        BrainBDialogUtils.showMessagAlleDialog.showDialog();
        BrainBDialogUtils.showMessagAlleDialog.setShowText(context.getResources().getString(Utils.getResourceIdByName("R.string.text_6_connect_failure_please_anew_connect")), null, null);
        BrainBDialogUtils.showMessagAlleDialog.setDiaLogOnClickListener(new ShowMessagAllDialog.DiaLogOnClickListener() {
            @Override
            public void okClick() {
                BrainBDialogUtils.dismissMessageDialog();
                ((Activity)context).finish();

            }
            @Override
            public void cancelClick() {
                BrainBDialogUtils.dismissMessageDialog();
            }
        });
    }
    public static void dismissMessageDialog(){
        if(null == showMessagAlleDialog || !showMessagAlleDialog.isShowing()){
            return;
        }
        showMessagAlleDialog.dismissMessageDialog();
        showMessagAlleDialog = null;
    }
}

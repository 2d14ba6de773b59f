/*
 * Builds the sex-choice dialog from a layout, pre-checks the current choice, and closes on the
 * first new pick.
 */
package com.dalmelia.learn.loginmodule.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dalmelia.learn.loginmodule.R;

/**
 * Small dialogs of the user centre.
 */
public class DialogUtils {

    /**
     * Shows the boy/girl choice with the current one checked; picking one reports it and closes.
     */
    public static Dialog showSexChoiceDialog(Context context, boolean isBoy, final OnSexChangedListener listener) {
        final Dialog dialog = new Dialog(context, R.style.common_dialog);
        // Inflating against a throwaway FrameLayout without attaching keeps the XML root's layout
        // params, which setContentView uses below.
        View view = LayoutInflater.from(context).inflate(R.layout.lm_dialog_user_sex, new FrameLayout(context), false);
        RadioGroup group = (RadioGroup) view.findViewById(R.id.radiogroup_sex);
        RadioButton boy = (RadioButton) view.findViewById(R.id.rb_boy);
        RadioButton girl = (RadioButton) view.findViewById(R.id.rb_girl);
        // The initial check is set before the change listener is attached, so pre-checking neither
        // reports nor closes the dialog.
        if (isBoy) {
            boy.setChecked(true);
        } else {
            girl.setChecked(true);
        }
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Any checked id other than the boy button counts as girl.
                if (listener != null) {
                    listener.onSexChanged(checkedId == R.id.rb_boy);
                }
                // Dismisses even without a listener, so one tap always closes the dialog.
                dialog.dismiss();
            }
        });
        dialog.setContentView(view, view.getLayoutParams());
        // Tapping outside closes it with no report, leaving the choice unchanged.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        return dialog;
    }

    public interface OnSexChangedListener {
        void onSexChanged(boolean bIsBoySelected);
    }
}

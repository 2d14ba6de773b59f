/*
 * Countdown timer that drives a resend-code TextView. On each tick it blocks clicks and shows the
 * remaining seconds in the lm_reset_send format, with the number coloured red. On finish it
 * restores the request text and makes the view clickable again.
 */
package com.dalmelia.learn.loginmodule.utils;

import android.content.Context;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.dalmelia.learn.loginmodule.R;

public class YzmCountTimesDown extends CountDownTimer {
    private TextView mTextView;
    private Context context;

    public YzmCountTimesDown(TextView textView, long millisInFuture, long countDownInterval, Context context) {
        super(millisInFuture, countDownInterval);
        mTextView = textView;
        this.context = context;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        mTextView.setClickable(false);
        String myResetSend = context.getResources().getString(R.string.lm_reset_send);
        // Whole seconds are truncated; for example, 59,400 ms left shows 59.
        mTextView.setText(String.format(myResetSend, millisUntilFinished / 1000));
        SpannableString spannableString = new SpannableString(mTextView.getText().toString());
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.RED);
        // The span covers the two digits written where %02d stood. That lines up only if no
        // earlier specifier changes the length and the count stays under 100. The resource must
        // contain %02d, or indexOf returns -1.
        int index = myResetSend.indexOf("%02d");
        spannableString.setSpan(colorSpan, index, index + 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        mTextView.setText(spannableString);
    }

    @Override
    public void onFinish() {
        mTextView.setText(R.string.lm_reset_get_verification_code);
        mTextView.setClickable(true);
    }
}

// Stands for the date/time picker dialog of the Android-PickerView library (com.bigkoo.pickerview), which no Maven repository serves here.
package com.bigkoo.pickerview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

/**
 * A date dialog: a title, the system's DatePicker (spinners) limited to the range given, and
 * cancel/submit buttons (tags "cancel" and "submit"); submit calls onTimeSelect with the date picked.
 */
public class TimePickerView {

    public static final String TAG_SUBMIT = "submit";
    public static final String TAG_CANCEL = "cancel";

    private final Builder mBuilder;
    private final Dialog mDialog;
    private final DatePicker mDatePicker;
    private final Button mSubmit;
    private final Button mCancel;
    private final TextView mTitle;

    private TimePickerView(Builder builder) {
        mBuilder = builder;
        Context context = builder.context;
        mDialog = new Dialog(context);
        mDialog.setCanceledOnTouchOutside(builder.outSideCancelable);
        mDialog.setCancelable(true);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setBackgroundColor(Color.parseColor("#f5f5f5"));
        mCancel = new Button(context);
        mCancel.setText(builder.cancelText);
        mCancel.setTag(TAG_CANCEL);
        mTitle = new TextView(context);
        mTitle.setText(builder.titleText);
        mTitle.setTextColor(Color.BLACK);
        mTitle.setGravity(Gravity.CENTER);
        if (builder.contentSize > 0) {
            // This stub applies the size to the title. The library's setContentSize sets the text
            // size of the wheels.
            mTitle.setTextSize(builder.contentSize);
        }
        mSubmit = new Button(context);
        mSubmit.setText(builder.submitText);
        mSubmit.setTag(TAG_SUBMIT);
        bar.addView(mCancel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        bar.addView(mTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        bar.addView(mSubmit, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        mDatePicker = new DatePicker(context);
        mDatePicker.setCalendarViewShown(false);
        mDatePicker.setSpinnersShown(true);
        if (builder.startDate != null) {
            mDatePicker.setMinDate(startOfDay(builder.startDate));
        }
        if (builder.endDate != null) {
            mDatePicker.setMaxDate(endOfDay(builder.endDate));
        }
        root.addView(mDatePicker, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mDialog.setContentView(root);

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Date picked = getPickedDate();
                dismiss();
                if (mBuilder.listener != null) {
                    mBuilder.listener.onTimeSelect(picked, v);
                }
            }
        });
        setDate(Calendar.getInstance());
    }

    private static long startOfDay(Calendar c) {
        Calendar d = (Calendar) c.clone();
        d.set(Calendar.HOUR_OF_DAY, 0);
        d.set(Calendar.MINUTE, 0);
        d.set(Calendar.SECOND, 0);
        d.set(Calendar.MILLISECOND, 0);
        return d.getTimeInMillis();
    }

    private static long endOfDay(Calendar c) {
        Calendar d = (Calendar) c.clone();
        d.set(Calendar.HOUR_OF_DAY, 23);
        d.set(Calendar.MINUTE, 59);
        d.set(Calendar.SECOND, 59);
        d.set(Calendar.MILLISECOND, 999);
        return d.getTimeInMillis();
    }

    /** The date shown, kept inside the range. */
    public void setDate(Calendar date) {
        Calendar c = date == null ? Calendar.getInstance() : date;
        long t = c.getTimeInMillis();
        if (mBuilder.startDate != null && t < startOfDay(mBuilder.startDate)) {
            c = mBuilder.startDate;
        } else if (mBuilder.endDate != null && t > endOfDay(mBuilder.endDate)) {
            c = mBuilder.endDate;
        }
        mDatePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    /** The date the spinners show, at midnight. */
    public Date getPickedDate() {
        Calendar c = Calendar.getInstance();
        c.clear();
        // Hour, minute and second are always zero in this stub, which has no time wheels. The
        // library's date carries the time its wheels show.
        c.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth());
        return c.getTime();
    }

    public DatePicker getDatePicker() {
        return mDatePicker;
    }

    public Dialog getDialog() {
        return mDialog;
    }

    public void show() {
        mDialog.show();
    }

    public boolean isShowing() {
        return mDialog.isShowing();
    }

    public void dismiss() {
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    public interface OnTimeSelectListener {
        void onTimeSelect(Date date, View v);
    }

    public static class Builder {
        private final Context context;
        private final OnTimeSelectListener listener;
        /**
         * Stored but never read, so this stub always shows year, month and day spinners. The
         * library shows only the wheels this array switches on (year, month, day, hour, minute,
         * second).
         */
        private boolean[] type = new boolean[]{true, true, true, true, true, true};
        /**
         * Never read here. In the library it makes the wheels wrap around.
         */
        private boolean cyclic = false;
        private int contentSize = 0;
        private Calendar startDate;
        private Calendar endDate;
        private boolean outSideCancelable = true;
        private String titleText = "";
        private String submitText = "OK";
        private String cancelText = "Cancel";

        public Builder(Context context, OnTimeSelectListener listener) {
            this.context = context;
            this.listener = listener;
        }

        /** Which of year, month, day, hour, minute, second are shown; this dialog picks a date. */
        public Builder setType(boolean[] type) {
            this.type = type;
            return this;
        }

        public Builder isCyclic(boolean cyclic) {
            this.cyclic = cyclic;
            return this;
        }

        public Builder setContentSize(int size) {
            this.contentSize = size;
            return this;
        }

        public Builder setRangDate(Calendar startDate, Calendar endDate) {
            this.startDate = startDate;
            this.endDate = endDate;
            return this;
        }

        public Builder setOutSideCancelable(boolean cancelable) {
            this.outSideCancelable = cancelable;
            return this;
        }

        public Builder setTitleText(String text) {
            this.titleText = text;
            return this;
        }

        public Builder setSubmitText(String text) {
            this.submitText = text;
            return this;
        }

        public Builder setCancelText(String text) {
            this.cancelText = text;
            return this;
        }

        public TimePickerView build() {
            return new TimePickerView(this);
        }
    }
}

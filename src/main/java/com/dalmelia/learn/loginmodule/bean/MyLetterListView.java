/*
 * Draws a column of 27 index letters, each in an equal slice of the view's height. It maps a
 * touch's y position to one of those slices. While a finger is down, the listener is told each
 * time a different letter is hit, and that letter is highlighted. When the finger lifts or the
 * gesture is cancelled, the highlight goes away.
 */
package com.dalmelia.learn.loginmodule.bean;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The A-Z/# side index of the country list: touching or sliding over a letter reports it.
 */
public class MyLetterListView extends View {

    /**
     * The order here is the index used everywhere: slice i of the height shows LETTERS[i], and
     * letterIndexAt returns an index into this array, with 26 for "#".
     */
    public static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private OnTouchingLetterChangedListener mListener;
    /**
     * -1 means no letter is highlighted; otherwise it is the index of the letter last reported to
     * the listener.
     */
    private int mChoose = -1;
    private final Paint mPaint = new Paint();

    public MyLetterListView(Context context) {
        super(context);
    }

    public MyLetterListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyLetterListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        int width = getWidth();
        if (height == 0) {
            return;
        }
        // Height of one letter's slice; for a 540 px view each of the 27 letters gets 20 px.
        float single = (float) height / LETTERS.length;
        for (int i = 0; i < LETTERS.length; i++) {
            mPaint.reset();
            mPaint.setAntiAlias(true);
            mPaint.setTypeface(Typeface.DEFAULT_BOLD);
            // Text takes 70% of a slice but never drops below 8 px, so a very short view still
            // shows readable, if overlapping, letters.
            mPaint.setTextSize(Math.max(8f, single * 0.7f));
            mPaint.setColor(i == mChoose ? Color.parseColor("#3399ff") : Color.parseColor("#666666"));
            float x = width / 2f - mPaint.measureText(LETTERS[i]) / 2f;
            // Baseline sits 80% down the slice, so with 20 px slices letter 2 ("C") is drawn at y
            // = 56.
            float y = single * i + single * 0.8f;
            canvas.drawText(LETTERS[i], x, y, mPaint);
        }
    }

    /** The index of the letter at height y, or -1 outside the view. */
    public int letterIndexAt(float y) {
        int height = getHeight();
        // Rejecting y == height as well as larger values keeps the result below 27; otherwise the
        // bottom edge would give index 27, past the end of LETTERS.
        if (height <= 0 || y < 0 || y >= height) {
            return -1;
        }
        // Scales y to a letter slot and truncates: with height 540, y = 45 gives 45 / 540 * 27 =
        // 2.25, so index 2 ("C").
        return (int) (y / height * LETTERS.length);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int index = letterIndexAt(event.getY());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Reports only a change of letter, so sliding within one slice fires once; a touch
                // outside the view (-1) keeps the last letter chosen.
                if (index != mChoose && index >= 0) {
                    mChoose = index;
                    if (mListener != null) {
                        mListener.onTouchingLetterChanged(LETTERS[index]);
                    }
                    invalidate();
                }
                // Returning true for the down event makes the view receive the rest of the
                // gesture's move and up events.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting or cancelling clears the highlight but sends the listener nothing.
                mChoose = -1;
                invalidate();
                return true;
            default:
                return true;
        }
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        mListener = listener;
    }

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }
}

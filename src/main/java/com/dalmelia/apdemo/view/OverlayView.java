/*
 * Provides a full-size overlay that shows a sequence of layouts one at a time and advances on each
 * tap. addChild stores the layout ids and shows the first one. Every click on the content area
 * moves the index on and inflates the next layout in place of the previous one. Once past the last
 * layout it hides the whole overlay, and it reports the new index to an optional listener.
 */
package com.dalmelia.apdemo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.dalmelia.apdemo.util.Utils;

public class OverlayView extends RelativeLayout {
	private RelativeLayout contentLayout;
	private RelativeLayout.LayoutParams parames;
	private View currentView;
	private int[] viewIds;
	private int currentIndex = 0;

	public OverlayView(Context context) {
		super(context);
		inflatLayout(context);
	}

	public OverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflatLayout(context);
	}

	public OverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		inflatLayout(context);
	}

	/**
	 * Separate from View.OnTouchListener; it receives the index after each tap.
	 */
	public interface OnTouchListener {
		void onClick(int currentIndex);
	}
	OnTouchListener onTouchListener = null;

	/**
	 * 设置点击回调
	 * 
	 * @param onTouchListener
	 * @see OverlayView.OnTouchListener
	 */
	public void setOnTouchListener(OnTouchListener onTouchListener) {
		this.onTouchListener = onTouchListener;
	}

	private void inflatLayout(Context context) {
		LayoutInflater.from(context).inflate(Utils.getResourceIdByName("R.layout.layout_overlay"), this, true);
		contentLayout = (RelativeLayout) findViewById(Utils.getResourceIdByName("R.id.content_layout"));

		parames = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		contentLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				currentIndex++;
				// With ids {a, b}: the first tap gives index 1 and shows b; the second gives 2,
				// hides the overlay and reports 2. With no ids set, setUpView does nothing.
				if (viewIds == null || currentIndex < viewIds.length) {
					setUpView(currentIndex);
				} else {
					setVisibility(View.GONE);
				}
				if (onTouchListener != null) {
					onTouchListener.onClick(currentIndex);
				}
			}
		});
	}

	public void addChild(int viewId) {
		if (viewId > 0) {
			// Replaces any earlier sequence with this single layout, so the first tap then hides
			// the overlay.
			viewIds = new int[1];
			viewIds[0] = viewId;
			currentIndex = 0;
			setUpView(currentIndex);
		}
	}

	private void setUpView(int index) {
		if (viewIds != null && viewIds.length > index) {
			if (currentView != null) {
				contentLayout.removeView(currentView);
			}
			setVisibility(View.VISIBLE);
			currentIndex = index;
			// Inflated anew on every step, so state in a previous page is not kept.
			currentView = LayoutInflater.from(getContext()).inflate(viewIds[index], null);
			currentView.setLayoutParams(parames);
			contentLayout.addView(currentView);
		}
	}

	public void addChild(int[] viewIds) {
		if (viewIds != null && viewIds.length > 0) {
			this.viewIds = viewIds;
			currentIndex = 0;
			setUpView(currentIndex);
		}
	}
}

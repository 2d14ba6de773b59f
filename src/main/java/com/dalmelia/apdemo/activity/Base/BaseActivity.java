package com.dalmelia.apdemo.activity.Base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;

import com.dalmelia.apdemo.util.DialogFragmentConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the library's screens. onCreate runs the init, initView and initDate hooks in that
 * order and sets no content view, so subclasses may still request window features after
 * super.onCreate. Fragments register touch listeners that see every touch on the screen.
 */
public class BaseActivity extends FragmentActivity {

	private final List<TouchListener> touchListeners = new ArrayList<TouchListener>();

	public interface TouchListener {
		void onTouchEvent(MotionEvent event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
		initView();
		initDate();
	}

	public void init() {
	}

	public void initView() {
	}

	public void initDate() {
	}

	/**
	 * The dialog fragment action the activity was started with (DialogFragmentUtils), 0 if none.
	 */
	public int getAction() {
		Intent intent = getIntent();
		if (intent == null) {
			return 0;
		}
		return intent.getIntExtra(DialogFragmentConstants.DIALOG_FRAGMENT_ACTION, 0);
	}

	/**
	 * The data string passed along with the dialog fragment action, null if none.
	 */
	public String getMapDate() {
		Intent intent = getIntent();
		if (intent == null) {
			return null;
		}
		return intent.getStringExtra(DialogFragmentConstants.DIALOG_FRAGMENT_DATA);
	}

	public void registerMyTouchListener(TouchListener listener) {
		if (listener != null && !touchListeners.contains(listener)) {
			touchListeners.add(listener);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		for (TouchListener listener : new ArrayList<TouchListener>(touchListeners)) {
			listener.onTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}
}

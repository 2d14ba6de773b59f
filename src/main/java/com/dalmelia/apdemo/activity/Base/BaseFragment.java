package com.dalmelia.apdemo.activity.Base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the library's fragments: the default onCreateView runs init, initView (which returns
 * the fragment's view), initDate and initData.
 */
public abstract class BaseFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		init();
		View view = initView(inflater, container, savedInstanceState);
		initDate();
		initData();
		return view;
	}

	public abstract void init();

	public abstract View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

	public abstract void initDate();

	protected abstract void initData();
}

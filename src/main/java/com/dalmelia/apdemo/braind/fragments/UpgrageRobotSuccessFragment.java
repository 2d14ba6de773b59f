/*
 * Shows the successful-upgrade screen and mirrors the failed-upgrade fragment step for step,
 * differing only in the layout it inflates. onAttach stores the host as the interaction listener
 * and, when it is a ScanC0Activity, also as the activity to close. onCreateView then inflates the
 * success layout and attaches this fragment to the OK button. The button's click finishes that
 * activity.
 */
package com.dalmelia.apdemo.braind.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dalmelia.apdemo.activity.ScanC0Activity;
import com.dalmelia.apdemo.braind.OnFragmentInteractionListener;
import com.dalmelia.apdemo.util.Utils;

import java.util.Map;

/**
 * A simple {@link Fragment} subclass. Activities that create an instance of
 * this fragment must implement the
 * {@link OnFragmentInteractionListener} interface
 * to handle interaction events. Use the
 * {@link UpgrageRobotSuccessFragment#newInstance} factory method to create an
 * instance of this fragment.
 */
@SuppressLint("ValidFragment")
public class UpgrageRobotSuccessFragment extends Fragment implements View.OnClickListener {
	private OnFragmentInteractionListener mListener;

	private Button mBtnOk;
	private ScanC0Activity mScanActivity;

	public UpgrageRobotSuccessFragment() {
	}

	public static UpgrageRobotSuccessFragment newInstance(Map<String, Object> parameter) {
		return new UpgrageRobotSuccessFragment();
	}

	/**
	 * Throws a RuntimeException when the host lacks OnFragmentInteractionListener, so every
	 * activity that shows this fragment must implement it.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof ScanC0Activity) {
			mScanActivity = (ScanC0Activity) activity;
		}
		if (activity instanceof OnFragmentInteractionListener) {
			mListener = (OnFragmentInteractionListener) activity;
		} else {
			throw new RuntimeException(activity.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getArguments();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Resources are resolved by name through Utils, so the layout string must match an
		// existing layout resource.
		View view = inflater.inflate(Utils.getResourceIdByName("R.layout.fragment_upgrage_robot_success"), container, false);
		
		mBtnOk = (Button) view.findViewById(Utils.getResourceIdByName("R.id.id_btn_ok"));
		mBtnOk.setOnClickListener(this);
		
		return view;
	}

	public void onButtonPressed(Uri uri) {
		if (mListener != null) {
			mListener.onFragmentInteraction(uri);
		}
	}

	/**
	 * Only the listener is cleared, so callbacks stop after detach; mScanActivity keeps its
	 * reference.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@Override
	public void onClick(View v) {
		// The null check covers hosts that are not a ScanC0Activity, where OK has no effect.
		if (v == mBtnOk && mScanActivity != null) {
			mScanActivity.finish();
		}
	}

}

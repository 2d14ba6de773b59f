/*
 * Shows the failed-upgrade screen. It inflates a layout found by resource name and wires the OK
 * button to this fragment, and OK finishes the hosting scan activity. The host is captured in
 * onAttach, which throws unless the host implements OnFragmentInteractionListener. The
 * scan-activity reference is kept only when the host is a ScanC0Activity, so under any other host
 * OK does nothing.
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

@SuppressLint("ValidFragment")
public class UpgrageRobotFailedFragment extends Fragment implements View.OnClickListener {

	private OnFragmentInteractionListener mListener;

	private Button mBtnOk;
	private ScanC0Activity mScanActivity;

	public UpgrageRobotFailedFragment() {
	}

	public static UpgrageRobotFailedFragment newInstance(Map<String, Object> parameter) {
		return new UpgrageRobotFailedFragment();
	}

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
		// The layout and view ids come from name strings passed to Utils rather than from R
		// constants, so these strings must match the resource names exactly.
		View view = inflater.inflate(Utils.getResourceIdByName("R.layout.fragment_upgrage_robot_failed"), container, false);

		mBtnOk = (Button) view.findViewById(Utils.getResourceIdByName("R.id.id_btn_ok"));
		mBtnOk.setOnClickListener(this);

		return view;
	}

	/**
	 * Forwards uri to the host listener; after onDetach the listener is null and the call is
	 * silently skipped.
	 */
	public void onButtonPressed(Uri uri) {
		if (mListener != null) {
			mListener.onFragmentInteraction(uri);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@Override
	public void onClick(View v) {
		// Only the OK button registers this listener, so an identity check is enough;
		// mScanActivity is null when the host is not a ScanC0Activity.
		if (v == mBtnOk && mScanActivity != null) {
			mScanActivity.finish();
		}
	}

}

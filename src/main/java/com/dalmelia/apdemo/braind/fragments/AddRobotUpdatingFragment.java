/*
 * Shows a rotating spinner with the "updating" text and holds no update state of its own. The
 * spinner starts in onStart and is cleared in onStop, so it runs only while the screen is visible
 * and starts again when the screen returns.
 */
package com.dalmelia.apdemo.braind.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmelia.apdemo.braind.OnFragmentInteractionListener;
import com.dalmelia.apdemo.util.Utils;

import java.util.Map;

/**
 * Screen 1011: a spinner while the robot's firmware updates. The upgrade-success and
 * upgrade-failed broadcasts make the host switch to 1012 or 1013.
 */
@SuppressLint("ValidFragment")
public class AddRobotUpdatingFragment extends Fragment {

	private OnFragmentInteractionListener mListener;
	private ImageView mProgress;

	public AddRobotUpdatingFragment() {
	}

	/** No arguments are used. */
	public static AddRobotUpdatingFragment newInstance(Map<String, Object> items) {
		// items is ignored, and each call builds a new, empty fragment.
		return new AddRobotUpdatingFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof OnFragmentInteractionListener) {
			mListener = (OnFragmentInteractionListener) activity;
		} else {
			// Attaching to a host without the listener interface fails at once.
			throw new RuntimeException(activity.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(Utils.getResourceIdByName("R.layout.fragment_connect_robot_loading"), container, false);
		mProgress = (ImageView) view.findViewById(Utils.getResourceIdByName("R.id.progressBar"));
		TextView text = (TextView) view.findViewById(Utils.getResourceIdByName("R.id.loading_text"));
		// Same layout as the connecting screen; only this text differs.
		text.setText(Utils.getResourceIdByName("R.string.text_6_robot_updating"));
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		Animation rotate = AnimationUtils.loadAnimation(getActivity(),
				Utils.getResourceIdByName("R.anim.wifi_loading_dialog_rotate"));
		// Linear timing keeps the rotation at a steady speed with no easing at each turn.
		rotate.setInterpolator(new LinearInterpolator());
		mProgress.startAnimation(rotate);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Without this the animation would keep running while the screen is hidden.
		mProgress.clearAnimation();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}
}

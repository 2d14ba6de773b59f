package com.dalmelia.apdemo.braind.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmelia.apdemo.activity.ScanC0Activity;
import com.dalmelia.apdemo.braind.OnFragmentInteractionListener;
import com.dalmelia.apdemo.braind.util.BrainDDialogUtils;
import com.dalmelia.apdemo.util.ActivityConfigs;
import com.dalmelia.apdemo.util.Utils;

import java.util.Map;

/**
 * Screen 1009: a spinner while the robot connects. The connect-success broadcast closes the host
 * (ScanC0Activity); the connect-failed broadcast shows the "configuration failed" dialog, whose
 * OK goes back to the guide (1004).
 */
@SuppressLint("ValidFragment")
public class AddRobotConnectingFragment extends Fragment {

	private OnFragmentInteractionListener mListener;
	private Map<String, Object> args;
	private ImageView mProgress;
	private LocalBroadcastManager localBroadcastManager;
	private final BroadcastReceiver connectReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ActivityConfigs.BROADCAST_EVENT_SHOW_CONNECT_FAILED.equals(intent.getAction())
					&& getActivity() instanceof ScanC0Activity) {
				BrainDDialogUtils.showConfigFailed(getActivity());
			}
		}
	};

	public AddRobotConnectingFragment() {
	}

	/** items (may be null) is the Wi-Fi the robot is set up with, under the C0Constants keys. */
	public static AddRobotConnectingFragment newInstance(Map<String, Object> items) {
		AddRobotConnectingFragment fragment = new AddRobotConnectingFragment();
		fragment.args = items;
		return fragment;
	}

	public Map<String, Object> getArgs() {
		return args;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof OnFragmentInteractionListener) {
			mListener = (OnFragmentInteractionListener) activity;
		} else {
			throw new RuntimeException(activity.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(Utils.getResourceIdByName("R.layout.fragment_connect_robot_loading"), container, false);
		mProgress = (ImageView) view.findViewById(Utils.getResourceIdByName("R.id.progressBar"));
		TextView text = (TextView) view.findViewById(Utils.getResourceIdByName("R.id.loading_text"));
		text.setText(Utils.getResourceIdByName("R.string.text_6_robot_connecting"));
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		Animation rotate = AnimationUtils.loadAnimation(getActivity(),
				Utils.getResourceIdByName("R.anim.wifi_loading_dialog_rotate"));
		rotate.setInterpolator(new LinearInterpolator());
		mProgress.startAnimation(rotate);
		localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		localBroadcastManager.registerReceiver(connectReceiver,
				new IntentFilter(ActivityConfigs.BROADCAST_EVENT_SHOW_CONNECT_FAILED));
	}

	@Override
	public void onStop() {
		super.onStop();
		mProgress.clearAnimation();
		if (localBroadcastManager != null) {
			localBroadcastManager.unregisterReceiver(connectReceiver);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}
}

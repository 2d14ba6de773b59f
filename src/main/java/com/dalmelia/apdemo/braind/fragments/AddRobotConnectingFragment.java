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
import com.dalmelia.apdemo.braind.C0Constants;
import com.dalmelia.apdemo.braind.OnFragmentInteractionListener;
import com.dalmelia.apdemo.braind.util.BrainDDialogUtils;
import com.dalmelia.apdemo.util.ActivityConfigs;
import com.dalmelia.apdemo.util.Utils;
import com.espressif.iot.esptouch.EsptouchTask;
import com.espressif.iot.esptouch.IEsptouchResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Screen 1009: a spinner while the robot connects. Given a Wi-Fi (from 1005), it hands the Wi-Fi to
 * the robot by smart-config and goes on to the robot list (1003) with the first robot that answered
 * preselected, or with none found. The connect-success broadcast closes the host (ScanC0Activity);
 * the connect-failed broadcast, also sent when the smart-config fails, shows the "configuration
 * failed" dialog, whose OK goes back to the guide (1004).
 */
@SuppressLint("ValidFragment")
public class AddRobotConnectingFragment extends Fragment {

	private OnFragmentInteractionListener mListener;
	private Map<String, Object> args;
	private ImageView mProgress;
	private LocalBroadcastManager localBroadcastManager;
	private boolean configStarted;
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
		if (!configStarted && args != null && args.get(C0Constants.KEY_WIFI_SSID) != null) {
			configStarted = true;
			startSmartConfig((ScanC0Activity) getActivity());
		}
	}

	/**
	 * Sends the Wi-Fi to the robot on its own thread; the addresses of the robots that answered go
	 * under KEY_ROBOT_IP_LIST to the robot list (1003).
	 */
	private void startSmartConfig(final ScanC0Activity activity) {
		final EsptouchTask task = new EsptouchTask((String) args.get(C0Constants.KEY_WIFI_SSID),
				(String) args.get(C0Constants.KEY_WIFI_BSSID), (String) args.get(C0Constants.KEY_WIFI_PASSWORD), activity);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<String> robotIps = new ArrayList<String>();
				try {
					for (IEsptouchResult result : task.executeForResults(1)) {
						robotIps.add(result.getInetAddress().getHostAddress());
					}
				} catch (Exception e) {
					e.printStackTrace();
					LocalBroadcastManager.getInstance(activity)
							.sendBroadcast(new Intent(ActivityConfigs.BROADCAST_EVENT_SHOW_CONNECT_FAILED));
					return;
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Map<String, Object> found = new HashMap<String, Object>(args);
						found.put(C0Constants.KEY_ROBOT_IP_LIST, robotIps);
						if (robotIps.isEmpty()) {
							found.put(ActivityConfigs.BUNDLE_KEY_NOT_ROBOT_IP, true);
						} else {
							found.put(ActivityConfigs.BUNDLE_KEY_ROBOT_IP, robotIps.get(0));
						}
						activity.switchFragment(C0Constants.FRAGMENT_ACTION_SCAN_RESOULT, found);
					}
				});
			}
		}, "smart-config").start();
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

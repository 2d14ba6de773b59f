/*
 * Collects the Wi-Fi the robot should join and hands it on. onAttach keeps the host as a
 * ScanC0Activity when it is one. onCreateView fills the fields from args, or failing that from the
 * phone's current network. onClick validates the name and builds a three-key map, adding the BSSID
 * only when the phone sits on that same network. It merges the map into the host's robotMap and
 * switches to the loading screen. Under any other host, Back and Next change no screen.
 */
package com.dalmelia.apdemo.braind.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalmelia.apdemo.activity.ScanC0Activity;
import com.dalmelia.apdemo.braind.C0Constants;
import com.dalmelia.apdemo.braind.EspWifiAdminSimple;
import com.dalmelia.apdemo.braind.OnFragmentInteractionListener;
import com.dalmelia.apdemo.braind.util.BraindUtils;
import com.dalmelia.apdemo.util.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Screen 1005: the name and password of the Wi-Fi the robot is to join. The name starts as the
 * phone's current Wi-Fi. Next stores name, BSSID and password under the C0Constants keys in the
 * host's robotMap and moves on to connecting (1009); back returns to the guide (1004).
 */
@SuppressLint("ValidFragment")
public class AddRobotInputWifiInfoFragment extends Fragment implements View.OnClickListener {

	private OnFragmentInteractionListener mListener;
	private ScanC0Activity mScanActivity;
	/**
	 * Whatever newInstance was given, possibly null; it is read only through argString.
	 */
	private Map<String, Object> args;

	private EditText mWifiName;
	private EditText mWifiPassword;
	private Button mBtnNext;
	private ImageView mBtnBack;

	public AddRobotInputWifiInfoFragment() {
	}

	/**
	 * items may be null; a name or password it holds under the C0Constants keys fills the fields.
	 */
	public static AddRobotInputWifiInfoFragment newInstance(Map<String, Object> items) {
		AddRobotInputWifiInfoFragment fragment = new AddRobotInputWifiInfoFragment();
		fragment.args = items;
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof ScanC0Activity) {
			// Stays null under any other host; onClick checks it before every switchFragment call.
			mScanActivity = (ScanC0Activity) activity;
		}
		if (activity instanceof OnFragmentInteractionListener) {
			mListener = (OnFragmentInteractionListener) activity;
		} else {
			throw new RuntimeException(activity.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(Utils.getResourceIdByName("R.layout.scan_6_robot_input_wifi"), container, false);
		mWifiName = (EditText) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_input_wifi_name"));
		mWifiPassword = (EditText) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_input_wifi_psw"));
		mBtnNext = (Button) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_input_wifi_btn_next"));
		View title = BraindUtils.addTitleIView(getActivity(), view, true);
		mBtnBack = (ImageView) title.findViewById(Utils.getResourceIdByName("R.id.scan_6_back_btn"));
		mBtnBack.setOnClickListener(this);
		mBtnNext.setOnClickListener(this);

		// A name already saved in args wins over the phone's current network, so a value entered
		// earlier is shown again.
		String ssid = argString(C0Constants.KEY_WIFI_SSID);
		if (ssid == null) {
			ssid = getWifiAdmin().getWifiConnectedSsid();
		}
		if (ssid != null) {
			mWifiName.setText(ssid);
		}
		String password = argString(C0Constants.KEY_WIFI_PASSWORD);
		if (password != null) {
			mWifiPassword.setText(password);
		}
		return view;
	}

	private String argString(String key) {
		// A missing key, a null map or a non-String value all give null, so the field keeps its
		// default text instead of a cast failing.
		if (args != null && args.get(key) instanceof String) {
			return (String) args.get(key);
		}
		return null;
	}

	/**
	 * Reuses the host's admin when there is one; otherwise it builds a fresh one on the activity,
	 * which itself falls back to the application context.
	 */
	private EspWifiAdminSimple getWifiAdmin() {
		if (mScanActivity != null) {
			return mScanActivity.getEspWifiAdmin();
		}
		return new EspWifiAdminSimple(getActivity());
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@Override
	public void onClick(View v) {
		if (v == mBtnBack) {
			if (mScanActivity != null) {
				mScanActivity.switchFragment(C0Constants.FRAGMENT_ACTION_ADD_ROBOT, null);
			}
		} else if (v == mBtnNext) {
			// Only the name is trimmed, so "   " counts as empty and shows the toast, while spaces
			// in the password are sent as typed.
			String ssid = mWifiName.getText().toString().trim();
			String password = mWifiPassword.getText().toString();
			if (ssid.length() == 0) {
				Toast.makeText(getActivity(),
						Utils.getResourceIdByName("R.string.text_6_input_wifi_name_empty"),
						Toast.LENGTH_SHORT).show();
				return;
			}
			Map<String, Object> wifiInfo = new HashMap<String, Object>();
			wifiInfo.put(C0Constants.KEY_WIFI_SSID, ssid);
			// Null when the phone is on another network or the lookup fails, so the map can hold a
			// null BSSID.
			wifiInfo.put(C0Constants.KEY_WIFI_BSSID, getConnectedBssid(ssid));
			wifiInfo.put(C0Constants.KEY_WIFI_PASSWORD, password);
			if (mScanActivity != null) {
				// Created on first use; putAll replaces earlier Wi-Fi entries and keeps the host's
				// other keys.
				if (mScanActivity.robotMap == null) {
					mScanActivity.robotMap = new HashMap<String, Object>();
				}
				mScanActivity.robotMap.putAll(wifiInfo);
				// Passes only the three Wi-Fi keys, not the whole robotMap; the connecting screen
				// starts smart-config when it finds the SSID key here.
				mScanActivity.switchFragment(C0Constants.FRAGMENT_ACTION_LOADING, wifiInfo);
			}
		}
	}

	/**
	 * The BSSID of the phone's Wi-Fi when it is the network entered, else null.
	 */
	private String getConnectedBssid(String ssid) {
		try {
			WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
			if (info != null && info.getSSID() != null
					&& ssid.equals(info.getSSID().replace("\"", ""))) {
				return info.getBSSID();
			}
		} catch (Exception e) {
			// Any failure, such as no activity after detach, ends as a null BSSID rather than a
			// crash.
			e.printStackTrace();
		}
		return null;
	}
}

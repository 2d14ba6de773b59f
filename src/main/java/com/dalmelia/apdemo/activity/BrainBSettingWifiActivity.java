/*
 * Shows the add-robot confirm screen for either Wi-Fi or hotspot setup, chosen by the int extra
 * "activity_action", and binds DalmeliaService so that screen can use it. init sets the layout,
 * reads the first-use flag and starts the binding, and initView then builds the fragment through
 * switchFragment. When the binding completes, the connection callback hands the service to
 * whichever fragment the field fragment holds at that moment. onStop unbinds.
 */
package com.dalmelia.apdemo.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.dalmelia.apdemo.activity.Base.BaseActivity;
import com.dalmelia.apdemo.brainb.fragment.BrainBAddRobotConfirmHotspotFragment;
import com.dalmelia.apdemo.brainb.fragment.BrainBAddRobotConfirmWifiFragment;
import com.dalmelia.apdemo.braind.C0Constants;
import com.dalmelia.apdemo.braind.OnFragmentInteractionListener;
import com.dalmelia.apdemo.service.DalmeliaService;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.SharedPreferencesUtils;
import com.dalmelia.apdemo.util.Utils;

import java.util.Map;

/**
 * Hosts one of two add-robot confirm fragments and passes the bound DalmeliaService to whichever of
 * them is current once the binding completes.
 */
public class BrainBSettingWifiActivity extends BaseActivity implements
		OnFragmentInteractionListener {
	/**
	 * Set when the binding completes and cleared on disconnect; it is null until then, so
	 * getDalmeliaService can return null.
	 */
	private DalmeliaService dalmeliaService;
	private ServiceConnection mServiceConnection;
	private int idMainFrameLayout;
	Fragment fragment;
	private boolean isFirstUseApp;

	@Override
	public void init() {
		super.init();
		setContentView(Utils
				.getResourceIdByName("R.layout.scan_6_brain_b_setting_wifi_activity"));
		// Defaults to true when the "is_first_use" key has never been stored; exposed through
		// isFirstUseApp.
		isFirstUseApp = SharedPreferencesUtils.getBoolean(this,
				"is_first_use", true);
		mServiceConnection = new ServiceConnection() {

			@Override
			public void onServiceDisconnected(ComponentName name) {
				dalmeliaService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				dalmeliaService = ((DalmeliaService.DalmeliaBinder) service).getService();
				// Only the fragment that is current when the connection arrives is handed the
				// service here; a fragment installed later by switchFragment gets nothing from
				// this callback and can ask getDalmeliaService instead.
				if (fragment != null) {
					if (dalmeliaService != null) {
						if (fragment instanceof BrainBAddRobotConfirmHotspotFragment) {
							BrainBAddRobotConfirmHotspotFragment brainBAddRobotConfirmHotspotFragment = (BrainBAddRobotConfirmHotspotFragment) fragment;
							brainBAddRobotConfirmHotspotFragment
									.setDalmeliaService(dalmeliaService);
						} else if (fragment instanceof BrainBAddRobotConfirmWifiFragment) {
							BrainBAddRobotConfirmWifiFragment brainBAddRobotConfirmWifiFragment = (BrainBAddRobotConfirmWifiFragment) fragment;
							brainBAddRobotConfirmWifiFragment
									.setDalmeliaService(dalmeliaService);
						}
					}
				}

			}
		};
		// Must be set before switchFragment runs, since the replace call uses it as the container
		// id.
		idMainFrameLayout = Utils.getResourceIdByName("R.id.id_main_frame_layout");
		Intent service = new Intent(getApplicationContext(),
				DalmeliaService.class);
		// BIND_AUTO_CREATE creates DalmeliaService if it is not already running.
		bindService(service, mServiceConnection, BIND_AUTO_CREATE);
	}

	@Override
	public void initView() {
		super.initView();
		Intent intent = getIntent();
		int action = intent.getExtras().getInt(
				"activity_action");
		// Null data is passed, so the fragment's newInstance receives no map on this path.
		switchFragment(action, null);
	}

	public void switchFragment(int action, Map<String, Object> date) {
		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		if (action == C0Constants.BRAIN_B_SETTING_WIFI) {
			fragment = BrainBAddRobotConfirmWifiFragment.newInstance(date);
		} else if (action == C0Constants.BRAIN_B_SETTING_HOTSPOT) {
			fragment = BrainBAddRobotConfirmHotspotFragment.newInstance(date);
		}
		// replace removes any fragment already in the container, so only the newly built confirm
		// fragment stays shown.
		fragmentTransaction.replace(
				idMainFrameLayout, fragment);
		fragmentTransaction.show(fragment);
		fragmentTransaction.commit();

	}

	@Override
	public void onFragmentInteraction(Uri uri) {

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		LogMgr.d("#### ScanC0Activity onStop");
		// unbindService throws IllegalArgumentException when the connection is not bound, so the
		// catch keeps onStop from crashing in that case.
		try {
			unbindService(mServiceConnection);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public DalmeliaService getDalmeliaService() {
		return dalmeliaService;
	}

	public boolean isFirstUseApp() {
		return isFirstUseApp;
	}

}

/*
 * Opens a screen chosen by the launching intent's "activity_action" extra, falling back to the
 * add-robot confirm screen when Wi-Fi is not connected, and shows each later screen by replacing
 * the fragment in one frame layout through switchFragment. DalmeliaService is bound in onStart and
 * unbound in onStop, and the connection callback passes the service to the current confirm or
 * hotspot fragment. Between onStart and onStop, seven local broadcast actions go through
 * KillActivityReceiver to uiHandler. uiHandler turns each one into a fragment switch, a dialog, a
 * toast or finish(). The back key is swallowed, so only those broadcasts close the screen.
 */
package com.dalmelia.apdemo.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;

import com.dalmelia.apdemo.activity.Base.BaseActivity;
import com.dalmelia.apdemo.braind.C0Constants;
import com.dalmelia.apdemo.braind.EspWifiAdminSimple;
import com.dalmelia.apdemo.braind.OnFragmentInteractionListener;
import com.dalmelia.apdemo.braind.fragments.AddRobotConfirmFragment;
import com.dalmelia.apdemo.braind.fragments.AddRobotConnectingFragment;
import com.dalmelia.apdemo.braind.fragments.AddRobotInputWifiInfoFragment;
import com.dalmelia.apdemo.braind.fragments.AddRobotUpdatingFragment;
import com.dalmelia.apdemo.braind.fragments.BrainDAddRobotConfirmHotspotFragment;
import com.dalmelia.apdemo.braind.fragments.ScanResultFragment;
import com.dalmelia.apdemo.braind.fragments.UpgrageRobotFailedFragment;
import com.dalmelia.apdemo.braind.fragments.UpgrageRobotSuccessFragment;
import com.dalmelia.apdemo.control.MessageHandler;
import com.dalmelia.apdemo.dialog.ShowMessagAllDialog;
import com.dalmelia.apdemo.service.DalmeliaService;
import com.dalmelia.apdemo.util.ActivityConfigs;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.Utils;
import com.dalmelia.apdemo.view.ShowMovePointToast;

import java.util.HashMap;
import java.util.Map;

/**
 * Hosts the add-robot and upgrade screens as fragments swapped into one frame, driven by local
 * broadcasts and the DalmeliaService binding.
 */
public class ScanC0Activity extends BaseActivity implements OnFragmentInteractionListener {

	/**
	 * The fragment most recently built by switchFragment. The service callback, the broadcast
	 * handler and the retry dialog read it to decide which fragment-specific call to make.
	 */
	public Fragment fragment;

	public Map<String, Object> robotMap;

	/**
	 * Set in onSaveInstanceState and onStop and cleared in onStart/onResume; while set,
	 * switchFragment does nothing, so screen changes after the state is saved are dropped rather
	 * than committed.
	 */
	private boolean isOnSaveInstanceState = false;

	/**
	 * Resolved by name in onCreate before the first switchFragment call, which needs it as the
	 * container id.
	 */
	private int idMainFrameLayout = 0;

	/**
	 * Created in onCreate; getEspWifiAdmin recreates it if it has been cleared.
	 */
	public EspWifiAdminSimple mWifiAdmin;

	/**
	 * The same instance is passed to bindService and unbindService, so each onStart binding is
	 * paired with the onStop unbinding.
	 */
	private ServiceConnection mServiceConnection;

	/**
	 * Null until onServiceConnected runs and again after onServiceDisconnected, so readers must
	 * allow for null.
	 */
	private DalmeliaService dalmeliaService;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * One receiver instance, registered in each onStart and unregistered in each onStop.
	 */
	private KillActivityReceiver killActivityReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogMgr.d("#### ScanC0Activity onCreate");
		super.onCreate(savedInstanceState);
		Utils.updateLanguage(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);

		setContentView(Utils.getResourceIdByName("R.layout.activity_c0"));
		idMainFrameLayout = Utils.getResourceIdByName("R.id.id_main_frame_layout");
		Intent intent = getIntent();
		// The launching intent must carry extras; getInt yields 0 if the key is absent.
		int action = intent.getExtras().getInt("activity_action");

		mWifiAdmin = new EspWifiAdminSimple(this);
		Map<String, Object> args = new HashMap<String, Object>();
		// Without a Wi-Fi connection, any requested action is replaced by the add-robot confirm
		// screen.
		if (!mWifiAdmin.isConnectWifi()) {
			action = C0Constants.FRAGMENT_ACTION_ADD_ROBOT;
		}

		mServiceConnection = new ServiceConnection() {

			@Override
			public void onServiceDisconnected(ComponentName name) {
				dalmeliaService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				dalmeliaService = ((DalmeliaService.DalmeliaBinder) service).getService();

				// Covers fragments created before the asynchronous binding finished; only these
				// two fragment types receive the service here.
				if (null != fragment && dalmeliaService != null) {
					if (fragment instanceof AddRobotConfirmFragment) {
						AddRobotConfirmFragment addRobotConfirmFragment = (AddRobotConfirmFragment) fragment;
						addRobotConfirmFragment.setDalmeliaService(dalmeliaService);
					} else if (fragment instanceof BrainDAddRobotConfirmHotspotFragment) {
						BrainDAddRobotConfirmHotspotFragment brainDAddRobotConfirmHotspotFragment = (BrainDAddRobotConfirmHotspotFragment) fragment;
						brainDAddRobotConfirmHotspotFragment.setDalmeliaService(dalmeliaService);
					}
				}

			}
		};
		killActivityReceiver = new KillActivityReceiver();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Runs before onStart, so the first fragment is built while dalmeliaService is still null,
		// and args is an empty map.
		switchFragment(action, args);

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Cleared here so fragment switches work again after a stop and restart.
		isOnSaveInstanceState = false;
		LogMgr.d("#### ScanC0Activity onStart");
		Intent i = new Intent(getApplicationContext(), DalmeliaService.class);
		// onServiceConnected is called later, not during this call.
		bindService(i, mServiceConnection, Context.BIND_AUTO_CREATE);
		registBroadCastReceiver();
	}

	@Override
	protected void onResume() {
		super.onResume();
		isOnSaveInstanceState = false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// peekDecorView returns null before the window's decor exists; otherwise a touch that
		// reaches the activity hides the soft keyboard.
		if (getWindow().peekDecorView() != null) {
			InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputmanger.hideSoftInputFromWindow(getWindow().peekDecorView().getWindowToken(), 0);
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onStop() {
		super.onStop();
		LogMgr.d("#### ScanC0Activity onStop");
		isOnSaveInstanceState = true;
		// If unbindService throws, the receiver is left registered and the dialog left open,
		// because the remaining steps are skipped.
		try {
			unbindService(mServiceConnection);
			unRegistBroadCastReceiver();
			dismissMessageDialog();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		isOnSaveInstanceState = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogMgr.d("#### ScanC0Activity onDestroy");
	}

	/**
	 * Maps an action constant to a new fragment and commits a replace into the main frame. An
	 * action that matches no branch leaves fragment as it was, and that fragment is passed to
	 * replace. args may be null when called from uiHandler.
	 */
	public void switchFragment(int action, Map<String, Object> args) {
		if (!isOnSaveInstanceState) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			if (action == C0Constants.FRAGMENT_ACTION_ADD_ROBOT) {
				fragment = AddRobotConfirmFragment.newInstance(args);
			} else if (action == C0Constants.FRAGMENT_ACTION_INPUT_WIFI_INFO) {
				fragment = AddRobotInputWifiInfoFragment.newInstance(args);
			} else if (action == C0Constants.FRAGMENT_ACTION_SCAN_RESOULT) {
				LogMgr.d("closeAllSocket开始 主动断开连接1" + MessageHandler.isConnect);
				fragment = ScanResultFragment.newInstance(args);
			} else if (action == C0Constants.FRAGMENT_ACTION_LOADING) {
				fragment = AddRobotConnectingFragment.newInstance(args);
			} else if (action == C0Constants.FRAGMENT_ACTION_UPDATING) {
				fragment = AddRobotUpdatingFragment.newInstance(args);
			} else if (action == C0Constants.FRAGMENT_ACTION_UPDATING_SUCCESS) {
				fragment = UpgrageRobotSuccessFragment.newInstance(args);
			} else if (action == C0Constants.FRAGMENT_ACTION_UPDATING_FAILED) {
				fragment = UpgrageRobotFailedFragment.newInstance(args);
			} else if (action == C0Constants.FRAGMENT_ACTION_BRAIN_B_HOTSPOT_CONNECT) {
				fragment = BrainDAddRobotConfirmHotspotFragment.newInstance(args);
				BrainDAddRobotConfirmHotspotFragment brainDAddRobotConfirmHotspotFragment = (BrainDAddRobotConfirmHotspotFragment) fragment;
				// dalmeliaService is null if the binding has not completed yet; onServiceConnected
				// hands it over later.
				brainDAddRobotConfirmHotspotFragment.setDalmeliaService(dalmeliaService);
			}
			// replace removes whatever fragment the frame held, so only one screen is ever
			// attached.
			transaction.replace(idMainFrameLayout, fragment);
			transaction.show(fragment);
			// commit is scheduled, not immediate; committing after state is saved throws
			// IllegalStateException, which is why the whole method is guarded by
			// isOnSaveInstanceState.
			transaction.commit();
		}
	}

	@Override
	public void onFragmentInteraction(Uri uri) {

	}

	public EspWifiAdminSimple getEspWifiAdmin() {
		if (mWifiAdmin == null) {
			mWifiAdmin = new EspWifiAdminSimple(this);
		}
		return mWifiAdmin;
	}

	/**
	 * May return null while the service is unbound; fragments calling this must check.
	 */
	public DalmeliaService getDalmeliaService() {
		return dalmeliaService;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes Back, so the activity closes only through finish() in uiHandler.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Holds at most one dialog; showConnectFialedDialog dismisses the previous one before creating
	 * a new one.
	 */
	ShowMessagAllDialog showMessagAlleDialog;

	/**
	 * These seven actions are the only ones uiHandler acts on; an action added here also needs a
	 * branch there.
	 */
	private void registBroadCastReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ActivityConfigs.BROADCAST_EVENT_SHOW_CONNECT_FAILED);
		filter.addAction(ActivityConfigs.BROADCAST_EVENT_SHOW_LOADINGACTIVITY);
		filter.addAction(ActivityConfigs.BROADCAST_EVENT_SHOW_CONNECT_SUCCESS);
		filter.addAction(ActivityConfigs.BROADCAST_EVENT_KILL_SCANC0ACTIVITY);
		filter.addAction(ActivityConfigs.BROADCAST_EVENT_ROBOT_UPGRAGE_SUCCESS);
		filter.addAction(ActivityConfigs.BROADCAST_EVENT_ROBOT_UPGRAGE_FAILED);
		filter.addAction(ActivityConfigs.BROADCAST_EVENT_KILL_DIALOGACTIVITY);
		localBroadcastManager.registerReceiver(killActivityReceiver, filter);
	}

	private void unRegistBroadCastReceiver() {
		localBroadcastManager.unregisterReceiver(killActivityReceiver);
	}

	public class KillActivityReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogMgr.d(">>>> KillActivityReceiver action = " + action + "  context = " + context.getClass());
			Message msg = uiHandler.obtainMessage();
			msg.what = 0;
			msg.obj = intent;
			LogMgr.d(">>>> KillActivityReceiver action start handler 1= " + action);
			uiHandler.sendMessage(msg);
		}

	}

	/**
	 * robotIp is kept by the OK listener so the same robot can be retried.
	 */
	private void showConnectFialedDialog(final String robotIp) {
		dismissMessageDialog();
		showMessagAlleDialog = new ShowMessagAllDialog(this);
		showMessagAlleDialog.showDialog();
		showMessagAlleDialog.setShowText(getResources().getString(Utils.getResourceIdByName("R.string.connect_failure")),
				getResources().getString(Utils.getResourceIdByName("R.string.txt_reconnect")), null);
		showMessagAlleDialog.setDiaLogOnClickListener(new ShowMessagAllDialog.DiaLogOnClickListener() {

			@Override
			public void okClick() {
				// The retry happens only when an IP was given and the current screen is still the
				// scan result list; in every case the dialog is closed afterwards.
				if (robotIp != null) {
					if (fragment instanceof ScanResultFragment) {
						ScanResultFragment scanResultFragment = (ScanResultFragment) fragment;
						scanResultFragment.connectToRobotByIp(robotIp);
					}
				}
				dismissMessageDialog();
			}

			@Override
			public void cancelClick() {
				dismissMessageDialog();
			}
		});
	}

	private void dismissMessageDialog() {
		// Skips dismissal while finishing, and when no dialog exists or it is already hidden.
		if (showMessagAlleDialog != null && showMessagAlleDialog.isShowing() && !isFinishing()) {
			showMessagAlleDialog.dismissMessageDialog();
		}
	}

	/**
	 * Created by the field initializer, so it is tied to the looper of the thread building the
	 * activity.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String action = "";
			Intent intent = null;
			// A message without an Intent gets an empty action, which matches no branch and is
			// ignored.
			if (msg.obj instanceof Intent) {
				intent = (Intent) msg.obj;
				action = intent.getAction();
			}

			LogMgr.d(">>>> KillActivityReceiver action start handler 2= " + action);
			if (ActivityConfigs.BROADCAST_EVENT_KILL_SCANC0ACTIVITY.equals(action)) {
				dismissMessageDialog();
				finish();
			} else if (ActivityConfigs.BROADCAST_EVENT_SHOW_CONNECT_FAILED.equals(action)) {
				ScanResultFragment scanResultFragment = null;
				String robotIp = null;
				if (intent != null) {
					Bundle bundle = intent.getExtras();
					if (bundle != null) {
						robotIp = bundle.getString(ActivityConfigs.BUNDLE_KEY_ROBOT_IP);
					}
				}
				LogMgr.d(">>>> robotIp = " + robotIp);
				if (fragment instanceof ScanResultFragment) {
					scanResultFragment = (ScanResultFragment) fragment;
					scanResultFragment.dismissLoadingDialog();
				}

				// The failure dialog appears only if the scan list is showing and still knows a
				// robot at that IP; with no IP extra, null is passed to getRobotByIp.
				if (scanResultFragment != null && scanResultFragment.getRobotByIp(robotIp) != null) {
					showConnectFialedDialog(robotIp);
				}
			} else if (ActivityConfigs.BROADCAST_EVENT_SHOW_LOADINGACTIVITY.equals(action)) {
				// Called with null args, so the loading fragment receives a null map.
				switchFragment(C0Constants.FRAGMENT_ACTION_LOADING, null);
			} else if (ActivityConfigs.BROADCAST_EVENT_KILL_DIALOGACTIVITY.equals(action)) {
				if (fragment instanceof ScanResultFragment) {
					ScanResultFragment scanResultFragment = (ScanResultFragment) fragment;
					scanResultFragment.dismissLoadingDialog();
				}
			} else if (ActivityConfigs.BROADCAST_EVENT_SHOW_CONNECT_SUCCESS.equals(action)) {
				LogMgr.d(">>>> KillActivityReceiver action start handler 3= " + action);
				// Built with the application context so the success toast can still show after
				// finish() closes this activity.
				ShowMovePointToast showMovePointToast = new ShowMovePointToast(getApplicationContext());
				showMovePointToast.makeText(Utils.getResourceIdByName("R.drawable.braind_icon_success"),
						Utils.getResourceIdByName("R.string.connect_success"), false);
				dismissMessageDialog();
				finish();
			} else if (ActivityConfigs.BROADCAST_EVENT_ROBOT_UPGRAGE_SUCCESS.equals(action)) {
				// Upgrade results replace the current screen with the success or failure fragment;
				// both get null args.
				switchFragment(C0Constants.FRAGMENT_ACTION_UPDATING_SUCCESS, null);
			} else if (ActivityConfigs.BROADCAST_EVENT_ROBOT_UPGRAGE_FAILED.equals(action)) {
				switchFragment(C0Constants.FRAGMENT_ACTION_UPDATING_FAILED, null);
			}

			super.handleMessage(msg);
		}

	};

}

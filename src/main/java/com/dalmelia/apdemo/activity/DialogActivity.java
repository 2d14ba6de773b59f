/*
 * Shows a full-screen loading, Wi-Fi password, prompt or confirm-select screen, chosen by the int
 * extra "type", and passes the user's choice to DalmeliaService before closing. onCreate picks the
 * layout and wires the buttons. onStart binds the service and registers the kill receiver, and
 * onStop undoes both and then finishes, so the activity never outlives a stop. Every button checks
 * that the binding has completed before it calls the service. finish is overridden so that each
 * close sets ActivityConfigs.isCancel, stops scanning when the app is in the background and plays
 * the theme's close animation.
 */
package com.dalmelia.apdemo.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.TypedArray;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmelia.apdemo.activity.Base.BaseActivity;
import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.braind.util.BraindUtils;
import com.dalmelia.apdemo.control.ClientDataProcess;
import com.dalmelia.apdemo.control.MessageHandler;
import com.dalmelia.apdemo.service.DalmeliaService;
import com.dalmelia.apdemo.util.ActivityConfigs;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.SharedPreferencesUtils;
import com.dalmelia.apdemo.util.Utils;
import com.dalmelia.apdemo.util.WIFIUtils;

import java.util.List;

/**
 * Full-screen activity that shows one of four dialog layouts, chosen by the "type" extra, and
 * forwards user choices to DalmeliaService. It also closes on a local kill broadcast.
 */
public class DialogActivity extends BaseActivity {
	private DalmeliaService dalmeliaService;
	private ServiceConnection mServiceConnection;
	private int uiType;

	private int activityCloseEnterAnimation;
	private int activityCloseExitAnimation;
	private LocalBroadcastManager localBroadcastManager;
	private KillActivityReceiver killActivityReceiver;

	private Context mContext;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A launch that only brought an existing instance to the front is closed at once.
		// Finishing inside onCreate skips onStart and onStop, so the connection and receiver that
		// stay null on this path are never used.
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			finish();
		} else {
			Utils.updateLanguage(this);
			mContext = this;
			killActivityReceiver = new KillActivityReceiver();
			localBroadcastManager = LocalBroadcastManager.getInstance(this);
			mServiceConnection = new ServiceConnection() {

				@Override
				public void onServiceDisconnected(ComponentName name) {

				}

				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					dalmeliaService = ((DalmeliaService.DalmeliaBinder) service).getService();
				}
			};
			// Window features must be requested before any setContentView, which initDialogView
			// calls next.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			initAnim();
			initDialogView();
		}
	}

	protected void onStart() {
		Intent service = new Intent(getApplicationContext(),
				DalmeliaService.class);
		bindService(service, mServiceConnection, BIND_AUTO_CREATE);
		registBroadCastReceiver();
		super.onStart();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch that reaches the activity itself, rather than being consumed by a child view,
		// hides the soft keyboard.
		View view = getWindow().peekDecorView();
		if (view != null) {
			InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		return super.onTouchEvent(event);
	}

	private void initAnim() {
		// Reads the theme's window animation style, then the close enter and exit animations
		// within it. Either id stays 0 when the theme lacks it, and finish passes both to
		// overridePendingTransition.
		TypedArray activityStyle = getTheme().obtainStyledAttributes(
				new int[] { android.R.attr.windowAnimationStyle });
		int windowAnimationStyleResId = activityStyle.getResourceId(0, 0);
		activityStyle.recycle();
		activityStyle = getTheme().obtainStyledAttributes(
				windowAnimationStyleResId,
				new int[] { android.R.attr.activityCloseEnterAnimation,
						android.R.attr.activityCloseExitAnimation });
		activityCloseEnterAnimation = activityStyle.getResourceId(0, 0);
		activityCloseExitAnimation = activityStyle.getResourceId(1, 0);
		activityStyle.recycle();
	}

	private void initDialogView() {
		Utils.closeKeyboard(this);
		// Without extras, no layout is set and the window is not resized. An unknown type still
		// gets the full-window size but no content.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// 1:loading
			// 2:input wifi name
			// 3:prompt
			// 4:dialog
			uiType = bundle.getInt("type");
			switch (uiType) {
			case 1:
				setContentView(Utils
						.getResourceIdByName("R.layout.braind_toast_layout"));
				break;
			case 2:
				// Inflated by hand rather than by id because showWifiDialog needs the root view to
				// attach the title bar that holds the back button.
				View fragmentView = LayoutInflater
						.from(this)
						.inflate(
								Utils.getResourceIdByName("R.layout.scan_6_robot_input_wifi"),
								null);
				setContentView(fragmentView);
				String wifiName = bundle
						.getString("wifiName");
				showWifiDialog(wifiName, fragmentView);
				break;
			case 3:
				setContentView(Utils
						.getResourceIdByName("R.layout.confirm_prompt_dialog_new"));

				String message = bundle.getString("message");

				int errorType = bundle.getInt("errorType");

				LogMgr.d("3message:" + message);
				showPromptDialog(message, errorType);
				break;
			case 4:
				setContentView(Utils
						.getResourceIdByName("R.layout.confirm_select_dialog_new"));
				showSelectDialog(bundle);
				break;
			default:
				break;
			}
			getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.MATCH_PARENT);
		}
	}

	/**
	 * 输入wifi密码
	 */
	private void showWifiDialog(final String wifiName, View fragmentView) {
		// Reset every time the dialog is shown and set to true only when Next is pressed, even if
		// the service is not yet bound.
		ActivityConfigs.isNext = false;
		final EditText etWifiName = (EditText) findViewById(Utils
				.getResourceIdByName("R.id.scan_6_input_wifi_name"));
		final EditText etWifiPas = (EditText) findViewById(Utils
				.getResourceIdByName("R.id.scan_6_input_wifi_psw"));
		Button btnNext = (Button) findViewById(Utils
				.getResourceIdByName("R.id.scan_6_input_wifi_btn_next"));
		View titleView = BraindUtils.addTitleIView(this, fragmentView, true);
		ImageView btnBack = (ImageView) titleView.findViewById(Utils
				.getResourceIdByName("R.id.scan_6_back_btn"));
		etWifiName.setText(wifiName);
		etWifiName.requestFocus();

		View.OnClickListener btnNextListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityConfigs.isNext = true;
				// Only the password is trimmed of surrounding spaces.
				String wifiPas = etWifiPas.getText().toString().trim();
				if (dalmeliaService != null) {
					// The activity is finished before the service call; dalmeliaService is still
					// set because unbinding happens later, in onStop.
					finish();
					dalmeliaService.next(wifiName, wifiPas);
				}
			}
		};
		View.OnClickListener btnBackListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Back always closes the dialog and tells the service only when the binding has
				// completed.
				if (dalmeliaService != null) {
					dalmeliaService.nextBack();
				}
				finish();
			}
		};
		btnNext.setOnClickListener(btnNextListener);
		btnBack.setOnClickListener(btnBackListener);
	}

	/**
	 * Returns the security type of the first scan result whose SSID equals ssid, or 0 when the
	 * scan cannot start or nothing matches. The list read is the last set of results the system
	 * holds, which need not come from the scan just requested.
	 */
	private int getWiFIType(String ssid) {
		WifiManager wifiManager = (WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager.startScan()) {
			List<ScanResult> scanResultList = wifiManager.getScanResults();
			LogMgr.d("ssid:" + ssid);
			for (int i = 0; i < scanResultList.size(); i++) {
				ScanResult scanRet = scanResultList.get(i);
				if (null != scanRet.SSID && scanRet.SSID.equals(ssid)) {
					return WIFIUtils.getSecurity(scanRet.capabilities);
				}
			}

		}
		return 0;
	}

	/**
	 * 确认后断开当前连接，并保存新的应用类型和版本
	 */
	private void showSelectDialog(Bundle bundle) {
		// The bundle carries a resource name, not text; it is turned into an id and then into the
		// localized string.
		String messageId = bundle.getString(ActivityConfigs.BUNDLE_KEY_MESSAGE);
		final String message = mContext.getResources().getString(
				Utils.getResourceIdByName(messageId));
		LogMgr.d("4  message:" + message);

		final String appVersion = bundle.getString(ActivityConfigs.BUNDLE_KEY_APP_VERSION);
		final int appType = bundle.getInt(ActivityConfigs.BUNDLE_KEY_APP_TYPE);

		View.OnClickListener btnConfirmListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Confirm does nothing until the service is bound, as Next in the Wi-Fi dialog.
				if (dalmeliaService == null) {
					return;
				}
				// Stops the client timer and marks the next heartbeat as the first before dropping
				// every connection. It then stores the new app type and version, saves the version
				// under "app_version" and clears the reconnect flags, and turns auto-reconnect off
				// before closing.
				LogMgr.d("closeAllSocket开始 主动断开连接" + MessageHandler.isConnect);
				ClientDataProcess.getDataProcess().closeTimer();
				ScanQRAsyncTask.getAsyncTask().isFirstHeartBeat = true;
				dalmeliaService.closeAllConnection();
				GlobalConfig.APP_TYPE = appType;
				GlobalConfig.APP_VERSION = appVersion;
				GlobalConfig.IS_CARRY_OUT_OFF = false;
				GlobalConfig.IS_CONNECT_AGAIN = false;
				GlobalConfig.IS_RECONNECT = false;
				GlobalConfig.IS_BRAIN_D_STOP_CONNECT = true;
				SharedPreferencesUtils.putString(mContext, "app_version",
						GlobalConfig.APP_VERSION);
				ScanQRAsyncTask.getAsyncTask().setAutoReconnect(false);

				finish();
			}
		};
		((TextView) findViewById(Utils.getResourceIdByName("R.id.tv_confirm_content")))
				.setText(message);
		findViewById(Utils.getResourceIdByName("R.id.btn_confirm"))
				.setOnClickListener(btnConfirmListener);
		// Cancel reuses the shared btnCancelListener, which already exists here because field
		// initializers run before onCreate.
		findViewById(Utils.getResourceIdByName("R.id.btn_cancel")).setOnClickListener(
				btnCancelListener);
	}

	private void showPromptDialog(String message, int errorType) {
		TextView tvConfirm_content = (TextView) findViewById(Utils
				.getResourceIdByName("R.id.tv_confirm_content"));
		Button btnConfirm = (Button) findViewById(Utils
				.getResourceIdByName("R.id.btn_confirm"));
		tvConfirm_content.setText(message);
		btnConfirm.requestFocus();
		btnConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Confirming the prompt turns off auto-reconnect and cancels the service's Wi-Fi
				// timeout; it does nothing until the service is bound.
				if (dalmeliaService == null) {
					return;
				}
				ScanQRAsyncTask.getAsyncTask().setAutoReconnect(false);
				dalmeliaService.cancelWifi40STimeout();
				finish();
			}
		});
	}

	/**
	 * Shared by the select dialog's Cancel button: when the service is bound it asks it to cancel
	 * reconnecting, and it always closes.
	 */
	private View.OnClickListener btnCancelListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (dalmeliaService != null) {
				dalmeliaService.cancelReconnect();
			}
			finish();
		}
	};

	protected void onStop() {
		super.onStop();
		// Unbinding and unregistering here pair with onStart. The finish call then closes the
		// dialog whenever it leaves the screen, so after a button's own finish this second call
		// runs the override's side effects again.
		unbindService(mServiceConnection);
		unRegistBroadCastReceiver();
		finish();
	}

	@Override
	public void finish() {
		super.finish();
		// Set on every close, including after Next or Confirm.
		ActivityConfigs.isCancel = true;
		// When the app has gone to the background, scanning is closed too.
		if (!Utils.isAppOnForeground(this)) {
			ScanQRAsyncTask.getAsyncTask().closeScan();
		}
		overridePendingTransition(activityCloseEnterAnimation,
				activityCloseExitAnimation);
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * wifi加载特效
	 */
	private void showWIFILoadingDialog() {
		// Starts another instance in loading mode (type 1). The application context is not an
		// activity, so FLAG_ACTIVITY_NEW_TASK is required.
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClass(getBaseContext(), DialogActivity.class);
		Bundle data = new Bundle();
		data.putInt("type", 1);
		intent.putExtras(data);
		getApplicationContext().startActivity(intent);
	}

	private void registBroadCastReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ActivityConfigs.BROADCAST_EVENT_KILL_DIALOGACTIVITY);
		// Registered in onStart and removed in onStop, so the kill broadcast closes the dialog
		// only while it is started.
		localBroadcastManager.registerReceiver(killActivityReceiver, filter);
	}

	private void unRegistBroadCastReceiver() {
		localBroadcastManager.unregisterReceiver(killActivityReceiver);
	}

	public class KillActivityReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogMgr.d(">>>> KillActivityReceiver action = " + action
					+ "  context = " + context.getClass());
			if (ActivityConfigs.BROADCAST_EVENT_KILL_DIALOGACTIVITY
					.equals(action)) {
				DialogActivity.this.finish();
			}
		}
	}
}

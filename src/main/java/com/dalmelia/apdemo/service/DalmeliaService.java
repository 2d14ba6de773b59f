/*
 * Runs as an Android service that takes a robot's QR code, gets the pad onto the right Wi-Fi
 * network, broadcasts credentials to the robot over UDP, then starts a TCP keep-alive link and
 * reconnects in the background after drops. A QR attempt starts in analysisQR or
 * connectRobotByQRCode. It continues through chainingWIFI and the system broadcasts seen by
 * NetworkChangedReceiver, reaches the robot through sendMessage, and advances on each UDP reply in
 * resultCallback until sendTCPKeepLiveMessage runs. MessageHandler then calls channelActiveTCP or
 * channelInactiveTCP, and the latter leads to fiveSecondReconnect and offLineConnect. Progress
 * lives in instance flags shared by these paths and in GlobalConfig statics, and every timeout and
 * outcome passes through one main-looper handler whose cases setHandler installs.
 */
package com.dalmelia.apdemo.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.dalmelia.ane.threeExtensionContext;
import com.dalmelia.apdemo.activity.DialogActivity;
import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.async.UDPAsyncTask;
import com.dalmelia.apdemo.brainb.domain.NetworkChangesListening;
import com.dalmelia.apdemo.braind.Beans.RobotBean;
import com.dalmelia.apdemo.control.ClientDataProcess;
import com.dalmelia.apdemo.control.MessageHandler;
import com.dalmelia.apdemo.control.MessageThread;
import com.dalmelia.apdemo.control.SendBroadcastThread;
import com.dalmelia.apdemo.control.SendMessageAsyncTask;
import com.dalmelia.apdemo.data.DataProcess;
import com.dalmelia.apdemo.interfaced.ConnectStateChangeCallback;
import com.dalmelia.apdemo.interfaced.DialogEventCallback;
import com.dalmelia.apdemo.qt.QTJni;
import com.dalmelia.apdemo.receiver.ScreenBroadcastReceiver;
import com.dalmelia.apdemo.util.ActivityConfigs;
import com.dalmelia.apdemo.util.ActivityUtils;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.HandlerUtils;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.MyToast;
import com.dalmelia.apdemo.util.RobotClass;
import com.dalmelia.apdemo.util.SharedPreferencesUtils;
import com.dalmelia.apdemo.util.Utils;
import com.dalmelia.apdemo.util.WIFIUtil;
import com.dalmelia.apdemo.util.WIFIUtils;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * TCP up and down events arrive through MessageHandler.TCPConnectState once init has registered
 * this instance; the HANDLER_ values are message ids for the handler cases set up in setHandler.
 */
public class DalmeliaService extends Service implements MessageHandler.TCPConnectState {
	private final static int HANDLER_WIFI_CONNECT_FAILED = 1;
	private final static int HANDLER_HOTSPOT_NOT_FOUND = 2;
	private final static int HANDLER_3 = 3;
	private final static int HANDLER_4 = 4;
	private final static int HANDLER_DISCONTINUE = 5;
	private final static int HANDLER_6 = 6;
	private final static int HANDLER_7 = 7;
	private final static int HANDLER_ENABLE_WIFI = 8;
	private final static int HANDLER_RECONNECT_TIMEOUT = 9;
	private final static int HANDLER_CONNECT_SUCCESS = 10;
	private final static int HANDLER_CONNECT_FAILURE = 11;
	private final static int HANDLER_WIFI_NOT_FOUND = 12;
	private final static int HANDLER_14 = 14;
	private final static int HANDLER_MSG_NOTIFY_SCRATCH_CONN_SUCCESS = 13;
	private final static int TYPE_1 = 1;
	private final static int TYPE_2 = 2;
	private final static int TYPE_3 = 3;
	private WifiManager wifiManager;
	/**
	 * Counts scan rounds in which the target SSID was missing; each new QR, sendMessage2Robot and
	 * the second miss reset it to zero.
	 */
	private int wifiNotFoundCount;
	private String ssidQR;
	private String pasQR;
	private String ssid;
	private String pas;
	/**
	 * For wifiNetType 2 this turns true once the robot has acknowledged the router credentials, so
	 * the next arrival sends the robot's own QR credentials instead of the router's.
	 */
	private boolean isRouterWifiSent = false;
	private boolean firstChaining = false;
	/**
	 * Lets the scan-results broadcast act only between startQRScan and a success or failure;
	 * otherwise any system scan would restart joining.
	 */
	private boolean isProcWifiScanResult = false;
	/**
	 * True while a QR attempt runs; the connectivity branch of NetworkChangedReceiver only steers
	 * Wi-Fi while it holds, and success, failure or discontinue clear it.
	 */
	private boolean isConnect = true;
	/**
	 * 1 when the robot has no router and the pad uses or joins the robot hotspot, 2 when the robot
	 * has no router but the pad sits on another network, 3 when the QR carries a third router
	 * field; sendMessage2Robot and next branch on it.
	 */
	private int wifiNetType;
	private int security;
	/**
	 * Gate that lets sendTCPKeepLiveMessage or restartHeartBeatMessage start the keep-alive once;
	 * a new scan, a reconnect reply or closeAllConnection sets it back to true.
	 */
	private boolean isfirst = true;
	/**
	 * Allows one UDP credential broadcast per round: sendMessage clears it, and a processed UDP
	 * reply or a UDP failure sets it again.
	 */
	private boolean sendFirst = true;
	/**
	 * Makes the UDP failure callback report only once; sendMessage clears it, while onFailure,
	 * closeAllConnection and the reconnect broadcast set it.
	 */
	private boolean isOffLine = false;
	/**
	 * Network id of the configuration being joined, kept so HANDLER_ENABLE_WIFI can re-enable the
	 * same network after the pad drifts to another one.
	 */
	private int wifiIsAdd = 0;
	private DalmeliaBinder dalmeliaBinder;
	private NetworkChangedReceiver changedReceiver;
	private ScreenBroadcastReceiver screenBroadcastReceiver;
	/**
	 * Set by inOffLine() to stop sending and to drop most UDP replies; analysisQR,
	 * connectRobotByQRCode and offLineConnect clear it.
	 */
	private boolean inOffLine = false;
	public List<NetworkChangesListening> networkChangesListenings = new ArrayList<NetworkChangesListening>();
	/**
	 * Bound to the main looper, so every timeout and outcome message is handled on the UI thread
	 * even when posted from the Wi-Fi worker thread or the UDP callback.
	 */
	HandlerUtils handler = new HandlerUtils(Looper.getMainLooper());
	private LocalBroadcastManager localBroadcastManager;
	private LocalBroadcastReceiver broadcastReceiver;
	public final static String SEND_QR_MESSAGE = "send_qr_message";
	public final static String SEND_OFFLINE_CONNECT_MESSAGE = "send_offline_connect_message";

	private String wifiName;
	private String wifiPas;
	/**
	 * Security type of the pad's current network, passed to the Wi-Fi dialog for case 2.
	 */
	private int wifiType;
	public ConnectStateChangeCallback connStateCallback4Scan;
	/**
	 * Set in init so other code can reach the running instance without binding.
	 */
	public static DalmeliaService service;
	/**
	 * Robot given to sendHeartBeatMessage; channelActiveTCP copies its version and type once TCP
	 * comes up for a brand-D board.
	 */
	private RobotBean brainDRobot;

	/**
	 * Listeners are called from networkChange on the main thread; the list is recreated if it was
	 * set to null, and a listener added twice is notified twice.
	 */
	public void addNetworkChangesListening(
			NetworkChangesListening networkChangesListening) {
		if (networkChangesListenings == null) {
			networkChangesListenings = new ArrayList<NetworkChangesListening>();
		}
		networkChangesListenings.add(networkChangesListening);
	}

	/**
	 * Removes one occurrence; a listener that is not in the list is ignored.
	 */
	public synchronized void removeNetworkChangesListenings(
			NetworkChangesListening networkChanges) {
		if (networkChangesListenings.contains(networkChanges)) {
			networkChangesListenings.remove(networkChanges);
		}
	}

	public class LocalBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			LogMgr.d("接收广播");
			// Only SEND_OFFLINE_CONNECT_MESSAGE gets past this test; a QR-message broadcast is
			// only logged.
			if (!intent.getAction().equals(SEND_QR_MESSAGE)
					&& intent.getAction().equals(SEND_OFFLINE_CONNECT_MESSAGE)) {
				LogMgr.d("SEND_OFFLINE_CONNECT_MESSAGE");
				offLineConnect();
			}
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		LogMgr.e("onBind");
		return dalmeliaBinder;
	}

	/**
	 * Handed out by onBind; clients call getService and then use the public methods directly on
	 * their own thread.
	 */
	public class DalmeliaBinder extends Binder {

		public DalmeliaService getService() {
			return DalmeliaService.this;
		}

	}

	@Override
	public void onCreate() {
		super.onCreate();
		LogMgr.startExportLog();
		init();
		testLog("lz", "启动service");
	}

	/**
	 * Receivers registered here are released in onDestroy, and the TCP-state callback is
	 * registered statically so MessageHandler reports to this instance. Wi-Fi is switched on if it
	 * is off, and the handler cases are installed last.
	 */
	private void init() {
		dalmeliaBinder = new DalmeliaBinder();
		ssid = null;
		service = this;
		registerLocalBroadcastReceiver();
		registerWIFIReceiver();
		registerListener();
		MessageHandler.setTCPConnectState(this);
		wifiManager = (WifiManager) getApplicationContext().getSystemService(
				Context.WIFI_SERVICE);
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}
		LogMgr.d("状态" + wifiManager.getWifiState());
		setHandler();
	}

	/**
	 * Closes any open dialog by broadcast, then opens DialogActivity with type 3;
	 * FLAG_ACTIVITY_NEW_TASK is needed because a service has no task of its own.
	 */
	public void showPromptDialog(String message, int type) {
		closeDialog();
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClass(getApplicationContext(), DialogActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("type", 3);
		bundle.putString("message", message);
		bundle.putInt("errorType", type);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Type 1 is the loading dialog; it is started through the context stored in ScanQRAsyncTask,
	 * so that task must hold one before a connection attempt.
	 */
	private void showWIFILoadingDialog() {
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClass(getApplicationContext(), DialogActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("type", 1);
		intent.putExtras(bundle);
		ScanQRAsyncTask.getAsyncTask().mContext.startActivity(intent);
	}

	/**
	 * The type 2 dialog asks for the password of wifiName and carries the current wifiType; the
	 * answer comes back through next or nextBack.
	 */
	private void showWIFIDialog(String wifiName) {
		closeDialog();
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClass(getApplicationContext(), DialogActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("type", 2);
		bundle.putString("wifiName", wifiName);
		bundle.putInt("wifiType", wifiType);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	public class NetworkChangedReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			LogMgr.d(">>>>>>>>NetworkChangedReceiver: action = "
					+ intent.getAction() + "  isConnect = " + isConnect);

			// networkChange runs before the background test, so listeners hear connect and
			// Wi-Fi-off events even while inOffLine is set.
			networkChange(intent);
			if (inOffLine) {
				LogMgr.d("进入后台不再接受广播");
				LogMgr.d(">>>>>>>>NetworkChangedReceiver: QUADS1 = "
						+ Utils.bytesToString(GlobalConfig.QUADS));
				// In the background only the broadcast address is refreshed, so a later
				// offLineConnect broadcast goes to the current subnet.
				if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent
						.getAction())) {
					GlobalConfig.QUADS = WIFIUtil
							.getBroadcastAddress(getApplication());
					LogMgr.d(">>>>>>>>NetworkChangedReceiver: QUADS2 = "
							+ Utils.bytesToString(GlobalConfig.QUADS));
				}
				return;
			}
			if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
				// WIFI开关
				TCPAsyncTask.getAsyncTask().close();
				if (!isConnect) {
					UDPAsyncTask.getAsyncTask().closeAllSocket();
				}
			} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent
					.getAction())) {
				// 网络连接开关
				GlobalConfig.QUADS = WIFIUtil
						.getBroadcastAddress(getApplication());
				LogMgr.d(">>>>>>>>NetworkChangedReceiver: QUADS3 = "
						+ Utils.bytesToString(GlobalConfig.QUADS));
				ScanQRAsyncTask.getAsyncTask().getVersionUpdator()
						.checkF12Update();
				if (isConnect) {
					NetworkInfo info = intent
							.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
					if (info != null) {
						boolean isReSendMessage = true;
						// getSSID returns the name in double quotes, so ssid is quoted before
						// comparing; on a match with isNext set, sendMessage2Robot takes over and
						// no re-enable is posted.
						if (NetworkInfo.State.CONNECTED == info.getState()) {
							WifiInfo wifiInfo = wifiManager.getConnectionInfo();
							LogMgr.d(">>>>WifiInfo:" + wifiInfo);
							String connectedSsid = null;
							if (null != wifiInfo) {
								connectedSsid = wifiInfo.getSSID();
							}
							String tmpSsid = "\"" + ssid + "\"";
							LogMgr.d(">>>>tmpSsid =" + tmpSsid
									+ " connectedSsid = " + connectedSsid
									+ "  DialogActivity.isNext = "
									+ ActivityConfigs.isNext);
							if (ActivityConfigs.isNext) {
								if (tmpSsid.equals(connectedSsid)) {
									isReSendMessage = false;
									sendMessage2Robot();// 发送消息给机器人
								}
							}
						}
						// With no target SSID there is nothing to re-enable.
						if (null == ssid || "".equals(ssid.trim())) {
							isReSendMessage = false;
						}
						LogMgr.d(">>>> isReSendMessage =" + isReSendMessage);
						// Any other connect or disconnect event during an attempt re-enables
						// wifiIsAdd to pull the pad back to the target network; removing first
						// keeps at most one message queued.
						if (isReSendMessage) {
							handler.removeMessages(HANDLER_ENABLE_WIFI);
							handler.sendEmptyMessage(HANDLER_ENABLE_WIFI);
						}
					}

					// 网络连接后允许
					firstChaining = true;
				}
			} else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION
					.equals(intent.getAction())) { // 当搜索到WIFI保存的通知
				LogMgr.d(">>>> NetworkChangedReceiver  ssid = " + ssid);
				// Results are ignored until chainingWIFI has set ssid and startQRScan has turned
				// processing on.
				if (ssid == null || "".equals(ssid.trim())) {
					LogMgr.d(">>>> NetworkChangedReceiver  ssid = " + ssid);
					return;
				}

				if (!isProcWifiScanResult) {
					LogMgr.d(">>>> NetworkChangedReceiver  isProcWifiScanResult = "
							+ isProcWifiScanResult);
					return;
				}
				List<ScanResult> list = wifiManager.getScanResults();
				LogMgr.d(">>>> NetworkChangedReceiver ScanResult size = "
						+ list.size());
				// ScanResult.SSID carries no quotes, so it compares directly with ssid; a hit runs
				// chainingWIFI again, which looks up the security afresh.
				for (ScanResult result : list) {
					LogMgr.d(">>>> NetworkChangedReceiver ScanResult ssid = "
							+ result.SSID);
					if (result.SSID.equals(ssid)) {
						LogMgr.e("存在当前WIFI");
						chainingWIFI(ssid, pas);
						return;
					}
				}
				// One miss is tolerated; the second HANDLER_WIFI_NOT_FOUND becomes a
				// hotspot-not-found failure.
				handler.sendEmptyMessage(HANDLER_WIFI_NOT_FOUND);

			}
		}
	}

	private void registerWIFIReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		changedReceiver = new NetworkChangedReceiver();
		registerReceiver(changedReceiver, intentFilter);
	}

	private void registerLocalBroadcastReceiver() {
		LogMgr.d("注册广播");
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(SEND_QR_MESSAGE);
		intentFilter.addAction(SEND_OFFLINE_CONNECT_MESSAGE);
		broadcastReceiver = new LocalBroadcastReceiver();
		localBroadcastManager = LocalBroadcastManager
				.getInstance(getApplicationContext());
		localBroadcastManager.registerReceiver(broadcastReceiver,
				intentFilter);
	}

	/**
	 * Screen and locale events go to ScreenBroadcastReceiver, registered on the service context
	 * and released in onDestroy.
	 */
	private void registerListener() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		filter.addAction(Intent.ACTION_LOCALE_CHANGED);
		screenBroadcastReceiver = new ScreenBroadcastReceiver();
		registerReceiver(screenBroadcastReceiver, filter);
	}

	private void closeDialog() {
		ActivityUtils.sendBroadCast(this,
				ActivityConfigs.BROADCAST_EVENT_KILL_DIALOGACTIVITY, null);
	}

	/**
	 * Both names must be in the same form, quoted or not, and a null on either side gives false. A
	 * match also refreshes GlobalConfig.QUADS before the UDP broadcast that follows.
	 */
	private boolean isConnectSameSsid(String ssid1, String ssid2) {
		boolean sameSsid = false;
		if (null != ssid1 && null != ssid2 && ssid1.equals(ssid2)) {
			// 连接的是同一路由器
			sameSsid = true;
			GlobalConfig.QUADS = WIFIUtil.getBroadcastAddress(getApplication());
		}
		return sameSsid;
	}

	/**
	 * Fields are split on commas: re[0] robot SSID, re[1] its password, optional re[2] router
	 * SSID. The type check runs first, so with two fields a bad type gives failure 11; two fields
	 * go to getPadWIFIRobotNoWIFI, three to getPadWIFIRobotWIFI, four or more to failure 6. isNext
	 * is set so connectivity events can hand off to sendMessage2Robot.
	 */
	public void analysisQR(String qrContent) {
		LogMgr.e("开始解析二维码");
		MessageHandler.isReceive = false;
		MessageThread.isScanConnectByUser = true;
		GlobalConfig.IS_CANCEL_CONNECT = false;
		inOffLine = false;
		LogMgr.d(">>>> inOffLine = " + inOffLine);
		isfirst = true;
		sendFirst = true;
		UDPAsyncTask.getAsyncTask().addUDPResultCallback(resultCallback);
		SendBroadcastThread.getBroadcastThread().closeHandler();
		ActivityConfigs.isNext = true;
		// split drops trailing empty strings, so "x,," yields one field and fails with code 6,
		// while "x,,y" yields three.
		String[] re = qrContent.split(",");
		wifiNotFoundCount = 0;
		if (re.length >= 2) {
			isConnect = true;
			ssidQR = re[0];
			pasQR = re[1];
			if (checkRobotType(ssidQR)) {
				if (re.length == 2) {
					getPadWIFIRobotNoWIFI(re);
				} else if (re.length == 3) {
					getPadWIFIRobotWIFI(re);
				} else {
					notifyOnScanQRFailure(6,
							"二维码错误，请重新生成");
					testLog("lz", "二维码错误，请重新生成");
				}
			}
		} else {
			notifyOnScanQRFailure(6, "二维码错误，请重新生成");
			testLog("lz", "扫描的不是二维码");
		}
	}

	/**
	 * The type is read from the text between the first and second '-' of the SSID, so "ab-cd-ef"
	 * gives "cd". A null SSID or one without '-' throws, leaves type 0 and gives failure 11; a
	 * type RobotClass rejects gives failure 9. Only a true result lets the caller go on.
	 */
	private boolean checkRobotType(String ssidQR) {
		// 检测机器人类型
		boolean match = false;
		int type = 0;
		try {
			type = Utils.analysisRobotType(ssidQR.split("-")[1]);
		} catch (Exception e) {
		}
		
		LogMgr.d("解析出来的机器人类型:" + type);
		if (type == 0) {
			notifyOnScanQRFailure(11,
					"未检测到机器人热点");
		} else if (!RobotClass.matchRobotByScanQRCode(type)) {
			notifyOnScanQRFailure(9, "机器人类型不匹配");
		} else {
			match = true;
		}
		return match;
	}

	/**
	 * If Wi-Fi is off it is switched on and the attempt ends, so the user must scan again. On the
	 * router from re[2] the credentials go out at once; otherwise the dialog asks for the router
	 * password and next joins that router.
	 */
	private void getPadWIFIRobotWIFI(String[] re) {
		if (!wifiManager.isWifiEnabled()) {// WIFI是否可用
			wifiManager.setWifiEnabled(true);
			testLog("lz", "没有打开WIFI，请打开后重新扫描");
		} else {
			// WIFI是否已连接
			if (WIFIUtils.isWifiConnected(getApplicationContext())) {
				// Quotes are stripped because the router name from the QR is plain.
				String connectedSsid = wifiManager.getConnectionInfo()
						.getSSID();
				connectedSsid = connectedSsid.replace("\"", "");
				boolean sameSsid = isConnectSameSsid(connectedSsid, re[2]);
				if (sameSsid) {
					showWIFILoadingDialog();
					testLog("lz", "4  机器人和pad链接的是相同路由器，可以直接通讯");
					wifiNetType = 3;
					sendMessage(ssidQR, pasQR, 0, 1);
				} else {
					testLog("lz", "5  机器人路由器，pad WIFI可用，pad链接机器人所在的路由器");
					wifiNetType = 3;
					showWIFIDialog(re[2]);
				}

			} else {// 未连接
				testLog("lz", "6  机器人路由器，pad WIFI不可用，pad链接机器人所在的路由器");
				wifiNetType = 3;
				showWIFIDialog(re[2]);
			}
		}
	}

	/**
	 * Here the robot SSID is quoted instead, to match the getSSID form. Already on the hotspot, an
	 * empty payload is broadcast; on another network, its name and security are kept so the robot
	 * can be told to join it; with no network the hotspot is joined directly.
	 */
	private void getPadWIFIRobotNoWIFI(String[] re) {
		if (!wifiManager.isWifiEnabled()) {// WIFI是否可用
			wifiManager.setWifiEnabled(true);
			testLog("lz", "没有打开WIFI，请打开后重新扫描");
		} else {
			// WIFI是否已连接
			if (WIFIUtils.isWifiConnected(getApplicationContext())) {
				String tmpssid = "\"" + re[0] + "\"";
				String connectedSsid = wifiManager.getConnectionInfo()
						.getSSID();
				boolean sameSsid = false;
				sameSsid = isConnectSameSsid(connectedSsid, tmpssid);
				if (sameSsid) {
					showWIFILoadingDialog();
					wifiNetType = 1;
					testLog("lz", "1   机器人热点，pad链接机器人热点");
					// An empty SSID and password produce an empty payload in sendMessage.
					sendMessage("", "", 0, 0);
				} else {
					testLog("lz", "2   机器人热点，pad链接路由器");
					wifiName = wifiManager.getConnectionInfo().getSSID();
					wifiName = wifiName.replace("\"", "");
					wifiType = WIFIUtils
							.getCurrentSecurity(getApplicationContext());
					wifiNetType = 2;
					// Cleared so the first UDP send of this round carries the router credentials.
					isRouterWifiSent = false;
					showWIFIDialog(wifiName);
				}

			} else {
				showWIFILoadingDialog();
				testLog("lz", "3    机器人热点，pad WIFI不可用");
				wifiNetType = 1;
				chainingWIFI(re[0], re[1]);
			}
		}
	}

	/**
	 * ssid and pas are kept for the receivers and sendMessage2Robot, and Wi-Fi work runs on a new
	 * thread. The 40-second HANDLER_WIFI_CONNECT_FAILED timer is re-armed on every call, so the
	 * second join in case 2 restarts it; UDP replies, UDP failures and cancelWifi40STimeout remove
	 * it.
	 */
	private void chainingWIFI(final String ssid, final String pas) {
		this.ssid = ssid;
		this.pas = pas;
		new Thread(new Runnable() {
			public void run() {
				WIFIUtil.disConnect(getApplicationContext());
				security = WIFIUtils.getSecurity(getApplicationContext(), ssid);
				LogMgr.d("wifi加密类型:" + security);
				// A security of 0 from WIFIUtils leads to a scan first; the scan-results branch
				// then calls this method again or counts a miss.
				if (security == 0) {
					startQRScan();
				} else if (Utils.getSystemVersion()<Build.VERSION_CODES.M) {
					chainingWIFIV5();
				}else{
					chainingWIFIV6();
				}
			}

		}).start();
		handler.removeMessages(HANDLER_WIFI_CONNECT_FAILED);
		handler.sendEmptyMessageDelayed(HANDLER_WIFI_CONNECT_FAILED, 40000);
	}
	
	/**
	 * Stops only the 40-second failure timer; queued re-enable messages stay.
	 */
	public void cancelWifi40STimeout(){
		handler.removeMessages(HANDLER_WIFI_CONNECT_FAILED);
	}

	/**
	 * isProcWifiScanResult is turned on before startScan so the results broadcast is not dropped.
	 */
	private void startQRScan() {
		LogMgr.d("开始扫描");
		isProcWifiScanResult = true;
		wifiManager.startScan();// 开始扫描
	}

	private void chainingWIFIV5() {
		// The Wi-Fi password goes to no log: only whether there is one.
		LogMgr.e("ssid:" + ssid + "    pas:" + (pas == null || pas.isEmpty() ? "" : "******") + "    security:"
				+ security);
		WifiConfiguration config = WIFIUtils.createWifiInfo(
				getApplicationContext(), ssid, pas, security);
		// addNetwork returns -1 on failure, which is reported at once; otherwise the id is kept in
		// wifiIsAdd and enabled with disableOthers true so the platform prefers it.
		wifiIsAdd = wifiManager.addNetwork(config);
		LogMgr.d("wifiIsAdd:" + wifiIsAdd);
		wifiManager.saveConfiguration();
		if (wifiIsAdd < 0) {
			handler.sendEmptyMessage(HANDLER_WIFI_CONNECT_FAILED);
		} else {
			wifiManager.enableNetwork(wifiIsAdd, true);
		}
	}
	private void chainingWIFIV6() {
		LogMgr.e("chainingWIFIV6 ssid:" + ssid);
		LogMgr.e("chainingWIFIV6 pas:" + (pas == null || pas.isEmpty() ? "" : "******"));
		// A saved configuration for ssid is removed and then looked up again. If it is gone, a
		// fresh one is added through chainingWIFIV5 with the current password; if it is still
		// there, since the platform may refuse to remove another app's configuration, it is
		// enabled as saved.
		WifiConfiguration config = WIFIUtils.isExsits(getApplicationContext(),
				ssid);
		if (config != null) {
			LogMgr.d("移除WIFI:" + ssid);
			wifiManager.removeNetwork(config.networkId);
		}
		
		config = WIFIUtils.isExsits(getApplicationContext(), ssid);
		if (config==null) {
			LogMgr.d("列表不存在：" + ssid);
			chainingWIFIV5();
		}else {
			LogMgr.d("列表存在：" + ssid);
			wifiIsAdd = config.networkId;
			LogMgr.d("chainingWIFIV6 wifiIsAdd:"+wifiIsAdd);
			wifiManager.enableNetwork(wifiIsAdd, true);
		}
	}

	private void setHandler() {
		handler.setHandler(new HandlerUtils.IHandler() {

			@Override
			public void handleMessage(Message msg) {
				int type = 0;
				switch (msg.what) {
				// Reports failure 4 and stops both scan handling and queued re-enables so the pad
				// stops chasing the network.
				case HANDLER_WIFI_CONNECT_FAILED:
					notifyOnScanQRFailure(4,
							"WIFI连接失败,请重新操作");
					isProcWifiScanResult = false;
					handler.removeMessages(HANDLER_WIFI_CONNECT_FAILED);
					handler.removeMessages(HANDLER_ENABLE_WIFI);
					break;
				// Failure 5, reached after two scan misses.
				case HANDLER_HOTSPOT_NOT_FOUND:
					notifyOnScanQRFailure(5,"WIFI热点没有找到");
					handler.removeMessages(HANDLER_WIFI_CONNECT_FAILED);
					handler.removeMessages(HANDLER_ENABLE_WIFI);
					break;

				case HANDLER_DISCONTINUE:
					if (ActivityConfigs.isCancel) {
						closeDialog();
					}
					isConnect = false;
					// msg.obj holds the port boxed as an Integer by notifyOnScanDiscontinue; any
					// other payload would fail this cast.
					type = (Integer) msg.obj;
					ScanQRAsyncTask.getAsyncTask().onDiscontinue((type));
					
					break;

				case HANDLER_ENABLE_WIFI:
					handler.removeMessages(HANDLER_ENABLE_WIFI);
					// Re-enables the last added or found network id with disableOthers true.
					wifiManager.enableNetwork(wifiIsAdd, true);
					LogMgr.d("正在连接WIFI：" + ssid + " wifiIsAdd:" + wifiIsAdd);

					break;
				// Posted 5000 ms after fiveSecondReconnect and removed when a reconnect reply
				// arrives or TCP comes up on a non brand-D board. If it fires, failure 11 goes to
				// ScanQRAsyncTask only, and broadcasting and TCP are closed.
				case HANDLER_RECONNECT_TIMEOUT:
					if (!GlobalConfig.IS_RECONNECT) {
						LogMgr.d("不需要5秒重连");
						return;
					} else {
						LogMgr.e("5秒重连失败");
						GlobalConfig.IS_RECONNECT = true;
						ScanQRAsyncTask.getAsyncTask().onFailure(
								11, "5秒重连失败");
						SendBroadcastThread.getBroadcastThread().closeHandler();
						TCPAsyncTask.getAsyncTask().close();
					}
					break;
				case HANDLER_CONNECT_SUCCESS:
					// 连接成功进入主页面
					String serviceName = (String) msg.obj;
					LogMgr.d("####  connect Success = APP_TYPE2 = " + GlobalConfig.APP_TYPE);
					closeDialog();
					isConnect = false;
					SendBroadcastThread.getBroadcastThread().closeHandler();
					ScanQRAsyncTask.getAsyncTask().onSuccess(msg.arg1,serviceName);
					break;
				case HANDLER_CONNECT_FAILURE:
					// Every failure raised through notifyOnScanQRFailure ends here on the main
					// thread.
					onRobotDismatch(msg);
					break;
				case HANDLER_WIFI_NOT_FOUND:
					// Example: the first miss sets the count to 1 and does nothing; the second
					// sets 2, which is over 1, so the count resets to 0 and HOTSPOT_NOT_FOUND
					// raises failure 5.
					wifiNotFoundCount++;
					LogMgr.e("第" + wifiNotFoundCount + "次没有找到WIFI");
					if (wifiNotFoundCount > 1) {
						wifiNotFoundCount = 0;
						handler.removeMessages(HANDLER_WIFI_NOT_FOUND);
						handler.sendEmptyMessage(HANDLER_HOTSPOT_NOT_FOUND);
					}
					break;
				}
			}
		});
	}

	/**
	 * 扫码连接失败的处理
	 * 
	 * @param msg
	 */
	private void onRobotDismatch(Message msg) {
		// The toast or activity broadcast for the code comes first; clearing IS_CONNECT_AGAIN
		// stops offLineConnect from resending until fiveSecondReconnect sets it again.
		showPromptDialog(msg.arg1);
		GlobalConfig.IS_CONNECT_AGAIN = false;
		isConnect = false;
		LogMgr.d(">>>> QRCallBack onRobotDismatch:onFailure " );
		ScanQRAsyncTask.getAsyncTask().onFailure(msg.arg1, (String)msg.obj);
		testLog("lz", msg.arg1 + (String) msg.obj);
	}

	private void networkChange(Intent intent) {
		// Only a CONNECTED state on the connectivity action reaches connectNetwork, and only a
		// disabled or disabling Wi-Fi state reaches offNetwork; other states are ignored.
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
			NetworkInfo info = intent
					.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			if (info != null && NetworkInfo.State.CONNECTED == info.getState()) {

				if (networkChangesListenings != null
						&& networkChangesListenings.size() > 0) {
					for (NetworkChangesListening networkChanges : networkChangesListenings) {
						networkChanges.connectNetwork();
					}
				}
			}
		} else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent
				.getAction())) {
			// 这个监听wifi的打开与关闭，与wifi的连接无关
			int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
			if (WifiManager.WIFI_STATE_DISABLED == wifiState
					|| wifiState == WifiManager.WIFI_STATE_DISABLING) {
				if (networkChangesListenings != null
						&& networkChangesListenings.size() > 0) {
					for (NetworkChangesListening networkChanges : networkChangesListenings) {
						networkChanges.offNetwork();
					}
				}
			}
		}
	}

	/**
	 * 发送消息到机器人
	 */
	private void sendMessage2Robot() {
		// Called once the pad reaches the target network; scan handling, miss counting and
		// re-enables are cleared first so no late scan or re-enable interferes.
		isProcWifiScanResult = false;
		handler.removeMessages(HANDLER_WIFI_NOT_FOUND);
		handler.removeMessages(HANDLER_ENABLE_WIFI);
		LogMgr.d("connected type:" + wifiNetType);
		wifiNotFoundCount = 0;
		if (wifiNetType == 1) {
			sendMessage("", "", 0, 0);
		} else if (wifiNetType == 2) {
			LogMgr.d("isRouterWifiSent:" + isRouterWifiSent);
			// Case 2 trace: next joins the robot hotspot; on arrival isRouterWifiSent is false, so
			// the router name and password go out. The robot's A0/00 reply sets the flag and
			// rejoins the router, and on that arrival the QR credentials go out in type 1 form. If
			// the pad landed elsewhere, the join is retried.
			String s = wifiManager.getConnectionInfo().getSSID()
					.replace("\"", "");
			if (!s.equals(ssid)) {
				chainingWIFI(ssid, pas);
			} else {
				if (isRouterWifiSent) {
					sendMessage(ssidQR, pasQR, 0, 1);
				} else {
					sendMessage(wifiName, wifiPas, 0, 0);
				}
			}
		} else if (wifiNetType == 3) {
			// Case 3 always sends the QR credentials in type 1 form with the app marker.
			sendMessage(ssidQR, pasQR, 0, 1);

		}
	}

	/**
	 * 通过二维码连接机器人新接口
	 * 
	 * @param qrContent
	 *            连接的二维码内容(机器人WiFi名,机器人WiFi密码)
	 * @param callback
	 */
	public void connectRobotByQRCode(String qrContent,
			ConnectStateChangeCallback callback) {
		// Takes the same comma format but skips all Wi-Fi steps: it assumes pad and robot already
		// share a network and broadcasts the QR credentials as case 3. The callback is kept and
		// also receives every later notify call.
		LogMgr.d("SEND_QR_MESSAGE");
		connStateCallback4Scan = callback;
		String[] re = qrContent.split(",");
		wifiNotFoundCount = 0;
		if (re.length >= 2) {
			isConnect = true;
			ssidQR = re[0];
			pasQR = re[1];
		} else {
			ssidQR = pasQR = null; // no earlier scan's hotspot: the check below fails with 11
		}

		// Flags are reset only after the type check passes; unlike analysisQR, isNext is not set
		// and the broadcast handler is not closed here.
		if(checkRobotType(ssidQR)) {
		MessageHandler.isReceive = false;
		MessageThread.isScanConnectByUser = true;
		GlobalConfig.IS_CANCEL_CONNECT = false;
		inOffLine = false;
		isfirst = true;
		sendFirst = true;
		UDPAsyncTask.getAsyncTask().addUDPResultCallback(resultCallback);
		showWIFILoadingDialog();
		testLog("lz", "4  机器人和pad链接的是相同路由器，可以直接通讯");
		wifiNetType = 3;
		sendMessage(ssidQR, pasQR, 0, 1);
		}
	}

	private void sendMessage(String ssid, String pas, int handlerType, int type) {
		// A call blocked by the background state or by an unanswered earlier send does nothing and
		// reports no error.
		if (inOffLine) {
			LogMgr.d("进入后台不再发送消息");
			return;
		}
		if (!sendFirst) {
			LogMgr.e("sendMessage 不能发送多次");
			return;
		}
		// isOffLine is cleared so the next UDP failure is reported.
		isOffLine = false;
		sendFirst = false;
		testLog("lz", "开始进行通讯");
		byte[] payload = null;
		// Type 0 form: one length byte and the SSID bytes, then one length byte and the password
		// bytes, in the platform default charset. Example: SSID "ab" and password "123" give
		// 2+1+1+3 = 7 bytes: 2, 'a', 'b', 3, '1', '2', '3'. Both empty give an empty array.
		if (type == 0 && handlerType == 0) {
			if (ssid.equals("") && pas.equals("")) {
				payload = new byte[] {};
			} else {
				payload = new byte[ssid.getBytes().length + 1 + 1
						+ pas.getBytes().length];
				payload[0] = (byte) ssid.getBytes().length;
				System.arraycopy(ssid.getBytes(), 0, payload, 1, ssid.getBytes().length);
				payload[ssid.getBytes().length + 1] = (byte) pas
						.getBytes().length;
				System.arraycopy(pas.getBytes(), 0, payload,
						ssid.getBytes().length + 2, pas.getBytes().length);
			}
		}
		// Type 1 form: "ssid,pas" followed by an 8-byte marker of 0xFF, 0xFE, platform byte 0x01,
		// four version bytes from versionToByte4 at offsets 3 to 6, and 0x00. Example: SSID "s"
		// and password "p" give 3 + 8 = 11 bytes.
		if (handlerType == 0 && type == 1) {
			payload = (ssid + "," + pas).getBytes();
			byte[] newAppFlag = new byte[8];
			newAppFlag[0] = (byte) 0xff;
			newAppFlag[1] = (byte) 0xfe;
			// 客户端平台类型: Android =1
			newAppFlag[2] = (byte) 0x01;
			byte[] buf2 = DataProcess.versionToByte4("2.1.1.25");
			System.arraycopy(buf2, 0, newAppFlag, 3, buf2.length);
			newAppFlag[7] = (byte) 0x00;
			payload = Utils.byteMerger(payload, newAppFlag);
		}
		// GlobalConfig.BRAIN_TYPE goes along with the payload; afterwards the loading activity is
		// requested and the start is announced.
		UDPAsyncTask.getAsyncTask().sendOnceBroadcast(payload, GlobalConfig.BRAIN_TYPE,
				handlerType, type);// 发送二维码
		ActivityUtils.sendBroadCast(this, ActivityConfigs.BROADCAST_EVENT_SHOW_LOADINGACTIVITY, null);
		notifyOnStartConnect();
	}

	public void sendHeartBeatMessage(final RobotBean robot) {
		LogMgr.d("closeAllSocket开始 主动断开连接 5"
				+ ScanQRAsyncTask.getAsyncTask().isAutoReconnect());
		// While IS_CANCEL_KEEP_LIVE is set nothing is started.
		if (GlobalConfig.IS_CANCEL_KEEP_LIVE) {
			LogMgr.d(">>>> stop sendHeartBeatMessage");
			LogMgr.d(">>>> stop sendHeartBeatMessage");
			return;
		}
		// isfirst is reset to force a new attempt, and the robot is kept for channelActiveTCP; an
		// open message thread still blocks a second link.
		isfirst = true;
		brainDRobot = robot;
		GlobalConfig.IS_CANCEL_CONNECT = false;
		UDPAsyncTask.getAsyncTask().addUDPResultCallback(resultCallback);
		sendTCPKeepLiveMessage(robot.ip);
		LogMgr.d("closeAllSocket开始 主动断开连接 7"
				+ ScanQRAsyncTask.getAsyncTask().isAutoReconnect());
	}

	public void pullUpHeartBeat(String hostIp) {
		// Goes through restartHeartBeatMessage, which skips the open-thread and cancel checks and
		// does not save the IP.
		isfirst = true;
		restartHeartBeatMessage(hostIp);
	}

	/**
	 * 结果回调接口
	 */
	UDPAsyncTask.UDPResultCallback resultCallback = new UDPAsyncTask.UDPResultCallback() {

		public void onSuccess(final InetAddress address, int port, byte[] data) {
		// Bytes 4, 5 and 6 of a reply are read as robot type, command group and command, so
		// shorter packets are dropped; camera and display-window ports are ignored.
		if (port==GlobalConfig.UDP_PORT_TYPE_CAMERA || port == GlobalConfig.UDP_PORT_TYPE_DISPLAYWINDOW) {
				return;
			}
			if (data == null || data.length < 7) {
				return;
			}
			//机器人的型号1
			if (data[5] == (byte)0xA0 && data[6]==0x54) {
				LogMgr.d("设置机器人型号1"+ inOffLine);

				Bundle bundle = new Bundle();
				bundle.putByteArray("set_robot_json_version", data);
				ActivityUtils.sendBroadCast(DalmeliaService.this,"set_robot_json_version", bundle);
			}
			//设置机器人型号2
			if (data[5]==(byte)0xF0 && data[6]==0x0D) {
				LogMgr.d("设置机器人型号2"+ inOffLine);

				Bundle bundle = new Bundle();
				bundle.putByteArray("format_robot", data);
				ActivityUtils.sendBroadCast(DalmeliaService.this,"format_robot", bundle);
			}
			
			// A1 packets go to Scratch and F0 packets to base-protocol handling; both return
			// before the background gate and without reopening sendFirst.
			if (data[5]==(byte)0xA1) {
				transferData2Scratch(data);
				return;
			}
			if (data[5]==(byte)0xF0) {
				doProcessBaseprotocol(data);
				return;
			}
			if (inOffLine) {
				LogMgr.d("进入后台不再处理消息");
				return;
			}
			// Any reply that gets this far allows the next sendMessage, even one that fails
			// validation below.
			sendFirst = true;
			final byte[] bs = DataProcess.getData(data);
			if (bs == null || bs.length < 1 || !Utils.isValidateData(data)) {
				return;
			}
			int robotType = data[4];
			ScanQRAsyncTask.getAsyncTask().setConnectedRobotType(robotType);
			LogMgr.d("#### UDPResultCallback onSuccess  data = " + Utils.bytesToString(data));
			// Busy polarity differs: brand-D boards answering 05, 10, 20 or 50 are busy when bs[4]
			// is nonzero, other boards answering 00, FF or 04 are busy when bs[4] is zero. Busy
			// only counts when this app has no keep-alive link; then failure 8 is raised and the
			// 40-second timer removed.
			if(RobotClass.isBranDRobot(robotType)) {
				if (data[5] == (byte)0xA0) {
					if((data[6]==(byte)0x05) || (data[6]==(byte)0x10) || (data[6]==(byte)0x20) || (data[6]==(byte)0x50)) {
						if (bs.length > 4) {
							if (bs[4] != (byte) 0 && (!TCPAsyncTask.getAsyncTask().getKeepLiveConnetState())) {
								LogMgr.d("C0已有设备连接:");
								MessageHandler.isReceive = true;
								notifyOnScanQRFailure(8, "已有设备连接");
								handler.removeMessages(HANDLER_WIFI_CONNECT_FAILED);
								return;
							}
						}
					}else if(data[6] == (byte)0x54) {
						Bundle bundle = new Bundle();
						bundle.putByteArray("set_robot_json_version", data);
						ActivityUtils.sendBroadCast(DalmeliaService.this,"set_robot_json_version", bundle);
					}

				}
			}else {
				if (data[5] == (byte)0xA0) {
					if((data[6]==(byte)0x00) || (data[6]==(byte)0xFF) || (data[6]==(byte)0x04)) {
						if (bs.length > 4) {
							if (bs[4] == (byte) 0 && (!TCPAsyncTask.getAsyncTask().getKeepLiveConnetState())) {
								LogMgr.d("已有设备连接:");
								MessageHandler.isReceive = true;
								notifyOnScanQRFailure(8, "已有设备连接");
								handler.removeMessages(HANDLER_WIFI_CONNECT_FAILED);
								return;
							}
						}
					}
				}
			}

			// A type mismatch is reported only while the user's own scan is running; background
			// replies are dropped silently.
			if (!RobotClass.matchRobotType(robotType,ScanQRAsyncTask.getAsyncTask().getType())) {
				// 机器人类型不匹配
				LogMgr.d(">>>> 机器人类型不匹配: + MessageThread.isScanConnectByUser =  "+ MessageThread.isScanConnectByUser);
				if (MessageThread.isScanConnectByUser) {
					notifyOnScanQRFailure(9,"机器人类型不匹配");
				}
				return;
			}

			// In case 2, A0/00 means the robot took the router credentials, so the pad rejoins the
			// router with wifiPas and the 40-second timer is re-armed; A0/FF starts TCP to the
			// sender. Other cases start TCP on either reply.
			if (wifiNetType == 2) {
				handler.removeMessages(HANDLER_WIFI_CONNECT_FAILED);
				if (data[5] == (byte) 0xA0 && data[6] == (byte) 0x00) {
					testLog("address", wifiNetType + "  address:" + address);
					isRouterWifiSent = true;
					chainingWIFI(wifiName, wifiPas);
				} else if (data[5] == (byte) 0xA0 && data[6] == (byte) 0xFF) {
					testLog("type", wifiNetType + "  开始进行TCP通讯");
					MessageThread.isScanConnectByUser = false;
					sendTCPKeepLiveMessage(address.getHostAddress());
				}
			} else {
				handler.removeMessages(HANDLER_WIFI_CONNECT_FAILED);
				if (data[5] == (byte) 0xA0 && data[6] == (byte) 0x00) {
					testLog("type", wifiNetType + "  直接链接热点，开始进行TCP通讯");
					MessageThread.isScanConnectByUser = false;
					sendTCPKeepLiveMessage(address.getHostAddress());
				}
				if (data[5] == (byte) 0xA0 && data[6] == (byte) 0xFF) {
					testLog("type", wifiNetType + "  直接链接路由，开始进行TCP通讯");
					MessageThread.isScanConnectByUser = false;
					sendTCPKeepLiveMessage(address.getHostAddress());
				}
			}
			// bs[0] of 0 means the robot already holds a TCP link; any other value cancels the
			// 5-second timer and restarts the keep-alive with the saved ROBOT_IP. The check above
			// guarantees bs has at least one byte.
			if (data[5] == (byte) 0xA0 && data[6] == (byte) 0x04) {
				if (bs[0] == (byte) 0x00) {
					LogMgr.e("重连失败，已经有tcp连接");
				} else {
					LogMgr.d("重连成功");
					handler.removeMessages(HANDLER_RECONNECT_TIMEOUT);
					MessageThread.isScanConnectByUser = false;
					sendTCPKeepLiveMessage(GlobalConfig.ROBOT_IP);
				}

			} 
			// Keeps the connected robot type in step with the A0/00 reply; resetRobotType writes
			// only on a change.
			if (data[5] == (byte) 0xA0 && data[6] == (byte) 0x00) {
				LogMgr.d("#### data = " + Utils.bytesToString(data, data.length));
				resetRobotType(data);
			}
			// The commands 0x05, 0x10, 0x20 and 0x50 match the cmd2 values 5, 16, 32 and 80 sent
			// by offLineConnect; here bs[4] of 0 means the robot is free, and isfirst is reset so
			// the keep-alive can start.
			if(RobotClass.isBranDRobot(robotType)) {
				if (data[5] == (byte) 0xA0 && (data[6] == (byte) 0x05 || data[6] == (byte) 0x10 || data[6] == (byte) 0x20 || data[6] == (byte) 0x50 )) {
					if (bs.length > 4 && bs[4] == (byte) 0x00) {
						LogMgr.d("重连成功");
						handler.removeMessages(HANDLER_RECONNECT_TIMEOUT);
						MessageThread.isScanConnectByUser = false;
						isfirst = true;
						sendTCPKeepLiveMessage(GlobalConfig.ROBOT_IP);
					} else {
						LogMgr.e("重连失败，已经有tcp连接");
					}

				}
			}
		}

		public void onFailure(String error) {

			// sendFirst is reopened; the first failure after a send is reported as code 2 and
			// later ones are ignored until sendMessage clears isOffLine.
			sendFirst = true;

			if (!isOffLine) {
				isOffLine = true;
				notifyOnScanQRFailure(2, error);
				handler.removeMessages(HANDLER_WIFI_CONNECT_FAILED);
			} else {
				return;
			}
		}
	};

	private void transferData2Scratch(byte[] data){
		// At least 19 bytes are needed for the reads at offsets 11 and 15; the two values go to
		// the Flash bridge as "top,dwn" under udp_data, and shorter packets are ignored.
		if (data.length>=19) {
			int top = Utils.bytesToInt2(data, 11);
			int dwn = Utils.bytesToInt2(data, 15);
			String v = top+","+dwn;
			notifyScratch("udp_data", v);
		}
	}

	/**
	 * 重置机器人类型
	 */
	private void resetRobotType(byte[] data) {
		// Packets too short to hold byte 4 are ignored.
		if (data == null || data.length < 5) {
			return;
		}
		int robotType = data[4];
		LogMgr.d(">>>> resetRobotType setType1 = " + data[4]);
		if (ScanQRAsyncTask.getAsyncTask().getConnectedRobotType() != robotType) {
			LogMgr.d(">>>> resetRobotType setType2 = " + data[4]);
			ScanQRAsyncTask.getAsyncTask().setConnectedRobotType(robotType);
		}

	}

	private void sendTCPKeepLiveMessage(String ip) {
		LogMgr.e("#### sendTCPKeepLiveMessage isfirst  = " + isfirst + "    MessageThread.isOpen() = " + MessageThread.isOpen());
		// Runs once per attempt: the gates come first, then isfirst is cleared so a second reply
		// cannot start another link. The IP is saved in memory and in preferences under "ipName",
		// which offLineConnect reads back; the result arrives through channelActiveTCP.
		if (!isfirst || MessageThread.isOpen()) {
			LogMgr.d(">>>> 不能重复发送心跳");
			return;
		}
		LogMgr.d(">>>> IS_CANCEL_CONNECT : " + GlobalConfig.IS_CANCEL_CONNECT);
		if (GlobalConfig.IS_CANCEL_CONNECT) {
			LogMgr.d(">>>> 终止连接");
			return;
		}
		SendMessageAsyncTask.close();
		isfirst = false;
		MessageHandler.isReceive = true;
		GlobalConfig.ROBOT_IP = ip;
		SharedPreferencesUtils.putString(DalmeliaService.this, "ipName",GlobalConfig.ROBOT_IP);
		// 保持继续通信
		TCPAsyncTask.getAsyncTask().sendKeepLiveConfirmMessage();
	}

	private void restartHeartBeatMessage(String ip) {
		LogMgr.e("#### restartHeartBeatMessage isfirst  = " + isfirst + "    MessageThread.isOpen() = " + MessageThread.isOpen());
		// Unlike sendTCPKeepLiveMessage this checks only isfirst: an open message thread and
		// IS_CANCEL_CONNECT do not stop it, and the IP is not saved to preferences.
		if (!isfirst) {
			LogMgr.e("不能重复发送心跳");
			return;
		}
		isfirst = false;
		MessageHandler.isReceive = true;
		GlobalConfig.ROBOT_IP = ip;
		TCPAsyncTask.getAsyncTask().sendKeepLiveConfirmMessage();
	}

	public void cancelReconnect() {
		// Forwards to the dialog callback held by ScanQRAsyncTask; without one, nothing happens.
		DialogEventCallback callback = ScanQRAsyncTask.getAsyncTask().getDialogEventCallback();
		if (callback != null) {
			callback.onCancelReconnect();
		}
	}

	public void inOffLine() {
		// Pending Wi-Fi messages are removed, while HANDLER_RECONNECT_TIMEOUT and
		// HANDLER_WIFI_NOT_FOUND stay queued; the background state lasts until a new scan or
		// offLineConnect.
		handler.removeMessages(HANDLER_ENABLE_WIFI);
		handler.removeMessages(HANDLER_WIFI_CONNECT_FAILED);
		handler.removeMessages(HANDLER_HOTSPOT_NOT_FOUND);
		inOffLine = true;
		LogMgr.d(">>>> inOffLine = " + inOffLine);
	}

	public boolean isConnected(String mIp) {
		// True only when a message thread is open and mIp equals the stored robot IP exactly.
		if (MessageThread.isOpen() && mIp.equals(GlobalConfig.ROBOT_IP)) {
			return true;
		}
		return false;
	}

	public void closeAllConnection() {
		// IS_CONNECT_AGAIN false stops offLineConnect from resending, isfirst true allows a later
		// keep-alive, and isOffLine true silences UDP failure reports.
		TCPAsyncTask.getAsyncTask().close();
		SendBroadcastThread.getBroadcastThread().closeAllSocket();
		GlobalConfig.IS_CONNECT_AGAIN = false;
		isfirst = true;
		isOffLine = true;
	}

	public void saveBrainVersion(int brainVersion) {
		// Stored under "version"; fiveSecondReconnect and offLineConnect read it back with -1 when
		// absent.
		SharedPreferencesUtils.putInt(getApplication(), "version", brainVersion);
	}

	public void fiveSecondReconnect() {
		// Runs only when IS_RECONNECT is set, which channelActiveTCP does, and
		// ActivityConfigs.isCancel holds. The 5000 ms timeout is armed before offLineConnect so a
		// fast reply can still cancel it.
		if (!GlobalConfig.IS_RECONNECT) {
			LogMgr.d("不需要5秒重连");
		} else if (!ActivityConfigs.isCancel) {
			LogMgr.e("!DialogActivity.isCancel" + !ActivityConfigs.isCancel);
		} else {
			GlobalConfig.BRAIN_VERSION = SharedPreferencesUtils.getInt(getApplication(), "version", -1);// -1为没有保存,取出默认值
			// A stored value of 0 or less, including the -1 default, is only logged; the reconnect
			// still proceeds.
			if (GlobalConfig.BRAIN_VERSION <= 0) {
				LogMgr.e("GlobalConfig.BRAIN_VERSION:"
						+ GlobalConfig.BRAIN_VERSION);
			}
			LogMgr.d("开始5秒重连");
			GlobalConfig.IS_CONNECT_AGAIN = true;
			GlobalConfig.IS_CARRY_OUT_OFF = false;
			handler.removeMessages(HANDLER_RECONNECT_TIMEOUT);
			handler.sendEmptyMessageDelayed(HANDLER_RECONNECT_TIMEOUT, 5000);
			offLineConnect();
		}
	}

	/**
	 * 后台重连
	 */
	private void offLineConnect() {
		// Proceeds only when IS_SCREEN_OFF is true; otherwise IS_CARRY_OUT_OFF is cleared so a
		// later call is not blocked. IS_CARRY_OUT_OFF blocks overlapping runs until
		// fiveSecondReconnect clears it, and a cleared auto-reconnect flag stops it too.
		if (!GlobalConfig.IS_SCREEN_OFF) {
			LogMgr.d(">>>>> 锁屏状态不进行重连");
			GlobalConfig.IS_CARRY_OUT_OFF = false;
			return;
		}

		if (GlobalConfig.IS_CARRY_OUT_OFF) {
			LogMgr.d(">>>>> 不能重复重连");
			return;
		}

		if (!ScanQRAsyncTask.getAsyncTask().isAutoReconnect()) {
			LogMgr.d(">>>>> 用户主动断开，不再重连");
			return;
		}
		LogMgr.d(">>>>> 开始重新连接");
		GlobalConfig.IS_CARRY_OUT_OFF = true;
		isfirst = true;
		inOffLine = false;
		LogMgr.d(">>>> inOffLine = " + inOffLine);
		MessageThread.isScanConnectByUser = false;
		// State is restored from preferences, falling back to the in-memory values; of the keys
		// "ipName", "type", "app_type" and "version", this class writes only "ipName" and
		// "version".
		GlobalConfig.QUADS = WIFIUtil.getBroadcastAddress(getApplication());
		GlobalConfig.ROBOT_IP = SharedPreferencesUtils.getString(getApplication(),  "ipName", GlobalConfig.ROBOT_IP);
		GlobalConfig.BRAIN_TYPE = SharedPreferencesUtils.getInt(getApplication(),"type", GlobalConfig.BRAIN_TYPE);	
		GlobalConfig.APP_TYPE= SharedPreferencesUtils.getInt(getApplication(),"app_type", GlobalConfig.APP_TYPE);	 
		GlobalConfig.BRAIN_VERSION = SharedPreferencesUtils.getInt(getApplication(), "version", -1);		
		LogMgr.d(">>>>> 是否需要重连 ROBOT_IP :" + !GlobalConfig.ROBOT_IP.isEmpty());
		LogMgr.d(">>>>> 是否需要重连：getKeepLiveConnetState " + !TCPAsyncTask.getAsyncTask().getKeepLiveConnetState());
		LogMgr.d(">>>>> 是否需要重连：IS_CONNECT_AGAIN " + GlobalConfig.IS_CONNECT_AGAIN);
		LogMgr.d(">>>>> 是否需要重连：" + (!GlobalConfig.ROBOT_IP.isEmpty() && !TCPAsyncTask.getAsyncTask().getKeepLiveConnetState() && GlobalConfig.IS_CONNECT_AGAIN));
		// Sends only with a saved robot IP, no live keep-alive and IS_CONNECT_AGAIN set; isOffLine
		// is set so a UDP failure during this retry is not reported.
		if (!GlobalConfig.ROBOT_IP.isEmpty() && !TCPAsyncTask.getAsyncTask().getKeepLiveConnetState()  && GlobalConfig.IS_CONNECT_AGAIN) {
			// 初步判断断线重连的情况
			isOffLine = true;
			UDPAsyncTask.getAsyncTask().addUDPResultCallback(resultCallback);
			// The non brand-D payload is the four version bytes followed by 0x00, sent with the
			// command pair 0 and 3.
			byte[] newAppFlag = new byte[5];
			byte[] buf2 = DataProcess.versionToByte4("2.1.1.25");
			System.arraycopy(buf2, 0, newAppFlag, 0, buf2.length);
			newAppFlag[4] = (byte) 0x00;
			LogMgr.d("#### newAppFlag = " + Utils.bytesToString(newAppFlag, newAppFlag.length));
			int cmd1 = 0;
			int cmd2 = 3;
			int connectedRobot = GlobalConfig.BRAIN_TYPE;
			// Brand-D boards use command 0 with sub-command 5, 16, 32 or 80 by board, keeping 0
			// and 3 if no check matches, and send the pad's local IP bytes instead of the version
			// marker.
			if(RobotClass.isBranDRobot(connectedRobot)) {
				if(RobotClass.isCBranDRobot(connectedRobot)){
					cmd1 = 0;
					cmd2 = 5;
				}else if(RobotClass.isMBranDRobot(connectedRobot)){
					cmd1 = 0;
					cmd2 = 16;
				}else if(RobotClass.isSBranDRobot(connectedRobot)){
					cmd1 = 0;
					cmd2 = 32;
				}else if(RobotClass.isCOMMBranDRobot(GlobalConfig.BRAIN_TYPE)) {
					cmd1 = 0;
					cmd2 = 80;
				}
				
				byte[] localHostIp = Utils.getLocalIp();
				LogMgr.d(">>>> reconnect2 braind cmd1 = " + cmd1 + " cmd2 ="
						+ cmd2 + " localIp = " + Utils.getLocalHostIp());
				UDPAsyncTask.getAsyncTask()
						.sendOnceBroadcast(GlobalConfig.ROBOT_IP, GlobalConfig.UDP_BROADCAST_PORT, GlobalConfig.UDP_CONTROL_PORT, localHostIp, GlobalConfig.BRAIN_TYPE, cmd1, cmd2);
			} else {

				UDPAsyncTask.getAsyncTask().sendOnceBroadcast(GlobalConfig.ROBOT_IP, GlobalConfig.UDP_BROADCAST_PORT, GlobalConfig.UDP_CONTROL_PORT, newAppFlag, GlobalConfig.BRAIN_TYPE, cmd1, cmd2);
			}
			notifyOnStartConnect();
		}
	}

	private void testLog(final String title, final String text) {
		// Logs the text and, when TCPAsyncTask has a connectState, forwards it as "title:text".
		LogMgr.d(text);
		if (TCPAsyncTask.getAsyncTask().connectState != null) {
			TCPAsyncTask.getAsyncTask().connectState.updateData(title + ":"+ text);
		}
	}

	@Override
	public void channelActiveTCP(int port) {
		// Called by MessageHandler when TCP comes up. Auto-reconnect and IS_RECONNECT are turned
		// on so a later drop leads to fiveSecondReconnect; brand-D boards take version and type
		// from brainDRobot when present and start the data timer and heartbeat.
		SendBroadcastThread.getBroadcastThread().closeAllSocketSyn();
		ScanQRAsyncTask.getAsyncTask().setAutoReconnect(true);
		GlobalConfig.IS_RECONNECT = true;
		TCPAsyncTask.getAsyncTask().recoverKeepLiveListening();
		if(RobotClass.isBranDRobot(GlobalConfig.BRAIN_TYPE)) {
			if (null != brainDRobot) {
				GlobalConfig.BRAIN_D_STM32_VERSION = brainDRobot.version;
				ScanQRAsyncTask.getAsyncTask().setConnectedBrainDVersion(brainDRobot.version);
				ScanQRAsyncTask.getAsyncTask().setConnectedRobotType(brainDRobot.type);
			} else {
				ScanQRAsyncTask.getAsyncTask().setConnectedRobotType(GlobalConfig.BRAIN_TYPE);
			}
			ClientDataProcess.getDataProcess().startTimer();
			TCPAsyncTask.getAsyncTask().sendKeepLiveMessage();// 发送心跳包
			LogMgr.d(">>>> DalmeliaService = 非主动连接无需关闭窗口 " + MessageThread.isScanConnectByUser);
		} else {
			// Other boards confirm the keep-alive, cancel the 5-second timer and store the hotspot
			// SSID when one was scanned; both paths end with success index 0.
			TCPAsyncTask.getAsyncTask().sendKeepLiveConfirmMessage();// 发送心跳包
			handler.removeMessages(HANDLER_RECONNECT_TIMEOUT);
			if (null != ssidQR) {
				SharedPreferencesUtils.putString(getApplicationContext(), "hot_spot_ssid", ssidQR);
			}
		}
		LogMgr.e("#### channelActiveTCP SDK_VERSION = 2.1.1.25");
		notifyOnScanQRSuccess(0, "10086建立连接");
	}

	@Override
	public void channelInactiveTCP(int port) {
		// Clears the package index, the robot SN so the next F0/09 reply can set it again, and the
		// file callback, then reports the port as discontinued and tries the 5-second reconnect.
		LogMgr.d(">>>> channelInactiveTCP BRAIND_HEARDBEAT_INDEX = " + GlobalConfig.BRAIND_HEARDBEAT_INDEX);
		UDPAsyncTask.PACKAGE_INDEX = -1;
		GlobalConfig.ROBOT_SN = null;
		TCPAsyncTask.getAsyncTask().setSendFileCallback(null);
		notifyOnScanDiscontinue(port);
		LogMgr.e("连接中断:" + port);
		fiveSecondReconnect();
		if (!RobotClass.isBranDRobot(GlobalConfig.BRAIN_TYPE)) {
			// 非brainD主板
			GlobalConfig.BRAIN_D_STM32_VERSION = "255.255.255.255";
			ScanQRAsyncTask.getAsyncTask().setConnectedBrainDVersion(GlobalConfig.BRAIN_D_STM32_VERSION);
		}
		QTJni.SendSignal("result", "disconnect");
	}

	/**
	 * H5扫码连接接口 通知成功
	 */
	private void notifyOnScanQRSuccess(int index, String sdkVersion) {

		// The outcome goes two ways: a message posted to the main handler and a direct callback on
		// the caller's thread, so the callback can run before the handler case.
		Message message = new Message();
		message.what = HANDLER_CONNECT_SUCCESS;
		message.arg1 = index;
		message.obj = sdkVersion;
		handler.sendMessage(message);
		if (null != connStateCallback4Scan) {
			connStateCallback4Scan.onSuccess(index,sdkVersion);
		}
	}

	/**
	 * H5扫码连接接口 通知中断
	 */
	private void notifyOnScanDiscontinue(int index) {
		// The port is boxed into msg.obj, which HANDLER_DISCONTINUE casts back.
		Message message = new Message();
		message.what = HANDLER_DISCONTINUE;
		message.obj = index;
		handler.sendMessage(message);
		if (null != connStateCallback4Scan) {
			connStateCallback4Scan.onDiscontinue(index);
		}
		testLog("lz", "扫码连接中断：" + index);
	}

	/**
	 * H5扫码连接接口 通知错误
	 */
	public void notifyOnScanQRFailure(int index, String msg) {
		// Also sends the code as text to the Flash bridge under "Error".
		Message message = new Message();
		message.what = HANDLER_CONNECT_FAILURE;
		message.arg1 = index;
		message.obj = msg;
		handler.sendMessage(message);
		if (null != connStateCallback4Scan) {
			connStateCallback4Scan.onFailure(index,msg);
		}
		notifyScratchError(index);
	}

	/**
	 * H5扫码连接接口 通知开始
	 */
	public void notifyOnStartConnect() {
		// Announces the start to ScanQRAsyncTask first, then to the optional callback.
		ScanQRAsyncTask.getAsyncTask().onStartConnect();
		if (null != connStateCallback4Scan) {
			connStateCallback4Scan.onStartConnect();
		}
	}

	private void showPromptDialog(int type) {
		// Codes 5, 8, 9, 10 and 11 show a toast from a string resource looked up by name, and 9
		// and 11 also ask for a new scan; 7 is only logged. Any other code, such as 2, 4 or 6,
		// turns auto-reconnect off and closes the scan activity, but only when no keep-alive link
		// exists.
		LogMgr.d(">>>> showPromptDialog errorType = " + type);
		closeDialog();
		switch (type) {
		case 5:  //WIFI热点没有找到
			MyToast.makeText(this,
					getResources().getString(Utils.getResourceIdByName("R.string.hotspot_not_find")), Toast.LENGTH_LONG).show();
			break;
		case 7:
			LogMgr.e("取消扫码");
			break;
		case 8:  //已有设备连接
			MyToast.makeText(this,
					getResources().getString(Utils.getResourceIdByName("R.string.connect_repeat")), Toast.LENGTH_LONG).show();
			break;
		case 9:  //机器人类型不匹配
			MyToast.makeText(this,
					getResources().getString(Utils.getResourceIdByName("R.string.type_mismatching")), Toast.LENGTH_LONG).show();
			ActivityUtils.sendBroadCast(this,
					ActivityConfigs.BROADCAST_EVENT_ANEW_SCAN_ACTIVITY, null);
			break;
		case 10:
			MyToast.makeText(this,
					getResources().getString(Utils.getResourceIdByName("R.string.not_support_c")), Toast.LENGTH_LONG).show();
			break;
		case 11:  //未检测到机器人wifi热点
			MyToast.makeText(this,
					getResources().getString(Utils.getResourceIdByName("R.string.text_6_not_find_robot_hotspot")), Toast.LENGTH_LONG).show();
			ActivityUtils.sendBroadCast(this,ActivityConfigs.BROADCAST_EVENT_ANEW_SCAN_ACTIVITY, null);
			break;
		default:
			if (!TCPAsyncTask.getAsyncTask().getKeepLiveConnetState()) {
				ScanQRAsyncTask.getAsyncTask().setAutoReconnect(false);
				ActivityUtils.sendBroadCast(this,
						ActivityConfigs.BROADCAST_EVENT_KILL_SCAN_ACTIVITY, null);
			}
			break;
		}
	}

	@Override
	public void onDestroy() {
		LogMgr.d(">>>>>>>> AbiliService onDestroy");
		// Unregisters both system receivers and the local one, then stops the data timer and the
		// log export.
		unregisterReceiver(changedReceiver);
		unregisterReceiver(screenBroadcastReceiver);
		ClientDataProcess.getDataProcess().closeTimer();
		if (localBroadcastManager != null) {
			localBroadcastManager.unregisterReceiver(broadcastReceiver);
		}
		LogMgr.stopExportLog();
		super.onDestroy();
	}

	public void next(final String wifiName, final String wifiPas) {
		// Called from the Wi-Fi dialog; wifiPas is kept for the case 2 payload and rejoin, and
		// only its presence is logged.
		testLog("lz", wifiNetType + "  wifiName:" + wifiName);
		testLog("lz", wifiNetType + "  wifiPas:" + (wifiPas == null || wifiPas.isEmpty() ? "" : "******"));
		this.wifiPas = wifiPas;
		showWIFILoadingDialog();
		// Case 2 closes TCP and joins the robot hotspot, later using the wifiName field set in
		// getPadWIFIRobotNoWIFI, not the parameter; case 3 joins the router named in the dialog;
		// case 1 only shows the loading dialog.
		if (wifiNetType == 2) {
			TCPAsyncTask.getAsyncTask().close();
			chainingWIFI(ssidQR, pasQR);
		} else if (wifiNetType == 3) {
			chainingWIFI(wifiName, wifiPas);
		}
	}
	
	public void nextBack(){
		// Reports failure 7, which showPromptDialog only logs.
		closeDialog();
		notifyOnScanQRFailure(7, "取消扫码");
	}
	
	private void notifyScratchSuccess(int serviceType) {
		// Sends "ip,serviceType" only when ROBOT_IP is not blank.
		if (GlobalConfig.ROBOT_IP != null
				&& !"".equals(GlobalConfig.ROBOT_IP.trim())) {
			threeExtensionContext
					.Instance()
					.NotifyFlash("ConnectSucess",GlobalConfig.ROBOT_IP + "," + serviceType);
		}
	}
	private void notifyScratchError(int error) {
			threeExtensionContext.Instance().NotifyFlash("Error", error + "");
	}

	private void notifyScratch(String command,String backData) {
		threeExtensionContext.Instance().NotifyFlash(command, backData);
	}

	 // 处理其他回传消息
    private void doProcessBaseprotocol(byte[] data) {
    	// Only F0/09 is handled: body[0] is the SN length, followed by the SN in UTF-8. Example:
    	// body 3, 'A', 'B', 'C' has length 4, and 3 is under 4, so the SN becomes "ABC". A length
    	// of 0, a negative byte value or one not below the body length is rejected.
    	byte[] body=DataProcess.getData(data);
    	if (data[5]==(byte)0xF0 && data[6] == (byte)0x09) { //获取机器人sn,防止sn执行多次
    		if (body==null) {
				return;
			}
    		String sn = null;
    		try {
        		// Once ROBOT_SN is set, later packets are ignored until channelInactiveTCP nulls
        		// it; after an exception the empty string set below blocks parsing the same way.
        		if (GlobalConfig.ROBOT_SN == null) {
        			int snStrLen=body[0];
        			if (snStrLen>0 && snStrLen<body.length) {
        				byte[] snData = new byte[snStrLen];
                		System.arraycopy(body, 1, snData, 0, snStrLen);
                		sn = new String(snData,"utf-8");
                		GlobalConfig.ROBOT_SN = sn;
                		LogMgr.d(">>>> doProcessBaseprotocol GlobalConfig.ROBOT_SN = " + GlobalConfig.ROBOT_SN);
					}else {
						LogMgr.d(">>>> doProcessBaseprotocol GlobalConfig.ROBOT_SN 返回数据错误 ");
					}
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				GlobalConfig.ROBOT_SN = "";
				LogMgr.d(">>>> doProcessBaseprotocol GlobalConfig.ROBOT_SN Exception "+e.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
				GlobalConfig.ROBOT_SN = "";
				LogMgr.d(">>>> doProcessBaseprotocol GlobalConfig.ROBOT_SN Exception "+e.getMessage());
			}
        }
    }

}

/*
 * Keeps one shared object that runs the robot connection lifecycle: it opens the scan or setup
 * screen, reacts to connection events (start, success, keep-alive, failure, discontinue), tears
 * connections down and stores robot and app settings in GlobalConfig and SharedPreferences. Call
 * getAsyncTask and then init(Context) before anything that uses mContext, the version updater, the
 * WiFi helper or the task manager. The first keep-alive after a start or a drop runs the
 * first-heartbeat steps, and these report success to the registered callback. For brain-D types,
 * onSuccess queues update tasks and the next heartbeat starts them once. The static callback
 * `back` and the static GlobalConfig fields are shared with the socket tasks and the activities
 * this code launches.
 */
package com.dalmelia.apdemo.async;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.dalmelia.ane.threeExtensionContext;
import com.dalmelia.apdemo.activity.BrainBSettingWifiActivity;
import com.dalmelia.apdemo.activity.DialogActivity;
import com.dalmelia.apdemo.activity.ScanC0Activity;
import com.dalmelia.apdemo.api.RobotLivePlayer;
import com.dalmelia.apdemo.api.RobotMediaPlayer;
import com.dalmelia.apdemo.braind.EspWifiAdminSimple;
import com.dalmelia.apdemo.control.SendBroadcastThread;
import com.dalmelia.apdemo.interfaced.ConnectStateChangeCallback;
import com.dalmelia.apdemo.interfaced.DialogEventCallback;
import com.dalmelia.apdemo.qt.QTJni;
import com.dalmelia.apdemo.service.DalmeliaService;
import com.dalmelia.apdemo.updateAndSyncFile.task.TaskManager;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.domain.GetJsonFileInterface;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.util.DownLoadPath;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.util.ServiceCtrl;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.util.ServiceUtils;
import com.dalmelia.apdemo.updateAndSyncFile.utils.PathUtils;
import com.dalmelia.apdemo.updateAndSyncFile.utils.TaskUtils;
import com.dalmelia.apdemo.util.ActivityConfigs;
import com.dalmelia.apdemo.util.ActivityUtils;
import com.dalmelia.apdemo.util.AssetsCopyer;
import com.dalmelia.apdemo.util.DialogFragmentConstants;
import com.dalmelia.apdemo.util.DialogFragmentUtils;
import com.dalmelia.apdemo.util.FileUtils;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.RobotClass;
import com.dalmelia.apdemo.util.SharedPreferencesUtils;
import com.dalmelia.apdemo.util.Utils;
import com.dalmelia.apdemo.util.WIFIUtil;
import com.example.mylibrary.DownLoadUtils.DownloadUtil;

import java.io.File;

/**
 * Single instance with a private constructor, obtained through getAsyncTask.
 */
public class ScanQRAsyncTask{
	/**
	 * 读取Json文件
	 */
	public static GetJsonFileInterface getJsonFileInterface;
	
	/**
	 * 设置读取Json文件的回调
	 * @param getJsonFileInterface
	 */
	public void setGetJsonFileInterface(GetJsonFileInterface getJsonFileInterface) {
		ScanQRAsyncTask.getJsonFileInterface = getJsonFileInterface;
	}
	
	/**
	 * 获取读取Json文件的回调
	 * @return
	 */
	public GetJsonFileInterface getGetJsonFileInterface() {
		return getJsonFileInterface;
    }
	
	/**
	 * F12 升级信息
	 */
	private VersionUpdator versionUpdator;
	/**
	 * ESP WIFI设备
	 */
	private EspWifiAdminSimple esp;
	/**
	 * 是否需要检查升级，初始为更新
	 */
	private boolean isCheckBrainDUpdate = true;
	/**
     * 是否需要更新json文件 初始为更新
	 */
	private boolean isUpdateJsonFile = true;
	/**
	 * 媒体文件版本*/
	private String mMediaVersion = null;
	/**
	 * Set by init, offLineConnect and reConnect; the last context given replaces the old one.
	 * Every preferences access and activity launch in this class goes through it.
	 */
	public Context mContext;
	/**
	 * 回调*/
	public static ConnectStateChangeCallback back;
	/**
	 * 全局单例的Task*/
	private static ScanQRAsyncTask asyncTask = null;
	/**
	 * 主要控制，只执行一次初始化操作*/
	static boolean isInitAsyncTask = false;
	/**
	 * 因为只执行一次初始化操作，所以connection的监听也是只执行一次
	 * 此connection用于监听AbilixService的绑定状态*/
	private ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			LogMgr.d("onServiceDisconnected");

		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			LogMgr.d("onServiceConnected");

		}
	};
	/**
	 * 视频
	 */
	private RobotLivePlayer robotLivePlayer;
	
	/**
	 * 音频
	 */
	private RobotMediaPlayer robotMediaPlayer;
	/**
	 * 升级管理类
	 */
	private TaskManager taskManager ;
	/**
	 * Stays true until a heartbeat arrives. onStartConnect, onFailure and onDiscontinue set it
	 * back to true, so the next onKeepLive runs onFirstHeartBeat again.
	 */
	public Boolean isFirstHeartBeat = true;

	/**
	 * 私有构造函数，防止new出来
	 */
	private ScanQRAsyncTask() {
		// Arms the one-time flag. init consumes it, so only the first init call after the instance
		// is created does the setup.
		isInitAsyncTask = true;
	}
	/**
	 * 获取Task
	 * @return Task单例
	 */
	public static ScanQRAsyncTask getAsyncTask() {
		if (asyncTask == null)
			asyncTask = new ScanQRAsyncTask();
		return asyncTask;
	}

	/**
	 * 初始化函数
	 * @param mContext
	 */
	public void init(Context mContext) {
		// mContext is replaced on every call, even a repeated one, before the one-time guard is
		// checked.
		this.mContext = mContext;
		if (!isInitAsyncTask) {
			/// TODO 重复初始化怎么处理，是否需要禁止
			LogMgr.d("正在初始化 init --重复初始化");
		} else {
			isInitAsyncTask = false;
			// These steps run in order. If one throws, the ones after it are skipped and only
			// logged.
			try {
				LogMgr.d("正在初始化 init");
                // 初始化下载工具
                DownloadUtil.getInstance(mContext, PathUtils.PATH,1);
				versionUpdator = VersionUpdator.getInstance(mContext);
				GlobalConfig.APP_PACKAGE_NAME = mContext.getPackageName();
				Intent intent = new Intent(this.mContext, DalmeliaService.class);
				// BIND_AUTO_CREATE starts DalmeliaService if it is not running. The connection
				// callbacks only log.
				this.mContext.bindService(intent, conn, Context.BIND_AUTO_CREATE);
				versionUpdator.checkF12Update();
				esp = new EspWifiAdminSimple(mContext);
				initCacheDir();
				FileUtils.deleteAll(PathUtils.FILE_SYNC);
			} catch (Exception e) {
				LogMgr.d("正在初始化 报错"+e.toString());
				e.printStackTrace();
			}
			// These sit outside the try, so the players and the task manager are still fetched
			// when an earlier init step fails.
			robotLivePlayer = RobotLivePlayer.getPlayer();
			robotMediaPlayer = RobotMediaPlayer.getPlayer();
			//升级管理类
			taskManager = TaskManager.getTaskManager();
		}
	}
    /**
     * 初始化下载目录
     */
	private void initCacheDir(){
		// Creates PathUtils.PATH and any missing parent directories when it is absent; an existing
		// directory is left as it is.
		File file = new File(PathUtils.PATH);
		if(!file.exists()){file.mkdirs();}
	}

	public VersionUpdator getVersionUpdator() {
		// Creates the updater from the current mContext when init has not set it.
		if (versionUpdator == null)
			versionUpdator =   VersionUpdator.getInstance(mContext);
		return versionUpdator;
	}
	/**
	 * 开始连接执行函数
	 */
	public void onStartConnect() {
		// Forwards to the callback only when one is registered, then rearms first-heartbeat
		// handling.
		if (back != null)
			back.onStartConnect();
		isFirstHeartBeat = true;
	}

	/**
	 * The Comparable serves as a one-argument callback: WIFIUtil hands over the availability as
	 * the Boolean. The returned 0 carries no meaning here, and the result is only logged.
	 */
	private void checkNetWorkState(){
		LogMgr.d(">>>> checkNetWorkState start");
		WIFIUtil.isNetWorkAvailableOfGet(new Comparable<Boolean>() {
			@Override
			public int compareTo(@NonNull Boolean another) {
				LogMgr.d(">>>> checkNetWorkState another = "+another);
				return 0;
			}
		});
	}
	/**
	 * 成功连接响应的函数
	 * @param code 响应码
     * @param msg 消息
	 */
	public void onSuccess(int code, String msg) {  
		// Rearms the brain-D update check, so the next brain-D heartbeat starts the task manager.
		setCheckBrainDUpdate(true);
		// The SN request is skipped when APP_TYPE is APP_TYPE_3.
		if (GlobalConfig.APP_TYPE != GlobalConfig.APP_TYPE_3 ) {
			sendGetRobotSNCommd();
		}
		// Only queues the tasks; onKeepLive starts them.
		TaskUtils.AddTask(taskManager);

	}
	/**
	 * 连接失败执行的函数
	 * @param code 响应码
	 * @param msg 消息
	 */
	public void onFailure(int code, String msg) {

		LogMgr.d(">>>> BRAIND_HEARDBEAT_INDEX = "+GlobalConfig.BRAIND_HEARDBEAT_INDEX);
		isFirstHeartBeat = true;
		if (back != null){
			if(RobotClass.isBranDRobot(getType())){
				back.onFailure(code, msg);
			}else{
				back.onFailure(code, msg);
			}

		}
		// 断开连接停止播放
		if (robotLivePlayer!=null && robotLivePlayer.isStartPlay){
			robotLivePlayer.stop();
		}
		// After the reset, a later brain-D discontinue is not forwarded until
		// BRAIND_HEARDBEAT_INDEX is above zero again.
		GlobalConfig.BRAIND_HEARDBEAT_INDEX = 0;
		
	}
	/**
	 * 中断连接执行函数
	 * @param port 端口
	 */
	public void onDiscontinue(int port) {
		LogMgr.d(">>>> BRAIND_HEARDBEAT_INDEX = "+GlobalConfig.BRAIND_HEARDBEAT_INDEX);
		isFirstHeartBeat = true;
		if (back != null){
			// Brain-D types forward the discontinue only after at least one counted heartbeat;
			// other types always forward it. Example: a brain-D type with index 0 does not call
			// the callback, but the player is still stopped and the counter is set to 0.
			if(RobotClass.isBranDRobot(getConnectedRobotType())){
				if(GlobalConfig.BRAIND_HEARDBEAT_INDEX > 0){
					back.onDiscontinue(port);
				}
			}else {
				back.onDiscontinue(port);
			}

		}
		if (robotLivePlayer != null)
			robotLivePlayer.stop();
		
		GlobalConfig.BRAIND_HEARDBEAT_INDEX = 0;
	}
	/**
	 * 保持连接执行函数
	 * @param data 心跳数据
	 */
	public void onKeepLive(byte[] data) {  
		// Order matters: the first-heartbeat steps, including the callback's onSuccess, run before
		// the callback receives this keep-alive data.
		if(isFirstHeartBeat)
			onFirstHeartBeat();
		if (back != null)
			back.onKeepLive(data);
		// The type comes from the preference key_current_robot_type and is -1 when it was never
		// saved.
		int type = getConnectedRobotType();
		boolean isBrainD = RobotClass.isBranDRobot(type);
		// The flag is cleared before the tasks start, so they start once per onSuccess while
		// heartbeats keep arriving. This needs taskManager to have been set by init.
		if (isCheckBrainDUpdate && isBrainD) {
			/*只有脑D各类型HearBeat才去检查升级。*/
			setCheckBrainDUpdate(false);
			taskManager.startDoTask();
		}

	}

	/**
	 * 首次心跳回调函数*/
	private void onFirstHeartBeat() {
		saveConnectRobotInfo();
		closeLoadingDialog();
		if (null != back) {
			// The callback's onSuccess fires here, on the first heartbeat. The class's own
			// onSuccess only prepares tasks and the SN request.
			back.onSuccess(0, "10086建立连接");
		}
		notifyScratchSuccess(getConnectedRobotType());
		QTJni.SendSignal("result", "connected");
		// Cleared last, so if a step above throws, the next heartbeat runs the whole sequence
		// again.
		isFirstHeartBeat = false;
	}

	/**
	 * 关闭连接loading框
	 */
	public void closeLoadingDialog(){
		ActivityUtils.sendBroadCast(mContext, ActivityConfigs.BROADCAST_EVENT_SHOW_CONNECT_SUCCESS, null);
	}

	/**
	 * 通知Scratch连接成功
	 * @param type
     */
	private void notifyScratchSuccess(int type){
		// Sends only when ROBOT_IP is non-null and not blank; the payload is ROBOT_IP and the type
		// joined by a comma.
		if(GlobalConfig.ROBOT_IP!=null && !"".equals(GlobalConfig.ROBOT_IP.trim())){
			//通知scratch
			threeExtensionContext.Instance().NotifyFlash("ConnectSucess", GlobalConfig.ROBOT_IP+ ","+type);
		}
	}
	
	
	/**
	 * 设置robot类型
	 * @param type
     */
	public void setType(int type) {
		GlobalConfig.BRAIN_TYPE = type;
		// Type 0 marks the robot type as unset and is not saved. Any other value is saved under
		// "type", so a type saved earlier stays in preferences after setting 0.
		if (type == 0) {
			GlobalConfig.IS_SET_ROBOT_TYPE = false;
		} 
		else {
			GlobalConfig.IS_SET_ROBOT_TYPE = true;
			SharedPreferencesUtils.putInt(mContext, "type", GlobalConfig.BRAIN_TYPE);
		}
		LogMgr.d(">>>> setType type = " + type + " GlobalConfig.IS_SET_ROBOT_TYPE = " + GlobalConfig.IS_SET_ROBOT_TYPE);
	}
	

	/**
	 * 设置APP类型
	 * @param type
	 */
	public void setAppType(int type) {
		GlobalConfig.APP_TYPE = type;
		// saveConnectRobotInfo reads "app_type" back into GlobalConfig.
		SharedPreferencesUtils.putInt(mContext, "app_type", GlobalConfig.APP_TYPE);
	}


	/**
	 * 切换APP类型的方法，作用是在运行过程中先关闭一切然后重连
	 */
	public void switchAppType(int type){
		LogMgr.d("switchAppType--->"+type);
		// Order: save the new type, tear down through closeScan (which ends with IS_CANCEL_CONNECT
		// true), then reConnect sets it back to false and broadcasts the reconnect request.
		setAppType(type);
		closeScan();
		reConnect(mContext);
		LogMgr.d("switchAppType--完成->"+type);
	}

	/**
	 * 设置脑D标识位
	 * @param state
     */
	public void setOpsFlag(int state) {
		GlobalConfig.APP_OPS_STATE = state;
	}

	public void setAppVersion(String versionName){
		GlobalConfig.APP_VERSION = versionName;
		SharedPreferencesUtils.putString(mContext, "app_version", versionName);
	}
	
	/**
	 * 记录当前连接脑B类型。
	 * @param type
	 */
	public void setConnectedRobotType(int type){
		LogMgr.d("#### setConnectedRobotType type = "+type);
		// This saved type is what getConnectedRobotType returns. It is separate from
		// GlobalConfig.BRAIN_TYPE, which setType writes and getType reads.
		SharedPreferencesUtils.putInt(mContext, "key_current_robot_type", type);
		QTJni.SendSignal("result", "currentRobotType:"+type);
	}
	/**
	 * 获取当前连接的脑B类型
	 * @return
	 */
	public int getConnectedRobotType(){
		return SharedPreferencesUtils.getInt(mContext, "key_current_robot_type", -1);
	}
	
	/**
	 * 记录当前连接脑D版本
	 * @param version
	 */
	public void setConnectedBrainDVersion(String version){
		LogMgr.d("#### setConnectedBrainDVersion tyversionpe = "+version);
		SharedPreferencesUtils.putString(mContext, "key_conn_bain_d_version", version);
	}
	/**
	 * 获取当前连接的脑D版本
	 * @return
	 */
	public String getConnectedBrainDVersion(){
		return SharedPreferencesUtils.getString(mContext, "key_conn_bain_d_version", "");
	}
	/**
	 * 记录当前文件媒体版本*/
	public void setBrainDMediaVersion(String mediaVersion){
		LogMgr.d("#### setBrainDMediaVersion mMediaVersion = "+mediaVersion);
		// Kept only in memory, so it is null until this is called.
		this.mMediaVersion = mediaVersion;
	}
	/**
	 * 获取媒体文件版本*/
	public String getBrainDMediaVersion(Context context){
		LogMgr.d("#### getBrainDMediaVersion mMediaVersion = "+mMediaVersion);
		// Hands the in-memory value, possibly null, to ServiceCtrl.getJsonVersion along with the
		// given context.
		return ServiceCtrl.getJsonVersion(context,mMediaVersion);
	}
	/**
	 * 设置是否自动连接*/
	public void setAutoReconnect(boolean isReconnect){
		LogMgr.d("closeAllSocket开始 主动断开连接10 isReconnect"+isReconnect);
		// Only false writes IS_CANCEL_CONNECT; true leaves it unchanged. The choice is saved in
		// both cases.
		if(!isReconnect){
			/**
			 * 取消自动重连*/
			GlobalConfig.IS_CANCEL_CONNECT = true;
		}
		SharedPreferencesUtils.putBoolean(mContext, "key_is_auto_reconnect", isReconnect);
	}
	/**
	 * 获取是否自动连接*/
	public boolean isAutoReconnect(){
		return SharedPreferencesUtils.getBoolean(mContext, "key_is_auto_reconnect",false);
	}

	/**
	 * 获取脑B类型
	 * @return type
	 */
	public int getType() {
		// GlobalConfig.BRAIN_TYPE, set by setType, which can differ from the saved connected type.
		return GlobalConfig.BRAIN_TYPE;
	}
	/**
	 * 开始扫描QR连接
	 */
	public void startScan(int type, String versionByAPP,
                          ConnectStateChangeCallback callBack) {
		// IS_CANCEL_CONNECT ends up true on every path, including the early returns that show the
		// dialog.
		GlobalConfig.IS_CANCEL_CONNECT = true;
		LogMgr.d(">>>> BRAIND_HEARDBEAT_INDEX = "+GlobalConfig.BRAIND_HEARDBEAT_INDEX);
		// With no live keep-alive connection, every socket is closed and scanning goes on. With
		// one, the user is asked through a dialog and the method returns. The exception is a
		// brain-D type whose heartbeat counter is still 0: it falls through to scanning without
		// closing sockets.
		if(!TCPAsyncTask.getAsyncTask().getKeepLiveConnetState()){
			/**
			 * 如果不是处于长连接状态就断开所有的连接*/
			TCPAsyncTask.getAsyncTask().close();
			UDPAsyncTask.getAsyncTask().closeAllSocket();
			SendBroadcastThread.getBroadcastThread().closeAllSocket();
		}else{
			if(RobotClass.isBranDRobot(getType())){
				if(GlobalConfig.BRAIND_HEARDBEAT_INDEX > 0){
					setScanQRCallBack(callBack);
					showReconnectDialog(mContext, "R.string.is_break_connect", type,versionByAPP);
					return;
				}
			}else {
				setScanQRCallBack(callBack);
				showReconnectDialog(mContext, "R.string.is_break_connect", type,versionByAPP);
				return;
			}
		}
		LogMgr.d(">>>> getType() = "+getType()+"  isBranDRobot = "+RobotClass.isBranDRobot(getType()));
		// The branch uses getType (BRAIN_TYPE). F robots are only logged, and no callback is
		// registered for them.
		if(RobotClass.isBranDRobot(getType())){
			startScanBrainD(type, versionByAPP, callBack);
		}else if (RobotClass.isFRobot(getType())) {
			LogMgr.d("暂时不支持F1,F2机器人 ");
		} else {
			startScanActivity(type, versionByAPP, callBack);
		}
	}

	/**
	 * 非脑D、非F机器人的扫描逻辑
	 * @param type
	 * @param versionByAPP
	 * @param callBack
     */
	private void startScanActivity(int type ,String versionByAPP ,ConnectStateChangeCallback callBack){
		// The type argument is stored as the APP type here, not as the robot type.
		GlobalConfig.APP_TYPE = type;
		GlobalConfig.APP_VERSION = versionByAPP;
		GlobalConfig.IS_CARRY_OUT_OFF = false;
		SharedPreferencesUtils.putString(mContext, "app_version", GlobalConfig.APP_VERSION);
		Intent intent = new Intent();
		intent.setClass(mContext, BrainBSettingWifiActivity.class);
		intent.putExtra("activity_action", 1014);
		// Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is not an
		// Activity, such as an application or service context.
		if (!(mContext instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		mContext.startActivity(intent);
		// setScanQRCallBack ignores null, so a null callBack keeps the previous callback.
		setScanQRCallBack(callBack);
	}

	/**
	 * 脑D机器人扫描逻辑
	 * @param type
	 * @param versionByAPP
	 * @param callBack
     */
	private void startScanBrainD(int type ,String versionByAPP ,ConnectStateChangeCallback callBack){
		GlobalConfig.APP_TYPE = type;
		GlobalConfig.APP_VERSION = versionByAPP;
		GlobalConfig.IS_CARRY_OUT_OFF = false;
		SharedPreferencesUtils.putString(mContext, "app_version", GlobalConfig.APP_VERSION);
		Intent intent = new Intent(mContext, ScanC0Activity.class);
		if (!(mContext instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		Bundle bundle = new Bundle();
		bundle.putInt("activity_action", 1003);
		intent.putExtras(bundle);
		setScanQRCallBack(callBack);
		mContext.startActivity(intent);
	}

	/**
	 * 显示是否需要断开连接
	 */
	private void showReconnectDialog(Context context, String resMessageID,
                                     int type, String versionByAPP) { // 弹出是否要重新连接
    	// Any open DialogActivity is told to close, and the cancel flag is reset, before a new
    	// dialog is shown.
    	ActivityUtils.sendBroadCast(mContext, ActivityConfigs.BROADCAST_EVENT_KILL_DIALOGACTIVITY, null);
    	ActivityConfigs.isCancel = false;
		Intent intent = new Intent();
		intent.setClass(context, DialogActivity.class);
		Bundle b = new Bundle();
		b.putInt("type", 4);
		b.putString(ActivityConfigs.BUNDLE_KEY_MESSAGE, resMessageID);
		b.putString(ActivityConfigs.BUNDLE_KEY_APP_VERSION, versionByAPP);
		b.putInt(ActivityConfigs.BUNDLE_KEY_APP_TYPE, type);
		intent.putExtras(b);
        // NEW_TASK is added here in all cases; the other launches add it only for contexts that
        // are not Activities.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * 开始扫描QR连接
	 */
	public void startScan(int type, String versionByAPP) {
		// Reuses the callback registered last.
		startScan(type, versionByAPP, back);
	}

	/**
	 * 重新连接
	 */
	public void offLineConnect(Context context) {
		// Works like reConnect, but also rescans the files and sends the broadcast from a
		// background thread after 1 s, so the caller returns at once.
		mContext = context;
		// 扫描scratch目录下的文件
		Utils.reScanFile(mContext,"dalmelia/scratch/");
		LogMgr.d("进入前台重连");
		GlobalConfig.IS_CARRY_OUT_OFF = false;
		GlobalConfig.IS_CANCEL_CONNECT = false;
		Intent intent = new Intent();
		intent.setAction("send_offline_connect_message");
		final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
		Thread thread = new Thread(){
			@Override
			public void run() {
				try {
					// If the thread is interrupted, the wait ends early and the broadcast is still
					// sent.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				broadcastManager.sendBroadcast(intent);
			}
		
		};
		thread.start();
	}

	/**
	 * 切换APP类型后重新连接
	 * @param context
     */
	private void reConnect(Context context){
		mContext = context;
		LogMgr.d("切换app 类型，重新连接");
		GlobalConfig.IS_CARRY_OUT_OFF = false;
		GlobalConfig.IS_CANCEL_CONNECT = false;
		Intent intent = new Intent();
		intent.setAction("send_offline_connect_message");
		// LocalBroadcastManager delivers only to receivers registered in this process.
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
	/**
	 * 获取Robot的ip
	 */
	public String getRobotIP() {
		return GlobalConfig.ROBOT_IP;
	}

	public int getProgrammeRun() {
		return GlobalConfig.PROGRAMME_RUN;
	}

	public void setProgrammeRun(int isProgrammeRun) {
		GlobalConfig.PROGRAMME_RUN = isProgrammeRun;
	}

	/**
	 * 获取热点SSID
	 *
	 * @return 热点SSID
	 */
	public String getHotSpotSSID() {
		return SharedPreferencesUtils.getString(mContext, "hot_spot_ssid", "");
	}

	/**
	 * 关闭扫描QR连接
	 */
	public void closeScan() {
		// Order: the close message goes out while ROBOT_IP and the connected type are still set,
		// before the sockets are closed.
		GlobalConfig.IS_CARRY_OUT_OFF = false;
		GlobalConfig.IS_RECONNECT = false;
		sendCloseMsg();
		TCPAsyncTask.getAsyncTask().close();
		TCPAsyncTask.getAsyncTask().cancelKeepLiveListening();
		SendBroadcastThread.getBroadcastThread().closeAllSocketSyn(); // done here, so a reconnect that follows keeps its sockets
		DalmeliaService.service.inOffLine();
		VersionUpdator.getInstance(mContext).closeStm32UpdateDialog();
		// Set last; switchAppType relies on reConnect clearing it afterwards.
		GlobalConfig.IS_CANCEL_CONNECT = true;
	}
	
	/**
	 * 作用：向脑D机器人发送三次关闭消息。
	 */
	private void sendCloseMsg(){
		// Sends only for a brain-D connected type and a non-empty ROBOT_IP. The local IP bytes are
		// the payload.
		if(RobotClass.isBranDRobot(getConnectedRobotType()) && GlobalConfig.ROBOT_IP != null && !"".equals(GlobalConfig.ROBOT_IP)){
			byte[] localIp = Utils.getLocalIp();
			int i = 0;
			// Three sends with a 100 ms sleep after each one block the caller for about 300 ms.
			while(i < 3){
				LogMgr.d(">>>> sendCloseMsg time = "+i);
				UDPAsyncTask.getAsyncTask().sendOnceReceiveMore(
						GlobalConfig.ROBOT_IP, 
						GlobalConfig.UDP_CONTROL_PORT, 
						GlobalConfig.UDP_CONTROL_PORT, 
						localIp, 
						GlobalConfig.BRAIN_TYPE, 
						0, 
						64);
				i++;
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 作用：UDP协议发送到机器人上。
	 */
	  public void sendUdpMsg(int which, int type, byte[] data){
		  // Same three-send, 100 ms pattern as sendCloseMsg, but through sendOnceBroadcast, for
		  // any robot type, with the caller's data, which and type.
		  if(GlobalConfig.ROBOT_IP != null && !"".equals(GlobalConfig.ROBOT_IP)){
			  int i = 0;
			  while(i < 3){
				  LogMgr.d(">>>> sendUdpMsg time = "+(i+1));
				  UDPAsyncTask.getAsyncTask().sendOnceBroadcast(
						  GlobalConfig.ROBOT_IP, 
						  GlobalConfig.UDP_CONTROL_PORT, 
						  GlobalConfig.UDP_CONTROL_PORT, 
						  data, 
						  GlobalConfig.BRAIN_TYPE, 
						  which, 
						  type);
				  i++;
				  try {
					  Thread.sleep(100);
				  } catch (InterruptedException e) {
					  e.printStackTrace();
				  }
			  }
		  }
	  } 
	
	/**
	 * 关闭广播service
	 */
	public void closeService() {
		// Unbinds only when a context exists and it is not restricted.
		if (null != mContext && null != conn && !mContext.isRestricted()) {
			mContext.unbindService(conn);
		}
	}

	/**
	 * 连接状态变化监听
	 * @param callback
	 */
	public static void setScanQRCallBack(ConnectStateChangeCallback callback) {
		// A null argument is ignored, so the callback can be replaced but never cleared this way.
		if(callback != null)
			back = callback;
	}

	/**
	 * 对话框事件回调
	 */
	private DialogEventCallback mDialogEventCallback;

	/**
	 * 设置对话框事件回调
     * @param callback
     */
	public void setDialogEventCallback(DialogEventCallback callback)
	{
		// Goes through getAsyncTask, so it reads and writes the single shared instance.
		getAsyncTask().mDialogEventCallback = callback;
	}

	/**
	 * 获取对话框事件回调
	 * @return
     */
	public DialogEventCallback getDialogEventCallback()
	{
		return getAsyncTask().mDialogEventCallback;
	}
	
	/**
	 * 作用：判断是否有过连接记录。
	 * @return
	 */
	public boolean hasConnectRecord(){
		// Reads "ipName" with the current ROBOT_IP as the default, so when nothing is saved the
		// result follows ROBOT_IP: null or empty gives false.
		if(SharedPreferencesUtils.getString(mContext, "ipName", GlobalConfig.ROBOT_IP) == null 
				|| "".equals(SharedPreferencesUtils.getString(mContext, "ipName", GlobalConfig.ROBOT_IP)))
			return false;
		return true;
	}
	
	/**
	 * 作用：关闭升级对话框。
	 * @param event
	 */
	public void closeUpgradeDialog(String event){
		// Broadcasts whatever event name the caller gives, with no extras.
		ActivityUtils.sendBroadCast(mContext, event, null);
	}
	
	/**
	 * 作用：显示升级对话框。
	 */
	public void showUpgradeDialog(){
		Intent intent = new Intent(mContext, ScanC0Activity.class);
		if (!(mContext instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		Bundle bundle = new Bundle();
		bundle.putInt("activity_action", 1011);
		intent.putExtras(bundle);
		mContext.startActivity(intent);
	}
	
	/**
	 * 设置是否检查脑D的升级。
	 * @param flag
	 */
	public void setCheckBrainDUpdate(boolean flag){
		this.isCheckBrainDUpdate = flag;
	}

	/**
	 * 获取F系列升级包的路径
	 * @param type 机器人类型
	 * @param versionTarget 目标版本
	 * @return
	 */
	public String getFUpdatePath(int type,String versionTarget){
        // Needs versionUpdator to be set, either by init or by getVersionUpdator.
        return versionUpdator.getFUpdatePath(type,versionTarget);
    }

	/**
	 * 检查F12网络状态
	 */
	public void checkF12NetState(){
		// Needs esp, which init creates.
		if(!esp.isConnectWifi()){
			DialogFragmentUtils.startActivity(DialogFragmentConstants.FRAGMENT_WIFI_SETING_F12, mContext);
		}else{
			String ssid = esp.getWifiConnectedSsid();
			// A null SSID, or one without the "DrataFen_" prefix, is treated like having no WiFi,
			// and the WiFi setting dialog is opened.
			if(ssid==null || !ssid.startsWith("DrataFen_")){
				DialogFragmentUtils.startActivity(DialogFragmentConstants.FRAGMENT_WIFI_SETING_F12, mContext);
			}
		}
	}

	/**
	 * 作用：心跳连接成功后发送获取机器人SN编号的命令。
	 */
	public void sendGetRobotSNCommd(){
		/**
		 * 初始化SN*/
		GlobalConfig.ROBOT_SN = null;
		// ROBOT_SN is cleared on the caller's thread before the poll starts, so an SN left from an
		// earlier connection cannot end the loop early. The thread sends up to 10 requests 500 ms
		// apart (about 5 s) and stops as soon as ROBOT_SN is non-null.
		new Thread(){
			public void run() {
				try {
					// The request is sent with an empty payload.
					byte[] data = new byte[0];
					int count = 0 ;
					while(count < 10 ){
						if(GlobalConfig.ROBOT_SN != null){
							LogMgr.d(">>>> sendGetRobotSNCommd return robot sn = "+GlobalConfig.ROBOT_SN);
							return ;
						}
						UDPAsyncTask.getAsyncTask().sendOnceReceiveMore(
								GlobalConfig.ROBOT_IP,
								GlobalConfig.UDP_CONTROL_PORT,
								GlobalConfig.UDP_CONTROL_PORT,
								data,
								getConnectedRobotType(),
								17,
								15);
						Thread.sleep(500);
						count ++;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			};
		}.start();
	}

	public RobotLivePlayer getRobotLivePlayer() {
		return robotLivePlayer;
	}

	/**
	 * 获取下载的Json文件，只需要调用一个回调方法就行了由其去判断本地文件是否存在不存在就去下载在对比版本是否新
	 * @param getJsonFileInterface
     */
    public void getRobotJsonPath(final GetJsonFileInterface getJsonFileInterface) {
		// Reports failure at once when there is no keep-alive connection.
		if(!TCPAsyncTask.getAsyncTask().getKeepLiveConnetState()){
			/**
			 * 没有建立连接*/
			getJsonFileInterface.onFailure("没有建立连接");
			return;
		}
        String downloadDir = DownLoadPath.getJsonFile(mContext);//文件全路径名称
        // When the file exists locally, success is reported right away with its path. Otherwise
        // the network is checked, and when it is reachable ServiceUtils reports to the same
        // callback.
        if (!com.example.mylibrary.utils.FileUtils.isExists(downloadDir)) {
			WIFIUtil.isNetWorkAvailableOfGet(new Comparable<Boolean>() {
				@Override
				public int compareTo(@NonNull Boolean aBoolean) {
					if(!aBoolean){
						getJsonFileInterface.onFailure("网络不可达");
					}else{
						ServiceUtils.getServiceUpdateInfo(mContext,getJsonFileInterface);
					}
					return 0;
				}
			});
        } else  {
            getJsonFileInterface.onSuccess(downloadDir);
        }

    }

	/**
	 * 打开系统WiFi设置*/
	public void openWifiSettings(Context context){
		// A null argument falls back to mContext.
		if(context == null ){
			context = mContext ;
		}
		// The action string matches android.provider.Settings.ACTION_WIFI_SETTINGS.
		context.startActivity(new Intent("android.settings.WIFI_SETTINGS"));
	}

	public RobotMediaPlayer getRobotMediaPlayer() {
		return robotMediaPlayer;
	}

	public String getRobotSN() {
		return GlobalConfig.ROBOT_SN;
	}

    /**
     * 申请APK包的读写SD卡权限后调用
     * @param assetsDir
     */
	public void releaseFile2SdCard(final String assetsDir, String fileDir){
		// The target path is built on the caller's thread. The copy runs on a new thread, so the
		// method returns before the copy finishes.
		final String sdcardDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + fileDir;
        new Thread(){
            @Override
            public void run() {
                AssetsCopyer.releaseAssets(mContext, assetsDir, sdcardDir);
            };
        }.start();

    }

	/**
	 * 连接Robot成功后 将Robot信息保存下来*/
	public void saveConnectRobotInfo() {
		String address = GlobalConfig.ROBOT_IP;
		// The current ROBOT_IP is saved under "ipName", which hasConnectRecord reads, and
		// "version" is reset to -1.
		SharedPreferencesUtils.putString(mContext, "ipName", address);
		SharedPreferencesUtils.putInt(mContext, "version", -1);
		LogMgr.d("IP地址：" + address);

		// The globals are reloaded from preferences, so the app version saved by startScan or
		// setAppVersion becomes current. APP_TYPE keeps its current value when no "app_type" was
		// saved.
		GlobalConfig.APP_VERSION = SharedPreferencesUtils.getString(mContext, "app_version", "");
		GlobalConfig.APP_TYPE = SharedPreferencesUtils.getInt(mContext, "app_type", GlobalConfig.APP_TYPE);
		/**
		 * 重置编程运行状态
		 */
		ScanQRAsyncTask.getAsyncTask().setProgrammeRun(-1);
	}
}

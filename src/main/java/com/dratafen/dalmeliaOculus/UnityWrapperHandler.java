/*
 * Bridges a Unity game and the Android side. Unity calls the public Unity2Platform_* methods, and
 * replies go back through UnityPlayer.UnitySendMessage to the game object named in
 * mStrUnityGameObjName. Many calls only post a Message to the handler, so file sends, UDP control
 * data, scan start and close and version queries run one at a time on the handler's thread; other
 * calls reach ScanQRAsyncTask, TCPAsyncTask, VlcCtrl or LoginUtils directly. Init must run first,
 * because it stores the activity and context and builds the callback objects that later calls hand
 * to the network, player and RTSP layers. Incoming UDP and TCP data reaches Unity only after
 * Unity2Platform_InitScanLib has registered those callbacks.
 */
package com.dratafen.dalmeliaOculus;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.Window;

import com.dalmelia.apdemo.api.DalmeliaConnector;
import com.dalmelia.apdemo.api.RobotLivePlayer;
import com.dalmelia.apdemo.api.RobotMediaPlayer;
import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.async.UDPAsyncTask;
import com.dalmelia.apdemo.control.SendFileAsyncTask;
import com.dalmelia.apdemo.enums.MediaTypeEnum;
import com.dalmelia.apdemo.interfaced.ConnectStateChangeCallback;
import com.dalmelia.apdemo.interfaced.RobotPlayerListener;
import com.dalmelia.apdemo.interfaced.TCPResultCallback;
import com.dalmelia.apdemo.util.ActivityConfigs;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.Utils;
import com.dalmelia.learn.loginmodule.utils.LoginUtils;
import com.tordevia.vlc.ctrl.VlcCtrl;
import com.tordevia.vlc.doMain.VlcCallBack;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Locale;

/**
 * Holds no locks, so every field below is shared between calls that run directly on the caller's
 * thread and cases that run later on the handler's thread.
 */
public class UnityWrapperHandler {
	/**
	 * Set from UnityPlayer.currentActivity in Init, not from the MainActivity argument. It is used
	 * for package info, assets and the RTSP player.
	 */
	Context mContext;
	/**
	 * Used wherever the code needs an Activity: starting other apps, reading the window's content
	 * rectangle, removing the splash and the login helpers.
	 */
	MainActivity mActivity;
	RobotPlayerListener mRobotPlayerListener;
	/**
	 * Every UnitySendMessage call targets this name. It stays "root" until a MsgType_Init message
	 * replaces it, so replies sent before Unity2Platform_InitScanLib go to "root".
	 */
	String mStrUnityGameObjName = "root";
    /**
     * Passed to startScan when a MsgType_SaoMaOpen message runs. It is only changed by
     * Unity2Platform_SetRobotType and Unity2Platform_SwitchRobotAppType, and stays 0 until one of
     * them runs.
     */
    int appType = 0;

	/**
	 * These callback fields are built in Init and stay null until then, so any call that passes
	 * one of them before Init passes null.
	 */
	TCPResultCallback mTCPResultCallback;
	UDPAsyncTask.UDPResultCallback mUDPRecsultCallBack;
	ConnectStateChangeCallback mConnectStatecallback;
	SendFileAsyncTask.SendFileCallBack mSendFileResultCallback;
	VlcCallBack mVlcCallBack;
	/** Where Unity2Platform_RTSPScreenShot wants the captured picture; onCapture writes it there. */
	String mScreenShotPath;
	/**
	 * The 'what' codes that the Unity2Platform_* methods post and that handleMessage switches on.
	 * A code with no case falls to default and only reaches super.handleMessage.
	 */
	static final int MsgType_Instance = 1000;
	static final int MsgType_Init = 1001;
	static final int MsgType_SendFile = 1002;
	static final int MsgType_SaoMaOpen = 1003;
	static final int MsgType_SendData = 1008;
	static final int MsgType_Cls_Socket = 1009;
	static final int MsgType_GetStm32 = 1010;

	static final int MsgType_HideSplash = 1012;
	static final int MsgType_GetVersion = 1013;
	static final int MsgType_SendDataToBrainB = 1014;
	static final int MsgType_SendDataToBrainD = 1015;
	static final int MsgType_SendPlayRobotSound = 1016;
	static final int MsgType_SendStopRobotSound = 1017;
	
	static final int MsgType_SendDataToBrainBScratch = 1018;
	static final int MsgType_SendDataToBrainDScratch = 1019;

	/**
	 * The no-argument Handler constructor binds to the Looper of the thread that builds this
	 * object. Each case therefore runs there, in the order the messages were posted, and never at
	 * the same time as another case.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Renames the Unity target first, so the UDP and TCP callbacks registered next already
			// report to the new name.
			case MsgType_Init: {
				mStrUnityGameObjName = (String) msg.obj;
				Log.e("mStrUnityGameObjName", mStrUnityGameObjName);
				UDPAsyncTask.getAsyncTask().addUDPResultCallback(
						mUDPRecsultCallBack);
				TCPAsyncTask.getAsyncTask().addTcpListener(mTCPResultCallback);
			}
				break;
			// msg.arg1 carries fileType and msg.arg2 carries appType, and both calls take arg2
			// first. For example, SendFileToRobot(path, 4, 1) becomes sendFileMessage(1, 4, path,
			// ...), the same argument order that the BrainB case uses with fixed values.
			case MsgType_SendFile: {
				String filePath = (String) msg.obj;
				File file = new File (filePath);
                int type = ScanQRAsyncTask.getAsyncTask()
                        .getConnectedRobotType();
                Log.e("MsgType_SendFile,RobotType: ", type + "");
                // Robot types 12, 76 and 77 take the sendFile2BrainD path, which also needs the
                // bare file name. The same three types decide in onKeepLive whether STM version
                // and language messages are sent.
                if (type == 12 || type == 76 || type == 77
				) {
					TCPAsyncTask.getAsyncTask().sendFile2BrainD(msg.arg2,
							msg.arg1, filePath,file.getName(),
							mSendFileResultCallback);
                    }  else {
					TCPAsyncTask.getAsyncTask().sendFileMessage(msg.arg2,
							msg.arg1, filePath, mSendFileResultCallback);

				}
			}
				break;
			case MsgType_SaoMaOpen: {
				// Starts the scan with the appType field as last set, together with a fixed
				// version string. Connection results come back through mConnectStatecallback.
				ScanQRAsyncTask.getAsyncTask().startScan(appType, "1.1.0.1",
						mConnectStatecallback);
			}
				break;
			case MsgType_SendData: {
				byte[] data = (byte[]) msg.obj;
				// The same control port is given as both ports. Replies arrive on
				// mUDPRecsultCallBack, which forwards control-port packets as
				// Platform2Unity_OnReceiveDataSuccessIn9999, but only once InitScanLib has
				// registered it.
				UDPAsyncTask.getAsyncTask().sendOnceReceiveMore(
						GlobalConfig.ROBOT_IP, GlobalConfig.UDP_CONTROL_PORT, GlobalConfig.UDP_CONTROL_PORT, data);
			}
				break;
			case MsgType_Cls_Socket: {
				Log.e("lz", "Cls Socket");
				ScanQRAsyncTask.getAsyncTask().closeScan();
			}
				break;
			// Sends two separate replies. The STM32 version string goes to
			// Platform2Unity_OnGetStm32, and the brain version is concatenated with "" because
			// UnitySendMessage only carries strings.
			case MsgType_GetStm32: {
				Log.e("stm32", TCPAsyncTask.getAsyncTask().getSTM32Version());
				UnityPlayer
						.UnitySendMessage(
								mStrUnityGameObjName,
								"Platform2Unity_OnGetStm32",
								TCPAsyncTask.getAsyncTask().getSTM32Version());
				Log.e("stm32",
						"BrainVersion"
								+ TCPAsyncTask.getAsyncTask().getBrainVersion());

				UnityPlayer
						.UnitySendMessage(
								mStrUnityGameObjName,
								"Platform2Unity_OnGetBrainVersion",
								TCPAsyncTask.getAsyncTask().getBrainVersion()
										+ "");
			}
				break;
			case MsgType_HideSplash: {
				// The splash is removed before the user-center screen opens, so the splash view is
				// gone when the new screen starts.
				mActivity.RemoveViewSplash();
				Unity2Platform_GotoUserCenter();
			}
				break;
			case MsgType_GetVersion: {
				// Does the same lookup as Unity2Platform_GetPackVersionNum, but answers
				// asynchronously through Platform2Unity_returnPackVersionNum. If the lookup
				// throws, Unity receives no reply at all.
				try {
					Log.e("Unity2Platform_GetPackVersionNum",
							"Unity2Platform_GetPackVersionNum::");
					PackageManager pm = null;
					String pkName;
					String versionName;
					pkName = mContext.getPackageName();
					pm = mContext.getPackageManager();
					versionName = pm.getPackageInfo(pkName, 0).versionName;
					Log.e("Unity2Platform_GetPackVersionNum",
							"Unity2Platform_GetPackVersionNum::" + versionName);
					UnityPlayer.UnitySendMessage(mStrUnityGameObjName,
							"Platform2Unity_returnPackVersionNum", versionName);
				} catch (Exception ex) {
				}
			}
				break;
			// Uses the fixed pair (1, 4) in the same order as the SendFile case, that is appType 1
			// and fileType 4. The Scratch variant below differs only in passing 3 as the first
			// value.
			case MsgType_SendDataToBrainB: {
				String fileBinPath = (String) msg.obj;
				 Log.e("MsgType_SendDataToBrainB filePath:: ", fileBinPath);
				 
				 TCPAsyncTask.getAsyncTask().sendFileMessage(1, 4,
				 fileBinPath, mSendFileResultCallback);
			}
				break;
			case MsgType_SendDataToBrainBScratch: {
				 String fileBinPathScratch = (String) msg.obj;
				 Log.e("MsgType_SendDataToBrainB filePath:: ", fileBinPathScratch);
				 
				 TCPAsyncTask.getAsyncTask().sendFileMessage(3, 4,
				 fileBinPathScratch, mSendFileResultCallback);
			}
				break;
			// The name sent to the robot is the last path segment; for example "/x/y/prog.bin"
			// gives "prog.bin". The Scratch variant below passes 3 instead of 1.
			case MsgType_SendDataToBrainD: {
				String mfilePath = (String) msg.obj;
				File file = new File(mfilePath);
				 Log.e("MsgType_SendDataToBrainD mfilePath:: ", mfilePath);
				TCPAsyncTask.getAsyncTask().sendFile2BrainD(1, 4, mfilePath,
						file.getName(), mSendFileResultCallback);
			}
				break;
			case MsgType_SendDataToBrainDScratch: {
				 String mfilePathScratch = (String) msg.obj;
				 File fileScratch = new File(mfilePathScratch);
				 Log.e("MsgType_SendDataToBrainD mfilePath:: ", mfilePathScratch);
				TCPAsyncTask.getAsyncTask().sendFile2BrainD(3, 4, mfilePathScratch,
						fileScratch.getName(), mSendFileResultCallback);
			}
				break;
			case MsgType_SendPlayRobotSound: {
				String playPath = (String) msg.obj;
				// Plays through the live player obtained from ScanQRAsyncTask. This case sets no
				// listener on it.
				ScanQRAsyncTask.getAsyncTask().getRobotLivePlayer()
						.play(playPath);

			}
				break;
			case MsgType_SendStopRobotSound: {
				// There is no break after this block, so control falls into default, which only
				// breaks.
				ScanQRAsyncTask.getAsyncTask().getRobotLivePlayer().stop();
			}

			default:
				break;
			}

			// Runs for every message, handled or not, after the switch.
			super.handleMessage(msg);
		}
	};

	/**
	 * Must be called before any other method here. It builds all five callback objects, which do
	 * not depend on each other's order, and clears ActivityConfigs.isUpdateStm32.
	 */
	public void Init(MainActivity mainActivity) {
		mActivity = mainActivity;
		mContext = UnityPlayer.currentActivity;

		ActivityConfigs.isUpdateStm32 = false;

		InitSendFileResultCallBack();
		InitConnectStateCallBack();
		InitRecvDataCallBack();
		InitRTSPResultCallBack();
		InitRobotPlayerListener();
	}

	/**
	 * The array is handed over by reference, so changing it after this call but before the handler
	 * runs changes the bytes that are sent.
	 */
	public void Unity2Platform_SendData(byte[] data) {
		Message msg = new Message();
		msg.what = MsgType_SendData;
		msg.obj = data;
		Log.e("Unity2Platform_SendData", data.toString());
		handler.sendMessage(msg);

	}

	/**
	 * strValue becomes the Unity game object name for every later reply, and the same message
	 * registers the UDP and TCP receive callbacks.
	 */
	public void Unity2Platform_InitScanLib(String strValue) {
		Message msg = new Message();
		msg.what = MsgType_Init;
		msg.obj = strValue;
		handler.sendMessage(msg);
	}

	/**
	 * The appType parameter hides the field. It travels only in msg.arg2 and does not change the
	 * appType field used for scanning.
	 */
	public void Unity2Platform_SendFileToRobot(String filePath, int fileType,
			int appType) {
		Message msg = new Message();
		Log.e("Crobot", filePath);

		msg.what = MsgType_SendFile;
		msg.obj = filePath;
		msg.arg1 = fileType;
		msg.arg2 = appType;
		handler.sendMessage(msg);
	}

	/**
	 * The four BrainB and BrainD senders below differ only in message code. Each passes just a
	 * path, and the handler supplies the fixed numeric pair.
	 */
	public void Unity2Platform_SendBrainDData(String filePath) {
		Message msg = new Message();
		Log.e("Crobot", filePath);
		msg.what = MsgType_SendDataToBrainD;
		msg.obj = filePath;
		handler.sendMessage(msg);
	}

	public void Unity2Platform_SendBrainBData(String filePath) {
		Log.e("ReceiveData", "***********SendDataToBrainB");
		Message msg = new Message();
		Log.e("Crobot", filePath);
		msg.what = MsgType_SendDataToBrainB;
		msg.obj = filePath;
		handler.sendMessage(msg);
	}
	
	public void Unity2Platform_SendBrainDDataScratch(String filePath) {
		Message msg = new Message();
		Log.e("Crobot", filePath);
		msg.what = MsgType_SendDataToBrainDScratch;
		msg.obj = filePath;
		handler.sendMessage(msg);
	}

	public void Unity2Platform_SendBrainBDataScratch(String filePath) {
		Log.e("ReceiveData", "***********SendDataToBrainB");
		Message msg = new Message();
		Log.e("Crobot", filePath);
		msg.what = MsgType_SendDataToBrainBScratch;
		msg.obj = filePath;
		handler.sendMessage(msg);
	}
	
	
	/**
	 * Runs at once on the caller's thread, not through the handler, so it can reach a send that an
	 * earlier message already started.
	 */
	public void Unity2Platform_CancelSendFileToRobot() {
		Log.e("Crobot", "Unity2Platform_CancelSendFileToRobot");
		TCPAsyncTask.getAsyncTask().cancelSendFile(null);
	}

	public void Unity2Platform_PauseSendFileToRobot() {
		Log.e("Crobot", "Unity2Platform_PauseSendFileToRobot");
		TCPAsyncTask.getAsyncTask().pauseSendFile(null);
	}

	/**
	 * Attaches mRobotPlayerListener before play so that progress and file-missing events reach
	 * Unity. Progress is forwarded as Platform2Unity_OnDownloadFileProgress, and a missing file as
	 * result "0".
	 */
	public void Unity2Platform_SendMP3ToRobot(String filePath, int appType) {
		final RobotMediaPlayer robotMediaPlayer = ScanQRAsyncTask.getAsyncTask().getRobotMediaPlayer();
		robotMediaPlayer.setRobotPlayerListener (mRobotPlayerListener);
		robotMediaPlayer.play(MediaTypeEnum.MEDIA_AUDIO, "upload", filePath);
	}

	/**
	 * Pause and cancel both call stop on the media player, so Unity cannot resume from this side.
	 */
	public void Unity2Platform_PauseSendMP3FileToRobot() {
		 RobotMediaPlayer robotMediaPlayer = ScanQRAsyncTask.getAsyncTask().getRobotMediaPlayer();
		 robotMediaPlayer.stop();
	}
	
	
	public void Unity2Platform_CancelSendMP3FileToRobot() {
		 RobotMediaPlayer robotMediaPlayer = ScanQRAsyncTask.getAsyncTask().getRobotMediaPlayer();
		 robotMediaPlayer.stop();
	}

	/**
	 * Sets the same listener as the media player path, then streams the file through the live
	 * player instead of uploading it.
	 */
	public void Unity2Platform_SendMP3ToBrainDRobot(String filePath, int appType) {
		RobotLivePlayer robotLivePlayer = ScanQRAsyncTask.getAsyncTask().getRobotLivePlayer();
	         robotLivePlayer.setRobotPlayerListener(mRobotPlayerListener);
	         robotLivePlayer.play(filePath);
	}
	public void Unity2Platform_PauseSendMP3FileToBrainDRobot() {
		 RobotLivePlayer robotLivePlayer = ScanQRAsyncTask.getAsyncTask().getRobotLivePlayer();
		 robotLivePlayer.stop();
	}
	
	
	public void Unity2Platform_CancelSendMP3FileToBrainDRobot() {
		 RobotLivePlayer robotLivePlayer = ScanQRAsyncTask.getAsyncTask().getRobotLivePlayer();
		 robotLivePlayer.stop();
	}
	
	
	public void Unity2Platform_GetStm32VersionData() {
		Message msg = new Message();
		msg.what = MsgType_GetStm32;
		handler.sendMessage(msg);
	}

	public void Unity2Platform_HideSplash() {
		Log.e("Unity2Platform", "Unity2Platform_HideSplash");
		Message msg = new Message();
		msg.what = MsgType_HideSplash;
		handler.sendMessage(msg);
	}

	/**
	 * Unity is only answered when the language is "zh": "1" when the country is TW, "0" otherwise.
	 * For any other language no message is sent. Lowercasing the country lets "TW" match "tw".
	 */
	public void Unity2Platform_GetIsLanguageTW(String str) {
		Locale l = Locale.getDefault();
		String language = l.getLanguage();
		String country = l.getCountry().toLowerCase();
		if ("zh".equals(language)) {
			if ("tw".equals(country)) {
				UnityPlayer.UnitySendMessage(mStrUnityGameObjName,
						"IsLanguageTW", "1");
			} else {
				UnityPlayer.UnitySendMessage(mStrUnityGameObjName,
						"IsLanguageTW", "0");
			}
		}
	}

	public void Unity2Platform_CloseAllSocket() {
		Message msg = new Message();
		msg.what = MsgType_Cls_Socket;
		handler.sendMessage(msg);
	}

	public void Unity2Platform_StartScanning(String strValue) {
		Message msg = new Message();
		msg.what = MsgType_SaoMaOpen;
		msg.obj = strValue;
		handler.sendMessage(msg);
	}

	public void Unity2Platform_SetAutoReConnect(boolean ifReConn) {
		ScanQRAsyncTask.getAsyncTask().setAutoReconnect(ifReConn);
		Log.e("lz", "Unity2Platform_SetAutoReConnect");
	}

	public void Unity_GoToSUserCenter() {

	}

	public void Unity2Platform_QuitApplication() {
		// Ends the process at once with status 0, without going through the activity lifecycle.
		System.exit(0);
	}

	public void Unity2Platform_CloseHeartBeat() {
		TCPAsyncTask.getAsyncTask().cancelKeepLiveListening();
	}

	public void Unity2Platform_OpenHeartBeat() {
		TCPAsyncTask.getAsyncTask().recoverKeepLiveListening();
	}

	public void Unity2Platform_ScanLibEnterBackground(String str) {

	}

	/**
	 * Registers the connect callback statically before the offline connect starts, so results from
	 * that connect reach Unity.
	 */
	public void Unity2Platform_ScanLibEnterForward(String str) {
		ScanQRAsyncTask.setScanQRCallBack(mConnectStatecallback);
		ScanQRAsyncTask.getAsyncTask().offLineConnect(mContext);

	}

    /**
     *
     * @param robType 模型类型
     * @param appType   应用类型
     */
    public void Unity2Platform_SetRobotType(String robType, String appType) {

        // Both strings are parsed before ScanQRAsyncTask is touched. A non-numeric value throws
        // NumberFormatException to the caller and leaves the robot type, the app type and the
        // field unchanged.
        int nRobType = Integer.parseInt(robType);
		this.appType = Integer.parseInt(appType);
        ScanQRAsyncTask.getAsyncTask().setType(nRobType);
		ScanQRAsyncTask.getAsyncTask().setAppType(this.appType);
        ScanQRAsyncTask.setScanQRCallBack(mConnectStatecallback);
    }

    /**
     * 切换应用类型
     * @param robType 机器人类型
     * @param appType 应用类型
     */
	public void Unity2Platform_SwitchRobotAppType(String robType, String appType){

		// A non-numeric appType throws before the field or the scan task changes.
		this.appType = Integer.parseInt(appType);
		ScanQRAsyncTask.getAsyncTask().switchAppType(this.appType);
	}

	/**
	 * Returns true once startActivity returns. It returns false only if building the intent or
	 * starting it throws, for example when no installed app handles the URI.
	 */
	public boolean Unity2Platform_JumpToVirtualApp(String fileName) {
		boolean isAppExist = true;

		try

		{
			String ip = GlobalConfig.ROBOT_IP;
			int robotType = ScanQRAsyncTask.getAsyncTask().getType();

			// fileName and the robot IP are placed into the query string exactly as given.
			String action = "com.dalmelia.learn.mbrain://org.cocos.Oculus5/openwith?app=1"
					+ "&type="
					+ robotType + "&filename=" + fileName + "&ip=" + ip;

			Intent intent = new Intent(android.content.Intent.ACTION_VIEW,Uri.parse(action));
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("action", "org.cocos.Oculus5://");
			Log.e("Unity2Platform_JumpToVirtualApp",
					" Unity2Platform_JumpToVirtualApp robotType=:" + robotType
							+ "  filename:" + fileName + " ip:" + ip);
			mActivity.startActivity(intent);
		} catch (Exception e) {
			isAppExist = false;
		}
		return isAppExist;
	}

	public String Unity2Platform_GetPackGroupUrl() {
		// Returns a fixed directory path and checks nothing on disk.
		return "/sdcard/dalmelia/com.dalmelia.learn.Mbrain/";
	}

	/**
	 * Returns "" when the package lookup throws, so callers get an empty string, never null.
	 */
	public String Unity2Platform_GetPackVersionNum() {
		String versionName = "";
		try {
			String pkName = mContext.getPackageName();
			PackageManager pm = mContext.getPackageManager();
			versionName = pm.getPackageInfo(pkName, 0).versionName;
			Log.e("Unity2Platform_GetPackVersionNum",
					"Unity2Platform_GetPackVersionNum::" + versionName);
		} catch (Exception ex) {
		}

		return versionName;
	}

	/*
	 * 跳转到用户中心
	 */
	public void Unity2Platform_GotoUserCenter() {

		// The version argument is read synchronously through Unity2Platform_GetPackVersionNum, so
		// it is "" if that lookup fails.
		LoginUtils.gotoCenterActivity(mActivity, "1", "204",
				Unity2Platform_GetPackVersionNum());
	}

	public boolean Unity2Platform_IsUserLogin() {
		return LoginUtils.isUserLogin(mActivity);
	}

	public void Unity2Platform_SetOpsFlag() {
	}

	public void Unity2Platform_UpdateRobotInfo(String robotType) {
		// A null serial number only logs; nothing is uploaded, and Unity gets no message in either
		// case.
		String SN = DalmeliaConnector.getConnector().getRobotSN();
		if (SN == null) {
			Log.e("realize", "SN号码");
		} else {
            LoginUtils.uploadRobotInfo(mContext, robotType,
                    SN);

			Log.e("realize",
					"Unity2Platform_UpdateRobotInfo:" + robotType + ",SN:"
							+ SN);
		}

	}

	public void Unity2Platform_DisConnect() {
		Log.e("lz", "Unity_DisConnect");
		ScanQRAsyncTask.getAsyncTask().closeScan();
	}

	/**
	 * 拷贝文件(在assets文件夹下的文件)
	 * 
	 * @param assetsFilePath
	 *            相对路径 example: scripts/user_data.txt(assets
	 *            文件下面的路径关系),"下面的路径关系就是相对路径
	 * @param targetFileFullPath
	 *            目标文件完整路径,example:/user/user_data.txt(目标文件的路径包括文件的全名)
	 * @param isRplace
	 *            目标文件存在时是否覆盖
	 * @return 拷贝是否成功
	 */
	public boolean Unity2Platform_CopyFileFromAssets(String assetsFilePath,
			String targetFileFullPath, boolean isRplace) {
		Log.d("dake", "copyFileFromAssets path：" + assetsFilePath);

		boolean isSuccess = false;
		try {
			// The asset is opened before the target is deleted, so a missing asset throws and
			// leaves any existing target file in place.
			AssetManager assetManager = mContext.getAssets();
			InputStream assestsFileImputStream = assetManager
					.open(assetsFilePath);

			// With isRplace true the old target is deleted first, and the result depends only on
			// FileHelper.copyFile. Any IOException from opening the asset makes the method return
			// false.
			if (isRplace) {
				FileHelper.deleteFile(targetFileFullPath);
			}
			isSuccess = FileHelper.copyFile(assestsFileImputStream,
					targetFileFullPath);
		} catch (IOException e) {
			Log.d("dake", "copyFileFromAssets IOException-" + e.getMessage());
			e.printStackTrace();

		}

		return isSuccess;
	}

	// *************************************Listener****************************************//

	/**
	 * @Description:【发送文件回调】
	 */
	void InitSendFileResultCallBack() {
		// These replies report sends that go from the phone to the robot, despite the "Download"
		// method names on the Unity side.
		mSendFileResultCallback = new SendFileAsyncTask.SendFileCallBack() {

			@Override
			public void updateProgress(float progress) {
				// Progress is divided by 100 before it reaches Unity; for example 50 becomes
				// "0.5". onProgress in the robot-player listener sends its integer unscaled to the
				// same Unity method.
				Log.e("lz",
						"Platform2Unity_OnDownloadFileProgress:"
								+ (progress / 100));

				UnityPlayer.UnitySendMessage(mStrUnityGameObjName,
						"Platform2Unity_OnDownloadFileProgress",
						(progress / 100) + "");
			}

			@Override
			public void onSuccess(byte[] data) {
				Log.e("lz", "Success");
				UnityPlayer.UnitySendMessage(mStrUnityGameObjName,
						"Platform2Unity_OnDownloadFileResult", "1");
			}

			@Override
			public void onFailure(int errorNum, String errorInfo) {
				Log.e("lz", "Fail" + errorNum);
				UnityPlayer.UnitySendMessage(mStrUnityGameObjName,
						"Platform2Unity_OnDownloadFileResult", "0");
			}
		};
	}

	// 连接状态回调
	/**
	 * @Description:【连接回调】
	 */
	void InitConnectStateCallBack() {
		// Unity gets one of two strings on Platform2Unity_OnConnectResultCB: "Connect" on success,
		// "Disconnect" on both onFailure and onDiscontinue.
		mConnectStatecallback = new ConnectStateChangeCallback() {
			@Override
			public void onStartConnect() {

			}

			@Override
			public void onSuccess(int Type, String Msg) {
				Log.e("lz", "on connect :type:" + Type + "  string:" + Msg);
				Log.e("lz", "RobotIP:" + GlobalConfig.ROBOT_IP);
				// The IP message is sent before "Connect", so Unity has the robot address by the
				// time it sees the connected state.
				UnityPlayer.UnitySendMessage(mStrUnityGameObjName,
						"Platform2Unity_OnGetIp", GlobalConfig.ROBOT_IP);
				UnityPlayer.UnitySendMessage(mStrUnityGameObjName,
						"Platform2Unity_OnConnectResultCB", "Connect");
			}

			@Override
			public void onFailure(int Type, String Msg) {
				Log.e("lz",
						"onDiscontinue Type*******:"
								+ Type
								+ ",getKeepLiveConnetState:"
								+ TCPAsyncTask.getAsyncTask()
										.getKeepLiveConnetState());
				UnityPlayer.UnitySendMessage(mStrUnityGameObjName,
						"Platform2Unity_OnConnectResultCB", "Disconnect");
			}

			@Override
			public void onDiscontinue(int Type) {
				Log.e("lz", "onDiscontinue Type*******:" + Type);
				UnityPlayer.UnitySendMessage(mStrUnityGameObjName,
						"Platform2Unity_OnConnectResultCB", "Disconnect");
			}

			// Runs on every keep-alive packet. The brain version is forwarded only when it is
			// above 0, and the programme run state is forwarded every time.
			@Override
			public void onKeepLive(byte[] data) {
				Log.e("stm32",
						"Platform2Unity_BrainVersion"
								+ TCPAsyncTask.getAsyncTask().getBrainVersion());
				Log.e("stm32",
						"Platform2Unity_OnGetStm32"
								+ TCPAsyncTask.getAsyncTask().getSTM32Version());
				if (TCPAsyncTask.getAsyncTask().getBrainVersion() > 0) {

					UnityPlayer.UnitySendMessage(mStrUnityGameObjName,
							"Platform2Unity_OnGetBrainVersion",
							TCPAsyncTask.getAsyncTask().getBrainVersion() + "");

				}
				Log.e("stm32",
						"Platform2Unity_OnGetProgrammeRunState"
								+ TCPAsyncTask.getAsyncTask().getProgrammeRun(
										data));

				UnityPlayer.UnitySendMessage(mStrUnityGameObjName,
						"Platform2Unity_OnGetProgrammeRunState",
						TCPAsyncTask.getAsyncTask().getProgrammeRun(data) + "");
				// For robot types 12, 76 or 77 the STM version is sent as well, and a language
				// value taken from byte 4 of the packet.
				if ((ScanQRAsyncTask.getAsyncTask().getType() == 12)||
						ScanQRAsyncTask.getAsyncTask().getType() == 76 ||
						ScanQRAsyncTask.getAsyncTask().getType() == 77) {
					UnityPlayer
							.UnitySendMessage(
									mStrUnityGameObjName,
									"Platform2Unity_OnStmVersion",
									TCPAsyncTask.getAsyncTask()
											.getSTM32Version());
					// The length check keeps data[4] in range for short packets. Java bytes are
					// signed, so 0xFF reaches Unity as "-1".
					if (data.length >= 5) {
						/**
						 * brainD 语言版本
						 */
						UnityPlayer.UnitySendMessage(mStrUnityGameObjName,
								"Platform2Unity_OnStmLanguage", data[4] + "");
					}
				}
			}

		};
	}

	public void Unity2Platform_SkipToScratch() {

		// If no app handles the URI, startActivity throws and Unity receives
		// Platform2Unity_NoScratch with an empty string.
		try {
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
					Uri.parse("air.com.dratafen.DalmeliaScratchV2TM://"));
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			Log.e("Unity2Platform_SkipToScratch", " Unity2Platform_SkipToScratch");
			mActivity.startActivity(intent);
		} catch (Exception e) {
			UnityPlayer.UnitySendMessage(mStrUnityGameObjName,
					"Platform2Unity_NoScratch", "");
		}

	}

	public void Unity2Platform_SkipToChart() {
		// Built the same way as the Scratch jump; a failure is reported as Platform2Unity_NoChart.
		try {
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
					Uri.parse("org.qtproject.example.abilixchartforoculus://"));
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			Log.e("Unity2Platform_SkipToChart", " Unity2Platform_SkipToChart");
			mActivity.startActivity(intent);
		} catch (Exception e) {
			UnityPlayer.UnitySendMessage(mStrUnityGameObjName,
					"Platform2Unity_NoChart", "");
		}
	}
	
	
	public void Unity2Platform_OpenRTSP(){
		Log.e ("log", "Unity2Platform_OpenRTSP");
		// Opens the player with fixed defaults: no close button, no dragging, corners (0,0) and
		// (500,500), offsets 1 and 1.
		Unity2Platform_OpenRTSP(false, false, 0, 0, 500, 500,1,1);
	}

	/**
	 * Unity counts y upward from the bottom edge, and the window counts it downward from the top.
	 * For example, with a content height of 1080, leftUp (100,800) and rightDown (500,500) give x
	 * 100, y 280, width 400 and height 300.
	 */
	public void Unity2Platform_OpenRTSP(boolean isShowClose,boolean isDrag,int leftUpX,int leftUpY,int rightDownX,int rightDownY,int offX,int offY) {
		
		Log.e("RTSP ", "Unity2Platform_OpenRTSP::: " + String.valueOf(leftUpX));
		
		Rect outRect2 = new Rect();    
		 // The content view's drawing rectangle supplies the height used to flip y. That view must
		 // already be laid out for the height to be correct.
		 mActivity.getWindow().findViewById(Window.ID_ANDROID_CONTENT).getDrawingRect(outRect2);
		 int newX = leftUpX;
		 int newY = outRect2.height() - leftUpY;
		 int width = rightDownX - leftUpX;
		 int height = leftUpY - rightDownY;
		 Log.e("RTSP", "Unity2Platform_OpenRTSP::: " + newX + " " + newY + " " + width +" " + height);
		
		VlcCtrl.getInstance().startPlayRtsp(mContext,isShowClose,isDrag,mVlcCallBack,
				newX,newY,width,height,offX,offY);
	}
	
	/**
	 * onCapture below writes the captured frame to path as a PNG; no message goes to Unity.
	 */
	public void Unity2Platform_RTSPScreenShot(String path){//截屏
		// onCapture reads this field when the frame arrives, so a second call made before then
		// redirects the first capture to the newer path.
		mScreenShotPath = path;
		VlcCtrl.getInstance().startCapture();
	}

	/**
	 * Repeats the coordinate flip from Unity2Platform_OpenRTSP so a moved or resized Unity panel
	 * keeps the video window aligned. The log label is shared with that method.
	 */
	public void Unity2Platform_UpdateWindowOrientation(int leftUpX,int leftUpY,int rightDownX,int rightDownY){
		Rect outRect2 = new Rect();    
		 mActivity.getWindow().findViewById(Window.ID_ANDROID_CONTENT).getDrawingRect(outRect2);
		 int newX = leftUpX;
		 int newY = outRect2.height() - leftUpY;
		 int width = rightDownX - leftUpX;
		 int height = leftUpY - rightDownY;
		 Log.e("RTSP", "Unity2Platform_OpenRTSP::: " + newX + " " + newY + " " + width +" " + height);
		 
		VlcCtrl.getInstance().updateWindowOrientation(newX, newY, width, height);
	}
	public void SetWindowCanDrag(boolean canDrag)
	{
		
	}
	public void Unity2Platform_CloseRTSP() {
		VlcCtrl.getInstance().closeRtspWindow();
	}
	
	void InitRTSPResultCallBack(){
		// Every RTSP reply to Unity is "status,x,y". Only windowPosition sends real coordinates;
		// close, failure and succeed send 0,0.
		mVlcCallBack = new VlcCallBack() {
			
			@Override
			public void windowPosition(int x, int y) {
				Log.e("RTSP WindowPosition ", String.valueOf(x));
				UnityPlayer.UnitySendMessage(mStrUnityGameObjName,
						"Platform2Unity_OnRTSPInfoHandler", "success" + "," + x + "," + y + "");
			}
			
			@Override
			public void onCloseWindow() {
				UnityPlayer.UnitySendMessage(mStrUnityGameObjName,
						"Platform2Unity_OnRTSPInfoHandler", "close" + "," + 0 + "," + 0 + "");
			}
			
			@Override
			public void onCapture(String path,Bitmap bmp) {
				// Ignores its own path argument. try-with-resources closes the stream even if
				// compress fails, and an IOException is only printed.
				try (FileOutputStream out = new FileOutputStream(mScreenShotPath)) {
					// PNG is lossless, so the quality value of 100 has no effect on the output.
					bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void failure(String error) {
				Log.e("RTSP failure", error);
				UnityPlayer.UnitySendMessage(mStrUnityGameObjName,
						"Platform2Unity_OnRTSPInfoHandler", "failure"+ "," + 0 + "," + 0 + "");
			}
			
			@Override
			public void succeed() {
				Log.e("RTSP", "RTSP Success");
				UnityPlayer.UnitySendMessage(mStrUnityGameObjName,
						"Platform2Unity_OnRTSPInfoHandler", "success"+ "," + 0 + "," + 0 + "");
			}
			
		} ;
	}
	/**
	 * UDP packets are routed by the port they came from: the control port, the camera port and the
	 * display-window port each map to their own Unity method. Packets from any other port are only
	 * logged.
	 */
	void InitRecvDataCallBack() {
		// 接收UDP数据的回调
		mUDPRecsultCallBack = new UDPAsyncTask.UDPResultCallback() {

			@Override
			public void onSuccess(InetAddress remoteAddr, int remotePort,
					byte[] data) {
				Log.e("ReceiveData",
						"port" + remotePort + "data:"
								+ Utils.bytesToString(data, data.length));
				if (remotePort == GlobalConfig.UDP_CONTROL_PORT) {
					Log.e("ReceiveData",
							"Eclipase ***999999999999***========Receive");
					// Base64.DEFAULT adds line breaks to longer output, so the Unity side must
					// decode with a method that tolerates newlines.
					UnityPlayer.UnitySendMessage(mStrUnityGameObjName,
							"Platform2Unity_OnReceiveDataSuccessIn9999",
							Base64.encodeToString(data, android.util.Base64.DEFAULT));

				} else if (remotePort == GlobalConfig.UDP_PORT_TYPE_CAMERA) {
					UnityPlayer.UnitySendMessage(mStrUnityGameObjName,
							"Platform2Unity_OnReceiveDataSuccess40004",
							Base64.encodeToString(data, android.util.Base64.DEFAULT));
				}else if (remotePort == GlobalConfig.UDP_PORT_TYPE_DISPLAYWINDOW) {
					UnityPlayer.UnitySendMessage(mStrUnityGameObjName,
							"Platform2Unity_OnReceiveScreenDataSuccess8686",
							Base64.encodeToString(data, android.util.Base64.DEFAULT));
				}

			}

			@Override
			public void onFailure(String str) {
				Log.e("ReceiveData", str);

				UnityPlayer.UnitySendMessage(mStrUnityGameObjName,
						"Platform2Unity_OnReceiveDataFailed", str);

			}
		};
		// 接收TCP数据的回调
		mTCPResultCallback = new TCPResultCallback() {

			@Override
			public void onSuccess(byte[] data) {
				Log.e("ReceiveData",
						"tcp data:" + Utils.bytesToString(data, data.length));
				// TCP data goes to the same Unity method as UDP control-port packets, so Unity
				// cannot tell the transport apart by method name.
				UnityPlayer.UnitySendMessage(mStrUnityGameObjName,
						"Platform2Unity_OnReceiveDataSuccessIn9999",
						Base64.encodeToString(data, Base64.DEFAULT));
			}

			@Override
			public void onFailure(String msg) {
				Log.e("ReceiveData", msg);
				UnityPlayer.UnitySendMessage(mStrUnityGameObjName,
						"Platform2Unity_OnReceiveDataFailed", msg);
			}
		};
	}

    /**
     * Runs at once on the caller's thread and sends nothing back to Unity from here.
     */
    public void CheckStmVersion(){
        DalmeliaConnector.getConnector().checkBrainDVersion(DalmeliaConnector.getConnector().getConnectedRobotType(),
                TCPAsyncTask.getAsyncTask().getSTM32Version());
    }

    /**
     * Goes through the handler, unlike Unity2Platform_SendMP3ToBrainDRobot, so playback starts on
     * the handler's thread and sets no listener.
     */
    public void PlayMusic(String path){
        Message msg = new Message();
        msg.what = MsgType_SendPlayRobotSound;
        msg.obj = path;
        handler.sendMessage(msg);
    }
    void InitRobotPlayerListener(){
        // Only onFileNotExist and onProgress reach Unity. The other events, onError included, are
        // only logged, so a failed transfer gives Unity no result message.
        mRobotPlayerListener = new RobotPlayerListener() {
            @Override
            public void onStart(int i) {
                Log.e("RobotPlayer","RobotPlayer Start");
            }

            @Override
            public void onFileNotExist() {
                Log.e("RobotPlayer", "RobotPlayer FileNotExist");
                UnityPlayer.UnitySendMessage(mStrUnityGameObjName,
                        "Platform2Unity_OnDownloadFileResult", "0");
            }

            @Override
            public void onProgress(int i) {
                Log.e("RobotPlayer", "RobotPlayer progress:" + i);
                UnityPlayer.UnitySendMessage(mStrUnityGameObjName,
                        "Platform2Unity_OnDownloadFileProgress", i + "");
            }

            @Override
            public void onPause() {
                Log.e("RobotPlayer", "RobotPlayer Pause");
            }

            @Override
            public void onContinue() {
                Log.e("RobotPlayer", "RobotPlayer Continue");
            }

            @Override
            public void onStop() {
                Log.e("RobotPlayer", "RobotPlayer Stop");
            }

            @Override
            public void onEnd() {
                Log.e("RobotPlayer", "RobotPlayer End");
            }

            @Override
            public void onError(int i, String s) {
                Log.e("RobotPlayer", "RobotPlayer Error");
            }

            @Override
            public void onTransforStart() {
                Log.e("RobotPlayer", "RobotPlayer TransforStart");
            }

            @Override
            public void onTransforSuccess() {
                Log.e("RobotPlayer", "RobotPlayer TransforStart");
            }
        };
    }


    public void CancelPlayMusic(){
        // Queued behind any pending PlayMusic message, so a stop sent right after a play runs
        // after that play.
        Message msg = new Message();
        msg.what = MsgType_SendStopRobotSound;
        handler.sendMessage(msg);
    }

}

package com.dalmelia.apdemo.async;

import android.os.Handler;
import android.os.Looper;

import com.dalmelia.apdemo.control.ClientDataProcess;
import com.dalmelia.apdemo.control.FileThread;
import com.dalmelia.apdemo.control.MessageHandler;
import com.dalmelia.apdemo.control.MessageThread;
import com.dalmelia.apdemo.control.SendFileAsyncTask;
import com.dalmelia.apdemo.control.SendMessageAsyncTask;
import com.dalmelia.apdemo.data.DataProcess;
import com.dalmelia.apdemo.interfaced.TCPResultCallback;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.RobotClass;

import java.io.File;
import java.util.Timer;

/**
 * TCP hub of the robot link: the command / keep-alive channel (MessageThread to
 * GlobalConfig.ROBOT_IP:TCP_LONG_LINKS_PORT), the heartbeat, the heartbeat parsers that fill
 * GlobalConfig, and the file sending of SendFileAsyncTask.
 *
 * <pre>
 * Heartbeat request (app -> robot, on the command channel, every 2 s from the watchdog):
 *   cmd1 = 0x00, cmd2 by the connected robot type: brain D C class 0x06, M class 0x12,
 *   S class 0x22, other brain D (H, Q) 0x52, every other robot 0x04;
 *   payload [0] = GlobalConfig.APP_OPS_STATE (1 = app in silent state, 0 = normal).
 * Heartbeat reply (robot -> app): cmd1 = 0xA0, cmd2 = the same as the request; payload:
 *   [0-3]   brain (main board) version, int, big-endian    -> BRAIN_VERSION
 *   [4]     brain D language, unsigned byte                -> BRAIN_D_LANGUAGE (brain D)
 *   [5]     programme run: 0 stopped, 1 running            -> PROGRAMME_RUN
 *   [6-9]   STM32 version, one byte each, "a.b.c.d"        -> STM32_VERSION
 *   [10]    motor protection: 0 off, 1 on                  -> MOTOR_PROTECTION_STATE
 *   [11-14] media (json) version, int, big-endian, decimal -> BRAIN_JSON_VERSION (brain D)
 * The reply's robot type byte [4] is the robot's own type (a brain D type selects the brain D
 * path of ClientDataProcess). A shorter payload leaves the fields it does not reach unchanged.
 * </pre>
 */
public class TCPAsyncTask {

	private static TCPAsyncTask asyncTask;

	/** Brain D heartbeat timer; ClientDataProcess.closeBrainDTimer cancels or renews it. */
	public Timer brainDHeartBeatTimer;

	/** Receives connection progress texts (DalmeliaService.testLog). */
	public ConnectState connectState;

	private UpdateListening updateListening;

	/** Set before a command channel connects; cleared when UpdateListening has been told. */
	private volatile boolean isUpdatePending = false;

	private Handler mainHandler;

	public interface ConnectState {
		void updateData(String data);
	}

	/** Told once per command link, at its first heartbeat, to queue the update tasks. */
	public interface UpdateListening {
		void addUpdateTask();
	}

	public static synchronized TCPAsyncTask getAsyncTask() {
		if (asyncTask == null) {
			asyncTask = new TCPAsyncTask();
		}
		return asyncTask;
	}

	private TCPAsyncTask() {
	}

	/* ------------------------- link ------------------------- */

	/**
	 * true while the command channel is connected.
	 */
	public boolean getKeepLiveConnetState() {
		return MessageThread.isActive() && MessageHandler.isConnect;
	}

	/**
	 * Opens the command channel to GlobalConfig.ROBOT_IP when it is closed (on a worker thread; the
	 * listeners of MessageHandler hear of the result); when it is open, sends a heartbeat.
	 */
	public void sendKeepLiveConfirmMessage() {
		if (MessageThread.isOpen()) {
			sendKeepLiveMessage();
			return;
		}
		final String ip = GlobalConfig.ROBOT_IP;
		LogMgr.d(">>>> sendKeepLiveConfirmMessage connect " + ip);
		SendMessageAsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				new MessageThread(ip).buildConnect();
			}
		});
	}

	/**
	 * Sends one heartbeat frame on the command channel (ctx01); nothing when it is not connected.
	 */
	public void sendKeepLiveMessage() {
		int type = ScanQRAsyncTask.getAsyncTask().getConnectedRobotType();
		if (type < 0) {
			type = GlobalConfig.BRAIN_TYPE;
		}
		byte[] payload = new byte[] { (byte) GlobalConfig.APP_OPS_STATE };
		byte[] frame = DataProcess.buildProtocol((byte) type, (byte) 0x00, getHeartBeatCmd(type), payload);
		LogMgr.d(">>>> sendKeepLiveMessage type = " + type);
		ClientDataProcess.getDataProcess().sendMsg(frame, null);
	}

	private byte getHeartBeatCmd(int type) {
		if (RobotClass.isCBranDRobot(type)) {
			return 0x06;
		} else if (RobotClass.isMBranDRobot(type)) {
			return 0x12;
		} else if (RobotClass.isSBranDRobot(type)) {
			return 0x22;
		} else if (RobotClass.isBranDRobot(type)) {
			return 0x52;
		}
		return 0x04;
	}

	/**
	 * Closes the command and the file channel; the handlers report the drop.
	 */
	public void close() {
		LogMgr.d(">>>> TCPAsyncTask close");
		MessageThread.closeChannel();
		FileThread.closeChannel();
	}

	/**
	 * Closes both channels and opens the command channel again, on the worker thread.
	 */
	public void closeAndReconnect() {
		LogMgr.d(">>>> TCPAsyncTask closeAndReconnect");
		SendMessageAsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				close();
				new MessageThread(GlobalConfig.ROBOT_IP).buildConnect();
			}
		});
	}

	/**
	 * Stops heartbeat sending and the heartbeat timeout (while a file goes over ctx01, a
	 * reconnect, a firmware update).
	 */
	public void cancelKeepLiveListening() {
		GlobalConfig.IS_CANCEL_KEEP_LIVE = true;
	}

	/**
	 * Resumes heartbeats. The timeout counts from now, not from the last heartbeat before the
	 * pause.
	 */
	public void recoverKeepLiveListening() {
		GlobalConfig.IS_CANCEL_KEEP_LIVE = false;
		ClientDataProcess.getDataProcess().setLastReceiveHeartTime(System.currentTimeMillis());
	}

	public void addTcpListener(TCPResultCallback callback) {
		ClientDataProcess.getDataProcess().addCommonTcpListener(callback);
	}

	public void setUpdateListening(UpdateListening listening) {
		updateListening = listening;
	}

	/**
	 * Called by MessageThread before a command channel connects. The listener of the last link is
	 * dropped: this link's own (set by ScanQRAsyncTask.onSuccess, which first resets the STM32
	 * version) is told at the first heartbeat after it, so the tasks see the robot's version.
	 */
	public void onLinkUp() {
		updateListening = null;
		isUpdatePending = true;
	}

	/**
	 * At the first heartbeat of a link (once a listener is set), tells UpdateListening on the main
	 * thread, after the whole heartbeat has been parsed.
	 */
	private void notifyUpdateListening() {
		final UpdateListening listening = updateListening;
		if (isUpdatePending && listening != null) {
			isUpdatePending = false;
			if (mainHandler == null) {
				mainHandler = new Handler(Looper.getMainLooper());
			}
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					listening.addUpdateTask();
				}
			});
		}
	}

	/* ------------------------- heartbeat payload ------------------------- */

	public int getProgrammeRun(byte[] data) {
		if (data != null && data.length > 5) {
			GlobalConfig.PROGRAMME_RUN = data[5] & 0xFF;
		}
		return GlobalConfig.PROGRAMME_RUN;
	}

	public int getBrainVersion(byte[] data) {
		if (data != null && data.length >= 4) {
			GlobalConfig.BRAIN_VERSION = DataProcess.byteToInt4(data, 0);
		}
		return GlobalConfig.BRAIN_VERSION;
	}

	public int getBrainVersion() {
		return GlobalConfig.BRAIN_VERSION;
	}

	public String getSTM32Version(byte[] data) {
		if (data != null && data.length >= 10) {
			GlobalConfig.STM32_VERSION = DataProcess.byte4ToVersionFomart(new byte[] { data[6], data[7], data[8], data[9] });
		}
		notifyUpdateListening();
		return GlobalConfig.STM32_VERSION;
	}

	public String getSTM32Version() {
		return GlobalConfig.STM32_VERSION;
	}

	public int getMotorProtectionState(byte[] data) {
		if (data != null && data.length > 10) {
			GlobalConfig.MOTOR_PROTECTION_STATE = data[10] & 0xFF;
		}
		return GlobalConfig.MOTOR_PROTECTION_STATE;
	}

	/**
	 * Brain D part of the heartbeat: the robot's language.
	 */
	public void processHeartBeat(byte[] data) {
		if (data != null && data.length > 4) {
			GlobalConfig.BRAIN_D_LANGUAGE = data[4] & 0xFF;
		}
	}

	/**
	 * Brain D media (json) version, kept as a decimal string and passed on as the media version.
	 */
	public String getBrainJsonVersion(byte[] data) {
		if (data != null && data.length >= 15) {
			GlobalConfig.BRAIN_JSON_VERSION = String.valueOf(DataProcess.byteToInt4(data, 11));
			ScanQRAsyncTask.getAsyncTask().setBrainDMediaVersion(GlobalConfig.BRAIN_JSON_VERSION);
		}
		return GlobalConfig.BRAIN_JSON_VERSION;
	}

	/* ------------------------- files (SendFileAsyncTask) ------------------------- */

	private SendFileAsyncTask getSendFileTask() {
		SendFileAsyncTask task = SendFileAsyncTask.getAsyncTask();
		task.init();
		return task;
	}

	public void setSendFileCallback(SendFileAsyncTask.SendFileCallBack callBack) {
		getSendFileTask().setSendFileCallback(callBack);
	}

	/**
	 * Sends a file over the command channel to a brain D / C0 robot.
	 */
	public void sendFile2BrainD(int appType, int fileType, String filePath, String fileName,
			SendFileAsyncTask.SendFileCallBack callBack) {
		getSendFileTask().sendFile2C0(appType, fileType, filePath, fileName, false, callBack);
	}

	/**
	 * Sends a file over the file channel; the name sent is the file's own.
	 */
	public void sendFileMessage(int type, int fileForm, String filePath,
			SendFileAsyncTask.SendFileCallBack callBack) {
		getSendFileTask().sendFile(type, fileForm, filePath, new File(filePath).getName(), false, callBack);
	}

	public void checkBrianDFileExsit(int type, int fileForm, String filePath, String fileName,
			SendFileAsyncTask.SendFileCallBack callBack) {
		getSendFileTask().checkBrainDFileExist(type, fileForm, filePath, fileName, callBack);
	}

	public void cancelSendFile(TCPResultCallback callback) {
		getSendFileTask().cancelSendFile(callback);
	}

	public void pauseSendFile(TCPResultCallback callback) {
		getSendFileTask().pauseSendFile(callback);
	}
}

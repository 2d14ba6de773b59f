/*
 * Routes robot frames between Netty channels and registered callbacks, and runs a heartbeat
 * watchdog over the connection. Outgoing bytes go out on ctx01 or ctx02. Incoming frames arrive
 * through messageData, fileData or the UDP callback, and DataProcess.dataVerify checks each one. A
 * verified frame goes either to the latest message callback plus every common listener, or to the
 * three file callbacks. Heartbeat replies push program, version and motor state into TCPAsyncTask
 * and stamp lastReceiveHeartTime. startTimer then checks every two seconds that a reply came
 * within keepLiveTimeout seconds, and closes the connection if none did.
 */
package com.dalmelia.apdemo.control;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.async.UDPAsyncTask;
import com.dalmelia.apdemo.data.DataProcess;
import com.dalmelia.apdemo.interfaced.TCPResultCallback;
import com.dalmelia.apdemo.qt.QTJni;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.RobotClass;
import com.dalmelia.apdemo.util.Utils;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ClientDataProcess {

	/*
	 * Recv and Send Buffer
	 */
	public static ChannelHandlerContext ctx01;// 普通命令
	public static ChannelHandlerContext ctx02;// 文件传输命令

	/**
	 * Created by startTimer and cancelled and nulled by closeTimer, because a cancelled
	 * java.util.Timer cannot schedule again; the next startTimer builds a fresh one.
	 */
	private Timer timer = null;

	/**
	 * Created eagerly at class load, so the constructor registers the UDP callback exactly once
	 * for the single shared instance.
	 */
	private static ClientDataProcess dataProcess = new ClientDataProcess();

	/**
	 * Holds only the callback of the most recent sendMsg; each call replaces it, so an earlier
	 * caller stops receiving replies.
	 */
	private TCPResultCallback callbackMessage;
	/**
	 * These three slots are filled by setCallback according to the command bytes of the frame
	 * being sent.
	 */
	private TCPResultCallback callbackFile;
	private TCPResultCallback callbackCancelFile;
	private TCPResultCallback callbackPauseFile;
	private TimerTask timerTask = null;
    /** 当前心跳超时时间（秒） **/
	private int keepLiveTimeout;
	/**
	 * Default loaded by startTimer; with two-second ticks, the watchdog disconnects on the first
	 * tick that finds more than 8000 ms since the last heartbeat.
	 */
	public static final int KEEP_LIVE_TIMEOUT = 8;
	/** 上一次心跳的时间 **/
	private long lastReceiveHeartTime;
	/**
	 * Single listener told whether Netty finished writing a file frame, not whether the robot
	 * answered it.
	 */
	private SendMessageSuccess messageSuccess;

	/**
	 * Reads bytes 4 to 6, so a datagram needs at least seven bytes; byte 4 selects the robot
	 * family and bytes 5 and 6 the command, and frames matching neither branch are dropped.
	 */
	private UDPAsyncTask.UDPResultCallback udpHeartBeatResultCallback = new UDPAsyncTask.UDPResultCallback() {
		@Override
		public void onSuccess(InetAddress address, int port, byte[] result) {

			LogMgr.d(">>>> BrainD UDP Resp  data = " + Utils.bytesToString(result, 20));

			if (RobotClass.isBranDRobot(result[4])) {
				if (Utils.isBrainDHeartBeatRes(result[5], result[6])) {
					GlobalConfig.BRAIND_HEARDBEAT_INDEX++;
					analyzeMessageData(result);
				} else if (Utils.isFileTranstorResp(result[5], result[6])) {
					analyzeFileData(result);
				}
			}
		}

		@Override
		public void onFailure(String message) {
		}
	};
	
	/**
	 * Listeners here get every verified message frame, in addition to callbackMessage, and are not
	 * tied to any particular send.
	 */
	private List<TCPResultCallback> commonCallBackList = new ArrayList<TCPResultCallback>();
	
	private ClientDataProcess() {
		UDPAsyncTask.getAsyncTask().addUDPResultCallback(udpHeartBeatResultCallback);

	}

	/**
	 * Reports only the outcome of the channel write, as fired from sendFileCtx.
	 */
	public interface SendMessageSuccess {
		void onSendMessageSuccess();
		void onSendMessageFailure();
	}

	public int getKeepLiveTimeout() {
		return keepLiveTimeout;
	}

	public void setKeepLiveTimeout(int keepLiveTimeout) {
		this.keepLiveTimeout = keepLiveTimeout;
	}

	public long getLastReceiveHeartTime() {
		return lastReceiveHeartTime;
	}

	public void setLastReceiveHeartTime(long lastReceiveHeartTime) {
		this.lastReceiveHeartTime = lastReceiveHeartTime;
	}

	public void setCtx01(ChannelHandlerContext ctx01) {
		ClientDataProcess.ctx01 = ctx01;
	}

	public void setCtx02(ChannelHandlerContext ctx02) {
		ClientDataProcess.ctx02 = ctx02;
	}

	public static ClientDataProcess getDataProcess() {
		return dataProcess;
	}

	/**
	 * Send Message
	 * 
	 * @param send
	 */
	private void sendMsgCtx(byte[] send, ChannelHandlerContext ctx) {

		Channel currentChannel = ctx.channel();

		// The buffer comes from the channel's allocator and is sized exactly to the frame; Netty
		// releases it once the write is done.
		ByteBuf encoded = currentChannel.alloc().buffer(send.length);
		encoded.writeBytes(send);

		// write only queues the buffer; the flush below actually sends it.
		currentChannel.write(encoded);
		currentChannel.flush();
	}

	private void sendFileCtx(byte[] send, ChannelHandlerContext ctx) {
		Channel currentChannel = ctx.channel();
		ByteBuf encoded = currentChannel.alloc().buffer(send.length);
		encoded.writeBytes(send);

		ChannelFuture channelFuture = currentChannel.write(encoded);
		// Runs once the write finishes and passes success or failure on to messageSuccess, if one
		// is set.
		channelFuture.addListener(new GenericFutureListener<Future<? super Void>>() {
			@Override
			public void operationComplete(Future<? super Void> future) throws Exception {
				if (future.isSuccess()) {
					LogMgr.d(">>>> sendFileMsg operationComplete success");
					if(messageSuccess != null){
						messageSuccess.onSendMessageSuccess();
					}
				} else {
					LogMgr.d(">>>> sendFileMsg operationComplete failure");
					if(messageSuccess != null){
						messageSuccess.onSendMessageFailure();
					}
				}
			}
		});
		currentChannel.flush();
		
	}

	/**
	 * 添加普通命令无心跳的校验方式callBack、这类callBack服从于
	 * sendMsg方法  
	 * @param callback
	 */
	public void addCommonTcpListener(TCPResultCallback callback) {
		// A null callback is ignored, and so is a listener that is already present, so one
		// registered twice is still notified once.
		if(callback != null){
			if(commonCallBackList == null){
				commonCallBackList = new ArrayList<TCPResultCallback>();
			}
			if(!commonCallBackList.contains(callback)){
				commonCallBackList.add(callback);
			}
		}
		
	}
	
	public void removeCommonListener(TCPResultCallback callback){
		if(commonCallBackList != null ){
			commonCallBackList.remove(callback);
		}
	}

	/**
	 * Does nothing when ctx01 is null, so the callback is never invoked while disconnected;
	 * otherwise the callback is stored before sending so the reply reaches it.
	 */
	public void sendMsg(byte[] send, TCPResultCallback callback) {

		if (ctx01 != null && ctx01.channel() != null) {
			try {
				callbackMessage = callback;
				sendMsgCtx(send, ctx01);
			} catch (Exception ex) {
				LogMgr.e("sendMsg 40001出错了" + ex);
			}
		}
	}

	/**
	 * Same as sendMsg but on ctx02, with the callback slot picked by setCallback.
	 */
	public void sendFileMsg(byte[] send, TCPResultCallback callback) {
		if (ctx02 != null && ctx02.channel() != null) {
			try {
				setCallback(send, callback);
				sendFileCtx(send, ctx02);
			} catch (Exception ex) {
				LogMgr.e("sendMsg 40001出错了" + ex);
			}
		}
	}

	/**
	 * Sends a file command over the command channel ctx01; replies reach the file callbacks when
	 * messageData sees a BrainD frame that is not a heartbeat.
	 */
	public void sendFileByHeartBeat(byte[] send, TCPResultCallback callback) {
		if (ctx01 != null && ctx01.channel() != null) {
			try {
				setCallback(send, callback);
				sendFileCtx(send, ctx01);
			} catch (Exception ex) {
				LogMgr.e("sendMsg 40001出错了" + ex);
			}
		}
	}

	/**
	 * Picks the slot from bytes 5 and 6: 0x01,0x02 goes to cancel, 0x01,0x07 to pause (for example
	 * send[6] = 0x07 sets callbackPauseFile), and anything else to file. A null callback leaves
	 * the slot's previous value in place.
	 */
	private void setCallback(byte[] send, TCPResultCallback callback) {
		if (send != null && send[5] == (byte) 0x01 && send[6] == (byte) 0x02) {
			if (callback != null) {
				callbackCancelFile = callback;
			}
		} else if (send != null && send[5] == (byte) 0x01 && send[6] == (byte) 0x07) {
			if (callback != null) {
				callbackPauseFile = callback;
			}
		} else {
			if (callback != null) {
				callbackFile = callback;
			}
		}
	}

	/**
	 * Entry point for TCP frames: BrainD heartbeat replies take the message path and other BrainD
	 * frames the file path, while frames from other robot families always take the message path.
	 */
	public void messageData(byte[] recv) {

		if (RobotClass.isBranDRobot(recv[4])) {
			if (Utils.isBrainDHeartBeatRes(recv[5], recv[6])) {
				GlobalConfig.BRAIND_HEARDBEAT_INDEX++;
				analyzeMessageData(recv);
			} else {
				analyzeFileData(recv);
			}
		} else {
			analyzeMessageData(recv);
		}

	}

	/**
	 * Drops the frame while MessageHandler reports no connection; otherwise a failed verification
	 * reports failure to every message listener and a verified frame reports success.
	 */
	public void analyzeMessageData(byte[] buff) {

		LogMgr.d("analyzeMessageData:" + Utils.bytesToString(buff, buff.length));
		LogMgr.d("analyzeMessageData :   isConnect" + MessageHandler.isConnect + "IS_CANCEL_CONNECT" + GlobalConfig.IS_CANCEL_CONNECT);
		if (MessageHandler.isConnect == false) {
			LogMgr.d("message data:1udp 已经断开");
			return;
		} else {
			byte[] data = DataProcess.dataVerify(buff, buff.length);
			if (data == null) {
				if (callbackMessage != null) {
					callbackMessage.onFailure("data is null");
				}
				// Adding or removing a common listener from inside a callback would change this
				// list while it is being iterated.
				for(TCPResultCallback callback : commonCallBackList){
					callback.onFailure("data is null");
				}
				return;
			} else {
				// A model mismatch is only logged; the frame is still processed.
				if (GlobalConfig.BRAIN_TYPE != 0 && data[4] != GlobalConfig.BRAIN_TYPE) {
					LogMgr.d("analyzeFrame cmd 用户设置机器人型号:" + GlobalConfig.BRAIN_TYPE);
					LogMgr.d("analyzeFrame cmd 当前连接机器人型号:" + data[4]);
				}

				// Heartbeat state is updated before any listener sees the frame, and heartbeat
				// frames also reach the listeners.
				getProgrammeStyle(data);
				
				if (callbackMessage != null) {
					callbackMessage.onSuccess(data);
				}
				for(TCPResultCallback callback : commonCallBackList){
					callback.onSuccess(data);
				}
			}

		}
	}

	public void fileData(byte[] recv) {
		analyzeFileData(recv);
	}

	/**
	 * Every non-null file slot receives each verified frame, and slots are never cleared here, so
	 * a callback keeps firing until it is replaced.
	 */
	public void analyzeFileData(byte[] buff) {
		LogMgr.d("file data:" + Utils.bytesToString(buff, buff.length));

		byte[] data = DataProcess.dataVerify(buff, buff.length);
		if (data == null) {
			if (callbackFile != null) {
				callbackFile.onFailure("data is null");
			}

			if (callbackCancelFile != null) {
				callbackCancelFile.onFailure("data is null");
			}

			if (callbackPauseFile != null) {
				callbackPauseFile.onFailure("data is null");
			}
			return;
		} else {
			if (callbackFile != null) {
				callbackFile.onSuccess(data);
			}
			if (callbackCancelFile != null) {
				callbackCancelFile.onSuccess(data);
			}

			if (callbackPauseFile != null) {
				callbackPauseFile.onSuccess(data);
			}
		}
	}

	/**
	 * Command bytes outside the listed heartbeat replies leave all state untouched.
	 */
	private void getProgrammeStyle(byte[] data) {
		LogMgr.d("接收心跳：" + Utils.bytesToString(data, data.length));

		// -96 is (byte) 0xA0. Command 4 takes the general heartbeat path; 6, 18 (0x12), 0x22 and
		// 0x52 take the BrainD path. Keep this set in step with MessageHandler.isHeartBeatResp.
		if (data[5] == -96 && data[6] == 4) {
			processHeartBeatResp(data);
		} else if (data[5] == -96 && data[6] == 6) {
			processBrainDHeartBeatResp(data);
		}else if (data[5] == -96 && data[6] == 18) {
			processBrainDHeartBeatResp(data);
		}else if (data[5] == -96 && data[6] == 0x22) {
			processBrainDHeartBeatResp(data);
		}else if (data[5] == -96 && data[6] == 0x52) {
			processBrainDHeartBeatResp(data);
		}
	}

	private void processHeartBeatResp(byte[] data) {
		if (GlobalConfig.IS_CANCEL_KEEP_LIVE) {
			LogMgr.d(">>>> 取消心跳，不再接受心跳");
		} else {
			LogMgr.d(">>>> processHeartBeatResp");

			// A reply from a different model switches the connected robot type to the one reported
			// in byte 4.
			if (GlobalConfig.BRAIN_TYPE != data[4]) {
				LogMgr.d("子类型：" + data[4]);
				LogMgr.d(">>>> resetRobotType setType = " + data[4]);
				ScanQRAsyncTask.getAsyncTask().setConnectedRobotType(data[4]);

			}

			byte[] bytes = DataProcess.getData(data);

			TCPAsyncTask.getAsyncTask().getProgrammeRun(bytes);
			TCPAsyncTask.getAsyncTask().getBrainVersion(bytes);
			TCPAsyncTask.getAsyncTask().getSTM32Version(bytes);
			TCPAsyncTask.getAsyncTask().getMotorProtectionState(bytes);

			// Only firmware that meets its model's minimum version refreshes the heartbeat time,
			// matching connectSuccess, which starts the watchdog only for such firmware.
			if (getBrainVersion()) {
				setLastReceiveHeartTime(System.currentTimeMillis());
			}
			
			ScanQRAsyncTask.getAsyncTask().onKeepLive(bytes);
			
			QTJni.SendSignal("result", "getPrograme");
			QTJni.SendSignal("result", "getSTM32Version:" + GlobalConfig.STM32_VERSION);
		}
	}

	/**
	 * Acts only while connected and auto-reconnect is on; any other reply is merely logged.
	 */
	private void processBrainDHeartBeatResp(byte[] data) {

		LogMgr.d("processBrainDHeartBeatResp " + ScanQRAsyncTask.getAsyncTask().isAutoReconnect() +"-isConnect->"+MessageHandler.isConnect + "--IS_BRAIN_D_STOP_CONNECT->"+GlobalConfig.IS_BRAIN_D_STOP_CONNECT);

		if (MessageHandler.isConnect && ScanQRAsyncTask.getAsyncTask().isAutoReconnect())
		{
			// When a stop was requested, the TCP and broadcast sockets are closed, yet this reply
			// is still fully processed below.
			if (GlobalConfig.IS_BRAIN_D_STOP_CONNECT) {
				LogMgr.d("processBrainDHeartBeatResp 主动停止连接断开心跳回复");
				TCPAsyncTask.getAsyncTask().close();
				SendBroadcastThread.getBroadcastThread().closeAllSocket();
				GlobalConfig.IS_CONNECT_AGAIN = false;
			}

			LogMgr.d(">>>> processBrainDHeartBeatResp data = " + Utils.bytesToString(data));

			byte[] bytes = DataProcess.getData(data);

			ScanQRAsyncTask.getAsyncTask().setConnectedRobotType(data[4]);

			TCPAsyncTask.getAsyncTask().getProgrammeRun(bytes);
			TCPAsyncTask.getAsyncTask().getBrainVersion(bytes);
			TCPAsyncTask.getAsyncTask().getSTM32Version(bytes);
			TCPAsyncTask.getAsyncTask().getMotorProtectionState(bytes);
			TCPAsyncTask.getAsyncTask().processHeartBeat(bytes);

			// Unlike the general path, the time is stamped here whatever the firmware version.
			setLastReceiveHeartTime(System.currentTimeMillis());

			TCPAsyncTask.getAsyncTask().getBrainJsonVersion(bytes);

			ScanQRAsyncTask.getAsyncTask().onKeepLive(bytes);
			QTJni.SendSignal("result", "getPrograme");
			QTJni.SendSignal("result", "getSTM32Version:" + GlobalConfig.STM32_VERSION);

		} else {
			LogMgr.d("processBrainDHeartBeatResp");
		}
	}

	/**
	 * --------------- 心跳处理 ---------------------
	 * <p>
	 * 判断当前主控版本是否达到对应机器人类型的最低版本，达到则参与心跳超时计时。</p>
	 */
	public boolean getBrainVersion() {
		// For example, model C at version 39 returns false and at 40 returns true; models other
		// than C, M and H always return true.
		int brainVersion = TCPAsyncTask.getAsyncTask().getBrainVersion();

		/** 判断版本号 **/
		if (GlobalConfig.BRAIN_TYPE == GlobalConfig.ROBOT_TYPE_C && brainVersion < 40) {
			/** 旧版本心跳，不参与校验 **/
			return false;
		} else if (GlobalConfig.BRAIN_TYPE == GlobalConfig.ROBOT_TYPE_M && brainVersion < 30) {
			return false;
		} else if (GlobalConfig.BRAIN_TYPE == GlobalConfig.ROBOT_TYPE_H && brainVersion < 12) {
			return false;
		} else {
			return true;
		}

	}

	/**
	 * Returns early when keep-alive is cancelled. It calls closeTimer first so repeated starts
	 * never stack tasks, and it resets the timeout and last-heartbeat time so the first tick does
	 * not trip.
	 */
	public void startTimer() {
		if (GlobalConfig.IS_CANCEL_KEEP_LIVE) {
			LogMgr.e("心跳已经取消,不在接收");
			return;
		}
		LogMgr.e("启动定时器");
		closeTimer();

		/** 初始化心跳超时时间 **/
		ClientDataProcess.getDataProcess().setKeepLiveTimeout(KEEP_LIVE_TIMEOUT);
		/** 保存当前心跳时间 **/
		ClientDataProcess.getDataProcess().setLastReceiveHeartTime(System.currentTimeMillis());
		if (timer == null) {
			timer = new Timer();
		}

		// Always null here after closeTimer, so each start builds a new task bound to the current
		// state.
		if (timerTask == null) {
			timerTask = new TimerTask() {

				@Override
				public void run() {
					if (GlobalConfig.IS_CANCEL_KEEP_LIVE) {

						LogMgr.e("心跳超时时间已取消");
					} else {

						LogMgr.e("心跳超时时间:" + ClientDataProcess.getDataProcess().getKeepLiveTimeout());

						// Example: with no heartbeat since startTimer, ticks fall at 80, 2080,
						// ..., 8080 ms, and 8080 > 8 * 1000 triggers the disconnect.
						if ((System.currentTimeMillis() - ClientDataProcess.getDataProcess().getLastReceiveHeartTime()) > (ClientDataProcess.getDataProcess().getKeepLiveTimeout() * 1000)) {
							LogMgr.e(ClientDataProcess.getDataProcess().getKeepLiveTimeout() + "秒没有接收到心跳，超时断开");
							TCPAsyncTask.getAsyncTask().close();
							QTJni.SendSignal("result", "disconnect");
							GlobalConfig.IS_RECONNECT = true;
							/** 关闭定时器 **/
							closeTimer();
							closeBrainDTimer(false);
						} else {
							// While within the timeout, each tick sends a keep-alive request,
							// whose reply refreshes lastReceiveHeartTime.
							TCPAsyncTask.getAsyncTask().sendKeepLiveMessage();
						}
					}
				}
			};
		}
		
        // The first run comes after 80 ms, and later runs every 2000 ms.
        timer.schedule(timerTask, 80,2*1000);
	}

	public void closeTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
	}

	/**
	 * Does nothing when no BrainD timer exists; true swaps in a new Timer so it can be scheduled
	 * again, and false leaves it null.
	 */
	public void closeBrainDTimer(boolean isReInit) {
		if (TCPAsyncTask.getAsyncTask().brainDHeartBeatTimer != null) {
			TCPAsyncTask.getAsyncTask().brainDHeartBeatTimer.cancel();
			if (isReInit) {
				TCPAsyncTask.getAsyncTask().brainDHeartBeatTimer = new Timer();
			} else {
				TCPAsyncTask.getAsyncTask().brainDHeartBeatTimer = null;
			}
		}
	}

	public void setOnSendMessageSuccess(SendMessageSuccess messageSuccess) {
		this.messageSuccess = messageSuccess;
	}
}

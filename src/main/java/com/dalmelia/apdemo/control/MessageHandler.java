/*
 * Netty inbound handler for the command connection, which keeps connection state in static flags
 * read by ClientDataProcess. On connect it registers the context as ClientDataProcess.ctx01 and
 * notifies the TCPConnectState listener; on disconnect or error it clears ctx01 and the flags.
 * Each received buffer is copied into a byte array and passed to ClientDataProcess.messageData.
 * The first heartbeat reply after each connect saves the firmware version and starts or stops the
 * watchdog.
 */
package com.dalmelia.apdemo.control;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.data.DataBuffer;
import com.dalmelia.apdemo.service.DalmeliaService;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.ReferenceCountUtil;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

public class MessageHandler extends ChannelHandlerAdapter {

	private SocketAddress address;
	private InetSocketAddress socket;
	private boolean isFirstConnect = false;
	/**
	 * One listener shared by all handler instances; setTCPConnectState replaces it.
	 */
	private static TCPConnectState connectState;
	/**
	 * While false, ClientDataProcess.analyzeMessageData discards incoming frames.
	 */
	public static boolean isConnect = false;
	public static boolean isReceive = false;
	public static boolean isConnecting = false;

	public interface TCPConnectState {
		void channelActiveTCP(int port);

		void channelInactiveTCP(int port);
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {

		LogMgr.e(">>>>ChannelHandler channelRead 收到数据");

		address = ctx.channel().remoteAddress();
		// Assumes the remote address is an InetSocketAddress, as it is for TCP channels.
		socket = (InetSocketAddress) address;

		ByteBuf result = null;
		byte[] bytes = null;
		try {
			result = (ByteBuf) msg;

			bytes = new byte[result.readableBytes()];
			result.readBytes(bytes);
			ClientDataProcess.getDataProcess().messageData(bytes);
			connectSuccess(bytes);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (result != null) result.clear(); // before the release, which may hand the buffer to another
			ReferenceCountUtil.release(msg);
		}
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		super.channelInactive(ctx);
		isConnect = false;
		isConnecting = false;

		LogMgr.e(">>>>ChannelHandler channelInactive 网络被动断开");

		address = ctx.channel().remoteAddress();
		socket = (InetSocketAddress) address;
		ctx.channel().close();
		ClientDataProcess.getDataProcess().setCtx01(null);

		DataBuffer.showtext = "中断了";
		DataBuffer.showtext0 += "0";

		LogMgr.e("端口号 " + socket.getPort() + " 中断连接了");
		ClientDataProcess.getDataProcess().closeTimer();
		ScanQRAsyncTask.getAsyncTask().setProgrammeRun(-1);
		LogMgr.e("中断连接了:" + TCPAsyncTask.getAsyncTask().getKeepLiveConnetState());

		// The listener hears about the loss only when isReceive is true.
		if (connectState != null && isReceive == true) {
			connectState.channelInactiveTCP(socket.getPort());
		}

	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		super.exceptionCaught(ctx, cause);
		isConnect = false;
		isConnecting = false;

		LogMgr.e(">>>>ChannelHandler exceptionCaught 网络异常");

		cause.printStackTrace();

		address = ctx.channel().remoteAddress();
		socket = (InetSocketAddress) address;
		ctx.channel().close();
		ClientDataProcess.getDataProcess().setCtx01(null);
		DataBuffer.showtext = "异常了";
		DataBuffer.showtext0 += "0";

		LogMgr.e("端口号 " + socket.getPort() + " 连接异常");
		ScanQRAsyncTask.getAsyncTask().setProgrammeRun(-1);
		LogMgr.e("连接异常了:" + TCPAsyncTask.getAsyncTask().getKeepLiveConnetState());

	}

	/**
	 * isFirstConnect makes the first heartbeat reply of this connection start the timer in
	 * connectSuccess.
	 */
	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		LogMgr.e(">>>>ChannelHandler channelActive 建立网络连接");

		isConnect = true;
		isConnecting = false;
		isFirstConnect = true;

		address = ctx.channel().remoteAddress();
		socket = (InetSocketAddress) address;
		// From here on, sendMsg and the watchdog's keep-alive go through this context.
		ClientDataProcess.getDataProcess().setCtx01(ctx);

		DataBuffer.showtext = "连接了";
		DataBuffer.showtext0 += "1";

		LogMgr.d("端口号 " + socket.getPort() + " 连接上了");
		LogMgr.d("channelActive connectState:" + connectState);
		GlobalConfig.IS_RECONNECT = true;
		if (connectState != null) {
			connectState.channelActiveTCP(socket.getPort());
		}

	}

	public static void setTCPConnectState(TCPConnectState state) {
		connectState = state;
	}

	/**
	 * 连接成功后检测接收到心跳回复： 1. 保存主控版本 2. 启动定时器
	 * 
	 * @param data
	 */
	private void connectSuccess(byte[] data) {
		// Runs at most once per connection because isFirstConnect is cleared here; old firmware
		// leaves the watchdog stopped, since its heartbeats never refresh the timeout.
		if (isFirstConnect && data != null && isHeartBeatResp(data)) {
			isFirstConnect = false;
			// 保存连接版本
			DalmeliaService.service.saveBrainVersion(GlobalConfig.BRAIN_VERSION);
			// 启动定时器
			if (ClientDataProcess.getDataProcess().getBrainVersion()) {
				ClientDataProcess.getDataProcess().startTimer();
			} else {
				LogMgr.e("老版本心跳不计时");
				ClientDataProcess.getDataProcess().closeTimer();
			}
		}
	}

	/** 收到心跳回复 **/
	private boolean isHeartBeatResp(byte[] data) {
		// Needs at least seven bytes; matches 0xA0 with 0x04, 0x06, 0x12, 0x22 or 0x52.
		return (data[5] == (byte) 0xa0 && data[6] == 0x04) || (data[5] == (byte) 0xa0 && data[6] == 0x06) || (data[5] == (byte) 0xa0 && data[6] == (byte) 0x12) || (data[5] == (byte) 0xa0 && data[6] == (byte) 0x22)
				|| (data[5] == (byte) 0xa0 && data[6] == (byte) 0x52);
	}
}

package com.dalmelia.apdemo.control;

import com.dalmelia.apdemo.util.LogMgr;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.ReferenceCountUtil;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

/**
 * Netty handler for the file connection. It hands the context to ClientDataProcess as ctx02 while
 * connected and every received frame to ClientDataProcess.fileData. The listener (the file
 * sender) hears of connect, drop and errors.
 */
public class FileHandler extends ChannelHandlerAdapter {

	private static TCPConnectState connectState;

	public interface TCPConnectState {
		void channelActiveTCP(int port);

		void channelInactiveTCP(int port);

		void exceptionCaughtTCP(int port);
	}

	public static void setTCPConnectState(TCPConnectState state) {
		connectState = state;
	}

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		int port = getPort(ctx);
		LogMgr.d(">>>>FileHandler channelActive 端口号 " + port + " 连接上了");
		ClientDataProcess.getDataProcess().setCtx02(ctx);
		if (connectState != null) {
			connectState.channelActiveTCP(port);
		}
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		try {
			ByteBuf result = (ByteBuf) msg;
			byte[] bytes = new byte[result.readableBytes()];
			result.readBytes(bytes);
			ClientDataProcess.getDataProcess().fileData(bytes);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ReferenceCountUtil.release(msg);
		}
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		super.channelInactive(ctx);
		int port = getPort(ctx);
		LogMgr.e(">>>>FileHandler channelInactive 端口号 " + port + " 中断连接了");
		if (ClientDataProcess.ctx02 == ctx) {
			ClientDataProcess.getDataProcess().setCtx02(null);
		}
		if (connectState != null) {
			connectState.channelInactiveTCP(port);
		}
	}

	/**
	 * Closes the channel; channelInactive then clears ctx02 and reports the drop.
	 */
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		int port = getPort(ctx);
		LogMgr.e(">>>>FileHandler exceptionCaught 端口号 " + port + " 连接异常 " + cause);
		ctx.channel().close();
		if (connectState != null) {
			connectState.exceptionCaughtTCP(port);
		}
	}

	/**
	 * A connect that never came up is reported as a dropped link.
	 */
	static void connectFailed(int port) {
		if (connectState != null) {
			connectState.channelInactiveTCP(port);
		}
	}

	private int getPort(ChannelHandlerContext ctx) {
		SocketAddress address = ctx.channel().remoteAddress();
		if (address instanceof InetSocketAddress) {
			return ((InetSocketAddress) address).getPort();
		}
		return -1;
	}
}

package com.dalmelia.apdemo.control;

import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

/**
 * Netty client of the command / keep-alive channel: one TCP connection to the robot at
 * GlobalConfig.TCP_LONG_LINKS_PORT. The pipeline splits the byte stream into frames by the length
 * in bytes 2-3 before MessageHandler, which hands the context to ClientDataProcess as ctx01.
 * Only one command channel exists at a time.
 */
public class MessageThread {

	/** Connect timeout of the command channel, in ms. */
	private static final int CONNECT_TIMEOUT = 5000;
	/** How long a close waits for the channel to be closed, in ms. */
	private static final int CLOSE_TIMEOUT = 3000;

	/**
	 * true while a connection started by the user (QR code, robot list) is being made;
	 * DalmeliaService reports a robot type mismatch only then.
	 */
	public static boolean isScanConnectByUser = false;

	private static Channel channel;

	private String ip;

	public MessageThread(String ip) {
		this.ip = ip;
	}

	/**
	 * Connects to ip and waits until the connection is made or has failed. Does nothing while a
	 * command channel is open or connecting. The event loop ends when the channel closes.
	 */
	public void buildConnect() {
		if (ip == null || ip.trim().isEmpty()) {
			// An empty host would resolve to this machine, not to a robot.
			LogMgr.e(">>>> MessageThread no robot ip, no connect");
			return;
		}
		ChannelFuture future;
		synchronized (MessageThread.class) {
			if (isOpen()) {
				LogMgr.d(">>>> MessageThread already open, no new connect to " + ip);
				return;
			}
			LogMgr.d(">>>> MessageThread connect " + ip + ":" + GlobalConfig.TCP_LONG_LINKS_PORT);
			final EventLoopGroup group = new NioEventLoopGroup(1);
			Bootstrap bootstrap = new Bootstrap();
			bootstrap.group(group)
					.channel(NioSocketChannel.class)
					.option(ChannelOption.TCP_NODELAY, true)
					.option(ChannelOption.SO_KEEPALIVE, true)
					.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, CONNECT_TIMEOUT)
					.handler(new ChannelInitializer<SocketChannel>() {
						@Override
						protected void initChannel(SocketChannel ch) throws Exception {
							ch.pipeline().addLast(new LengthFieldBasedFrameDecoder(65535, 2, 2, -4, 0));
							ch.pipeline().addLast(new MessageHandler());
						}
					});
			// Before the connect, so the link counts as new before channelActive and its first heartbeat.
			TCPAsyncTask.getAsyncTask().onLinkUp();
			future = bootstrap.connect(ip, GlobalConfig.TCP_LONG_LINKS_PORT);
			final Channel current = future.channel();
			channel = current;
			current.closeFuture().addListener(new GenericFutureListener<Future<? super Void>>() {
				@Override
				public void operationComplete(Future<? super Void> f) throws Exception {
					synchronized (MessageThread.class) {
						if (channel == current) {
							channel = null;
						}
					}
					group.shutdownGracefully();
				}
			});
		}
		future.awaitUninterruptibly();
		if (future.isSuccess()) {
			LogMgr.d(">>>> MessageThread connected " + ip);
		} else {
			LogMgr.e(">>>> MessageThread connect " + ip + " failed: " + future.cause());
			future.channel().close();
		}
	}

	/**
	 * true while the command channel is open (connecting or connected).
	 */
	public static boolean isOpen() {
		Channel current = channel;
		return current != null && current.isOpen();
	}

	/**
	 * true while the command channel is connected.
	 */
	public static boolean isActive() {
		Channel current = channel;
		return current != null && current.isActive();
	}

	/**
	 * Closes the command channel; MessageHandler.channelInactive reports it. Waits for the close
	 * unless called on the channel's own event loop.
	 */
	public static void closeChannel() {
		Channel current = channel;
		if (current != null) {
			LogMgr.d(">>>> MessageThread closeChannel");
			ChannelFuture future = current.close();
			if (!current.eventLoop().inEventLoop()) {
				future.awaitUninterruptibly(CLOSE_TIMEOUT);
			}
		}
	}
}

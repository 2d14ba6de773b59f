package com.dalmelia.apdemo.control;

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
 * Netty client of the file channel: one TCP connection to the robot at GlobalConfig.TCP_FILE_PORT.
 * The pipeline splits the byte stream into frames by the length in bytes 2-3 before FileHandler,
 * which hands the context to ClientDataProcess as ctx02. Only one file channel exists at a time.
 */
public class FileThread {

	/** Connect timeout of the file channel, in ms. */
	private static final int CONNECT_TIMEOUT = 5000;
	/** How long a close waits for the channel to be closed, in ms. */
	private static final int CLOSE_TIMEOUT = 3000;

	private static Channel channel;

	private String ip;

	public FileThread(String ip) {
		this.ip = ip;
	}

	/**
	 * Connects to ip and waits until the connection is made or has failed. Does nothing while a
	 * file channel is open or connecting. A failed connect is reported to the FileHandler listener
	 * as a dropped link, so a queued transfer ends instead of waiting for ever.
	 */
	public void buildConnect() {
		if (ip == null || ip.trim().isEmpty()) {
			// An empty host would resolve to this machine, not to a robot.
			LogMgr.e(">>>> FileThread no robot ip, no connect");
			FileHandler.connectFailed(GlobalConfig.TCP_FILE_PORT);
			return;
		}
		ChannelFuture future;
		synchronized (FileThread.class) {
			if (isOpen()) {
				LogMgr.d(">>>> FileThread already open, no new connect to " + ip);
				return;
			}
			LogMgr.d(">>>> FileThread connect " + ip + ":" + GlobalConfig.TCP_FILE_PORT);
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
							ch.pipeline().addLast(new FileHandler());
						}
					});
			future = bootstrap.connect(ip, GlobalConfig.TCP_FILE_PORT);
			final Channel current = future.channel();
			channel = current;
			current.closeFuture().addListener(new GenericFutureListener<Future<? super Void>>() {
				@Override
				public void operationComplete(Future<? super Void> f) throws Exception {
					synchronized (FileThread.class) {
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
			LogMgr.d(">>>> FileThread connected " + ip);
		} else {
			LogMgr.e(">>>> FileThread connect " + ip + " failed: " + future.cause());
			future.channel().close();
			FileHandler.connectFailed(GlobalConfig.TCP_FILE_PORT);
		}
	}

	/**
	 * true while the file channel is open (connecting or connected).
	 */
	public static boolean isOpen() {
		Channel current = channel;
		return current != null && current.isOpen();
	}

	/**
	 * Closes the file channel; FileHandler.channelInactive reports it. Waits for the close unless
	 * called on the channel's own event loop.
	 */
	public static void closeChannel() {
		Channel current = channel;
		if (current != null) {
			LogMgr.d(">>>> FileThread closeChannel");
			ChannelFuture future = current.close();
			if (!current.eventLoop().inEventLoop()) {
				future.awaitUninterruptibly(CLOSE_TIMEOUT);
			}
		}
	}
}

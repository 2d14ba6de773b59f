package com.dalmelia.apdemo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.braind.Beans.RobotBean;
import com.dalmelia.apdemo.interfaced.ConnectStateChangeCallback;
import com.dalmelia.apdemo.service.DalmeliaService;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.async.UDPAsyncTask;
import com.dalmelia.apdemo.control.ClientDataProcess;
import com.dalmelia.apdemo.control.SendBroadcastThread;
import com.dalmelia.apdemo.control.SendFileAsyncTask;
import com.dalmelia.apdemo.enums.RobotEnum;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.WIFIUtil;
import com.dalmelia.robot.RobotStandIn;
import com.dratafen.dalmeliaOculus.AppHost;
import com.dratafen.dalmeliaOculus.MainActivity;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test plumbing of the robot link: the app launched as the launcher does, a C0 (brain D) robot
 * stand-in on AppHost.ROBOT_ADDRESS, and Robolectric's Wi-Fi set so that its subnet broadcast
 * address (GlobalConfig.QUADS, which DalmeliaService learns from the Wi-Fi) is that robot too.
 */
final class RobotLink {

	static final int C0 = RobotEnum.C0.getValue();

	private RobotLink() {
	}

	static RobotStandIn robot() throws Exception {
		return new RobotStandIn().bindAddress(AppHost.ROBOT_ADDRESS).robotType(C0).family('C')
				.name("DrataFen_-C0-0001").storage(Files.createTempDirectory("robot").toFile());
	}

	/** Launches MainActivity, sets the robot type as Unity does, and points QUADS at the robot. */
	static MainActivity launch(int robotType) throws Exception {
		// The link's statics as a new process has them (they outlive a test in this JVM).
		GlobalConfig.IS_CANCEL_KEEP_LIVE = false;
		GlobalConfig.IS_CANCEL_CONNECT = false;
		GlobalConfig.IS_SCREEN_OFF = true;
		GlobalConfig.IS_CARRY_OUT_OFF = false;
		GlobalConfig.IS_CONNECT_AGAIN = true;
		GlobalConfig.ROBOT_IP = "";
		GlobalConfig.ROBOT_SN = null;
		GlobalConfig.BRAIND_HEARDBEAT_INDEX = 0;
		UDPAsyncTask.PACKAGE_INDEX = -1;
		ScanQRAsyncTask.getAsyncTask().isFirstHeartBeat = true;
		if (Boolean.getBoolean("robot.log")) {
			org.robolectric.shadows.ShadowLog.stream = System.out;
		}
		dropEarlierServices();
		MainActivity activity = AppHost.launch().get();
		ScanQRAsyncTask.getAsyncTask().setType(robotType);
		// Robolectric's Wi-Fi: a one-host subnet whose broadcast address is the robot's.
		byte[] robotIp = InetAddress.getByName(AppHost.ROBOT_ADDRESS).getAddress();
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = ByteBuffer.wrap(robotIp).order(ByteOrder.LITTLE_ENDIAN).getInt();
		dhcp.netmask = -1;
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
		GlobalConfig.QUADS = WIFIUtil.getBroadcastAddress(app);
		return activity;
	}

	/**
	 * LocalBroadcastManager is one per process and outlives a test: the receivers of services that
	 * earlier tests created would answer this test's broadcasts (one process has one service).
	 */
	@SuppressWarnings("unchecked")
	private static void dropEarlierServices() throws Exception {
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
		Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
		receivers.setAccessible(true);
		Map<BroadcastReceiver, ?> map = (Map<BroadcastReceiver, ?>) receivers.get(manager);
		for (BroadcastReceiver receiver : new ArrayList<BroadcastReceiver>(map.keySet())) {
			if (receiver instanceof DalmeliaService.LocalBroadcastReceiver) {
				manager.unregisterReceiver(receiver);
			}
		}
	}

	/** Connects to the robot as its entry in the robot list (DalmeliaService.sendHeartBeatMessage). */
	static Recorder connect(RobotStandIn robot) throws Exception {
		final Recorder status = new Recorder();
		ScanQRAsyncTask.setScanQRCallBack(status);
		DalmeliaService.service.sendHeartBeatMessage(
				new RobotBean(robot.getBindAddress(), 0, "1.0.0.8", "", robot.getRobotType()));
		if (!await(new Callable<Boolean>() {
			public Boolean call() {
				return !status.keepLive.isEmpty();
			}
		}, 8000)) {
			throw new AssertionError("no heartbeat: " + status.events);
		}
		return status;
	}

	/**
	 * Closes every socket, channel and timer the link opened, then the robot; drops this test's
	 * service from the UDP and local broadcast listeners (the next test binds a service of its own).
	 */
	static void close(RobotStandIn robot) throws Exception {
		try {
			ScanQRAsyncTask.getAsyncTask().setAutoReconnect(false); // no reconnect after the test
			TCPAsyncTask.getAsyncTask().close();
			ClientDataProcess.getDataProcess().closeTimer();
			SendFileAsyncTask.getAsyncTask().stopSendFile();
			SendBroadcastThread.getBroadcastThread().closeAllSocketSyn();
			if (DalmeliaService.service != null) {
				Field callback = DalmeliaService.class.getDeclaredField("resultCallback");
				callback.setAccessible(true);
				UDPAsyncTask.getAsyncTask().removeUDPResultCallback(
						(UDPAsyncTask.UDPResultCallback) callback.get(DalmeliaService.service));
			}
		} finally {
			if (robot != null) {
				robot.stop();
			}
		}
	}

	/** Runs the main looper until the condition holds or ms pass. */
	static boolean await(Callable<Boolean> condition, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			pump(20);
		}
		return true;
	}

	/**
	 * Runs the main looper for ms of real time with its clock moving along, so that delayed
	 * messages (retries, timeouts) come due as they would on a device.
	 */
	static void pump(long ms) throws InterruptedException {
		long last = System.currentTimeMillis();
		long end = last + ms;
		do {
			Thread.sleep(10);
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
		} while (last < end);
	}

	/** Records what a ConnectStateChangeCallback hears. */
	static final class Recorder implements ConnectStateChangeCallback {
		final List<String> events = new CopyOnWriteArrayList<String>();
		final List<byte[]> keepLive = new CopyOnWriteArrayList<byte[]>();

		@Override
		public void onStartConnect() {
			events.add("start");
		}

		@Override
		public void onSuccess(int code, String msg) {
			events.add("success");
		}

		@Override
		public void onFailure(int code, String msg) {
			events.add("failure " + code);
		}

		@Override
		public void onDiscontinue(int port) {
			events.add("discontinue");
		}

		@Override
		public void onKeepLive(byte[] data) {
			keepLive.add(data);
		}

		Callable<Boolean> has(final String event) {
			return new Callable<Boolean>() {
				public Boolean call() {
					return events.contains(event);
				}
			};
		}
	}
}

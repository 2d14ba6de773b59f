package com.dalmelia.apdemo;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.braind.Beans.RobotBean;
import com.dalmelia.apdemo.interfaced.ConnectStateChangeCallback;
import com.dalmelia.apdemo.service.DalmeliaService;
import com.dalmelia.apdemo.enums.RobotEnum;
import com.dalmelia.robot.RobotStandIn;
import com.dratafen.dalmeliaOculus.AppHost;
import com.dratafen.dalmeliaOculus.MainActivity;

import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test plumbing of the robot link: the app launched as the launcher does and a C0 (brain D) robot
 * stand-in on AppHost.ROBOT_ADDRESS.
 */
final class RobotLink {

	static final int C0 = RobotEnum.C0.getValue();

	private RobotLink() {
	}

	static RobotStandIn robot() throws Exception {
		return new RobotStandIn().bindAddress(AppHost.ROBOT_ADDRESS).robotType(C0).family('C')
				.name("DrataFen_-C0-0001").storage(Files.createTempDirectory("robot").toFile());
	}

	/** Launches MainActivity and sets the robot type as Unity does. */
	static MainActivity launch(int robotType) throws Exception {
		if (Boolean.getBoolean("robot.log")) {
			org.robolectric.shadows.ShadowLog.stream = System.out;
		}
		MainActivity activity = AppHost.launch().get();
		ScanQRAsyncTask.getAsyncTask().setType(robotType);
		return activity;
	}

	/** Connects to the robot as its entry in the robot list (DalmeliaService.sendHeartBeatMessage). */
	static Recorder connect(RobotStandIn robot) throws Exception {
		final Recorder status = new Recorder();
		ScanQRAsyncTask.setScanQRCallBack(status);
		DalmeliaService.service.sendHeartBeatMessage(
				new RobotBean(robot.getBindAddress(), 0, "1.0.0.8", "", robot.getRobotType()));
		if (!AppHost.await(() -> !status.keepLive.isEmpty(), 8000)) {
			throw new AssertionError("no heartbeat: " + status.events);
		}
		return status;
	}

	/** Closes everything the app opened, then the robot. */
	static void close(RobotStandIn robot) throws Exception {
		try {
			AppHost.shutDown();
		} finally {
			if (robot != null) {
				robot.stop();
			}
		}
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

		BooleanSupplier has(final String event) {
			return () -> events.contains(event);
		}
	}
}

/*
 * Exercises the app's UDP link to a connected C0 robot. Each test starts the robot, launches the
 * app, attaches a callback that keeps every incoming frame, and connects through RobotLink. One
 * test sends a raw protocol frame, then checks both what the robot received and the frame it sent
 * back. The other sends JSON-version and format commands and checks the local broadcasts they
 * produce. tearDown detaches the callback before closing the app and the robot.
 */
package com.dalmelia.apdemo;

import com.dratafen.dalmeliaOculus.AppHost;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.dalmelia.apdemo.async.UDPAsyncTask;
import com.dalmelia.apdemo.data.DataProcess;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.util.SendFileUtils;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.robot.RobotStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class RobotUdpDataTest {

	private RobotStandIn robot;
	/**
	 * Every datagram the callback receives, in arrival order; copy-on-write lets the test iterate
	 * while the callback adds.
	 */
	private final List<byte[]> frames = new CopyOnWriteArrayList<byte[]>();
	private final UDPAsyncTask.UDPResultCallback listener = new UDPAsyncTask.UDPResultCallback() {
		public void onSuccess(InetAddress ip, int port, byte[] data) {
			frames.add(data);
		}

		public void onFailure(String e) {
		}
	};

	@After
	public void tearDown() throws Exception {
		UDPAsyncTask.getAsyncTask().removeUDPResultCallback(listener);
		RobotLink.close(robot);
	}

	/**
	 * Connects, then waits for the answer to the app's UDP heartbeat: the app binds its 9999
	 * listener on its own thread, and the stand-in on loopback can answer before that.
	 */
	private void connect() throws Exception {
		robot = RobotLink.robot().start();
		RobotLink.launch(RobotLink.C0);
		UDPAsyncTask.getAsyncTask().addUDPResultCallback(listener);
		RobotLink.connect(robot);
		// Any frame counts here; the tests later pick the frames they need out of everything kept.
		assertTrue(AppHost.await(() -> !frames.isEmpty(), 3000));
	}

	@Test
	public void rawFramesGoBothWaysOverUdp() throws Exception {
		connect();

		// Frame for type C0 with bytes 0x20 and 0x33 and a three-byte payload; the robot files
		// what it receives under that 0x20/0x33 pair.
		byte[] frame = DataProcess.buildProtocol((byte) RobotLink.C0, (byte) 0x20, (byte) 0x33, new byte[] { 1, 2, 3 });
		UDPAsyncTask.getAsyncTask().sendOnceReceiveMore(GlobalConfig.ROBOT_IP, 9999, 9999, frame);
		assertTrue(AppHost.await(() -> {
				for (byte[] f : frames) {
					// A frame whose byte 5 is 0xA1 is taken as the robot's answer; the other kept
					// frames are skipped.
					if (f[5] == (byte) 0xA1) {
						return true;
					}
				}
				return false;
			}, 3000));
		assertArrayEquals(new byte[] { 1, 2, 3 }, robot.lastReceived(0x20, 0x33).payload);
		for (byte[] f : frames) {
			if (f[5] == (byte) 0xA1) {
				// getData of the answer gives the two command bytes followed by the payload, so
				// the answer carries back exactly what was sent.
				assertArrayEquals(new byte[] { 0x20, 0x33, 1, 2, 3 }, DataProcess.getData(f));
			}
		}
	}

	@Test
	public void jsonVersionAndFormatRepliesReachTheirLocalBroadcasts() throws Exception {
		connect();
		final List<String> heard = new CopyOnWriteArrayList<String>();
		IntentFilter filter = new IntentFilter("set_robot_json_version");
		filter.addAction("format_robot");
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				// Each action keeps its frame in an extra named after the action itself.
				byte[] data = intent.getByteArrayExtra(intent.getAction());
				// Integer.toHexString of the masked byte has no padding and is lowercase, so 0x0D
				// is recorded as "format_robot d".
				heard.add(intent.getAction() + " " + Integer.toHexString(data[6] & 0xFF));
			}
		}, filter);

		// Both helpers return true at once; their replies come later as broadcasts, hence the wait
		// below.
		assertTrue(SendFileUtils.setRobotJsonVersion("3", "en"));
		assertTrue(SendFileUtils.sendFormatCommand());
		assertTrue(AppHost.await(() -> heard.contains("set_robot_json_version 54") && heard.contains("format_robot d"), 3000));
		// The robot stored version 3 from the string "3" passed above.
		assertEquals(3, robot.getJsonVersion());
	}
}

/*
 * Drives the app's robot connection under Robolectric against a RobotStandIn robot. It covers
 * connecting by QR code or by IP, heartbeat handling, dropping and reconnecting a silent robot,
 * closing by the user or by screen-off, and what gets logged. Each test starts a robot and
 * launches the app for a robot type through RobotLink, acts through DalmeliaService or the ScanQR
 * and TCP task singletons, and polls asynchronous outcomes with AppHost.await. RobotLink.Recorder
 * collects callback events by name, and tearDown hands the test's robot to RobotLink.close after
 * every test.
 */
package com.dalmelia.apdemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.enums.RobotEnum;
import com.dalmelia.apdemo.service.DalmeliaService;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.robot.RobotStandIn;
import com.dratafen.dalmeliaOculus.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowScanResult;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RobotConnectTest {

	/**
	 * JUnit makes a new instance per test, so in closeServiceUnbindsTheService, which starts no
	 * robot, tearDown passes null.
	 */
	private RobotStandIn robot;

	@After
	public void tearDown() throws Exception {
		RobotLink.close(robot);
	}

	/**
	 * The link counts as up only when both ends agree: the app's keep-alive state and the robot's
	 * command-channel connection.
	 */
	private final BooleanSupplier linkUp = () -> TCPAsyncTask.getAsyncTask().getKeepLiveConnetState() && robot.isCommandClientConnected();

	/**
	 * Down requires both ends to be down, not just one of them.
	 */
	private final BooleanSupplier linkDown = () -> !TCPAsyncTask.getAsyncTask().getKeepLiveConnetState() && !robot.isCommandClientConnected();

	@Test
	public void qrCodeConnectOpensTheKeepAliveAndHeartbeatsFollow() throws Exception {
		robot = RobotLink.robot().start();
		RobotLink.launch(RobotLink.C0);
		RobotLink.Recorder status = new RobotLink.Recorder();
		ScanQRAsyncTask.setScanQRCallBack(status);
		RobotLink.Recorder qr = new RobotLink.Recorder();

		DalmeliaService.service.connectRobotByQRCode("DrataFen_-C0-0001,12345678", qr);
		// The QR connect must succeed first; then the scan status callback's keep-alive list must
		// get at least one heartbeat.
		assertTrue(AppHost.await(qr.has("success"), 8000));
		assertTrue(AppHost.await(() -> !status.keepLive.isEmpty(), 8000));
		assertTrue(((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
		// The payload the robot last got under command 0x00, 0x01 must begin with the scanned
		// text.
		String sent = new String(robot.lastReceived(0x00, 0x01).payload, StandardCharsets.UTF_8);
		assertTrue(sent, sent.startsWith("DrataFen_-C0-0001,12345678"));
		assertEquals(AppHost.ROBOT_ADDRESS, GlobalConfig.ROBOT_IP);
		assertTrue(linkUp.getAsBoolean());
		assertTrue(status.events.contains("success"));
	}

	@Test
	public void qrCodeConnectsAC2RobotToAC2Setting() throws Exception {
		robot = new RobotStandIn().bindAddress(AppHost.ROBOT_ADDRESS).brainD(false).robotType(RobotEnum.C2.getValue())
				.name("DrataFen_-C2-0001").start();
		RobotLink.launch(RobotEnum.C2.getValue());
		RobotLink.Recorder qr = new RobotLink.Recorder();

		DalmeliaService.service.connectRobotByQRCode("DrataFen_-C2-0001,12345678", qr);
		assertTrue(AppHost.await(qr.has("success"), 8000));
		assertTrue(linkUp.getAsBoolean());
	}

	@Test
	public void wifiPasswordsStayOutOfTheLog() throws Exception {
		robot = RobotLink.robot().start();
		RobotLink.launch(RobotLink.C0);
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setScanResults(Collections.singletonList(
				ShadowScanResult.newInstance("HomeWifi", "00:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]", -50, 2412)));
		RobotLink.Recorder qr = new RobotLink.Recorder();
		DalmeliaService.service.connectRobotByQRCode("DrataFen_-C0-0001,12345678", qr);
		assertTrue(AppHost.await(qr.has("success"), 8000));

		DalmeliaService.service.next("HomeWifi", "home-secret-1"); // the Wi-Fi dialog's Next
		// The connect log still names the network and has a pas: field, but the password itself
		// must not appear in any LogMgr.TAG line.
		assertTrue(AppHost.await(() -> logged("ssid:HomeWifi    pas:"), 3000));
		assertFalse(logged("home-secret-1"));
	}

	private static boolean logged(String text) {
		// Searches only the messages Robolectric captured for LogMgr.TAG; other tags are ignored.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(LogMgr.TAG)) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void closeServiceUnbindsTheService() throws Exception {
		RobotLink.launch(RobotLink.C0);
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		int bound = app.getBoundServiceConnections().size();

		ScanQRAsyncTask.getAsyncTask().closeService();
		// closeService must release exactly one service binding.
		assertEquals(bound - 1, app.getBoundServiceConnections().size());
	}

	@Test
	public void qrCodeOfWrongFormOrRobotTypeFails() throws Exception {
		robot = RobotLink.robot().start();
		RobotLink.launch(RobotLink.C0);
		RobotLink.Recorder qr = new RobotLink.Recorder();

		DalmeliaService.service.connectRobotByQRCode("DrataFen_C0,12345678", qr);
		DalmeliaService.service.connectRobotByQRCode("DrataFen_-M1-0001,12345678", qr);
		AppHost.pump(300);
		// Events arrive in call order: the text of the wrong form fails with 11, and the text with
		// the M1 robot type fails with 9.
		assertEquals("[failure 11, failure 9]", qr.events.toString());
		// Neither rejected code reaches the robot.
		assertTrue(robot.getReceived().isEmpty());
	}

	@Test
	public void connectByIpOfAListedRobot() throws Exception {
		robot = RobotLink.robot().start();
		RobotLink.launch(RobotLink.C0);
		RobotLink.Recorder status = RobotLink.connect(robot);

		assertTrue(linkUp.getAsBoolean());
		assertTrue(status.events.contains("success"));
		assertEquals("1.0.0.8", ScanQRAsyncTask.getAsyncTask().getConnectedBrainDVersion());
		assertNotNull(robot.lastReceived(0x00, 0x06));
	}

	@Test
	public void heartbeatsFillGlobalConfigAndASilentRobotIsDroppedThenReconnected() throws Exception {
		robot = RobotLink.robot().brainVersion(600).stm32Version("1.2.3.4").programmeRun(1).jsonVersion(7)
				.language(2).start();
		RobotLink.launch(RobotLink.C0);
		final RobotLink.Recorder status = RobotLink.connect(robot);
		// More than one heartbeat must arrive before the GlobalConfig fields are checked.
		assertTrue(AppHost.await(() -> status.keepLive.size() > 1, 5000));

		assertArrayEquals(robot.heartbeatPayload(), status.keepLive.get(0));
		// Each value set on the robot at start-up, e.g. brain version 600 and language 2, must
		// land in its GlobalConfig field.
		assertEquals(600, GlobalConfig.BRAIN_VERSION);
		assertEquals("1.2.3.4", GlobalConfig.STM32_VERSION);
		assertEquals(1, GlobalConfig.PROGRAMME_RUN);
		assertEquals("7", GlobalConfig.BRAIN_JSON_VERSION);
		assertEquals(2, GlobalConfig.BRAIN_D_LANGUAGE);

		robot.setSilent(true);
		// A silent robot must be reported as discontinue within 15 s and the keep-alive flag
		// cleared. Once it talks again the link must come back by itself and send a 0x00, 0x05
		// frame.
		assertTrue(AppHost.await(status.has("discontinue"), 15000));
		assertFalse(TCPAsyncTask.getAsyncTask().getKeepLiveConnetState());
		robot.setSilent(false);
		assertTrue(AppHost.await(linkUp, 8000));
		assertNotNull(robot.lastReceived(0x00, 0x05));
	}

	@Test
	public void closeScanClosesTheLink() throws Exception {
		robot = RobotLink.robot().start();
		RobotLink.launch(RobotLink.C0);
		RobotLink.Recorder status = RobotLink.connect(robot);
		status.events.clear();

		ScanQRAsyncTask.getAsyncTask().closeScan();
		assertTrue(AppHost.await(linkDown, 3000));
		// Closing the scan must reach the robot as three disconnect requests.
		assertEquals(3, robot.getDisconnectRequests());
		AppHost.pump(500); // the user's close is no lost link: no reconnect starts
		// events was cleared after connecting, so this single entry is the close's only event.
		assertEquals("[discontinue]", status.events.toString());
	}

	@Test
	public void serialNumberRequestSetsRobotSn() throws Exception {
		robot = RobotLink.robot().serialNumber("SN-TEST-42").start();
		RobotLink.launch(RobotLink.C0);
		RobotLink.connect(robot);

		ScanQRAsyncTask.getAsyncTask().sendGetRobotSNCommd();
		assertTrue(AppHost.await(() -> "SN-TEST-42".equals(GlobalConfig.ROBOT_SN), 3000));
	}

	@Test
	public void screenOffClosesAndScreenOnReconnectsToTheSavedRobot() throws Exception {
		robot = RobotLink.robot().start();
		RobotLink.launch(RobotLink.C0);
		RobotLink.connect(robot);

		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertTrue(AppHost.await(linkDown, 3000));
		AppHost.pump(3000); // the screen stays off a while: the UDP sockets close meanwhile
		// Cleared so that the 0x00, 0x05 frame checked below must come from the screen-on
		// reconnect.
		robot.clearReceived();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		assertTrue(AppHost.await(linkUp, 8000));
		assertNotNull(robot.lastReceived(0x00, 0x05));
	}
}

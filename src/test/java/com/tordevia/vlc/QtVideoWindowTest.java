/*
 * Drives the camera window through QTVlcInterface's static methods, each called from a separate
 * thread named "qt", as the Qt front would call them. One test opens a stream, moves the window to
 * 30,40 160x120 and closes it, then checks that the robot's camera goes off. The other test sets a
 * camera fault on the robot and checks that the window then closes without any further call.
 */
package com.tordevia.vlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import com.dalmelia.robot.RobotStandIn;
import com.dratafen.dalmeliaOculus.AppHost;
import com.dratafen.dalmeliaOculus.MainActivity;
import com.tordevia.vlc.qt.QTVlcInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The video window as the Qt front drives it: static calls from Qt's own thread. */
@RunWith(RobolectricTestRunner.class)
public class QtVideoWindowTest {

	private final VideoWindowHost host = new VideoWindowHost(new RobotStandIn());

	@After
	public void tearDown() {
		host.tearDown();
	}

	/**
	 * Starts the call on a new thread and joins it, then gives the app 100 ms of AppHost.pump.
	 * Checks made right after onQtThread can therefore run without a wait of their own.
	 */
	private static void onQtThread(Runnable call) throws InterruptedException {
		Thread qt = new Thread(call, "qt");
		qt.start();
		qt.join();
		AppHost.pump(100);
	}

	@Test
	public void staticCallsOpenMoveAndCloseTheCameraWindow() throws Exception {
		final MainActivity activity = host.launchConnected();
		onQtThread(() -> QTVlcInterface.startPlayRtsp(activity, true, false, 0));
		assertTrue("stream played", host.streamConnected(3000));

		onQtThread(() -> QTVlcInterface.updateWindowOrientation(30, 40, 160, 120));
		WindowManager.LayoutParams lp = (WindowManager.LayoutParams) host.videoWindow().getLayoutParams();
		assertEquals("30,40 160x120", lp.x + "," + lp.y + " " + lp.width + "x" + lp.height);

		onQtThread(() -> QTVlcInterface.closeRtspWindow(activity));
		// No extra wait is needed here, because onQtThread has already pumped for 100 ms after
		// closeRtspWindow.
		assertNull(host.videoWindowOrNull());
		assertTrue("camera off", host.cameraOn(false, 3000));
	}

	@Test
	public void streamThatFailsClosesTheWindowWithoutACallback() throws Exception {
		host.robot.setCameraFault(true);
		final MainActivity activity = host.launchConnected();
		onQtThread(() -> QTVlcInterface.startPlayRtsp(activity, true, false, 0));
		// Asserts that the window exists first, so the null at the end shows it was closed, not
		// that it never opened.
		host.videoWindow();
		// Polls at most 80 times at 50 ms each, which gives the failed stream about 4 s to remove
		// the window.
		for (int i = 0; i < 80 && host.videoWindowOrNull() != null; i++) {
			AppHost.pump(50);
		}
		assertNull(host.videoWindowOrNull());
	}
}

package com.tordevia.vlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.dalmelia.robot.RobotStandIn;
import com.dratafen.dalmeliaOculus.AppHost;
import com.tordevia.vlc.ane.Extension;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** The video window as an AIR application drives it through the native extension's functions. */
@RunWith(RobolectricTestRunner.class)
public class AirVideoWindowTest {

	private final VideoWindowHost host = new VideoWindowHost(new RobotStandIn());

	@After
	public void tearDown() {
		// Shuts down the app and stops the robot, so the next test does not inherit a connection
		// or an open window.
		host.tearDown();
	}

	@Test
	public void extensionFunctionsOpenMoveAndCloseTheCameraWindow() throws Exception {
		// The AIR runtime creates the context and hands it its activity.
		FREContext context = new Extension().createContext("rtsp");
		context.setActivity(host.launchConnected());
		Map<String, FREFunction> functions = context.getFunctions();

		FREObject opened = functions.get("OpenRtsp").call(context,
				new FREObject[] { FREObject.newObject(true), FREObject.newObject(true) });
		assertEquals("OK", opened.getAsString());
		assertTrue("stream played", host.streamConnected(3000));
		WindowManager.LayoutParams lp = (WindowManager.LayoutParams) host.videoWindow().getLayoutParams();
		// The window's position and size are joined into one string, so a failure message shows
		// all four values together.
		assertEquals("0,0 200x300", lp.x + "," + lp.y + " " + lp.width + "x" + lp.height);

		functions.get("UpdateWindow").call(context, new FREObject[] { FREObject.newObject(10),
				FREObject.newObject(20), FREObject.newObject(120), FREObject.newObject(90) });
		lp = (WindowManager.LayoutParams) host.videoWindow().getLayoutParams();
		assertEquals("10,20 120x90", lp.x + "," + lp.y + " " + lp.width + "x" + lp.height);

		assertNull(functions.get("CloseRtsp").call(context, new FREObject[0]));
		// CloseRtsp's effects get 100 ms of AppHost.pump before the window must be gone. The
		// camera check below waits up to 3 s on its own.
		AppHost.pump(100);
		assertNull(host.videoWindowOrNull());
		assertTrue("camera off", host.cameraOn(false, 3000));
	}
}

/*
 * Drives the camera window through MainActivity.unityWrapperHandler, as Unity would, and reads
 * back the app's calls to Unity with AppHost.awaitUnity. The main test opens the window, drags it,
 * moves it, captures a frame to a file and closes it with the window's delete button, checking
 * each step's info message to Unity. Two more tests check the paths that fail: a camera fault must
 * report failure and then close, and with no robot running nothing opens.
 */
package com.tordevia.vlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dalmelia.apdemo.util.Utils;
import com.dalmelia.robot.RobotStandIn;
import com.dratafen.dalmeliaOculus.AppHost;
import com.dratafen.dalmeliaOculus.MainActivity;
import com.dratafen.dalmeliaOculus.UnityWrapperHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** The video window as Unity drives it through MainActivity.unityWrapperHandler. */
@RunWith(RobolectricTestRunner.class)
public class UnityVideoWindowTest {

	/**
	 * Prefix of the info calls made to Unity. Each check appends a status and two numbers, for
	 * example success,0,0.
	 */
	private static final String INFO = "root.Platform2Unity_OnRTSPInfoHandler(";

	private final VideoWindowHost host = new VideoWindowHost(new RobotStandIn());

	@After
	public void tearDown() {
		host.tearDown();
	}

	@Test
	public void opensDragsMovesCapturesAndClosesTheCameraWindow() throws Exception {
		MainActivity activity = host.launchConnected();
		UnityWrapperHandler unity = MainActivity.unityWrapperHandler;
		// Height of the content view. Unity's y is turned into a top-based y through it, so a
		// top-based y of 40 is passed as top - 40.
		int top = activity.getWindow().findViewById(Window.ID_ANDROID_CONTENT).getHeight();

		// Unity's y grows upwards: the window's top-left corner is (20, 40) from the screen's top.
		unity.Unity2Platform_OpenRTSP(true, true, 20, top - 40, 220, top - 190, 0, 0);
		assertNotNull(AppHost.awaitUnity(INFO + "success,0,0)", 4000));
		assertTrue(host.robot.isCameraOn());
		assertEquals(1, host.robot.getCameraConnections());
		View window = host.videoWindow();
		WindowManager.LayoutParams lp = (WindowManager.LayoutParams) window.getLayoutParams();
		// The corners (20, top-40) and (220, top-190) give x 20 and y 40. The width is 220-20=200
		// and the height is (top-40)-(top-190)=150.
		assertEquals("20,40 200x150", lp.x + "," + lp.y + " " + lp.width + "x" + lp.height);

		// A finger moving 30, 60 px moves the window a third of that.
		window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// From the down event at (10, 10) to this move at (40, 70) the finger travels 30 and 60
		// px, the two numbers expected in Unity's success message.
		window.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 40, 70, 0));
		assertNotNull(AppHost.awaitUnity(INFO + "success,30,60)", 1000));

		// The corners (50, top-100) and (130, top-160) give 50,100 and a size of 80x60, checked
		// after the pump below.
		unity.Unity2Platform_UpdateWindowOrientation(50, top - 100, 130, top - 160);
		AppHost.pump(100);
		lp = (WindowManager.LayoutParams) host.videoWindow().getLayoutParams();
		assertEquals("50,100 80x60", lp.x + "," + lp.y + " " + lp.width + "x" + lp.height);

		File shot = new File(Files.createTempDirectory("unity").toFile(), "shot.png");
		unity.Unity2Platform_RTSPScreenShot(shot.getPath());
		for (int i = 0; i < 40 && shot.length() == 0; i++) { // the frame is captured on the render's thread
			AppHost.pump(50);
		}
		assertTrue(shot.length() > 0);

		// The delete button is looked up by resource name inside the window. Its click must send
		// "close" to Unity and switch the camera off.
		window.findViewById(Utils.getResourceIdByName("R.id.vlc_delete")).performClick();
		assertNotNull(AppHost.awaitUnity(INFO + "close,0,0)", 2000));
		assertEquals(null, host.videoWindowOrNull());
		assertTrue("camera off", host.cameraOn(false, 3000));
	}

	@Test
	public void streamThatFailsReportsFailureAndClosesTheWindow() throws Exception {
		host.robot.setCameraFault(true);
		host.launchConnected();
		// The robot was launched with a camera fault, so the stream must fail. Unity must get
		// "failure" within 5 s and then "close" within 1 s, and the window must be gone.
		MainActivity.unityWrapperHandler.Unity2Platform_OpenRTSP(false, false, 0, 300, 200, 100, 0, 0);
		AppHost.pump(100);
		host.videoWindow();
		assertNotNull(AppHost.awaitUnity(INFO + "failure,0,0)", 5000));
		assertNotNull(AppHost.awaitUnity(INFO + "close,0,0)", 1000));
		assertEquals(null, host.videoWindowOrNull());
	}

	@Test
	public void opensNothingWithoutARobot() {
		AppHost.launch();
		MainActivity.unityWrapperHandler.Unity2Platform_OpenRTSP(true, true, 0, 300, 200, 100, 0, 0);
		assertNotNull(AppHost.awaitUnity(INFO + "failure,0,0)", 1000));
		assertEquals(null, host.videoWindowOrNull());
		assertFalse(host.robot.isCameraOn());
	}
}

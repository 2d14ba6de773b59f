package com.tordevia.vlc;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.braind.Beans.RobotBean;
import com.dalmelia.apdemo.service.DalmeliaService;
import com.dalmelia.apdemo.util.Utils;
import com.dalmelia.robot.RobotStandIn;
import com.dratafen.dalmeliaOculus.AppHost;
import com.dratafen.dalmeliaOculus.MainActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

/**
 * Test plumbing of the video window tests: the robot stand-in, the app started and connected to it
 * as the robot list does (DalmeliaService.sendHeartBeatMessage), and the overlay windows.
 */
final class VideoWindowHost {

	final RobotStandIn robot;
	MainActivity activity;

	VideoWindowHost(RobotStandIn robot) {
		this.robot = robot;
	}

	/** Starts the robot and the app, connects them; a fresh process would have no window open. */
	MainActivity launchConnected() throws Exception {
		robot.bindAddress(AppHost.ROBOT_ADDRESS).start();
		activity = AppHost.launch().get();
		DalmeliaService.service.sendHeartBeatMessage(new RobotBean(AppHost.ROBOT_ADDRESS, 0, "", "robot", 12));
		// The link has settled (its UDP sockets renewed) once the app asks for the serial number.
		AppHost.await(() -> robot.lastReceived(0x11, 0x0F) != null, 5000);
		assertTrue("connected", TCPAsyncTask.getAsyncTask().getKeepLiveConnetState());
		return activity;
	}

	/** The video window the app added to the window manager, or null. */
	View videoWindowOrNull() {
		WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
		List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
		for (View view : views) {
			if (view.findViewById(Utils.getResourceIdByName("R.id.video")) != null) {
				return view;
			}
		}
		return null;
	}

	View videoWindow() {
		View window = videoWindowOrNull();
		assertNotNull("video window", window);
		return window;
	}

	boolean cameraOn(boolean on, long ms) {
		return AppHost.await(() -> robot.isCameraOn() == on, ms);
	}

	/** Waits until the window's stream has connected to the robot's camera port. */
	boolean streamConnected(long ms) {
		return AppHost.await(() -> robot.getCameraConnections() > 0, ms) && robot.getCameraConnections() == 1 && videoWindowOrNull() != null;
	}

	void tearDown() {
		AppHost.shutDown();
		robot.stop();
	}
}

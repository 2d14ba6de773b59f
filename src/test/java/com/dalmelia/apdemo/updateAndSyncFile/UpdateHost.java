package com.dalmelia.apdemo.updateAndSyncFile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dalmelia.apdemo.activity.FragmentDialogActivity;
import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.braind.Beans.RobotBean;
import com.dalmelia.apdemo.enums.RobotEnum;
import com.dalmelia.apdemo.service.DalmeliaService;
import com.dalmelia.apdemo.util.DialogFragmentConstants;
import com.dalmelia.robot.RobotStandIn;
import com.dalmelia.updateserver.UpdateServer;
import com.dratafen.dalmeliaOculus.AppHost;
import com.dratafen.dalmeliaOculus.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test plumbing of the update area: the update-server stand-in over a temp folder, a clean task
 * queue, and the host's part of opening the dialogs the app starts (FragmentDialogActivity).
 */
final class UpdateHost {

	private UpdateHost() {
	}

	/** A fresh folder for the server; files are put in it with put(). */
	static File folder() throws IOException {
		return Files.createTempDirectory("update-server").toFile();
	}

	static File put(File root, String path, byte[] data) throws IOException {
		File file = new File(root, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
		return file;
	}

	/** The stand-in on the address the hosts file gives the update hosts. */
	static UpdateServer server(File root) throws IOException {
		UpdateServer server = new UpdateServer(root, UpdateServer.DEFAULT_BIND, UpdateServer.DEFAULT_PORT);
		server.start();
		return server;
	}

	static final int H0 = RobotEnum.H0.getValue();

	/** An H0 (brain D) robot stand-in with its storage in a temp folder. */
	static RobotStandIn robot(String stm32Version) throws IOException {
		return new RobotStandIn().bindAddress(AppHost.ROBOT_ADDRESS).robotType(H0).family('H')
				.stm32Version(stm32Version).storage(Files.createTempDirectory("robot").toFile()).start();
	}

	/** Launches the app and lets Unity set the robot type. */
	static MainActivity launch() {
		MainActivity activity = AppHost.launch().get();
		MainActivity.unityWrapperHandler.Unity2Platform_SetRobotType(String.valueOf(H0), "1");
		return activity;
	}

	/**
	 * Connects to the robot as the scan screen does when the user picks it; returns once the first
	 * heartbeat has been taken in.
	 */
	static void connect() throws Exception {
		connect("");
	}

	/** As connect(), for a robot whose search answer gave this version. */
	static void connect(String version) throws Exception {
		ScanQRAsyncTask.getAsyncTask().isFirstHeartBeat = true;
		DalmeliaService.service.sendHeartBeatMessage(new RobotBean(AppHost.ROBOT_ADDRESS, 0, version, "H0", H0));
		if (!await(() -> TCPAsyncTask.getAsyncTask().getKeepLiveConnetState() && !ScanQRAsyncTask.getAsyncTask().isFirstHeartBeat, 8000)) {
			throw new AssertionError("no link to the robot stand-in");
		}
	}

	static MainActivity launchAndConnect() throws Exception {
		MainActivity activity = launch();
		connect();
		return activity;
	}

	static void close(UpdateServer server, RobotStandIn robot) {
		closeDialogs();
		// A stopped dialog closes the scan from its own thread 500 ms later; that belongs to this
		// process, not to the next test's.
		pump(lastStop + 1000 - System.currentTimeMillis());
		AppHost.shutDown();
		if (robot != null) {
			robot.stop();
		}
		if (server != null) {
			server.stop();
		}
	}

	/** Waits for the next activity start the app asks for; null when none comes within ms. */
	static Intent nextStarted(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (intent != null) {
				return intent;
			}
			pump(20);
		}
		return null;
	}

	private static long lastStop;

	private static final List<ActivityController<FragmentDialogActivity>> dialogs = new ArrayList<ActivityController<FragmentDialogActivity>>();

	/** Destroys the dialogs opened, as the system does once they finished or the test ends. */
	static void closeDialogs() {
		for (ActivityController<FragmentDialogActivity> controller : dialogs) {
			try {
				lastStop = System.currentTimeMillis();
				controller.pause().stop().destroy();
			} catch (RuntimeException ignored) {
				// already past that state
			}
		}
		dialogs.clear();
	}

	/** Opens the dialog activity the app started with the given action, as the system would. */
	static FragmentDialogActivity openDialog(int action, long ms) throws Exception {
		ActivityController<FragmentDialogActivity> controller = openDialogController(action, ms);
		return controller == null ? null : controller.get();
	}

	/** As openDialog, giving its controller (e.g. to recreate it as the system does on rotation). */
	static ActivityController<FragmentDialogActivity> openDialogController(int action, long ms) throws Exception {
		Intent intent;
		while ((intent = nextStarted(ms)) != null) {
			if (intent.getComponent() != null
					&& FragmentDialogActivity.class.getName().equals(intent.getComponent().getClassName())
					&& intent.getIntExtra(DialogFragmentConstants.DIALOG_FRAGMENT_ACTION, 0) == action) {
				ActivityController<FragmentDialogActivity> controller = Robolectric.buildActivity(FragmentDialogActivity.class, intent);
				dialogs.add(controller);
				return controller.setup();
			}
		}
		return null;
	}

	/**
	 * Runs the main looper for ms of real time, moving its clock on with real time, so delayed
	 * messages (timeouts, countdowns, the file sender's 1-s answers) run too; dialogs that finished
	 * are destroyed, as the system does.
	 */
	static void pump(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			AppHost.pump(10);
			for (ActivityController<FragmentDialogActivity> controller : new ArrayList<ActivityController<FragmentDialogActivity>>(dialogs)) {
				if (controller.get().isFinishing()) {
					dialogs.remove(controller);
					lastStop = System.currentTimeMillis();
					controller.pause().stop().destroy();
				}
			}
		} while (System.currentTimeMillis() < end);
	}

	/** Waits for a line the app printed (Unity, AIR, Qt stand-ins) containing text; null after ms. */
	static String awaitLine(String text, long ms) {
		await(() -> AppHost.unityMessages().stream().anyMatch(line -> line.contains(text)), ms);
		return AppHost.unityMessages().stream().filter(line -> line.contains(text)).findFirst().orElse(null);
	}

	/** Runs the main looper (and closes finished dialogs) until the condition holds or ms pass. */
	static boolean await(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			pump(20);
		}
		return true;
	}
}

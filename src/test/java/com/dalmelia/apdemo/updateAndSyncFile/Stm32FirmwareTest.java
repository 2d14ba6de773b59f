/*
 * Drives the STM32 firmware offer end to end against a local UpdateServer and a RobotStandIn, both
 * built through UpdateHost. start() fills a server folder with seeded random firmware under a
 * newer version name and starts a robot reporting the older one. tearDown() closes everything and
 * resets the static ActivityConfigs.isUpdateStm32 to true, so the next test begins with the same
 * setting. In the first test Unity asks for the check and the user confirms; the second lets the
 * queued STM32 task prompt, then cancels it. The third serves a version answer naming a CRC
 * together with an unrelated body, and expects no prompt and no stored file.
 */
package com.dalmelia.apdemo.updateAndSyncFile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.dalmelia.apdemo.activity.FragmentDialogActivity;
import com.dalmelia.apdemo.updateAndSyncFile.enums.TaskEnum;
import com.dalmelia.apdemo.updateAndSyncFile.task.Task;
import com.dalmelia.apdemo.updateAndSyncFile.task.TaskManager;
import com.dalmelia.apdemo.util.ActivityConfigs;
import com.dalmelia.apdemo.util.DialogFragmentConstants;
import com.dalmelia.apdemo.util.Utils;
import com.dalmelia.robot.RobotStandIn;
import com.dalmelia.updateserver.UpdateServer;
import com.dratafen.dalmeliaOculus.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.dalmelia.apdemo.updateAndSyncFile.utils.PathUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

/**
 * Job 2: a connected robot with older STM32 firmware is offered the server's newer file. The Unity
 * bridge switches the queued STM32 task off at start and asks itself (CheckStmVersion); a host that
 * leaves the library's setting on gets the queued task's prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class Stm32FirmwareTest {

	private UpdateServer server;
	private RobotStandIn robot;
	/**
	 * 40 KiB buffer that start() refills from a fixed seed, so each run serves identical bytes; it
	 * is kept to compare with what the robot stores.
	 */
	private final byte[] firmware = new byte[40 * 1024];

	private void start(String robotVersion, String serverFile) throws Exception {
		File root = UpdateHost.folder();
		new Random(32).nextBytes(firmware);
		UpdateHost.put(root, "stmfile/" + serverFile, firmware);
		server = UpdateHost.server(root);
		robot = UpdateHost.robot(robotVersion);
	}

	@After
	public void tearDown() {
		UpdateHost.close(server, robot);
		ActivityConfigs.isUpdateStm32 = true;
	}

	/**
	 * Returns a probe for UpdateHost.await or for a direct check. It reads the singleton
	 * TaskManager's current task on each call, so an idle queue with a null current task counts as
	 * false.
	 */
	private static BooleanSupplier currentTaskIs(final TaskEnum type) {
		return () -> {
				Task task = TaskManager.getTaskManager().getCurrentTask();
				return task != null && task.getTaskType() == type;
			};
	}

	/**
	 * Pumps the main looper for up to 10 s until Robolectric's latest dialog exists and is
	 * showing. On timeout it still returns the latest dialog, which may be null or hidden, and the
	 * caller's assertNotNull catches the null case.
	 */
	private static Dialog awaitDialog() throws Exception {
		UpdateHost.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void unityCheckDownloadsAndConfirmSendsTheFirmwareToTheRobot() throws Exception {
		start("1.0.0.8", "H0_1.0.0.9.bin");
		UpdateHost.launchAndConnect();
		// Waits until the queue is running the server file sync task, so the Unity STM32 check
		// below is made while another task is current.
		UpdateHost.await(currentTaskIs(TaskEnum.SERVER_FILE_SYNC), 5000);
		MainActivity.unityWrapperHandler.CheckStmVersion();
		Dialog dialog = awaitDialog();
		assertNotNull(dialog);

		// Clicking update must dismiss the dialog at once. The transfer continues in the
		// background, so the robot's file is polled until it reaches the full 40 KiB before its
		// bytes are compared.
		dialog.findViewById(Utils.getResourceIdByName("R.id.id_btn_update")).performClick();
		assertFalse(dialog.isShowing());
		final File held = robot.getReceivedFile("H0_1.0.0.9.bin");
		assertTrue(UpdateHost.await(() -> held.isFile() && held.length() == firmware.length, 10000));
		assertArrayEquals(firmware, Files.readAllBytes(held.toPath()));
	}

	@Test
	public void queuedTaskPromptsAndCancelEndsIt() throws Exception {
		start("1.0.1.1", "H0_1.0.1.2.bin");
		MainActivity activity = UpdateHost.launch();
		// Set after launch so it overrides the value the app uses at start; with it on, connecting
		// leads to the FRAGMENT_STM32_UPDATE prompt.
		ActivityConfigs.isUpdateStm32 = true;
		UpdateHost.connect();
		FragmentDialogActivity prompt = UpdateHost.openDialog(DialogFragmentConstants.FRAGMENT_STM32_UPDATE, 10000);
		assertNotNull(prompt);
		// The STM32 task stays current while its prompt waits for the user.
		assertTrue(currentTaskIs(TaskEnum.STM32).getAsBoolean());

		// Cancel finishes the dialog activity and ends the STM32 task, and no file with the
		// server's name reaches the robot's storage.
		prompt.findViewById(Utils.getResourceIdByName("R.id.id_btn_cancel")).performClick();
		assertTrue(prompt.isFinishing());
		assertFalse(currentTaskIs(TaskEnum.STM32).getAsBoolean());
		assertFalse(robot.getReceivedFile("H0_1.0.1.2.bin").exists());
	}

	@Test
	public void fileWhoseCrcDoesNotMatchIsRefused() throws Exception {
		// A raw HttpServer takes the UpdateServer's bind address and port and records every
		// request path. Only the exact path /api/stm gets the version JSON naming H0_1.0.2.1.bin
		// with FileCrc 12345; every other path gets a short plain-text body.
		robot = UpdateHost.robot("1.0.2.0");
		// Copy-on-write list, because the server's handler thread adds to it while the test thread
		// reads it.
		final java.util.List<String> asked = new java.util.concurrent.CopyOnWriteArrayList<String>();
		HttpServer liar = HttpServer.create(new InetSocketAddress(UpdateServer.DEFAULT_BIND, UpdateServer.DEFAULT_PORT), 0);
		liar.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				asked.add(exchange.getRequestURI().getPath());
				byte[] body = (exchange.getRequestURI().getPath().equals("/api/stm")
						? "{\"code\":\"1\",\"verName\":\"1.0.2.1\",\"FileCrc\":\"12345\",\"FileName\":\"H0_1.0.2.1.bin\"}"
						: "not the firmware").getBytes(StandardCharsets.UTF_8);
				// The declared length equals the byte count, so the client reads exactly this
				// body; closing the stream ends the exchange.
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		liar.start();
		try {
			UpdateHost.launch();
			ActivityConfigs.isUpdateStm32 = true;
			UpdateHost.connect();
			// Passing means the version query went out and the firmware path was requested. Even
			// so, no STM32 prompt opens within 200 ms and no file is left in the upgrade folder.
			assertTrue(UpdateHost.await(() -> asked.contains("/api/v1/stm/file/sync/version"), 10000));
			assertTrue(asked.contains("/stmfile/H0_1.0.2.1.bin"));
			assertNull(UpdateHost.openDialog(DialogFragmentConstants.FRAGMENT_STM32_UPDATE, 200));
			assertFalse(new File(PathUtils.BRAIN_D_UPGRADE, "H0_1.0.2.1.bin").exists());
		} finally {
			// stop(0) releases the port at once. It sits in finally so a failed assertion cannot
			// leave the port bound for later tests.
			liar.stop(0);
		}
	}
}

/*
 * Checks the STM8 update task, which the tests add to the TaskManager themselves after connecting.
 * The first test serves a 12 KiB seeded file, queues and starts the task, and checks the prompt's
 * message text. It then confirms and waits until the robot holds every byte and the STM8 task is
 * no longer current. The second test waits for the connect-time version sync to finish with an
 * idle queue, then disconnects through the Unity handler. It queues the task afterwards and
 * expects the file still to be fetched and the task to end.
 */
package com.dalmelia.apdemo.updateAndSyncFile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.dalmelia.apdemo.activity.FragmentDialogActivity;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.updateAndSyncFile.enums.TaskEnum;
import com.dalmelia.apdemo.updateAndSyncFile.task.Task;
import com.dalmelia.apdemo.updateAndSyncFile.task.TaskManager;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.stm8.Stm8UpdateTask;
import com.dalmelia.apdemo.util.DialogFragmentConstants;
import com.dalmelia.apdemo.util.Utils;
import com.dalmelia.robot.RobotStandIn;
import com.dalmelia.updateserver.UpdateServer;
import com.dratafen.dalmeliaOculus.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

/**
 * Job 3: the STM8 task. Nothing in the app queues it; a host queues it through the library's task
 * queue once a robot is connected.
 */
@RunWith(RobolectricTestRunner.class)
public class Stm8FirmwareTest {

	private UpdateServer server;
	private RobotStandIn robot;

	@After
	public void tearDown() {
		UpdateHost.close(server, robot);
	}

	@Test
	public void queuedStm8TaskPromptsAndConfirmSendsTheFileThenEnds() throws Exception {
		File root = UpdateHost.folder();
		// Seed 8 gives repeatable bytes; the file name must be the same on the server side and in
		// the robot's received files.
		final byte[] firmware = new byte[12 * 1024];
		new Random(8).nextBytes(firmware);
		UpdateHost.put(root, "stmfile/H0_STM8_RGB_1.0.1.bin", firmware);
		server = UpdateHost.server(root);
		robot = UpdateHost.robot("1.0.3.0");
		UpdateHost.launchAndConnect();

		// The task is queued, then started explicitly, because nothing in the app queues it.
		TaskManager.getTaskManager().addTask(new Stm8UpdateTask(TaskEnum.STM8));
		TaskManager.getTaskManager().startDoTask();
		FragmentDialogActivity prompt = UpdateHost.openDialog(DialogFragmentConstants.FRAGMENT_STM8_UPDATE, 10000);
		assertNotNull(prompt);
		// Compares the shown message with the string resource looked up by name, which shows the
		// prompt carries the STM8 text.
		assertEquals(prompt.getString(Utils.getResourceIdByName("R.string.txt_brain_d_stm8_update_text")),
				((TextView) prompt.findViewById(Utils.getResourceIdByName("R.id.brain_d_update_text_message"))).getText().toString());

		prompt.findViewById(Utils.getResourceIdByName("R.id.id_btn_update")).performClick();
		final File held = robot.getReceivedFile("H0_STM8_RGB_1.0.1.bin");
		// Both parts must hold together: the robot's file has reached the full 12 KiB, and the
		// current task is either absent or of a type other than STM8.
		assertTrue(UpdateHost.await(() -> {
				Task current = TaskManager.getTaskManager().getCurrentTask();
				return held.length() == firmware.length && (current == null || current.getTaskType() != TaskEnum.STM8);
			}, 10000));
		assertArrayEquals(firmware, Files.readAllBytes(held.toPath()));
	}

	@Test
	public void fileArrivingAfterTheRobotLeftEndsTheTask() throws Exception {
		File root = UpdateHost.folder();
		// A 1 KiB file of zeros is enough, since only the request for it and the end of the task
		// are checked.
		UpdateHost.put(root, "stmfile/H0_STM8_RGB_1.0.1.bin", new byte[1024]);
		server = UpdateHost.server(root);
		robot = UpdateHost.robot("1.0.3.0");
		UpdateHost.launchAndConnect();
		// Waiting for the version request and an empty current task ensures the connect-time tasks
		// are done before the STM8 task is added.
		assertTrue(UpdateHost.await(() -> server.requests().contains("/api/v1/stm/file/sync/version")
				&& TaskManager.getTaskManager().getCurrentTask() == null, 10000));
		MainActivity.unityWrapperHandler.Unity2Platform_DisConnect();
		// The keep-alive state turning false confirms the link is down before the task is queued.
		assertTrue(UpdateHost.await(() -> !TCPAsyncTask.getAsyncTask().getKeepLiveConnetState(), 5000));

		TaskManager.getTaskManager().addTask(new Stm8UpdateTask(TaskEnum.STM8));
		TaskManager.getTaskManager().startDoTask();
		// The file is still requested from the server, and the task must then end on its own
		// rather than stay current with no robot linked.
		assertTrue(UpdateHost.await(() -> server.requests().contains("/stmfile/H0_STM8_RGB_1.0.1.bin")
				&& TaskManager.getTaskManager().getCurrentTask() == null, 10000));
	}
}

package com.dalmelia.apdemo.updateAndSyncFile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dalmelia.apdemo.activity.FragmentDialogActivity;
import com.dalmelia.apdemo.updateAndSyncFile.enums.TaskEnum;
import com.dalmelia.apdemo.updateAndSyncFile.task.Task;
import com.dalmelia.apdemo.updateAndSyncFile.task.TaskManager;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.LocalFileSyncTask;
import com.dalmelia.apdemo.updateAndSyncFile.utils.PathUtils;
import com.dalmelia.apdemo.util.DialogFragmentConstants;
import com.dalmelia.apdemo.util.FileUtils;
import com.dalmelia.robot.RobotStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

/**
 * Job 5: offline, a robot without media gets the default set kept on the phone. Nothing in the app
 * queues the local sync; a host queues it through the library's task queue.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalMediaSyncTest {

	/**
	 * Created in each test, and closed in tearDown.
	 */
	private RobotStandIn robot;

	@After
	public void tearDown() {
		UpdateHost.close(null, robot);
	}

	@Test
	public void offlineDefaultSetIsSentAndRecorded() throws Exception {
		robot = UpdateHost.robot("1.0.5.0").jsonVersion(0);
		UpdateHost.launch();
		byte[] media = new byte[1200];
		// Seed 5 gives the same 1200 bytes on every run, so the robot's copy can be compared byte
		// for byte.
		new Random(5).nextBytes(media);
		UpdateHost.put(new File(PathUtils.FILE_SYNC), "h0_en_1/hello.mp3", media);
		UpdateHost.connect("1.0.5.0");

		TaskManager.getTaskManager().addTask(new LocalFileSyncTask(TaskEnum.LOCAL_FILE_SYNC));
		// The task runs only once startDoTask is called after addTask.
		TaskManager.getTaskManager().startDoTask();
		FragmentDialogActivity sync = UpdateHost.openDialog(DialogFragmentConstants.FRAGMENT_SYNC_DEFAULT_VOICE, 15000);
		assertNotNull(sync);
		// Waits up to 15 s for the log line reporting the json path.
		assertNotNull(UpdateHost.awaitLine("QTJni.SendSignal onGetJsonPathSuccess", 15000));
		assertArrayEquals(media, Files.readAllBytes(robot.getReceivedFile("hello.mp3").toPath()));
		// The robot must record json version 1 and the current task must be gone or no longer the
		// local sync.
		assertTrue(UpdateHost.await(() -> {
				Task task = TaskManager.getTaskManager().getCurrentTask();
				return robot.getJsonVersion() == 1 && (task == null || task.getTaskType() != TaskEnum.LOCAL_FILE_SYNC);
			}, 5000));
		assertEquals("en", robot.getJsonLanguage());
	}

	@Test
	public void offlineWithoutTheDefaultSetEndsTheTask() throws Exception {
		robot = UpdateHost.robot("1.0.5.0").jsonVersion(0);
		UpdateHost.launch();
		// Removes the whole default set, so the task has nothing to send.
		FileUtils.deleteAll(PathUtils.FILE_SYNC);
		UpdateHost.connect("1.0.5.0");

		TaskManager.getTaskManager().addTask(new LocalFileSyncTask(TaskEnum.LOCAL_FILE_SYNC));
		TaskManager.getTaskManager().startDoTask();
		// Both the current task and the queue must be empty within 10 s.
		assertTrue(UpdateHost.await(() -> TaskManager.getTaskManager().getCurrentTask() == null
				&& TaskManager.getTaskManager().getTaskQueue().isEmpty(), 10000));
	}
}

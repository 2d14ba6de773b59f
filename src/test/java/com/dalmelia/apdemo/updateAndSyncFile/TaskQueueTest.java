/*
 * Checks that tasks queued on connect wait behind the app update prompt, and that the robot's JSON
 * path can be fetched afterwards. The server folder holds one APK and one sync file, and the robot
 * reports JSON version 3. The app update dialog is opened before connecting, so APP_UPDATE is
 * current when the STM32 and server file sync tasks are queued. asked() reads the Unity messages
 * the app printed to tell whether a server path was requested.
 */
package com.dalmelia.apdemo.updateAndSyncFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dalmelia.apdemo.activity.FragmentDialogActivity;
import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.updateAndSyncFile.enums.TaskEnum;
import com.dalmelia.apdemo.updateAndSyncFile.task.Task;
import com.dalmelia.apdemo.updateAndSyncFile.task.TaskManager;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.domain.GetJsonFileInterface;
import com.dalmelia.apdemo.util.DialogFragmentConstants;
import com.dalmelia.apdemo.util.Utils;
import com.dalmelia.robot.RobotStandIn;
import com.dalmelia.updateserver.UpdateServer;
import com.dratafen.dalmeliaOculus.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Job 6: the queue runs one task at a time in order; the robot's JSON path is fetched on demand. */
@RunWith(RobolectricTestRunner.class)
public class TaskQueueTest {

	private UpdateServer server;
	private RobotStandIn robot;

	@After
	public void tearDown() {
		UpdateHost.close(server, robot);
	}

	/**
	 * True when a printed line starts with UpdateServer: and contains the path; lines without that
	 * prefix do not count even if they hold the path.
	 */
	private static boolean asked(String path) {
		for (String line : AppHost.unityMessages()) {
			if (line.startsWith("UpdateServer:") && line.contains(path)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void tasksWaitTheirTurnAndTheJsonPathIsFetchedWhenMissing() throws Exception {
		File root = UpdateHost.folder();
		UpdateHost.put(root, "app/com.dratafen.dalmeliaOculus/2.apk", new byte[10]);
		UpdateHost.put(root, "sync/h0_en_3/x.mp3", new byte[10]);
		server = UpdateHost.server(root);
		robot = UpdateHost.robot("1.0.6.0").jsonVersion(3);

		UpdateHost.launch();
		FragmentDialogActivity prompt = UpdateHost.openDialog(DialogFragmentConstants.FRAGMENT_APP_UPDATE, 5000);
		assertNotNull(prompt);
		UpdateHost.connect();
		// Exactly two tasks wait while APP_UPDATE is current, and the order getTaskQueue returns
		// is compared as the run order.
		assertTrue(UpdateHost.await(() -> TaskManager.getTaskManager().getTaskQueue().size() == 2, 5000));
		List<TaskEnum> queued = new ArrayList<TaskEnum>();
		for (Task task : TaskManager.getTaskManager().getTaskQueue()) {
			queued.add(task.getTaskType());
		}
		assertEquals(TaskEnum.APP_UPDATE, TaskManager.getTaskManager().getCurrentTask().getTaskType());
		assertEquals(java.util.Arrays.asList(TaskEnum.STM32, TaskEnum.SERVER_FILE_SYNC), queued);
		// Half a second of pumping without a /sync/version request shows the sync task does not
		// start while the app update prompt is open.
		UpdateHost.pump(500);
		assertFalse(asked("/sync/version"));

		// Cancelling the app update lets the queue move on: the sync request appears and the queue
		// drains to no current task.
		prompt.findViewById(Utils.getResourceIdByName("R.id.tv_cancel_show")).performClick();
		assertTrue(UpdateHost.await(() -> asked("/sync/version") && TaskManager.getTaskManager().getCurrentTask() == null, 5000));

		// Slot 0 takes the success value and slot 1 the failure message; the wait below ends on
		// either one.
		final String[] path = new String[2];
		ScanQRAsyncTask.getAsyncTask().getRobotJsonPath(new GetJsonFileInterface() {
			public void onSuccess(String json) {
				path[0] = json;
			}

			public void onFailure(String msg) {
				path[1] = msg;
			}
		});
		assertTrue(UpdateHost.await(() -> path[0] != null || path[1] != null, 5000));
		// The failure message is used as the assertion message, so a failed fetch reports why no
		// path came.
		assertNotNull(path[1], path[0]);
		// The returned file is named after the synced folder h0_en_3 and must list the file x.mp3
		// the server folder holds.
		assertTrue(path[0].endsWith("h0_en_3.json"));
		assertTrue(new String(Files.readAllBytes(new File(path[0]).toPath()), StandardCharsets.UTF_8).contains("x.mp3"));
	}
}

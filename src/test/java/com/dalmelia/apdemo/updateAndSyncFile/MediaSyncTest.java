package com.dalmelia.apdemo.updateAndSyncFile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.dalmelia.apdemo.activity.FragmentDialogActivity;
import com.dalmelia.apdemo.updateAndSyncFile.enums.TaskEnum;
import com.dalmelia.apdemo.updateAndSyncFile.task.Task;
import com.dalmelia.apdemo.updateAndSyncFile.task.TaskManager;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.util.DownLoadPath;
import com.dalmelia.apdemo.util.DialogFragmentConstants;
import com.dalmelia.apdemo.util.Utils;
import com.dalmelia.robot.RobotStandIn;
import com.dalmelia.updateserver.UpdateServer;
import com.dratafen.dalmeliaOculus.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

/** Job 4: the server's newer media set of the robot is downloaded, sent and recorded on the robot. */
@RunWith(RobolectricTestRunner.class)
public class MediaSyncTest {

	private static final String[] NAMES = { "a.mp3", "b.mp3", "c.mp3" };
	private UpdateServer server;
	private RobotStandIn robot;
	private final byte[][] media = new byte[NAMES.length][];

	@Before
	public void setUp() throws Exception {
		File root = UpdateHost.folder();
		Random random = new Random(4);
		for (int i = 0; i < NAMES.length; i++) {
			media[i] = new byte[1500 + i];
			random.nextBytes(media[i]);
			UpdateHost.put(root, "sync/h0_en_2/" + NAMES[i], media[i]);
		}
		server = UpdateHost.server(root);
		robot = UpdateHost.robot("1.0.4.0").jsonVersion(1);
	}

	@After
	public void tearDown() {
		UpdateHost.close(server, robot);
	}

	private FragmentDialogActivity confirmSync() throws Exception {
		UpdateHost.launchAndConnect();
		FragmentDialogActivity sync = UpdateHost.openDialog(DialogFragmentConstants.FRAGMENT_SYNC_VOICE, 10000);
		assertNotNull(sync);
		sync.findViewById(Utils.getResourceIdByName("R.id.sync_hint_update")).performClick();
		return sync;
	}

	private static boolean syncTaskEnds() throws Exception {
		return UpdateHost.await(() -> {
				Task task = TaskManager.getTaskManager().getCurrentTask();
				return task == null || task.getTaskType() != TaskEnum.SERVER_FILE_SYNC;
			}, 5000);
	}

	@Test
	public void newerSetIsSentToTheRobotAndReported() throws Exception {
		FragmentDialogActivity sync = confirmSync();
		String signal = UpdateHost.awaitLine("onGetJsonFileSuccess", 20000);
		assertNotNull(signal);
		String json = DownLoadPath.getJsonFile(sync);
		assertTrue(signal.endsWith(json));
		assertNotNull(UpdateHost.awaitLine("QTJni.SendSignal onGetJsonPathSuccess = " + json, 100));
		for (int i = 0; i < NAMES.length; i++) {
			assertArrayEquals(media[i], Files.readAllBytes(robot.getReceivedFile(NAMES[i]).toPath()));
		}
		assertEquals(2, robot.getJsonVersion());
		assertEquals("en", robot.getJsonLanguage());
		assertTrue(sync.isFinishing());
		assertTrue(syncTaskEnds());
	}

	@Test
	public void robotAskingForAFormatGetsItWithACountdown() throws Exception {
		robot.setNeedsFormat(true);
		final FragmentDialogActivity sync = confirmSync();
		final View format = sync.findViewById(Utils.getResourceIdByName("R.id.id_sync_format_layout"));
		assertTrue(UpdateHost.await(() -> format.getVisibility() == View.VISIBLE || sync.isFinishing(), 20000));
		assertEquals(View.VISIBLE, format.getVisibility());
		assertTrue(UpdateHost.await(() -> sync.isFinishing(), 5000));
		assertEquals(sync.getString(Utils.getResourceIdByName("R.string.format_robot_resources_succeed_text")),
				org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertTrue(syncTaskEnds());
	}
}

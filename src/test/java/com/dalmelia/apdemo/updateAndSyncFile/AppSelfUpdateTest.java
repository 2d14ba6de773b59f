/*
 * Tests the update check the app makes at launch against an UpdateServer serving files from a test
 * folder under APP, where a numbered .apk is a build, a .txt of the same number its release notes
 * and a .force file a forced update. Each test puts files, launches the app, waits for the update
 * dialog through UpdateHost.openDialog and checks the dialog's views and TaskManager's current
 * task. By the tests' expectations, build 2 or 3 is offered and build 1 is not.
 */
package com.dalmelia.apdemo.updateAndSyncFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dalmelia.apdemo.activity.FragmentDialogActivity;
import com.dalmelia.apdemo.updateAndSyncFile.task.TaskManager;
import com.dalmelia.apdemo.updateAndSyncFile.utils.PathUtils;
import com.dalmelia.apdemo.util.DialogFragmentConstants;
import com.dalmelia.apdemo.util.Utils;
import com.dalmelia.updateserver.UpdateServer;
import com.dratafen.dalmeliaOculus.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/** Job 1: the app asks the update server at start and offers a newer build. */
@RunWith(RobolectricTestRunner.class)
public class AppSelfUpdateTest {

	/**
	 * Folder under the server root that holds the builds of the app's package.
	 */
	private static final String APP = "app/com.dratafen.dalmeliaOculus/";
	private File root;
	private UpdateServer server;

	@Before
	public void setUp() throws Exception {
		root = UpdateHost.folder();
		server = UpdateHost.server(root);
	}

	@After
	public void tearDown() {
		// Only the server is closed here; there is no robot in these tests.
		UpdateHost.close(server, null);
	}

	private static View find(FragmentDialogActivity dialog, String id) {
		// Looks the id up by resource name inside the dialog activity.
		return dialog.findViewById(Utils.getResourceIdByName("R.id." + id));
	}

	@Test
	public void newerBuildIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
		// 300 KB with one non-zero byte; the file length checked at the end shows the whole build
		// was downloaded.
		byte[] apk = new byte[300 * 1024];
		apk[7] = 42;
		UpdateHost.put(root, APP + "2.apk", apk);
		// The text of 2.txt becomes the dialog's content.
		UpdateHost.put(root, APP + "2.txt", "Faster robot search".getBytes(StandardCharsets.UTF_8));
		// Removes a download left from an earlier run, so the length check measures this download.
		new File(PathUtils.APP_UPGRADE, "2.apk").delete();

		AppHost.launch();
		FragmentDialogActivity dialog = UpdateHost.openDialog(DialogFragmentConstants.FRAGMENT_APP_UPDATE, 5000);
		assertNotNull(dialog);
		assertEquals("Faster robot search", ((TextView) find(dialog, "tv_content")).getText().toString());
		// For an update that is not forced, the forced-update panel stays gone.
		assertEquals(View.GONE, find(dialog, "ll_update_show").getVisibility());

		find(dialog, "tv_update_show").performClick();
		// Waits up to 10 s for the next started activity, which must be an ACTION_VIEW of the APK
		// MIME type.
		Intent install = UpdateHost.nextStarted(10000);
		assertNotNull(install);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.length, new File(PathUtils.APP_UPGRADE, "2.apk").length());
	}

	@Test
	public void promptRecreatedByTheSystemStillShowsTheUpdate() throws Exception {
		UpdateHost.put(root, APP + "2.apk", new byte[10]);
		UpdateHost.put(root, APP + "2.txt", "Faster robot search".getBytes(StandardCharsets.UTF_8));

		AppHost.launch();
		ActivityController<FragmentDialogActivity> controller = UpdateHost.openDialogController(DialogFragmentConstants.FRAGMENT_APP_UPDATE, 5000);
		assertNotNull(controller);
		// recreate tears the dialog activity down and builds it again as the system would; the
		// content must survive.
		FragmentDialogActivity dialog = controller.recreate().get();
		assertEquals("Faster robot search", ((TextView) find(dialog, "tv_content")).getText().toString());
	}

	@Test
	public void buildGoneFromTheServerClosesThePromptAndEndsTheTask() throws Exception {
		File build = UpdateHost.put(root, APP + "2.apk", new byte[10]);

		AppHost.launch();
		final FragmentDialogActivity dialog = UpdateHost.openDialog(DialogFragmentConstants.FRAGMENT_APP_UPDATE, 5000);
		assertNotNull(dialog);
		// The build is removed after the prompt shows and before the update is clicked, so its
		// download cannot succeed.
		build.delete();
		find(dialog, "tv_update_show").performClick();
		// The test passes only when the dialog finishes and no task is current, both within 5 s.
		assertTrue(UpdateHost.await(() -> dialog.isFinishing() && TaskManager.getTaskManager().getCurrentTask() == null, 5000));
	}

	@Test
	public void forcedUpdateShowsItsPanelAndExitLetsTheQueueGoOn() throws Exception {
		UpdateHost.put(root, APP + "3.apk", new byte[10]);
		// An empty 3.force next to 3.apk marks build 3 as a forced update.
		UpdateHost.put(root, APP + "3.force", new byte[0]);

		AppHost.launch();
		FragmentDialogActivity dialog = UpdateHost.openDialog(DialogFragmentConstants.FRAGMENT_APP_UPDATE, 5000);
		assertNotNull(dialog);
		assertEquals(View.VISIBLE, find(dialog, "ll_update_show").getVisibility());
		// In a forced update the plain update button is gone and the panel's exit button remains.
		assertEquals(View.GONE, find(dialog, "tv_update_show").getVisibility());
		assertNotNull(TaskManager.getTaskManager().getCurrentTask());

		find(dialog, "tv_exit").performClick();
		assertTrue(dialog.isFinishing());
		// After exit no task is current, so the task queue can move on.
		assertNull(TaskManager.getTaskManager().getCurrentTask());
	}

	@Test
	public void noNewerBuildShowsNothingAndEndsTheTask() throws Exception {
		UpdateHost.put(root, APP + "1.apk", new byte[10]);

		AppHost.launch();
		// Waits until the server has logged the update request and the update task is no longer
		// current.
		assertTrue(UpdateHost.await(() -> server.requests().contains("/api/appstore/apps/updateandnews")
				&& TaskManager.getTaskManager().getCurrentTask() == null, 5000));
		// No activity is started within 200 ms.
		assertNull(UpdateHost.nextStarted(200));
	}
}

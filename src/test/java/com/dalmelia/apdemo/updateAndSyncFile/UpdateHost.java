package com.dalmelia.apdemo.updateAndSyncFile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dalmelia.apdemo.activity.FragmentDialogActivity;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.updateAndSyncFile.task.TaskManager;
import com.dalmelia.apdemo.util.DialogFragmentConstants;
import com.dalmelia.updateserver.UpdateServer;
import com.dratafen.dalmeliaOculus.AppHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Callable;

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

	/** No task left over from another test class (the queue is a process-wide singleton). */
	static void resetQueue() {
		TaskManager.getTaskManager().clearTask();
	}

	static void close(UpdateServer server) {
		TCPAsyncTask.getAsyncTask().close();
		if (server != null) {
			server.stop();
		}
		resetQueue();
	}

	/** Waits for the next activity start the app asks for; null when none comes within ms. */
	static Intent nextStarted(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (intent != null) {
				return intent;
			}
			AppHost.pump(20);
		}
		return null;
	}

	/** Opens the dialog activity the app started with the given action, as the system would. */
	static FragmentDialogActivity openDialog(int action, long ms) throws Exception {
		Intent intent;
		while ((intent = nextStarted(ms)) != null) {
			if (intent.getComponent() != null
					&& FragmentDialogActivity.class.getName().equals(intent.getComponent().getClassName())
					&& intent.getIntExtra(DialogFragmentConstants.DIALOG_FRAGMENT_ACTION, 0) == action) {
				return Robolectric.buildActivity(FragmentDialogActivity.class, intent).setup().get();
			}
		}
		return null;
	}

	/** Runs the main looper until the condition holds or ms pass. */
	static boolean await(Callable<Boolean> condition, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			AppHost.pump(20);
		}
		return true;
	}
}

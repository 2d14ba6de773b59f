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
import com.dalmelia.apdemo.updateAndSyncFile.utils.PathUtils;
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

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.Random;
import java.util.function.BooleanSupplier;

/** Job 4: the server's newer media set of the robot is downloaded, sent and recorded on the robot. */
@RunWith(RobolectricTestRunner.class)
public class MediaSyncTest {

	private static final String[] NAMES = { "a.mp3", "b.mp3", "c.mp3" };
	private UpdateServer server;
	private RobotStandIn robot;
	/**
	 * Filled in setUp, one array per entry of NAMES in the same order.
	 */
	private final byte[][] media = new byte[NAMES.length][];

	@Before
	public void setUp() throws Exception {
		File root = UpdateHost.folder();
		Random random = new Random(4);
		for (int i = 0; i < NAMES.length; i++) {
			// Sizes 1500, 1501 and 1502, from seed 4, so each file has its own length and
			// contents.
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
		// True once no task is current or the current one is not the server sync, within 5 s.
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
		// The signal line must end with the json file path the app keeps for this activity, and
		// the same path must appear in the path signal.
		assertTrue(signal.endsWith(json));
		assertNotNull(UpdateHost.awaitLine("QTJni.SendSignal onGetJsonPathSuccess = " + json, 100));
		for (int i = 0; i < NAMES.length; i++) {
			assertArrayEquals(media[i], Files.readAllBytes(robot.getReceivedFile(NAMES[i]).toPath()));
		}
		// Version 2 is the set served under h0_en_2.
		assertEquals(2, robot.getJsonVersion());
		assertEquals("en", robot.getJsonLanguage());
		assertTrue(sync.isFinishing());
		assertTrue(syncTaskEnds());
	}

	/**
	 * Counts file GETs across requests; the cached pool can run each request on its own thread,
	 * hence the atomic counter.
	 */
	private final AtomicInteger fileGets = new AtomicInteger();

	/** Answers as the update server does for set 2, but sends the last file asked for 10 s late. */
	private void serveWithASlowLastFile(HttpExchange exchange) throws java.io.IOException {
		String path = exchange.getRequestURI().getPath();
		// Built from the request's Host header, so the file URLs in the version reply point back
		// at this server.
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/sync/h0_en_2/";
		// substring(14) strips the 14 characters of "/sync/h0_en_2/"; a name not in NAMES gives
		// -1.
		int file = path.startsWith("/sync/h0_en_2/") ? Arrays.asList(NAMES).indexOf(path.substring(14)) : -1;
		// Files get their bytes, the version path lists all three URLs with version "2", the json
		// path gives version "2" with empty content, and any other path gets code 0.
		byte[] body = file >= 0 ? media[file] : (path.equals("/api/v1/stm/file/sync/version")
				? "{\"code\":1,\"version\":\"2\",\"files\":[\"" + base + String.join("\",\"" + base, NAMES) + "\"]}"
				: path.equals("/api/v1/stm/file/sync/json") ? "{\"code\":1,\"version\":\"2\",\"content\":{}}" : "{\"code\":0}")
				.getBytes(StandardCharsets.UTF_8);
		boolean head = exchange.getRequestMethod().equals("HEAD");
		// A length of -1 tells HttpExchange there is no body, as a HEAD reply needs.
		exchange.sendResponseHeaders(200, head ? -1 : body.length);
		// The third file GET, whichever file it asks for, flushes its headers and waits 10 s
		// before the body.
		if (file >= 0 && !head && fileGets.incrementAndGet() == NAMES.length) {
			exchange.getResponseBody().flush();
			try {
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				// The handler is interrupted when shutdownNow runs at the end; it returns without
				// writing the body.
				return;
			}
		}
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	@Test
	public void filesLeftByAnEarlierRunWaitForTheirDownloads() throws Exception {
		// Stops the usual server so this one can bind the same address and port.
		server.stop();
		HttpServer slow = HttpServer.create(new InetSocketAddress(UpdateServer.DEFAULT_BIND, UpdateServer.DEFAULT_PORT), 0);
		slow.createContext("/", this::serveWithASlowLastFile);
		ExecutorService threads = Executors.newCachedThreadPool();
		slow.setExecutor(threads);
		slow.start();
		try {
			UpdateHost.launch();
			for (String name : NAMES) {
				// 900-byte files left in the download folder, shorter than and different from the
				// served ones.
				UpdateHost.put(new File(PathUtils.FILE_SYNC, "h0_en_2"), name, new byte[900]);
			}
			UpdateHost.connect();
			FragmentDialogActivity sync = UpdateHost.openDialog(DialogFragmentConstants.FRAGMENT_SYNC_VOICE, 10000);
			assertNotNull(sync);
			sync.findViewById(Utils.getResourceIdByName("R.id.sync_hint_update")).performClick();
			// 30 s allows for the 10 s delay on the last file.
			assertNotNull(UpdateHost.awaitLine("onGetJsonFileSuccess", 30000));
			for (int i = 0; i < NAMES.length; i++) {
				// The robot must get the served bytes, not the leftovers.
				assertArrayEquals(media[i], Files.readAllBytes(robot.getReceivedFile(NAMES[i]).toPath()));
			}
		} finally {
			// stop(0) closes at once, and shutdownNow interrupts a handler still sleeping.
			slow.stop(0);
			threads.shutdownNow();
		}
	}

	@Test
	public void robotAskingForAFormatGetsItWithACountdown() throws Exception {
		robot.setNeedsFormat(true);
		final FragmentDialogActivity sync = confirmSync();
		final View format = sync.findViewById(Utils.getResourceIdByName("R.id.id_sync_format_layout"));
		// Waiting for either state keeps a failure quick; the next line then requires the format
		// panel.
		assertTrue(UpdateHost.await(() -> format.getVisibility() == View.VISIBLE || sync.isFinishing(), 20000));
		assertEquals(View.VISIBLE, format.getVisibility());
		// After the countdown the dialog finishes and the latest toast is the format success text.
		assertTrue(UpdateHost.await(() -> sync.isFinishing(), 5000));
		assertEquals(sync.getString(Utils.getResourceIdByName("R.string.format_robot_resources_succeed_text")),
				org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertTrue(syncTaskEnds());
	}
}

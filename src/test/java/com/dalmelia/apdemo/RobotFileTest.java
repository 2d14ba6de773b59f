/*
 * Checks file transfer from the app to a RobotStandIn robot under Robolectric. It covers a
 * file-channel send that is paused and resumed or cancelled, a command-channel send with a later
 * existence check and a resent lost chunk, a prebuilt buffer followed by a normal file, and a
 * missing source file. Every test connects first, writes a random temporary file with program,
 * starts the send and polls until the Sent callback reports done. A send succeeds when the robot's
 * received file matches the source bytes.
 */
package com.dalmelia.apdemo;

import com.dratafen.dalmeliaOculus.AppHost;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.control.SendFileAsyncTask;
import com.dalmelia.apdemo.interfaced.TCPResultCallback;
import com.dalmelia.robot.RobotStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

@RunWith(RobolectricTestRunner.class)
public class RobotFileTest {

	private RobotStandIn robot;

	@After
	public void tearDown() throws Exception {
		RobotLink.close(robot);
	}

	@Test
	public void fileChannelSendPausesAndResumesToTheSameBytes() throws Exception {
		robot = RobotLink.robot().start();
		RobotLink.launch(RobotLink.C0);
		RobotLink.connect(robot);
		// 1600 * 10240 is 16,384,000 bytes.
		final File file = program("big.bin", 1600 * 10240); // whole chunks: the end command follows the last

		Sent first = new Sent();
		TCPAsyncTask.getAsyncTask().sendFileMessage(1, 2, file.getPath(), first);
		// The robot's .partial file having data shows the transfer is under way before it is
		// paused.
		assertTrue(AppHost.await(() -> new File(robot.getStorageFolder(), ".partial/big.bin.part").length() > 0, 8000));
		Replies pause = new Replies();
		TCPAsyncTask.getAsyncTask().pauseSendFile(pause);
		// The pause is answered by a file reply whose cmd2 is 0x05.
		assertTrue(AppHost.await(pause.has(0x05), 3000));

		Sent resumed = new Sent();
		// Sending the same file again after the pause must complete it: no failures, last progress
		// 100, a 0x01, 0x07 frame at the robot and identical bytes.
		TCPAsyncTask.getAsyncTask().sendFileMessage(1, 2, file.getPath(), resumed);
		assertTrue(AppHost.await(resumed.done(), 15000));
		assertEquals("[]", resumed.failures.toString());
		assertEquals(Float.valueOf(100), resumed.progress.get(resumed.progress.size() - 1));
		assertNotNull(robot.lastReceived(0x01, 0x07));
		assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(robot.getReceivedFile("big.bin").toPath()));
	}

	@Test
	public void fileChannelSendCanBeCancelled() throws Exception {
		robot = RobotLink.robot().start();
		RobotLink.launch(RobotLink.C0);
		RobotLink.connect(robot);
		// 16 * 1024 * 1024 is 16,777,216 bytes.
		final File file = program("gone.bin", 16 * 1024 * 1024);

		TCPAsyncTask.getAsyncTask().sendFileMessage(1, 2, file.getPath(), new Sent());
		assertTrue(AppHost.await(() -> new File(robot.getStorageFolder(), ".partial/gone.bin.part").length() > 0, 8000));
		Replies cancel = new Replies();
		TCPAsyncTask.getAsyncTask().cancelSendFile(cancel);
		// Cancel is answered with cmd2 0x06. After a further wait, neither the partial nor the
		// finished file may remain at the robot.
		assertTrue(AppHost.await(cancel.has(0x06), 3000));
		AppHost.pump(500);
		assertFalse(new File(robot.getStorageFolder(), ".partial/gone.bin.part").exists());
		assertFalse(robot.getReceivedFile("gone.bin").exists());
	}

	@Test
	public void brainDSendOverTheCommandChannelThenTheRobotHoldsIt() throws Exception {
		robot = RobotLink.robot().start();
		RobotLink.launch(RobotLink.C0);
		RobotLink.connect(robot);
		File file = program("prog.bin", 50000);

		Sent sent = new Sent();
		TCPAsyncTask.getAsyncTask().sendFile2BrainD(1, 2, file.getPath(), file.getName(), sent);
		assertTrue(AppHost.await(sent.done(), 10000));
		assertEquals("[]", sent.failures.toString());
		assertEquals(Float.valueOf(0), sent.progress.get(0));
		assertEquals(Float.valueOf(100), sent.progress.get(sent.progress.size() - 1));
		assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(robot.getReceivedFile("prog.bin").toPath()));

		Sent exists = new Sent();
		TCPAsyncTask.getAsyncTask().checkBrianDFileExsit(1, 2, file.getPath(), file.getName(), exists);
		assertTrue(AppHost.await(exists.done(), 5000));
		// Byte 11 of the existence check's first reply must be 0 once the robot holds the file.
		assertEquals(0, exists.data.get(0)[11]);
	}

	@Test
	public void brainDSendResendsAChunkTheRobotLost() throws Exception {
		robot = RobotLink.robot().start();
		RobotLink.launch(RobotLink.C0);
		RobotLink.connect(robot);
		File file = program("lost.bin", 1024 * 1024);

		Sent sent = new Sent();
		TCPAsyncTask.getAsyncTask().sendFile2BrainD(1, 2, file.getPath(), file.getName(), sent);
		File part = new File(robot.getStorageFolder(), ".partial/lost.bin.part");
		long end = System.currentTimeMillis() + 8000;
		// Busy-waits up to 8 s for 100 KiB to arrive, so the robot goes silent in the middle of
		// the send.
		while (part.length() < 100 * 1024 && System.currentTimeMillis() < end) {
			Thread.yield();
		}
		robot.setSilent(true); // the next chunk is lost, the app repeats it after 5 s
		Thread.sleep(300);
		robot.setSilent(false);
		// The 20 s limit leaves room for the 5 s resend wait, and the received file must still
		// match byte for byte.
		assertTrue(AppHost.await(sent.done(), 20000));
		assertEquals("[]", sent.failures.toString());
		assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(robot.getReceivedFile("lost.bin").toPath()));
	}

	@Test
	public void aPrebuiltBufferIsSentWholeAndAFileSentAfterItIsTheFile() throws Exception {
		robot = RobotLink.robot().start();
		RobotLink.launch(RobotLink.C0);
		RobotLink.connect(robot);
		byte[] content = new byte[25000];
		new Random(1).nextBytes(content);
		byte[] name = "buffer.bin".getBytes(StandardCharsets.UTF_8);
		CRC32 crc = new CRC32();
		crc.update(content);
		ByteBuffer buffer = ByteBuffer.allocate(10 + name.length + content.length);
		// Buffer layout: the bytes 1 and 2, the content length and its CRC32 as big-endian ints,
		// the name, then the content. Here that is 10 + 10 + 25000 = 25020 bytes.
		buffer.put((byte) 1).put((byte) 2).putInt(content.length).putInt((int) crc.getValue()).put(name).put(content);

		Sent sent = new Sent();
		SendFileAsyncTask.getAsyncTask().init();
		SendFileAsyncTask.getAsyncTask().sendFile(buffer.array(), name.length, sent);
		assertTrue(AppHost.await(sent.done(), 8000));
		assertEquals("[]", sent.failures.toString());
		assertArrayEquals(content, Files.readAllBytes(robot.getReceivedFile("buffer.bin").toPath()));

		File file = program("after.bin", 3000);
		Sent after = new Sent();
		TCPAsyncTask.getAsyncTask().sendFileMessage(1, 2, file.getPath(), after);
		assertTrue(AppHost.await(after.done(), 8000));
		// A file sent after the buffer must arrive with its own bytes under its own name.
		assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(robot.getReceivedFile("after.bin").toPath()));
	}

	@Test
	public void missingFileFailsWithCode3() throws Exception {
		robot = RobotLink.robot().start();
		RobotLink.launch(RobotLink.C0);
		RobotLink.connect(robot);

		Sent sent = new Sent();
		TCPAsyncTask.getAsyncTask().sendFile2BrainD(1, 2, "/nonexistent/prog.bin", "prog.bin", sent);
		assertTrue(AppHost.await(sent.done(), 3000));
		// A missing source path fails with code 3, and the existence check below fails the same
		// way.
		assertEquals("[3]", sent.failures.toString());

		Sent exists = new Sent();
		TCPAsyncTask.getAsyncTask().checkBrianDFileExsit(1, 2, "/nonexistent/prog.bin", "prog.bin", exists);
		assertTrue(AppHost.await(exists.done(), 3000));
		assertEquals("[3]", exists.failures.toString());
	}

	/**
	 * The random bytes are seeded with the size, so equal sizes give equal content, and each call
	 * gets a new temporary directory.
	 */
	private File program(String name, int size) throws Exception {
		byte[] bytes = new byte[size];
		new Random(size).nextBytes(bytes);
		File file = new File(Files.createTempDirectory("app").toFile(), name);
		Files.write(file.toPath(), bytes);
		return file;
	}

	/** What a file send reports. */
	static final class Sent implements SendFileAsyncTask.SendFileCallBack {
		/**
		 * Copy-on-write lists, because callbacks add to them from other threads while the test
		 * thread polls them.
		 */
		final List<Float> progress = new CopyOnWriteArrayList<Float>();
		final List<byte[]> data = new CopyOnWriteArrayList<byte[]>();
		final List<Integer> failures = new CopyOnWriteArrayList<Integer>();

		public void onSuccess(byte[] reply) {
			data.add(reply);
		}

		public void onFailure(int errorType, String message) {
			failures.add(errorType);
		}

		public void updateProgress(float value) {
			progress.add(value);
		}

		/**
		 * A send is done on its first success reply or its first failure, whichever comes first.
		 */
		BooleanSupplier done() {
			return () -> !data.isEmpty() || !failures.isEmpty();
		}
	}

	/** The robot's file replies (A0 cmd2) a pause or cancel hears. */
	static final class Replies implements TCPResultCallback {
		final List<Integer> cmd2 = new CopyOnWriteArrayList<Integer>();

		public void onSuccess(byte[] reply) {
			// Byte 6 of a reply is read as an unsigned cmd2 code.
			cmd2.add(reply[6] & 0xFF);
		}

		/**
		 * Failures are ignored, so a test waiting on has then times out.
		 */
		public void onFailure(String message) {
		}

		BooleanSupplier has(final int code) {
			return () -> cmd2.contains(code);
		}
	}
}

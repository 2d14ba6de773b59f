package com.tordevia.vlc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalmelia.robot.RobotStandIn;
import com.dratafen.dalmeliaOculus.AppHost;
import com.tordevia.vlc.ctrl.VlcCtrl;
import com.tordevia.vlc.doMain.VlcCallBack;
import com.tordevia.vlc.util.RtspPath;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/** A photo taken by the robot's camera (VlcCtrl.photoGraphV2), sent in header and body frames. */
@RunWith(RobolectricTestRunner.class)
public class PhotoGraphTest {

	private final VideoWindowHost host = new VideoWindowHost(new RobotStandIn());
	private final List<String> events = new CopyOnWriteArrayList<>();
	private final File photo = new File(RtspPath.PATH + RtspPath.PHOTO_GRAPH_PIC_NAME);
	private final VlcCallBack callBack = new VlcCallBack() {
		@Override
		public void onPhotoGraph(String filePath, String progress) {
			events.add("photo " + filePath + " " + progress);
		}

		@Override
		public void failure(String str) {
			events.add("failure " + str);
		}
	};

	@Before
	public void setUp() {
		photo.delete();
	}

	@After
	public void tearDown() {
		host.tearDown();
	}

	private String awaitEvent(String start) {
		for (int i = 0; i < 100; i++) {
			for (String event : events) {
				if (event.startsWith(start)) {
					return event;
				}
			}
			AppHost.pump(50);
		}
		return null;
	}

	@Test
	public void twoPhotosInARowTheFirstSavedTheSecondWithABadCrcRefusedAndNotSaved() throws Exception {
		File folder = Files.createTempDirectory("robot").toFile();
		File robotPicture = new File(folder, "picture.png");
		byte[] picture = new byte[3590];
		new Random(8).nextBytes(picture);
		Files.write(robotPicture.toPath(), picture);
		host.robot.storage(folder);
		host.launchConnected();

		VlcCtrl.getInstance().photoGraphV2(callBack);
		assertEquals("photo " + photo.getPath() + " 100", awaitEvent("photo /"));
		assertArrayEquals(picture, Files.readAllBytes(photo.toPath()));
		assertTrue(events.contains("photo null 25"));

		// Soon after, another photo, whose header CRC does not match its body. It is asked for so
		// that its header (300 ms after the request) comes as the link renews its 9999 receive
		// socket, 2 s after that socket's last packet (the serial number's reply); the renewal
		// must leave the photo's 7777 socket open.
		photo.delete();
		events.clear();
		byte[] second = new byte[3434];
		new Random(9).nextBytes(second);
		Files.write(robotPicture.toPath(), second);
		host.robot.setPhotoCrcCorrupt(true);
		AppHost.pump(host.robot.lastReceived(0x11, 0x0F).time + 1700 - System.currentTimeMillis());
		VlcCtrl.getInstance().photoGraphV2(callBack);
		assertEquals("failure crc校验失败", awaitEvent("failure"));
		AppHost.pump(200);
		assertFalse(photo.exists());
		assertEquals(null, awaitEvent("photo /"));
	}
}

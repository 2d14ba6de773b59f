/*
 * Checks that the app's robot search finds a running robot. A UDP callback turns each reply into a
 * RobotBean with CoUtils.getRobotInfo. The test sends search requests until one bean is collected,
 * then asserts the bean's address, type, version and status. The robot starts before the app is
 * launched, and tearDown detaches the callback before closing the app and the robot.
 */
package com.dalmelia.apdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalmelia.apdemo.async.UDPAsyncTask;
import com.dalmelia.apdemo.braind.Beans.RobotBean;
import com.dalmelia.apdemo.braind.util.CoUtils;
import com.dalmelia.robot.RobotStandIn;
import com.dratafen.dalmeliaOculus.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class RobotSearchTest {

	private RobotStandIn robot;
	/**
	 * Copy-on-write, so the callback can add beans while the test's polls read the list.
	 */
	private final List<RobotBean> found = new CopyOnWriteArrayList<RobotBean>();
	private final UDPAsyncTask.UDPResultCallback listener = new UDPAsyncTask.UDPResultCallback() {
		@Override
		public void onSuccess(InetAddress ip, int port, byte[] data) {
			// A reply that getRobotInfo cannot parse gives null and is dropped, so only parsed
			// robots count as found.
			RobotBean bean = CoUtils.getRobotInfo(ip, data);
			if (bean != null) {
				found.add(bean);
			}
		}

		@Override
		public void onFailure(String e) {
		}
	};

	@After
	public void tearDown() throws Exception {
		// Detached before the close, so no reply that arrives during shutdown lands in this test's
		// list.
		UDPAsyncTask.getAsyncTask().removeUDPResultCallback(listener);
		RobotLink.close(robot);
	}

	@Test
	public void brainDSearchListsTheRobot() throws Exception {
		// This version string is the one the last assertions expect back in the reply.
		robot = RobotLink.robot().stm32Version("1.0.0.9").start();
		RobotLink.launch(RobotLink.C0);
		UDPAsyncTask.getAsyncTask().addUDPResultCallback(listener);

		BooleanSupplier listed = () -> !found.isEmpty();
		// As the robot list does: one search a second until a robot answers.
		for (int i = 0; i < 5 && !listed.getAsBoolean(); i++) {
			CoUtils.setMessageToRobotGetInfo();
			// Each search waits at most one second, and the loop stops early once a bean is found,
			// so at most five searches go out.
			AppHost.await(listed, 1000);
		}
		assertTrue(listed.getAsBoolean());
		RobotBean bean = found.get(0);
		assertEquals(AppHost.ROBOT_ADDRESS, bean.ip);
		assertEquals(RobotLink.C0, bean.type);
		assertEquals("1.0.0.9", bean.version);
		assertEquals(0, bean.status);
	}
}

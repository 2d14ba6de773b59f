/*
 * Checks that when Unity reports a robot type, the app sends that type, the serial in
 * GlobalConfig.ROBOT_SN and the signed-in user's id to the account server. The user is signed in
 * over HTTP before launch, so the session is already stored when MainActivity starts.
 */
package com.dalmelia.learn.loginmodule;

import static org.junit.Assert.assertEquals;

import com.dalmelia.accountserver.AccountServer;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dratafen.dalmeliaOculus.AppHost;
import com.dratafen.dalmeliaOculus.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 7: Unity reports the connected robot; its type and serial number reach the account server. */
@RunWith(RobolectricTestRunner.class)
public class RobotInfoUploadTest {

    private AccountServer server;

    @Before
    public void setUp() throws Exception {
        server = Screens.start();
    }

    @After
    public void tearDown() {
        // ROBOT_SN is static, so it is reset here rather than left for later tests.
        GlobalConfig.ROBOT_SN = null;
        Screens.stop(server);
    }

    @Test
    public void robotTypeAndSerialReachTheServerWithTheUser() throws Exception {
        String userId = Screens.signedIn(server, "13600002222", "robot123");
        // launch resets GlobalConfig from a fresh copy of its class, so ROBOT_SN is set only after
        // it.
        AppHost.launch();
        GlobalConfig.ROBOT_SN = "SN-C0-0042"; // what the connected robot answered to the SN request
        MainActivity.unityWrapperHandler.Unity2Platform_UpdateRobotInfo("C0");
        // The report is sent off the main thread, so the looper runs for up to 3000 ms until the
        // server has one.
        Screens.waitFor(() -> !server.robotReports().isEmpty(), 3000);
        AccountServer.RobotReport report = server.robotReports().get(0);
        assertEquals("C0", report.robotType);
        assertEquals("SN-C0-0042", report.sn);
        assertEquals(userId, report.userId);
    }
}

/*
 * Tests when LoadingActivity closes. setUp starts the robot and puts the phone on its hotspot.
 * Each test launches the app, sets type C1_1 as Unity does, then opens the loading screen. The
 * screen must close only after the service's connectRobotByQRCode sends the connect message. One
 * test sends it while the screen is in front; the other sends it while the screen is stopped, and
 * the screen must close after restart and resume.
 */
package com.dalmelia.apdemo.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dalmelia.apdemo.enums.RobotEnum;
import com.dalmelia.apdemo.service.DalmeliaService;
import com.dalmelia.robot.RobotStandIn;
import com.dratafen.dalmeliaOculus.AppHost;
import com.dratafen.dalmeliaOculus.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** LoadingActivity spins until the service sends the robot its connect message (show-loading). */
@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {

    private RobotStandIn robot;

    @Before
    public void setUp() throws Exception {
        robot = ScreenHost.brainBRobot();
        ScreenHost.start(ScreenHost.HOTSPOT);
    }

    @After
    public void tearDown() {
        ScreenHost.close(robot);
    }

    @Test
    public void spinsUntilTheConnectMessageGoesOut() {
        AppHost.launch();
        MainActivity.unityWrapperHandler.Unity2Platform_SetRobotType(String.valueOf(RobotEnum.C1_1.getValue()), "1");
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        // A running animation on the progress bar shows the spinner is turning.
        assertNotNull(ScreenHost.view(loading.getWindow().getDecorView(), "progressBar").getAnimation());
        // Two seconds of clock alone must not close the screen.
        ScreenHost.advance(2000);
        assertFalse(loading.isFinishing());

        // QR text in the form name,password for the hotspot the phone is on.
        DalmeliaService.service.connectRobotByQRCode(ScreenHost.HOTSPOT + ",12345678", null);
        ScreenHost.idle();
        assertTrue(loading.isFinishing());
    }

    @Test
    public void connectMessageWhileAwayClosesItOnReturn() {
        AppHost.launch();
        MainActivity.unityWrapperHandler.Unity2Platform_SetRobotType(String.valueOf(RobotEnum.C1_1.getValue()), "1");
        ActivityController<LoadingActivity> loading = Robolectric.buildActivity(LoadingActivity.class).setup();
        // The screen is stopped before the message goes out, so it must keep the message until it
        // returns.
        loading.pause().stop();
        DalmeliaService.service.connectRobotByQRCode(ScreenHost.HOTSPOT + ",12345678", null);
        ScreenHost.idle();
        loading.restart().resume();
        ScreenHost.idle();
        assertTrue(loading.get().isFinishing());
    }
}

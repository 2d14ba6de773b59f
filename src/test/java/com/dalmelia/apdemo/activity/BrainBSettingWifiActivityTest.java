/*
 * Walks the Wi-Fi setup screen for robot type C1_1, from Unity's scan request to a live command
 * link. The intent that Unity's scan starts is built into BrainBSettingWifiActivity, and a click
 * on the start view opens ScanActivity. The switch view replaces the fragment with the hotspot
 * confirmation. Once the phone is on the robot's hotspot, the same start click sends the robot a
 * connect frame with the hotspot name and password. The test then waits for the screen to finish
 * and for the robot's command client to connect.
 */
package com.dalmelia.apdemo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.dalmelia.apdemo.brainb.fragment.BrainBAddRobotConfirmHotspotFragment;
import com.dalmelia.apdemo.enums.RobotEnum;
import com.dalmelia.robot.RobotStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/** Another robot type: the Wi-Fi guide leads to the QR scanner, the hotspot guide connects through the service. */
@RunWith(RobolectricTestRunner.class)
public class BrainBSettingWifiActivityTest {

    private RobotStandIn robot;

    @Before
    public void setUp() throws Exception {
        robot = ScreenHost.brainBRobot();
        ScreenHost.start("HomeNet");
    }

    @After
    public void tearDown() {
        ScreenHost.close(robot);
    }

    @Test
    public void wifiGuideOpensScannerAndHotspotGuideConnects() throws Exception {
        Intent started = ScreenHost.startScanFromUnity(RobotEnum.C1_1.getValue());
        assertEquals(BrainBSettingWifiActivity.class.getName(), started.getComponent().getClassName());
        // The scan request for this type must carry action 1014 in the activity_action extra.
        assertEquals(1014, started.getIntExtra("activity_action", 0));
        BrainBSettingWifiActivity activity = Robolectric.buildActivity(BrainBSettingWifiActivity.class, started).setup().get();
        ScreenHost.idle();

        click(activity, "scan_6_start_scan");
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());

        click(activity, "scan_6_collocate_switch_conn");
        assertTrue(activity.fragment instanceof BrainBAddRobotConfirmHotspotFragment);
        // Moves the phone onto the robot's hotspot before the start view is clicked a second time.
        ScreenHost.wifi(ScreenHost.HOTSPOT);
        click(activity, "scan_6_start_scan");
        // Waits up to three seconds for the robot to receive a frame with bytes 0x00, 0x01; null
        // means none arrived.
        RobotStandIn.Frame connect = robot.waitFor(0x00, 0x01, 3000);
        assertNotNull(connect);
        // ISO-8859-1 maps each byte to one char, so the text must begin with the hotspot name, a
        // comma and the password 12345678.
        assertTrue(new String(connect.payload, StandardCharsets.ISO_8859_1).startsWith(ScreenHost.HOTSPOT + ",12345678"));
        // The screen may take up to eight seconds of pumped time to finish after the link is made.
        assertTrue("closes once connected", ScreenHost.pumpUntil(activity::isFinishing, 8000));
        assertTrue(robot.isCommandClientConnected());
    }

    /**
     * performClick returns true only if the view had a click listener; idling afterwards lets the
     * click's effects show before the next check.
     */
    private static void click(BrainBSettingWifiActivity activity, String id) {
        View view = ScreenHost.view(activity.getWindow().getDecorView(), id);
        assertTrue(id, view.performClick());
        ScreenHost.idle();
    }
}

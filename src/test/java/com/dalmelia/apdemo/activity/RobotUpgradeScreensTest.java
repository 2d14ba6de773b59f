/*
 * Runs a Brain D firmware update from the file send through to its result screen. upgrade()
 * connects to a C1_2 robot through the service heartbeat and sends a 4 MiB zero-filled file with
 * sendFile2BrainD. It builds ScanC0Activity from the intent the send starts, checks the updating
 * fragment, then tells the robot whether to refuse. It pumps until the fragment changes, clicks OK
 * and returns that fragment. The two tests differ only in the flag they pass and the fragment
 * class they expect.
 */
package com.dalmelia.apdemo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.braind.Beans.RobotBean;
import com.dalmelia.apdemo.braind.fragments.AddRobotUpdatingFragment;
import com.dalmelia.apdemo.braind.fragments.UpgrageRobotFailedFragment;
import com.dalmelia.apdemo.braind.fragments.UpgrageRobotSuccessFragment;
import com.dalmelia.apdemo.control.SendFileAsyncTask;
import com.dalmelia.apdemo.enums.RobotEnum;
import com.dalmelia.apdemo.service.DalmeliaService;
import com.dalmelia.robot.RobotStandIn;
import com.dratafen.dalmeliaOculus.AppHost;
import com.dratafen.dalmeliaOculus.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** A Brain D firmware update opens screen 1011; the robot's answer leads to 1012 or 1013, whose OK closes. */
@RunWith(RobolectricTestRunner.class)
public class RobotUpgradeScreensTest {

    /**
     * Holds the robot's storage folder and the firmware file for a single test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private RobotStandIn robot;

    @Before
    public void setUp() throws Exception {
        // The robot's storage lives under the rule's folder, so it is removed after each test.
        robot = new RobotStandIn().bindAddress(AppHost.ROBOT_ADDRESS).robotType(RobotEnum.C1_2.getValue())
                .storage(folder.newFolder("robot")).start();
        ScreenHost.start("HomeNet");
    }

    @After
    public void tearDown() {
        ScreenHost.close(robot);
    }

    @Test
    public void updateReceivedShowsSuccessAndOkCloses() throws Exception {
        assertTrue(upgrade(false) instanceof UpgrageRobotSuccessFragment);
    }

    @Test
    public void updateRefusedShowsFailureAndOkCloses() throws Exception {
        assertTrue(upgrade(true) instanceof UpgrageRobotFailedFragment);
    }

    /**
     * Connects, sends a firmware file as an update (type 10), returns the result screen after its OK.
     * A refusing robot asks for a format once the file is in (a real firmware file takes a while,
     * so the screen is up by then).
     */
    private Fragment upgrade(boolean refuse) throws Exception {
        AppHost.launch();
        MainActivity.unityWrapperHandler.Unity2Platform_SetRobotType(String.valueOf(RobotEnum.C1_2.getValue()), "1");
        DalmeliaService.service.sendHeartBeatMessage(new RobotBean(AppHost.ROBOT_ADDRESS, 0, "", "", RobotEnum.C1_2.getValue()));
        // The heartbeat leads the service to open the command link, which the robot must see
        // within five seconds of pumped time.
        assertTrue("connected", ScreenHost.pumpUntil(robot::isCommandClientConnected, 5000));
        // A condition that never holds just pumps for the full 500 ms; the result is ignored.
        ScreenHost.pumpUntil(() -> false, 500);

        File firmware = folder.newFile("brain_d.bin");
        // 4 << 20 is 4,194,304 bytes, large enough that the transfer is still running when the
        // screen is checked.
        Files.write(firmware.toPath(), new byte[4 << 20]);
        // The callback does nothing, because the outcome is read from the screens instead.
        TCPAsyncTask.getAsyncTask().sendFile2BrainD(10, 1, firmware.getPath(), firmware.getName(),
                new SendFileAsyncTask.SendFileCallBack() {
                    public void onSuccess(byte[] data) { }
                    public void onFailure(int errorType, String message) { }
                    public void updateProgress(float progress) { }
                });
        // The send must already have started the update screen with action 1011.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(1011, started.getIntExtra("activity_action", 0));
        ScanC0Activity activity = Robolectric.buildActivity(ScanC0Activity.class, started).setup().get();
        assertTrue(activity.fragment instanceof AddRobotUpdatingFragment);
        // Set only now, while the transfer is still under way.
        robot.setNeedsFormat(refuse);

        // The result is ignored: if the fragment never changes, the caller's instanceof check
        // fails instead.
        ScreenHost.pumpUntil(() -> !(activity.fragment instanceof AddRobotUpdatingFragment), 8000);
        Fragment result = activity.fragment;
        // OK must have a listener and must close the screen on either result.
        assertTrue(ScreenHost.view(activity.getWindow().getDecorView(), "id_btn_ok").performClick());
        assertTrue(activity.isFinishing());
        return result;
    }
}

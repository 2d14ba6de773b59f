package com.dalmelia.apdemo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.enums.RobotEnum;
import com.dalmelia.robot.RobotStandIn;
import com.dratafen.dalmeliaOculus.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScanC0ActivityTest {

    private RobotStandIn robot;

    @Before
    public void setUp() throws Exception {
        robot = new RobotStandIn().bindAddress(AppHost.ROBOT_ADDRESS).robotType(RobotEnum.C1_2.getValue()).family('C').start();
        ScreenHost.wifi("HomeNet");
    }

    @After
    public void tearDown() {
        TCPAsyncTask.getAsyncTask().close();
        robot.stop();
    }

    @Test
    public void brainDScanListsRobotFlashesItAndConnects() throws Exception {
        Intent started = ScreenHost.startScanFromUnity(RobotEnum.C1_2.getValue());
        assertEquals(ScanC0Activity.class.getName(), started.getComponent().getClassName());
        assertEquals(1003, started.getIntExtra("activity_action", 0));
        ScanC0Activity activity = Robolectric.buildActivity(ScanC0Activity.class, started).setup().get();

        ListView list = (ListView) ScreenHost.view(activity.getWindow().getDecorView(), "scan_6_collocate_result_listView");
        ScreenHost.pumpUntil(() -> list.getChildCount() > 0, 3000);
        View row = list.getChildAt(0);
        assertNotNull("robot listed", row);

        ScreenHost.view(row, "id_robot_checkbox").performClick();
        assertNotNull("flash light", robot.waitFor(0x00, 6, 2000));

        ScreenHost.view(row, "id_btn_connect").performClick();
        ScreenHost.pumpUntil(activity::isFinishing, 5000);
        assertTrue(robot.isCommandClientConnected());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noRobotAnsweringShowsNotFound() throws Exception {
        robot.setSilent(true);
        Intent started = ScreenHost.startScanFromUnity(RobotEnum.C1_2.getValue());
        ScanC0Activity activity = Robolectric.buildActivity(ScanC0Activity.class, started).setup().get();
        ScreenHost.advance(11000);
        View root = activity.getWindow().getDecorView();
        assertEquals(View.VISIBLE, ScreenHost.view(root, "scan_6_collocate_result_not_find_robot_layout").getVisibility());
        assertEquals(View.GONE, ScreenHost.view(root, "scan_6_collocate_result_find_robot_layout").getVisibility());
    }
}

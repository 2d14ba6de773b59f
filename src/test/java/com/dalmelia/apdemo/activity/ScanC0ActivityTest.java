package com.dalmelia.apdemo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.dalmelia.apdemo.braind.Beans.RobotBean;
import com.dalmelia.apdemo.braind.C0Constants;
import com.dalmelia.apdemo.braind.adapters.RobotIpAdapter;
import com.dalmelia.apdemo.braind.fragments.AddRobotConfirmFragment;
import com.dalmelia.apdemo.braind.fragments.AddRobotInputWifiInfoFragment;
import com.dalmelia.apdemo.braind.fragments.BrainDAddRobotConfirmHotspotFragment;
import com.dalmelia.apdemo.braind.fragments.ScanResultFragment;
import com.dalmelia.apdemo.enums.RobotEnum;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.robot.RobotStandIn;
import com.dratafen.dalmeliaOculus.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScanC0ActivityTest {

    private RobotStandIn robot;

    @Before
    public void setUp() throws Exception {
        robot = new RobotStandIn().bindAddress(AppHost.ROBOT_ADDRESS).robotType(RobotEnum.C1_2.getValue()).family('C').start();
        // "HomeNet" is also the name the Wi-Fi guide test expects to find pre-filled.
        ScreenHost.start("HomeNet");
    }

    @After
    public void tearDown() {
        ScreenHost.close(robot);
    }

    @Test
    public void brainDScanListsRobotFlashesItAndConnects() throws Exception {
        Intent started = ScreenHost.startScanFromUnity(RobotEnum.C1_2.getValue());
        assertEquals(ScanC0Activity.class.getName(), started.getComponent().getClassName());
        // The started intent must target ScanC0Activity and carry the activity_action extra 1003.
        assertEquals(1003, started.getIntExtra("activity_action", 0));
        ScanC0Activity activity = Robolectric.buildActivity(ScanC0Activity.class, started).setup().get();

        ListView list = (ListView) ScreenHost.view(activity.getWindow().getDecorView(), "scan_6_collocate_result_listView");
        // Rows appear only once the robot has answered the search; a missing row fails the next
        // assertion.
        ScreenHost.pumpUntil(() -> list.getChildCount() > 0, 3000);
        View row = list.getChildAt(0);
        assertNotNull("robot listed", row);

        ScreenHost.view(row, "id_robot_checkbox").performClick();
        // Waits up to 2 s for a message with the values 0x00 and 6 to reach the robot after the
        // checkbox click.
        assertNotNull("flash light", robot.waitFor(0x00, 6, 2000));

        View connect = ScreenHost.view(row, "id_btn_connect");
        assertTrue("connect shown", connect.isShown());
        connect.performClick();
        // The wait's result is not checked; the last two assertions decide the test.
        ScreenHost.pumpUntil(activity::isFinishing, 5000);
        assertTrue(robot.isCommandClientConnected());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screenOffClosesTheConnectingDialog() throws Exception {
        ScanC0Activity activity = Robolectric.buildActivity(ScanC0Activity.class,
                ScreenHost.startScanFromUnity(RobotEnum.C1_2.getValue())).setup().get();
        ListView list = (ListView) find(activity, "scan_6_collocate_result_listView");
        assertTrue(ScreenHost.pumpUntil(() -> list.getChildCount() > 0, 3000));
        robot.setSilent(true); // the robot does not answer the connect
        ScreenHost.view(list.getChildAt(0), "id_btn_connect").performClick();
        // The latest dialog is taken to be the one the connect click opened.
        Dialog connecting = ShadowDialog.getLatestDialog();
        assertTrue(connecting.isShowing());
        // The screen-off broadcast goes to the whole application, and idle delivers it to the
        // registered receivers.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ScreenHost.idle();
        assertFalse(connecting.isShowing());
    }

    @Test
    public void searchGoesOnAfterTheScreenWasLeft() throws Exception {
        // Silent at first, so the search begun in setup finds nothing before the screen is left.
        robot.setSilent(true);
        ActivityController<ScanC0Activity> controller = Robolectric.buildActivity(ScanC0Activity.class,
                ScreenHost.startScanFromUnity(RobotEnum.C1_2.getValue())).setup();
        // Pause, save state and stop in the order the system uses when the screen is left.
        controller.pause().saveInstanceState(new Bundle()).stop();
        // Two seconds of looper time pass while the screen is stopped.
        ScreenHost.advance(2000);
        robot.setSilent(false);
        // The robot answers again once the screen comes back, so a listed robot shows the search
        // running after the restart.
        controller.restart().resume();
        ListView list = (ListView) find(controller.get(), "scan_6_collocate_result_listView");
        assertTrue("robot listed", ScreenHost.pumpUntil(() -> list.getChildCount() > 0, 3000));
    }

    /** The list's rows are reused as it changes (a reply adds a robot, a new search clears it). */
    @Test
    public void reusedRowsFollowTheRobotTheyShow() throws Exception {
        // Silent, so the only rows in the list are the ones this test adds through the adapter.
        robot.setSilent(true);
        ScanC0Activity activity = Robolectric.buildActivity(ScanC0Activity.class,
                ScreenHost.startScanFromUnity(RobotEnum.C1_2.getValue())).setup().get();
        ListView list = (ListView) find(activity, "scan_6_collocate_result_listView");
        RobotIpAdapter adapter = (RobotIpAdapter) list.getAdapter();
        int type = RobotEnum.C1_2.getValue();
        GlobalConfig.ROBOT_IP = "127.0.0.9"; // the robot last reached by QR code is preselected
        // In the assertions below, a bean with 0 in the second argument counts as free and one
        // with 1 as in use.
        RobotBean reached = new RobotBean("127.0.0.9", 0, "", "", type);
        adapter.addRobot(reached);
        ScreenHost.idle();
        // Adding a second robot makes the list bind its rows again; the preselection must stay on
        // the robot reached by QR code.
        adapter.addRobot(new RobotBean(AppHost.ROBOT_ADDRESS, 1, "", "", type));
        ScreenHost.idle();
        assertTrue("still selected", reached.isSelected);
        assertTrue(((CheckBox) ScreenHost.view(list.getChildAt(0), "id_robot_checkbox")).isChecked());

        // Clearing and adding in the opposite order makes each reused row show a different robot
        // than before, so a row's state has to come from its bean.
        adapter.clearList();
        adapter.addRobot(new RobotBean(AppHost.ROBOT_ADDRESS, 1, "", "", type));
        adapter.addRobot(new RobotBean("127.0.0.9", 0, "", "", type));
        ScreenHost.idle();
        assertTrue("free robot's connect", ScreenHost.view(list.getChildAt(1), "id_btn_connect").isEnabled());
        // Clears earlier messages so the wait below sees only what this click sends.
        robot.clearReceived();
        ScreenHost.view(list.getChildAt(0), "id_robot_checkbox").performClick();
        // waitFor gives null when nothing arrives within 1 s.
        assertNull("no flash for a robot in use", robot.waitFor(0x00, 6, 1000));
    }

    @Test
    public void noRobotAnsweringShowsNotFound() throws Exception {
        robot.setSilent(true);
        Intent started = ScreenHost.startScanFromUnity(RobotEnum.C1_2.getValue());
        ScanC0Activity activity = Robolectric.buildActivity(ScanC0Activity.class, started).setup().get();
        // 11 s of looper time pass with the robot silent, after which the not-found layout must
        // show and the found layout be gone.
        ScreenHost.advance(11000);
        View root = activity.getWindow().getDecorView();
        assertEquals(View.VISIBLE, ScreenHost.view(root, "scan_6_collocate_result_not_find_robot_layout").getVisibility());
        assertEquals(View.GONE, ScreenHost.view(root, "scan_6_collocate_result_find_robot_layout").getVisibility());
    }

    @Test
    public void wifiGuideLeadsThroughWifiEntryToConnectingAndTheRobotJoins() {
        ScanC0Activity activity = Robolectric.buildActivity(ScanC0Activity.class,
                ScreenHost.startScanFromUnity(RobotEnum.C1_2.getValue())).setup().get();
        click(activity, "scan_6_collocate_result_add_robot");
        assertTrue(activity.fragment instanceof AddRobotConfirmFragment);
        ViewPager pager = (ViewPager) find(activity, "scan_6_collocate_viewPage");
        // The guide's pager has two pages, and the plan layout holds two child views.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, ((ViewGroup) find(activity, "scan_6_collocate_plan_layout")).getChildCount());
        // The right-move button moves the pager to its second page, index 1.
        click(activity, "scan_6_collocate_right_move_btn");
        assertEquals(1, pager.getCurrentItem());

        // The same view id is clicked again, now on the guide's second page, and it leads to the
        // Wi-Fi entry fragment.
        click(activity, "scan_6_collocate_result_add_robot");
        assertTrue(activity.fragment instanceof AddRobotInputWifiInfoFragment);
        EditText name = (EditText) find(activity, "scan_6_input_wifi_name");
        // The name is pre-filled from the Wi-Fi name the phone reports, set in setUp.
        assertEquals("HomeNet", name.getText().toString());
        name.setText("");
        // With an empty name, Next keeps the entry fragment and shows a toast.
        click(activity, "scan_6_input_wifi_btn_next");
        assertTrue(activity.fragment instanceof AddRobotInputWifiInfoFragment);
        assertNotNull(ShadowToast.getLatestToast());
        name.setText("HomeNet");
        ((EditText) find(activity, "scan_6_input_wifi_psw")).setText("secret99");
        click(activity, "scan_6_input_wifi_btn_next");
        // The password entered is kept in the activity's robotMap under
        // C0Constants.KEY_WIFI_PASSWORD.
        assertEquals("secret99", activity.robotMap.get(C0Constants.KEY_WIFI_PASSWORD));
        assertTrue(ScreenHost.pumpUntil(() -> activity.fragment instanceof ScanResultFragment, 5000));
        // The robot got the network name at index 0 and the password at index 2 of its Wi-Fi
        // values; index 1 is not checked.
        assertEquals("HomeNet", robot.getWifi()[0]);
        assertEquals("secret99", robot.getWifi()[2]);
        ScanResultFragment list = (ScanResultFragment) activity.fragment;
        // The joined robot must be listed under the robot address and already selected.
        assertTrue(ScreenHost.pumpUntil(() -> list.getRobotByIp(AppHost.ROBOT_ADDRESS) != null, 3000));
        assertTrue("preselected", list.getRobotByIp(AppHost.ROBOT_ADDRESS).isSelected);
    }

    @Test
    public void hotspotGuideMovesOnOnRobotHotspot() {
        ScanC0Activity activity = Robolectric.buildActivity(ScanC0Activity.class,
                ScreenHost.startScanFromUnity(RobotEnum.C1_2.getValue())).setup().get();
        // The hotspot entry is shown for type C1_2; the Q0 test expects it hidden.
        assertTrue(find(activity, "scan_6_brain_d_hotspot_text_view").isShown());
        click(activity, "scan_6_brain_d_hotspot_text_view");
        assertTrue(activity.fragment instanceof BrainDAddRobotConfirmHotspotFragment);
        ViewPager pager = (ViewPager) find(activity, "scan_6_collocate_viewPage");
        click(activity, "scan_6_collocate_right_move_btn");
        click(activity, "scan_6_collocate_right_move_btn");
        // Two moves reach the third page, index 2, where the start-scan button is.
        assertEquals(2, pager.getCurrentItem());
        click(activity, "scan_6_start_scan");
        // Starting the scan while the phone is still on "HomeNet" keeps the hotspot guide open.
        assertTrue("still on the home Wi-Fi " + activity.fragment, activity.fragment instanceof BrainDAddRobotConfirmHotspotFragment);

        // After the reported Wi-Fi name changes to this one, starting the scan opens the result
        // list.
        ScreenHost.wifi("Dalmelia-C-0001");
        click(activity, "scan_6_start_scan");
        assertTrue(activity.fragment instanceof ScanResultFragment);
    }

    @Test
    public void q0RobotListAndWifiGuideOpenWithoutTheHotspotEntry() {
        ScanC0Activity activity = Robolectric.buildActivity(ScanC0Activity.class,
                ScreenHost.startScanFromUnity(RobotEnum.Q0.getValue())).setup().get();
        assertFalse(find(activity, "scan_6_brain_d_hotspot_text_view").isShown());
        click(activity, "scan_6_collocate_result_add_robot");
        assertTrue(activity.fragment instanceof AddRobotConfirmFragment);
        // For Q0 the hotspot entry stays hidden on the list and in the Wi-Fi guide alike.
        assertFalse(find(activity, "scan_6_brain_d_hotspot_text_view").isShown());
    }

    private static View find(ScanC0Activity activity, String id) {
        return ScreenHost.view(activity.getWindow().getDecorView(), id);
    }

    private static void click(ScanC0Activity activity, String id) {
        // The view id is the assertion message, so a failed click names its view; performClick is
        // true only when a listener handled it, and idle then runs the posted work.
        assertTrue(id, find(activity, id).performClick());
        ScreenHost.idle();
    }
}

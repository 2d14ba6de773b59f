/*
 * Each test makes the app start a dialog, builds the DialogActivity from the last started intent,
 * then checks its views and what its buttons do. started() drains the application's queue of
 * started activities and checks the class and type of the last one. open() builds the activity
 * fully and idles. unbound() stops short of that, and the OK-before-binding tests use it: the
 * first OK is ignored, and after idling the same OK closes the dialog. setUp starts a C1_2 robot
 * on a named hotspot, puts the phone on HomeNet and launches the app.
 */
package com.dalmelia.apdemo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.braind.Beans.RobotBean;
import com.dalmelia.apdemo.enums.RobotEnum;
import com.dalmelia.apdemo.service.DalmeliaService;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.robot.RobotStandIn;
import com.dratafen.dalmeliaOculus.AppHost;
import com.dratafen.dalmeliaOculus.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicBoolean;

/** The dialogs DalmeliaService and ScanQRAsyncTask open as DialogActivity (types 1 to 4). */
@RunWith(RobolectricTestRunner.class)
public class DialogActivityTest {

    /**
     * Used both as the robot's name and as the first field of the QR text "name,password".
     */
    private static final String HOTSPOT = "DrataFen_-C-0001";
    private RobotStandIn robot;

    @Before
    public void setUp() throws Exception {
        robot = new RobotStandIn().bindAddress(AppHost.ROBOT_ADDRESS).robotType(RobotEnum.C1_2.getValue())
                .name(HOTSPOT).start();
        ScreenHost.start("HomeNet");
        AppHost.launch();
    }

    @After
    public void tearDown() {
        ScreenHost.close(robot);
    }

    @Test
    public void wifiPasswordEntryGoesOnWithTheLoadingDialog() {
        // Type C1_1, set as Unity does, makes the QR analysis below open the Wi-Fi entry dialog of
        // type 2.
        MainActivity.unityWrapperHandler.Unity2Platform_SetRobotType(String.valueOf(RobotEnum.C1_1.getValue()), "1");
        DalmeliaService.service.analysisQR(HOTSPOT + ",12345678");
        DialogActivity entry = open(2);
        EditText name = (EditText) view(entry, "scan_6_input_wifi_name");
        // The name field is prefilled with the phone's current network, which setUp set to
        // HomeNet.
        assertEquals("HomeNet", name.getText().toString());
        ((EditText) view(entry, "scan_6_input_wifi_psw")).setText("secret99");
        view(entry, "scan_6_input_wifi_btn_next").performClick();
        // Next closes the entry dialog, and the app then starts the loading dialog of type 1.
        assertTrue(entry.isFinishing());
        DialogActivity loading = open(1);
        assertNotNull(view(loading, "toast_image"));
    }

    @Test
    public void messageDialogOkCloses() {
        // With 1 as the second argument, the prompt opens as the message dialog of type 3.
        DalmeliaService.service.showPromptDialog("Robot not found", 1);
        DialogActivity message = open(3);
        assertEquals("Robot not found", ((TextView) view(message, "tv_confirm_content")).getText().toString());
        view(message, "btn_confirm").performClick();
        assertTrue(message.isFinishing());
    }

    @Test
    public void okPressedBeforeTheServiceIsBoundWaitsForTheBinding() {
        DalmeliaService.service.showPromptDialog("Robot not found", 1);
        DialogActivity message = unbound(3);
        view(message, "btn_confirm").performClick();
        // Without the binding, the first OK leaves the dialog open.
        assertFalse(message.isFinishing());
        // Idling lets the binding come back, after which the same button closes the dialog.
        ScreenHost.idle();
        view(message, "btn_confirm").performClick();
        assertTrue(message.isFinishing());
    }

    @Test
    public void loadingDotsStopOnceTheDialogIsClosed() {
        ActivityController<DialogActivity> loading = Robolectric.buildActivity(DialogActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DialogActivity.class).putExtra("type", 1)).setup();
        TextView dots = (TextView) view(loading.get(), "toast_waiting");
        // Moves the clock on so the dots have been running before the dialog closes.
        ScreenHost.advance(500);
        loading.get().finish();
        loading.pause().stop().destroy();
        // Text at the moment of destruction; another second of clock must leave it unchanged, so
        // nothing keeps updating a closed dialog.
        String shown = dots.getText().toString();
        ScreenHost.advance(1000);
        assertEquals(shown, dots.getText().toString());
    }

    @Test
    public void disconnectDialogOkClosesTheLinkAndCancelStopsReconnecting() {
        MainActivity.unityWrapperHandler.Unity2Platform_SetRobotType(String.valueOf(RobotEnum.C1_2.getValue()), "1");
        DalmeliaService.service.sendHeartBeatMessage(new RobotBean(AppHost.ROBOT_ADDRESS, 0, "", "", RobotEnum.C1_2.getValue()));
        // The scan calls below run only once the heartbeat counter has gone above zero.
        assertTrue(ScreenHost.pumpUntil(() -> GlobalConfig.BRAIND_HEARDBEAT_INDEX > 0, 6000));
        AtomicBoolean cancelled = new AtomicBoolean();
        // Cancel reports through this dialog event callback, and the flag records that it was
        // called.
        ScanQRAsyncTask.getAsyncTask().setDialogEventCallback(() -> cancelled.set(true));

        // Starting a scan while linked opens the type 4 dialog.
        MainActivity.unityWrapperHandler.Unity2Platform_StartScanning("");
        ScreenHost.idle();
        DialogActivity ask = open(4);
        view(ask, "btn_cancel").performClick();
        assertTrue(cancelled.get());
        // Cancel leaves the robot's command link open.
        assertTrue(robot.isCommandClientConnected());

        MainActivity.unityWrapperHandler.Unity2Platform_StartScanning("");
        ScreenHost.idle();
        ask = unbound(4);
        view(ask, "btn_confirm").performClick(); // waits for the binding
        assertFalse(ask.isFinishing());
        ScreenHost.idle();
        view(ask, "btn_confirm").performClick();
        assertTrue(ask.isFinishing());
        // After OK the robot must see its command client drop within three seconds.
        assertTrue("link closed", ScreenHost.pumpUntil(() -> !robot.isCommandClientConnected(), 3000));
    }

    /** Builds the DialogActivity the app started last, checking its type. */
    private static DialogActivity open(int type) {
        // setup() takes the activity through create, start, resume and visible, and idling then
        // runs pending work, such as a binding coming back.
        DialogActivity activity = Robolectric.buildActivity(DialogActivity.class, started(type)).setup().get();
        ScreenHost.idle();
        return activity;
    }

    /** The DialogActivity the app started last, shown before its service binding has come back. */
    private static DialogActivity unbound(int type) {
        // Same steps as setup() except visible(), with no idling afterwards, so pending work such
        // as the binding has not yet run.
        return Robolectric.buildActivity(DialogActivity.class, started(type)).create().start().postCreate(null).resume().get();
    }

    /** The DialogActivity intent the app started last, of the given type. */
    private static Intent started(int type) {
        ScreenHost.idle();
        Intent started = null;
        Intent next;
        // Drains the queue and keeps only the last intent, because earlier starts in the same test
        // stay queued.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            started = next;
        }
        assertNotNull(started);
        assertEquals(DialogActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(type, started.getIntExtra("type", 0));
        return started;
    }

    private static View view(DialogActivity activity, String id) {
        return ScreenHost.view(activity.getWindow().getDecorView(), id);
    }
}

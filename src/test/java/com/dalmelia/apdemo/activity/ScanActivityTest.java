/*
 * Tests the QR scanner as the Brain B Wi-Fi guide opens it. openScanner builds the guide from the
 * intent startScanFromUnity returns and clicks its start-scan button, then builds ScanActivity
 * from the intent Robolectric recorded and fires surfaceCreated so the camera opens. show draws a
 * QR code into an NV21 preview frame and hands it to the shadow camera's preview callback, so the
 * scanner decodes it as it would a real frame. The results arrive only as the looper and the app
 * are pumped, so the tests wait with ScreenHost.pumpUntil instead of asserting at once.
 */
package com.dalmelia.apdemo.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dalmelia.apdemo.enums.RobotEnum;
import com.dalmelia.apdemo.util.Utils;
import com.dalmelia.robot.RobotStandIn;
import com.dratafen.dalmeliaOculus.AppHost;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;

/** The QR scanner as the Brain B Wi-Fi guide opens it, fed camera frames that show a QR code. */
@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    private RobotStandIn robot;

    @Before
    public void setUp() throws Exception {
        robot = ScreenHost.brainBRobot();
        // The phone reports the Wi-Fi name HOTSPOT, the same name brainBRobot gives the robot, so
        // the scanner sees the phone on that robot's hotspot.
        ScreenHost.start(ScreenHost.HOTSPOT);
    }

    @After
    public void tearDown() {
        // close shuts the app down in a try and stops the robot in its finally, so the robot stops
        // even when the shutdown throws.
        ScreenHost.close(robot);
    }

    @Test
    public void robotQrCodeConnectsAndTorchToggles() throws Exception {
        ScanActivity scan = openScanner().get();
        // Two clicks check that the torch turns on and then off again; this needs the OFF and
        // TORCH flash modes that openScanner sets.
        ScreenHost.view(scan.getWindow().getDecorView(), "scan_6_light_image").performClick();
        assertTrue(scan.getCameraManager().isTorchOn());
        ScreenHost.view(scan.getWindow().getDecorView(), "scan_6_light_image").performClick();
        assertFalse(scan.getCameraManager().isTorchOn());

        // The text is the hotspot name the phone is on, a comma and a second field; the next test
        // shows that text without the hotspot name is refused.
        show(scan, ScreenHost.HOTSPOT + ",12345678");
        // Waits up to 3 s of real time for a message with the values 0x00 and 0x01 to reach the
        // robot; the rejection test expects none for an unrelated code.
        assertTrue("QR text sent to the robot", ScreenHost.pumpUntil(() -> robot.lastReceived(0x00, 0x01) != null, 3000));
        // Finishing can take longer than sending, so this wait allows 8 s.
        assertTrue("closes once connected", ScreenHost.pumpUntil(scan::isFinishing, 8000));
    }

    @Test
    public void otherQrCodeIsRejectedAndScanningGoesOn() throws Exception {
        ScanActivity scan = openScanner().get();
        show(scan, "https://example.org/menu");
        // The result of this wait is not checked; the assertion below fails if no toast appeared.
        ScreenHost.pumpUntil(() -> ShadowToast.getLatestToast() != null, 3000);
        assertTrue(ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(
                Utils.getResourceIdByName("R.string.text_6_not_find_robot_hotspot"))));
        // Nothing is sent to the robot and the scanner stays open, so scanning can go on with the
        // next frame.
        assertNull(robot.lastReceived(0x00, 0x01));
        assertFalse(scan.isFinishing());
    }

    @Test
    public void quickPauseAndResumeKeepsTheNewCamera() throws Exception {
        ActivityController<ScanActivity> controller = openScanner();
        ScanActivity scan = controller.get();
        Camera first = camera(scan);
        show(scan, "https://example.org/menu"); // a frame is being decoded as the screen pauses
        // Pause and resume run back to back with no idling between them, so the resume starts
        // while the decode of the frame above may still be pending.
        controller.pause().resume();
        // A handler again is the same sign of a running camera that openScanner waits for.
        assertTrue("camera opened again", ScreenHost.pumpUntil(() -> scan.getHandler() != null, 5000));
        // The condition is always false, so this pumps a full second of real time and lets late
        // work from the paused session run before the cameras are checked.
        ScreenHost.pumpUntil(() -> false, 1000);
        assertTrue("the paused camera is released", shadowOf(first).isReleased());
        assertTrue("the new camera stays open", scan.getCameraManager().isOpen());
    }

    @Test
    public void backBeforeTheServiceIsBoundIsTaken() {
        AppHost.launch();
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ScanActivity.class)).setup().get();
        assertTrue(scan.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    /** Opens the scanner from the Brain B Wi-Fi guide and lets its camera start. */
    private static ActivityController<ScanActivity> openScanner() throws Exception {
        // The intent for robot type C1_1 is handed to BrainBSettingWifiActivity in the next line.
        Intent guide = ScreenHost.startScanFromUnity(RobotEnum.C1_1.getValue());
        BrainBSettingWifiActivity activity = Robolectric.buildActivity(BrainBSettingWifiActivity.class, guide).setup().get();
        // Lets the guide finish the work its setup posted before its button is clicked.
        ScreenHost.idle();
        ScreenHost.view(activity.getWindow().getDecorView(), "scan_6_start_scan").performClick();
        // Robolectric only records the started activity, so the test builds ScanActivity itself
        // from that recorded intent.
        Intent started = shadowOf(activity).getNextStartedActivity();
        ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class, started).setup();
        ScanActivity scan = controller.get();
        SurfaceView preview = (SurfaceView) ScreenHost.view(scan.getWindow().getDecorView(), "preview_view");
        SurfaceHolder holder = preview.getHolder();
        // The fake surface holder does not create a surface by itself; calling surfaceCreated on
        // every registered callback is what lets the scanner open its camera.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // A non-null handler is taken as the sign that the camera opened and the preview started.
        assertTrue("camera opened", ScreenHost.pumpUntil(() -> scan.getHandler() != null, 5000));
        // The flash modes are set on the opened camera's parameters, giving the torch toggle OFF
        // and TORCH to switch between.
        shadowOf(camera(scan).getParameters()).setSupportedFlashModes(
                Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        return controller;
    }

    /** Puts a QR code of text in front of the camera: an NV21 preview frame, dark modules on white. */
    private static void show(ScanActivity scan, String text) throws Exception {
        Camera camera = camera(scan);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 holds width*height luma bytes and then half as many interleaved chroma bytes; a
        // 640x480 preview gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Luma 0xFF makes every pixel white.
        Arrays.fill(frame, (byte) 0xFF);
        // Chroma 0x80 is neutral, so the frame carries no colour.
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 0x80);
        // The code fills the shorter edge less 20 pixels, leaving a 10-pixel margin on that edge;
        // for 640x480, side is 460, left is 90 and top is 10.
        int side = Math.min(size.width, size.height) - 20;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        int left = (size.width - side) / 2;
        int top = (size.height - side) / 2;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (code.get(x, y)) {
                    // Only luma bytes are written, row by row at (top + y) * width + left + x, and
                    // each dark module becomes 0.
                    frame[(top + y) * size.width + left + x] = 0;
                }
            }
        }
        // Delivers the frame to the preview callback the scanner registered, as if the camera had
        // captured it.
        shadowOf(camera).invokePreviewCallback(frame);
    }

    /** The back camera the scanner opened (the device's hardware, driven through Robolectric). */
    private static Camera camera(ScanActivity scan) throws Exception {
        // Reads the camera manager's private field named camera by reflection; renaming that field
        // breaks every test here.
        Field field = scan.getCameraManager().getClass().getDeclaredField("camera");
        field.setAccessible(true);
        return (Camera) field.get(scan.getCameraManager());
    }
}

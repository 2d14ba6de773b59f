/*
 * Tests the user centre that Unity opens for a user who is already signed in: the ordinary path of
 * editing the profile, changing the password, uploading an avatar and logging out, and then how
 * the screen copes with being recreated, sent to the background or switched to another pane while
 * a request is in flight. Each test signs a user in over HTTP, launches MainActivity, asks it
 * through the Unity handler to open MyCenterActivity, and compares what the AccountServer stored.
 * The server holds nickname and real name Base64 encoded, so assertions decode them as UTF-8
 * first.
 */
package com.dalmelia.learn.loginmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.dalmelia.accountserver.AccountServer;
import com.dalmelia.learn.loginmodule.center.MyCenterActivity;
import com.dalmelia.learn.loginmodule.userdata.LocationPhotoUrl;
import com.dalmelia.learn.loginmodule.userdata.UserData;
import com.dalmelia.learn.loginmodule.utils.LoginUtils;
import com.dalmelia.learn.loginmodule.utils.photo.ImageUtil;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

/** Job 6: the user centre as the app opens it for a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class UserCentreTest {

    /**
     * One account per test; each test gets a new server from setUp.
     */
    private static final String PHONE = "13700001111";
    private AccountServer server;
    /**
     * The file the crop intent names as its output, kept so tearDown can delete what the test
     * wrote there.
     */
    private File picture;

    @Before
    public void setUp() throws Exception {
        server = Screens.start();
    }

    @After
    public void tearDown() {
        Screens.stop(server);
        if (picture != null) {
            picture.delete();
        }
    }

    /**
     * Unity's request posts the start of MyCenterActivity, and pump(0) runs the looper so the
     * intent is issued. Screens.open then builds the activity, and the wait of up to 3000 ms ends
     * once the left pane rl_left is visible.
     */
    private MyCenterActivity openCentre(MainActivity main) {
        MainActivity.unityWrapperHandler.Unity2Platform_GotoUserCenter();
        AppHost.pump(0);
        MyCenterActivity centre = Screens.open(main, MyCenterActivity.class);
        Screens.waitFor(() -> centre.findViewById(R.id.rl_left).getVisibility() == View.VISIBLE, 3000);
        return centre;
    }

    @Test
    public void centreShowsUserEditsProfileChangesPasswordUploadsAvatarLogsOut() throws Exception {
        // signedIn returns the user id as text; it is parsed to look up the server's account
        // record.
        int id = Integer.parseInt(Screens.signedIn(server, PHONE, "pass1234"));
        MainActivity main = AppHost.launch().get();
        MyCenterActivity centre = openCentre(main);
        assertEquals(PHONE, Screens.text(centre, R.id.tv_user_name));

        // Profile: nickname, name, sex, birthday through the picker.
        Screens.type(centre, R.id.edt_child_name, "Kiki");
        Screens.type(centre, R.id.edt_yourname, "Lin Mei");
        Screens.click(centre, R.id.ll_sex);
        // Picking rb_girl is stored by the server as sex 2, asserted below.
        ShadowDialog.getLatestDialog().findViewById(R.id.rb_girl).performClick();
        Screens.click(centre, R.id.ll_birthday);
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // DatePicker months count from zero, so (2015, 2, 7) is 7 March and the server stores
        // "2015-03-07".
        Screens.find(picker, DatePicker.class).updateDate(2015, 2, 7);
        // The picker's confirm button is found by its "submit" tag, not by an id.
        picker.findViewWithTag("submit").performClick();
        Screens.click(centre, R.id.btn_submit);
        // tv_tip exists only once the save has been answered, so the server is read only after
        // that.
        Screens.waitFor(() -> centre.findViewById(R.id.tv_tip) != null, 3000);
        AccountServer.Account a = server.account(id);
        assertEquals("Kiki", new String(Base64.getMimeDecoder().decode(a.nickname), StandardCharsets.UTF_8));
        assertEquals("Lin Mei", new String(Base64.getMimeDecoder().decode(a.trueName), StandardCharsets.UTF_8));
        assertEquals(2, a.sex);
        assertEquals("2015-03-07", a.birthday);
        // After the save, the header shows the real name in place of the phone number.
        assertEquals("Lin Mei", Screens.text(centre, R.id.tv_user_name));

        // Password.
        Screens.click(centre, R.id.ll_modify_pwd);
        Screens.type(centre, R.id.et_old_pwd, "pass1234");
        Screens.type(centre, R.id.et_new_pwd, "pass5678");
        Screens.type(centre, R.id.et_new_pwd_confirm, "pass5678");
        Screens.click(centre, R.id.btn_submit);
        Screens.waitFor(() -> centre.findViewById(R.id.tv_tip) != null, 3000);
        // A direct login with the new password answers with "code":0 only if the server changed
        // it.
        assertTrue(Screens.post("user.login", "mobile", PHONE, "pwd", "pass5678").contains("\"code\":0"));

        // Avatar from the album: the gallery gives a picture, the crop app writes its file.
        Screens.click(centre, R.id.iv_head_photo);
        // Tapping the head photo opens a popup menu, whose Photo item starts the album pick.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.item_popupwindows_Photo).performClick();
        Intent pick = shadowOf(centre).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The gallery returns a content URI, after which the activity starts a crop intent.
        shadowOf(centre).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        Intent crop = shadowOf(centre).getNextStartedActivity();
        picture = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Bitmap red = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // The test writes a 64 by 64 red bitmap to the crop's EXTRA_OUTPUT path, as the crop app
        // would, before answering the crop.
        ImageUtil.savePicToSdcard(red, picture.getPath());
        shadowOf(centre).receiveResult(crop, Activity.RESULT_OK, new Intent());
        // Waits up to 5000 ms for both the uploaded bytes on the server and the upload-success
        // toast.
        Screens.waitFor(() -> server.avatarBytes(id) != null
                && centre.getString(R.string.lm_upload_success).equals(Screens.toast()), 5000);
        assertNotNull(server.avatarBytes(id));

        // Opened again: name and avatar from the server.
        Screens.click(centre, R.id.btn_back);
        MyCenterActivity again = openCentre(main);
        assertEquals("Lin Mei", Screens.text(again, R.id.tv_user_name));
        String avatarUrl = server.account(id).avatar;
        // The wait ends once the locally stored photo record holds the decimal hashCode of the
        // server's avatar URL.
        Screens.waitFor(() -> String.valueOf(avatarUrl.hashCode())
                .equals(LocationPhotoUrl.getLocationPhoto(again).locationPhoto), 5000);
        assertEquals(String.valueOf(avatarUrl.hashCode()), LocationPhotoUrl.getLocationPhoto(again).locationPhoto);
        assertNotNull(((ImageView) again.findViewById(R.id.iv_head_photo)).getDrawable());

        // Log out.
        Screens.click(again, R.id.btn_logout);
        // Logging out asks for confirmation in a popup; btn_ok confirms and finishes the screen.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.btn_ok).performClick();
        assertTrue(again.isFinishing());
        // Logout leaves the stored token as an empty string rather than removing the record.
        assertEquals("", UserData.getLoginData(again).strToken);
        assertFalse(LoginUtils.isUserLogin(again));
    }

    @Test
    public void centreBearsTurningBackgroundNoAvatarAndPanesLeftWhileWaiting() throws Exception {
        int id = Integer.parseInt(Screens.signedIn(server, PHONE, "pass1234"));
        // A null avatar on the server makes the screen take the no-picture path.
        server.account(id).avatar = null; // no picture uploaded yet
        server.account(id).birthday = "2015-03-07";
        MainActivity main = AppHost.launch().get();
        MainActivity.unityWrapperHandler.Unity2Platform_GotoUserCenter();
        AppHost.pump(0);
        // Built by hand rather than through Screens.open so the test holds the controller and can
        // recreate, pause and stop the activity.
        ActivityController<MyCenterActivity> opened = Robolectric.buildActivity(MyCenterActivity.class,
                shadowOf(main).getNextStartedActivity()).create().start().resume();
        // A real sleep lets the network thread answer while the main looper does not run, so the
        // answer is still queued.
        Thread.sleep(500); // the profile on its way, not yet shown
        // Recreating, as on a rotation, means the pending answer arrives after the first instance
        // is gone; the new instance must still show its pane and stay open.
        MyCenterActivity centre = opened.recreate().get(); // turned while loading
        Screens.waitFor(() -> centre.findViewById(R.id.rl_left).getVisibility() == View.VISIBLE, 3000);
        // A condition that is always false makes waitFor run the looper for the full 1000 ms.
        Screens.waitFor(() -> false, 1000); // the avatar query answers
        assertFalse(centre.isFinishing());

        // The profile sent, the app put in the background before the answer: shown on return.
        Screens.type(centre, R.id.edt_child_name, "Kiki");
        // Idling one second passes the screen's double-click guard before the direct click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        centre.findViewById(R.id.btn_submit).performClick();
        // Pausing, stopping and saving state before the answer is the app going to the background;
        // the tip must appear once it is restarted and resumed.
        opened.pause().stop().saveInstanceState(new Bundle());
        Screens.waitFor(() -> false, 1000);
        opened.restart().resume();
        assertNotNull(centre.findViewById(R.id.tv_tip));
        // Returns to the user info pane for the next edit.
        Screens.click(centre, R.id.ll_user_info);

        // Each pane's request sent, its loading dialog put away and the other pane chosen before the answer.
        Screens.type(centre, R.id.edt_child_name, "Momo");
        submitThenSwitch(centre, R.id.ll_modify_pwd);
        Screens.waitFor(() -> false, 1000);
        assertEquals("Momo", new String(Base64.getMimeDecoder().decode(server.account(id).nickname), StandardCharsets.UTF_8));
        Screens.type(centre, R.id.et_old_pwd, "pass1234");
        Screens.type(centre, R.id.et_new_pwd, "pass5678");
        Screens.type(centre, R.id.et_new_pwd_confirm, "pass5678");
        // Tokens are expired before the password request, so it is answered with a stale session;
        // afterwards the info pane must still show "Momo".
        server.expireTokens(id);
        submitThenSwitch(centre, R.id.ll_user_info);
        Screens.waitFor(() -> false, 1000);
        assertEquals("Momo", Screens.text(centre, R.id.edt_child_name));
    }

    /**
     * Passes the double-click guard, submits, dismisses the loading dialog with back, then selects
     * the other pane. executePendingTransactions applies the fragment switch at once, so the
     * answer arrives while the other pane is showing.
     */
    private static void submitThenSwitch(MyCenterActivity centre, int pane) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // not a double click
        centre.findViewById(R.id.btn_submit).performClick();
        ShadowDialog.getLatestDialog().onBackPressed();
        centre.findViewById(pane).performClick();
        centre.getFragmentManager().executePendingTransactions();
    }
}

/*
 * Checks the login gate the app opens when Unity hides the splash, with a local AccountServer
 * running around each test. The first test places the device abroad and expects the gate to be
 * started for result with LoginUtils.REQUEST_LOGIN_GATE. It skips the foreign login and reads
 * state 0. It then rebuilds the gate from the same intent for three cases: a valid stored token
 * answers 1 with no screen, and an expired token is cleared and opens the phone login for region
 * 1. Last, the user centre opens from Unity. The second test denies storage permission and expects
 * the gate to finish with state 0.
 */
package com.dalmelia.learn.loginmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.dalmelia.accountserver.AccountServer;
import com.dalmelia.learn.loginmodule.center.MyCenterActivity;
import com.dalmelia.learn.loginmodule.foreign.ForeignLoginActivity;
import com.dalmelia.learn.loginmodule.userdata.LocationPlace;
import com.dalmelia.learn.loginmodule.userdata.UserData;
import com.dalmelia.learn.loginmodule.utils.LoginUtils;
import com.dratafen.dalmeliaOculus.AppHost;
import com.dratafen.dalmeliaOculus.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Job 1: the login gate as the app opens it when Unity hides the splash. */
@RunWith(RobolectricTestRunner.class)
public class LoginGateTest {

    private AccountServer server;

    @Before
    public void setUp() throws Exception {
        server = Screens.start();
    }

    @After
    public void tearDown() {
        Screens.stop(server);
    }

    @Test
    public void gateOpensLoginByRegionSkipGivesZeroValidTokenGivesOne() throws Exception {
        MainActivity main = AppHost.launch().get();
        Screens.deviceAt(48.86, 2.35); // abroad, no region stored yet
        MainActivity.unityWrapperHandler.Unity2Platform_HideSplash();
        // Pumping the main looper lets the hide-splash call start the gate before it is peeked.
        AppHost.pump(100);
        assertEquals(LoginUtils.REQUEST_LOGIN_GATE, shadowOf(main).peekNextStartedActivityForResult().requestCode);
        TransparentActivity gate = Screens.open(main, TransparentActivity.class);
        Intent gateIntent = gate.getIntent();

        // The gate starts its login screen later, so the test waits up to 5 s for a started
        // activity.
        Screens.waitFor(() -> shadowOf(gate).peekNextStartedActivity() != null, 5000);
        ForeignLoginActivity login = Screens.open(gate, ForeignLoginActivity.class);
        // The region derived from the location is stored as 2, and here it leads to
        // ForeignLoginActivity.
        assertEquals("2", LocationPlace.getLocation(gate).locationWhere);
        Screens.click(login, R.id.btn_skip_login);
        // Skip ends the login screen with code 102; the gate then ends with RESULT_OK and reports
        // state 0.
        assertEquals(102, Screens.back(login, 1000));
        assertEquals(Activity.RESULT_OK, Screens.back(gate, 1000));
        assertEquals("0", Screens.loginState(gate));
        assertTrue(!LoginUtils.isUserLogin(main));

        // A valid token stored: the gate answers "1" without a login screen; with an ended session the
        // token is dropped and the phone login (region 1) opens.
        String userId = Screens.signedIn(server, "13800000001", "secret1");
        // Reusing the captured intent builds a fresh gate as the app would start it; setup takes
        // it through create, start and resume.
        TransparentActivity again = Robolectric.buildActivity(TransparentActivity.class, gateIntent).setup().get();
        Screens.waitFor(again::isFinishing, 5000);
        assertEquals("1", Screens.loginState(again));
        assertNull(shadowOf(again).peekNextStartedActivity());

        // After expiry on the server the stored token fails. The gate empties it and, with region
        // set to 1, starts LoginActivity.
        server.expireTokens(Integer.parseInt(userId));
        LocationPlace.setLocation(main, "1");
        TransparentActivity third = Robolectric.buildActivity(TransparentActivity.class, gateIntent).setup().get();
        Screens.waitFor(() -> shadowOf(third).peekNextStartedActivity() != null, 5000);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(third).peekNextStartedActivity().getComponent().getClassName());
        assertEquals("", UserData.getLoginData(main).strToken);

        // Signed in: the app's call opens the user centre.
        Screens.signedIn(server, "13800000002", "secret2");
        MainActivity.unityWrapperHandler.Unity2Platform_GotoUserCenter();
        // pump(0) runs the main-looper work already due, so the start request is there to open.
        AppHost.pump(0);
        Screens.open(main, MyCenterActivity.class);
    }

    @Test
    public void storageRefusedGateAnswersZero() {
        // Denied before launch, so the gate finds the permission missing and requests it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = AppHost.launch().get();
        MainActivity.unityWrapperHandler.Unity2Platform_HideSplash();
        AppHost.pump(100);
        TransparentActivity gate = Screens.open(main, TransparentActivity.class);
        ShadowActivity.PermissionsRequest asked = shadowOf(gate).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // The test answers the request itself, passing a denial with the request code the gate
        // used.
        gate.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Activity.RESULT_OK, Screens.back(gate, 1000));
        assertEquals("0", Screens.loginState(gate));
    }
}

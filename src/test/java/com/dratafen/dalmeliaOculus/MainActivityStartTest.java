/*
 * Robolectric tests of MainActivity's start: the first launch shows the logo and starts
 * DalmeliaService until Unity's HideSplash call removes the logo, and a second launch flagged as
 * brought to front finishes itself without stopping any service.
 */
package com.dratafen.dalmeliaOculus;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dalmelia.apdemo.service.DalmeliaService;
import com.dalmelia.apdemo.async.TCPAsyncTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @After
    public void tearDown() {
        // The TCPAsyncTask singleton is static and outlives each activity, so it is closed after
        // every test.
        TCPAsyncTask.getAsyncTask().close();
    }

    @Test
    public void launchShowsLoadingOverUnityUntilHideSplash() {
        MainActivity activity = AppHost.launch().get();
        assertNotNull(activity.findViewById(R.id.img_logo));
        assertNotNull(DalmeliaService.service);

        MainActivity.unityWrapperHandler.Unity2Platform_HideSplash();
        // Running the main looper for 200 ms gives the hide step time to run before the logo is
        // looked up again.
        AppHost.pump(200);
        assertNull(activity.findViewById(R.id.img_logo));
    }

    @Test
    public void secondLaunchBroughtToFrontFinishesItselfAndLeavesTheFirstsServiceRunning() {
        AppHost.launch();
        Intent intent = new Intent().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class, intent).create();
        assertTrue(second.get().isFinishing());
        // The finishing second activity must not have shown a logo of its own.
        assertFalse(second.get().findViewById(R.id.img_logo) != null);
        second.destroy();
        // No stopService reached the application when the second activity was destroyed, so the
        // first launch's service keeps running.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
    }
}

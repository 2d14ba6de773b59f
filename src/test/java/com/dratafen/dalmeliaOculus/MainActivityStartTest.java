package com.dratafen.dalmeliaOculus;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dalmelia.apdemo.service.DalmeliaService;
import com.dalmelia.apdemo.async.TCPAsyncTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @After
    public void tearDown() {
        TCPAsyncTask.getAsyncTask().close();
    }

    @Test
    public void launchShowsLoadingOverUnityUntilHideSplash() {
        MainActivity activity = AppHost.launch().get();
        assertNotNull(activity.findViewById(R.id.img_logo));
        assertNotNull(DalmeliaService.service);

        MainActivity.unityWrapperHandler.Unity2Platform_HideSplash();
        AppHost.pump(200);
        assertNull(activity.findViewById(R.id.img_logo));
    }

    @Test
    public void secondLaunchBroughtToFrontFinishesItself() {
        Intent intent = new Intent().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        MainActivity second = Robolectric.buildActivity(MainActivity.class, intent).create().get();
        assertTrue(second.isFinishing());
        assertFalse(second.findViewById(R.id.img_logo) != null);
    }
}

package com.dratafen.dalmeliaOculus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcePinsTest {

    @Test
    public void handKeptIdsReachThePackagedResources() {
        Context context = RuntimeEnvironment.getApplication();
        View loading = LayoutInflater.from(context).inflate(R.layout.activity_loading, null);
        assertTrue(loading.findViewById(R.id.img_logo) instanceof ImageView);
        assertEquals("app_name", context.getResources().getResourceEntryName(R.string.app_name));
    }
}

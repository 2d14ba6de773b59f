/*
 * Checks that FragmentDialogActivity shows the right content for its action extra. The first test
 * makes the scan task's F12 network check start the Wi-Fi prompt. It reads the message through a
 * resource looked up by name, and expects the confirm view to open the system Wi-Fi settings and
 * close the dialog. The second test builds the activity for each action from 0 to 6, with a
 * matching data extra. Each action must put a fragment with a view into the frame container.
 */
package com.dalmelia.apdemo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.util.DialogFragmentConstants;
import com.dalmelia.apdemo.util.Utils;
import com.dratafen.dalmeliaOculus.AppHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** FragmentDialogActivity opens the fragment of each action, with its layout. */
@RunWith(RobolectricTestRunner.class)
public class FragmentDialogActivityTest {

    /**
     * Gives each test a fresh folder and update file, which are removed afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void f12WifiPromptOpensWifiSettings() {
        ScreenHost.start("HomeNet");
        AppHost.launch();
        // With the phone on HomeNet, this check starts the F12 Wi-Fi prompt as the next activity.
        ScanQRAsyncTask.getAsyncTask().checkF12NetState();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DialogFragmentConstants.FRAGMENT_WIFI_SETING_F12,
                started.getIntExtra(DialogFragmentConstants.DIALOG_FRAGMENT_ACTION, -1));
        FragmentDialogActivity dialog = Robolectric.buildActivity(FragmentDialogActivity.class, started).setup().get();
        ScreenHost.idle();
        TextView message = (TextView) ScreenHost.view(dialog.getWindow().getDecorView(), "seting_wifi_content");
        assertEquals(dialog.getString(Utils.getResourceIdByName("R.string.txt_f_is_connect_wifi")),
                message.getText().toString());
        ScreenHost.view(dialog.getWindow().getDecorView(), "seting_wifi_confirm").performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(dialog).getNextStartedActivity().getAction());
        // Confirm both starts the settings screen and closes the prompt.
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void everyActionOpensItsFragment() throws Exception {
        AppHost.launch();
        String file = folder.newFile("update.bin").getPath();
        // One data value per action, by index: null, an empty JSON array, null, an empty JSON
        // object, the folder path, then the update file for actions 5 and 6. The loop covers
        // exactly these seven actions.
        String[] data = { null, "[]", null, "{}", folder.getRoot().getPath(), file, file };
        for (int action = 0; action < data.length; action++) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentDialogActivity.class)
                    .putExtra(DialogFragmentConstants.DIALOG_FRAGMENT_ACTION, action)
                    .putExtra(DialogFragmentConstants.DIALOG_FRAGMENT_DATA, data[action]);
            FragmentDialogActivity dialog = Robolectric.buildActivity(FragmentDialogActivity.class, intent).setup().get();
            ScreenHost.idle();
            // The fragment is looked up in the activity's frame container by a resource name. Both
            // the fragment and its view must exist, and the message names the action that failed.
            Fragment fragment = dialog.getSupportFragmentManager().findFragmentById(
                    Utils.getResourceIdByName("R.id.fragemtn_dialog_activity_frame"));
            assertNotNull("action " + action, fragment);
            assertNotNull("action " + action, fragment.getView());
        }
    }
}

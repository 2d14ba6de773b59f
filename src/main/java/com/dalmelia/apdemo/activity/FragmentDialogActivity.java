/*
 * Hosts one full-screen fragment chosen by an action code, covering Wi-Fi setup, robot file sync,
 * and app, STM8 and STM32 update screens, and keeps the back key from closing it. init sets the
 * layout, then initView passes getAction() and getMapDate() to switchFragment. When the activity
 * stops, a short delayed check closes scanning if the app is no longer in the foreground.
 */
package com.dalmelia.apdemo.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.dalmelia.apdemo.activity.Base.BaseActivity;
import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.braind.fragments.SetingWifiFragment;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.appUpdate.view.UpdateAppFrengment;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.view.SyncDefaultRobotFileFragment;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.view.SyncRobotFileFragment;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.stm32.view.Stm32UpdateFragment;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.stm8.view.Stm8UpdateFragment;
import com.dalmelia.apdemo.util.DialogFragmentConstants;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.Utils;

public class FragmentDialogActivity extends BaseActivity {
	Fragment fragment;

	@Override
	public void init() {
		setContentView(Utils
				.getResourceIdByName("R.layout.fragment_dialog_activity"));
	}

	@Override
	public void initView() {
		switchFragment(getAction(), getMapDate());
	}


	@Override
	public void initDate() {

	}

	@Override
	protected void onStop() {
		super.onStop();
		// The check runs on a new thread after 500 ms, so a switch to another screen of this app,
		// which briefly stops this one, is not taken as the app going to the background. The
		// thread touches no views.
		new Thread() {
			public void run() {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (!Utils.isAppOnForeground(ScanQRAsyncTask.getAsyncTask().mContext)) {
					LogMgr.d("#### FragmentDialogActivity:on background disconnectAll");
					ScanQRAsyncTask.getAsyncTask().closeScan();
				}
			};
		}.start();
	}

	public void switchFragment(int action, String date) {
		android.support.v4.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		// Both Wi-Fi actions build the same fragment with null data; the F12 variant differs only
		// in the message string set on it.
		if (action == DialogFragmentConstants.FRAGMENT_WIFI_SETING) {
			fragment = SetingWifiFragment.newInstance(null);
		} else if (action == DialogFragmentConstants.FRAGMENT_SYNC_VOICE) {
			fragment = SyncRobotFileFragment.newInstance(date);
		} else if (action == DialogFragmentConstants.FRAGMENT_SYNC_DEFAULT_VOICE) {
			fragment = SyncDefaultRobotFileFragment.newInstance(date);
		} else if (action == DialogFragmentConstants.FRAGMENT_WIFI_SETING_F12) {
			fragment = SetingWifiFragment.newInstance(null);
			String msg = getResources().getString(
					Utils.getResourceIdByName("R.string.txt_f_is_connect_wifi"));
			((SetingWifiFragment) fragment).setMessage(msg);
		} else if (action == DialogFragmentConstants.FRAGMENT_APP_UPDATE) {
			fragment = UpdateAppFrengment.newInstance(date);
		} else if (action == DialogFragmentConstants.FRAGMENT_STM8_UPDATE) {
			fragment = Stm8UpdateFragment.newInstance(date);
		} else if (action == DialogFragmentConstants.FRAGMENT_STM32_UPDATE) {
			fragment = Stm32UpdateFragment.newInstance(date);
		}
		
		// replace drops whatever fragment the frame held, so each call leaves only the new
		// fragment in the frame.
		fragmentTransaction.replace(Utils.getResourceIdByName("R.id.fragemtn_dialog_activity_frame"),
				fragment);
		fragmentTransaction.show(fragment);
		fragmentTransaction.commit();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false without calling super keeps the back key away from the default handling
		// that would close the activity, so back does not dismiss this screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}

/*
 * Shows a full-screen spinning loading image until a local broadcast tells it to close. The
 * receiver is registered in onCreate and removed in onDestroy. On a matching action it sends
 * message 1 to uiHandler, whose handler finishes the activity.
 */
package com.dalmelia.apdemo.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.dalmelia.apdemo.activity.Base.BaseActivity;
import com.dalmelia.apdemo.util.ActivityConfigs;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.Utils;

public class LoadingActivity extends BaseActivity {
	private KillActivityReceiver killActivityReceiver;
	private LocalBroadcastManager localBroadcastManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogMgr.d("#### ScanC0Activity onCreate");
		super.onCreate(savedInstanceState);
		Utils.updateLanguage(this);

		// Both window settings must come before setContentView, because requestWindowFeature has
		// to be called before any content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(Utils.getResourceIdByName("R.layout.fragment_connect_robot_loading"));
		ImageView imageView = (ImageView) findViewById(Utils
				.getResourceIdByName("R.id.progressBar"));
		Animation operatingAnim = AnimationUtils.loadAnimation(this,
				Utils.getResourceIdByName("R.anim.wifi_loading_dialog_rotate"));
		// A linear interpolator keeps the rotation at a constant speed instead of easing in and
		// out.
		operatingAnim.setInterpolator(new LinearInterpolator());

		if (operatingAnim != null) {
			imageView.startAnimation(operatingAnim);
		}

		killActivityReceiver = new KillActivityReceiver();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// The receiver stays registered until onDestroy, so a broadcast sent while the activity is
		// stopped still closes the spinner.
		registBroadCastReceiver();
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onStop() {
		super.onStop();
		LogMgr.d("#### ScanC0Activity onStop");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unRegistBroadCastReceiver();
	}

	private void registBroadCastReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ActivityConfigs.BROADCAST_EVENT_SHOW_LOADINGACTIVITY);
		localBroadcastManager.registerReceiver(killActivityReceiver, filter);
	}

	private void unRegistBroadCastReceiver() {
		localBroadcastManager.unregisterReceiver(killActivityReceiver);
	}

	public class KillActivityReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogMgr.d(">>>> KillActivityReceiver action = " + action
					+ "  context = " + context.getClass());
			if (ActivityConfigs.BROADCAST_EVENT_SHOW_LOADINGACTIVITY.equals(action)) {
				// Finishing goes through uiHandler, so the activity closes on a later pass of the
				// main loop rather than inside onReceive.
				uiHandler.sendEmptyMessage(1);
			}
		}
	}

	/**
	 * Created on the thread that builds the activity, the main thread, so handleMessage runs
	 * there; only message code 1 does anything.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				LoadingActivity.this.finish();
				break;
			default:
				break;
			}

			super.handleMessage(msg);
		}
	};

}

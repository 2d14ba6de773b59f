/*
 * Runs a full-screen QR scanner and hands each decoded text to a bound service as a robot serial,
 * closing the screen once that connection succeeds. The camera is opened by a background task once
 * the preview surface exists: from onResume if the surface survived a pause, otherwise from
 * surfaceCreated. A decode handler is then built on the UI thread, and decode results come back
 * through handleDecode. The service is bound in onStart and unbound in onStop, while onPause
 * passes the handler and camera to a worker thread that stops decoding before closing the driver.
 * Local broadcasts can show a failure dialog or restart the preview after a delay.
 */
package com.dalmelia.apdemo.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalmelia.apdemo.activity.Base.BaseActivity;
import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.brainb.util.BrainBDialogUtils;
import com.dalmelia.apdemo.braind.util.BraindUtils;
import com.dalmelia.apdemo.interfaced.ConnectStateChangeCallback;
import com.dalmelia.apdemo.service.DalmeliaService;
import com.dalmelia.apdemo.util.ActivityConfigs;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.Utils;
import com.dalmelia.zxing.AmbientLightManager;
import com.dalmelia.zxing.BeepManager;
import com.dalmelia.zxing.FinishListener;
import com.dalmelia.zxing.InactivityTimer;
import com.dalmelia.zxing.IntentSource;
import com.dalmelia.zxing.camera.CameraManager;
import com.dalmelia.zxing.decode.ScanQRHandler;
import com.dalmelia.zxing.view.ViewfinderView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

public class ScanActivity extends BaseActivity implements SurfaceHolder.Callback {
    /**
     * A new instance is made on every resume; the one from before the pause is closed by the
     * worker thread started in onPause.
     */
    private CameraManager cameraManager;
    /**
     * Stays null until the camera task has opened the driver, and is set back to null on each
     * resume and pause, so restartPreviewAfterDelay checks it before posting.
     */
    private ScanQRHandler handler;
    private InactivityTimer inactivityTimer;
    private BeepManager beepManager;
    private AmbientLightManager ambientLightManager;

    private SurfaceView surfaceView;
    private ViewfinderView viewfinderView;
    /**
     * True while the preview surface exists: surfaceCreated sets it and surfaceDestroyed clears
     * it. onResume reads it to decide whether to open the camera at once or wait for the callback.
     */
    private boolean hasSurface;
    /**
     * Reset to NONE on every resume; handleDecode restarts the preview for an empty result only in
     * that case.
     */
    private IntentSource source;
    /**
     * These three decode settings are passed unchanged to each new ScanQRHandler; the formats and
     * character set are reset to null on every resume.
     */
    private Collection<BarcodeFormat> decodeFormats;
    private Map<DecodeHintType, ?> decodeHints;
    private String characterSet;
    private Result savedResultToShow;
    /**
     * Holds the latest decoded result; it is cleared on resume and whenever resetStatusView runs.
     */
    private Result lastResult;

    /**
     * Null until onServiceConnected runs, so onKeyDown checks it before calling.
     */
    private DalmeliaService dalmeliaService;
    private ServiceConnection mServiceConnection;

    private Context mContext;

    LocalBroadcastManager localBroadcastManager;
    private IntentFilter intentFilter;
    private LocalReceiver localReceiver;
    /**
     * Flipped by the torch icon and cleared in onPause, so the first tap after a resume always
     * asks for the light on.
     */
    private boolean isOpenTorch = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //注册本地广播
        registerReceiver();
        // The receiver is registered before this check, so onDestroy, which always unregisters it,
        // has a registration to remove even when the activity finishes here.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            // This activity must have been accidentally instantiated by the system.
            // Finish it and let the main instance handle things.
            finish();
        } else {
            Utils.updateLanguage(this);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            mContext = this;
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            setContentView(Utils.getResourceIdByName("R.layout.activity_scan"));

            // Cleared while the scanner is open; onDestroy sets it back to true.
            GlobalConfig.IS_RECONNECT = false;
            hasSurface = false;
            inactivityTimer = new InactivityTimer(this);
            beepManager = new BeepManager(this);
            ambientLightManager = new AmbientLightManager(this);
            // If Wi-Fi is off, one attempt is made to switch it on and a toast reports the
            // outcome. In both cases finish() is called, and it takes effect only after onCreate
            // returns, so the setup below still runs.
            WifiManager wifiManager = (WifiManager) mContext
                    .getSystemService(Context.WIFI_SERVICE);
            if (!wifiManager.isWifiEnabled()) {
                boolean wifi = wifiManager.setWifiEnabled(true);
                if (wifi) {
                    Toast.makeText(mContext,
                            getResources().getString(Utils.getResourceIdByName("R.string.wifi_is_open")),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext,
                            getResources().getString(Utils.getResourceIdByName("R.string.wifi_is_disable")),
                            Toast.LENGTH_SHORT).show();
                }
                finish();
            }
            mServiceConnection = new ServiceConnection() {
                @Override
                public void onServiceDisconnected(ComponentName name) {
                }

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // dalmeliaService stays null until this callback runs; connectRobot uses it
                    // directly, as a code is decoded only well after the bind has completed.
                    dalmeliaService = ((DalmeliaService.DalmeliaBinder) service).getService();
                }
            };
            // The title bar is attached to the root content view, after setContentView has filled
            // it.
            initTitleView(getWindow().getDecorView().findViewById(android.R.id.content));
            initTorch();
        }
    }

    /**
     * Adds the shared title bar to the given layout and makes its back icon close the screen;
     * unlike the hardware back key, this path does not call nextBack on the service.
     */
    private void initTitleView(View layout) {
        View view = BraindUtils.addTitleIView(this, layout, false);
        ImageView mBtnBack = (ImageView) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_back_btn"));
        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ScanActivity.this.finish();
            }
        });
    }

    /**
     * Listens on the app-local broadcast bus for the two scan events handled by LocalReceiver; the
     * registration lasts until onDestroy.
     */
    private void registerReceiver() {
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        intentFilter = new IntentFilter();
        intentFilter.addAction(ActivityConfigs.BROADCAST_EVENT_KILL_SCAN_ACTIVITY);
        intentFilter.addAction(ActivityConfigs.BROADCAST_EVENT_ANEW_SCAN_ACTIVITY);
        localReceiver = new LocalReceiver();
        localBroadcastManager.registerReceiver(localReceiver, intentFilter);
    }

    private void unregisterReceiver() {
        localBroadcastManager.unregisterReceiver(localReceiver);
    }

    /**
     * Each tap flips isOpenTorch and passes the new state to the camera manager created in the
     * latest onResume.
     */
    private void initTorch() {
        ImageView imageView = (ImageView) findViewById(Utils.getResourceIdByName("R.id.scan_6_light_image"));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isOpenTorch) {
                    isOpenTorch = true;
                } else {
                    isOpenTorch = false;
                }
                cameraManager.setTorch(isOpenTorch);
            }
        });
    }

    @Override
    protected void onStart() {
        // Binding here and unbinding in onStop keeps the service bound only while the screen is
        // visible; BIND_AUTO_CREATE starts the service if it is not already running.
        Intent i = new Intent(getApplicationContext(), DalmeliaService.class);
        bindService(i, mServiceConnection, Context.BIND_AUTO_CREATE);
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        cameraManager = new CameraManager(getApplication());
        viewfinderView = (ViewfinderView) findViewById(Utils.getResourceIdByName("R.id.viewfinder_view"));
        viewfinderView.setCameraManager(cameraManager);
        // Both are cleared so that the camera task builds a fresh decode handler for this resume.
        handler = null;
        lastResult = null;
        surfaceView = (SurfaceView) findViewById(Utils.getResourceIdByName("R.id.preview_view"));
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still
            // exists. Therefore
            // surfaceCreated() won't be called, so init the camera here.
            initCamera(surfaceHolder);
        } else {
            // Install the callback and wait for surfaceCreated() to init the
            // camera.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            }
            surfaceHolder.addCallback(this);
        }
        // The beep preferences, ambient light sensor and inactivity timer are restarted to match
        // the pause steps in onPause.
        beepManager.updatePrefs();
        ambientLightManager.start(cameraManager);
        inactivityTimer.onResume();
        source = IntentSource.NONE;
        decodeFormats = null;
        characterSet = null;
    }

    @Override
    protected void onPause() {
        inactivityTimer.onPause();
        ambientLightManager.stop();
        beepManager.close();
        // quitSynchronously waits for decoding to stop, so it runs off the main thread to keep
        // onPause from blocking; the driver is closed only after that wait returns. The thread
        // gets this pause's handler and camera, so a quick resume's new ones are left alone.
        final ScanQRHandler quitHandler = handler;
        final CameraManager closeCameraManager = cameraManager;
        handler = null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (quitHandler != null) {
                    quitHandler.quitSynchronously();
                }
                //确保资源释放完，在关闭
                closeCameraManager.closeDriver();
            }
        }).start();
        // Without a surface, the callback added in onResume is still waiting, so it is removed to
        // keep surfaceCreated from opening the camera after the pause.
        if (!hasSurface) {
            surfaceView = (SurfaceView) findViewById(Utils.getResourceIdByName("R.id.preview_view"));
            SurfaceHolder surfaceHolder = surfaceView.getHolder();
            surfaceHolder.removeCallback(this);
        }
        super.onPause();
        // The torch flag is cleared so the next tap after resuming turns the light on.
        isOpenTorch = false;
        cameraManager.setTorch(isOpenTorch);
        LogMgr.d("onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        unbindService(mServiceConnection);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver();
        // Restores the reconnect flag that onCreate cleared.
        GlobalConfig.IS_RECONNECT = true;
        // null when onCreate finished early without setting up the scanner
        if (inactivityTimer != null) {
            inactivityTimer.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The volume keys zoom the camera and are consumed, and the camera and focus keys are
        // consumed with no action. Back and every other key fall through to the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // The service is told only if it is bound; back closes the screen either way.
                if (dalmeliaService != null) {
                    dalmeliaService.nextBack();
                }
                return super.onKeyDown(keyCode, event);
            case KeyEvent.KEYCODE_CAMERA:
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                cameraManager.zoomOut();
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                cameraManager.zoomIn();
                break;
            case KeyEvent.KEYCODE_FOCUS:
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A null holder is only logged; initCamera then passes it to the camera task, whose
        // doInBackground skips init when the holder is null.
        if (holder == null) {
            LogMgr.e("*** WARNING *** surfaceCreated() gave us a null surface!");
        }
        // The guard means the camera is opened only once per surface, even if this callback
        // repeats.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the flag makes the next onResume wait for surfaceCreated again instead of
        // opening the camera at once.
        hasSurface = false;
    }

    /**
     * A barcode has been decoded; an empty result restarts the preview,
     * otherwise the robot is connected with the scanned text.
     */
    public void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
        // Counts as user activity for the inactivity timer, then beeps and vibrates before the
        // text is examined.
        inactivityTimer.onActivity();
        lastResult = rawResult;
        beepManager.playBeepSoundAndVibrate();
        String resultString = rawResult.getText();
        // An empty text restarts the preview at once, with a delay of 0 ms, when no intent source
        // is set; any non-empty text goes to the service, and the callback's onSuccess then closes
        // the screen.
        if ("".equals(resultString)) {
            LogMgr.e("扫描失败");
            if (source == IntentSource.NONE && lastResult != null) {
                restartPreviewAfterDelay(0L);
            }
        } else {
            LogMgr.d("扫描结果" + resultString);
            connectRobot(resultString);
        }
    }

    /**
     * Posts RESTART_PREVIEW to the decode handler after delayMS milliseconds, for example 4000 ms
     * from the ANEW broadcast. With no handler nothing is posted, but the viewfinder is still made
     * visible again.
     */
    public void restartPreviewAfterDelay(long delayMS) {
        if (handler != null) {
            handler.sendEmptyMessageDelayed(ScanQRHandler.RESTART_PREVIEW, delayMS);
        }
        resetStatusView();
    }

    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    /**
     * May return null before the camera task has built the handler, or after a pause.
     */
    public Handler getHandler() {
        return handler;
    }

    public CameraManager getCameraManager() {
        return cameraManager;
    }

    private void resetStatusView() {
        viewfinderView.setVisibility(View.VISIBLE);
        lastResult = null;
    }

    public void drawViewfinder() {
        viewfinderView.drawViewfinder();
    }

    /**
     * Opens the camera off the main thread; the task may instead close the activity if its camera
     * probe fails.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        new CamaraAsyncTask().execute(surfaceHolder);
    }


    /**
     * onPreExecute runs on the UI thread and probes the camera; doInBackground then opens the
     * camera driver for the given holder.
     */
    private class CamaraAsyncTask extends AsyncTask<SurfaceHolder, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // When the probe fails, the task is cancelled, auto-reconnect is turned off on the
            // shared QR task, and the screen closes after a toast.
            if (!isCameraCanUse()) {
                Toast.makeText(ScanActivity.this, Utils.getResourceIdByName("R.string.txt_no_camera_permission"), Toast.LENGTH_LONG).show();
                this.cancel(true);
                ScanQRAsyncTask.getAsyncTask().setAutoReconnect(false);
                ScanActivity.this.finish();
            }
        }

        @Override
        protected Void doInBackground(SurfaceHolder... surfaceHolders) {
            SurfaceHolder surfaceHolder = surfaceHolders[0];
            if (surfaceHolder != null) {
                init(surfaceHolder);
            }
            return null;
        }

        /**
         * Opens camera 0 and sets a 90-degree display orientation as a test, and any exception
         * from either call marks the camera unusable. On success the camera is released at once,
         * so the driver can open it afterwards.
         */
        private boolean isCameraCanUse() {
            boolean canUse = true;
            Camera mCamera = null;
            try {
                mCamera = Camera.open(0);
                mCamera.setDisplayOrientation(90);
            } catch (Exception e) {
                canUse = false;
            }
            if (canUse) {
                mCamera.release();
            }

            return canUse;
        }

        private void init(SurfaceHolder surfaceHolder) {
            if (surfaceHolder == null) {
                throw new IllegalStateException("No SurfaceHolder provided");
            }
            // Stops a second open when a late surface callback arrives after the camera is already
            // running.
            if (cameraManager.isOpen()) {
                LogMgr.w("initCamera() while already open -- late SurfaceView callback?");
                return;
            }
            try {
                cameraManager.openDriver(surfaceHolder);
                // The handler is created on the UI thread, where onPause and
                // restartPreviewAfterDelay also touch it; the null check keeps any handler that
                // already exists.
                ScanActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (handler == null) {
                            handler = new ScanQRHandler(ScanActivity.this, decodeFormats,
                                    decodeHints, characterSet, cameraManager);
                        }
                    }
                });
            } catch (IOException ioe) {
                // An IOException and any RuntimeException from opening the driver both lead to the
                // same dialog.
                LogMgr.w(">>>> init Camera Exception : " + ioe.getMessage());
                displayFrameworkBugMessageAndExit();
            } catch (RuntimeException e) {
                LogMgr.w(">>>> init Camera Exception : " + e.getMessage());
                displayFrameworkBugMessageAndExit();
            }
        }

    }

    private void displayFrameworkBugMessageAndExit() {
        // Called from the camera task's background thread, so the dialog is built on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(ScanActivity.this);
                builder.setMessage(getString(Utils.getResourceIdByName("R.string.msg_camera_framework_bug")));
                // Both the OK button and cancelling the dialog close the activity through
                // FinishListener.
                builder.setPositiveButton(Utils.getResourceIdByName("R.string.button_ok"), new FinishListener(ScanActivity.this));
                builder.setOnCancelListener(new FinishListener(ScanActivity.this));
                builder.show();
            }
        });
    }

    /**
     * The KILL event shows the scan-failed dialog, and the ANEW event restarts the preview after
     * 4000 ms.
     */
    class LocalReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ActivityConfigs.BROADCAST_EVENT_KILL_SCAN_ACTIVITY)) {
                BrainBDialogUtils.showScanFailed(ScanActivity.this);
            } else if (intent.getAction().equals(ActivityConfigs.BROADCAST_EVENT_ANEW_SCAN_ACTIVITY)) {
                restartPreviewAfterDelay(4000L);
            }
        }
    }

    /**
     * Passed with every connect request; only onSuccess acts, by closing the scanner, while the
     * other events are only logged.
     */
    private ConnectStateChangeCallback callback = new ConnectStateChangeCallback() {

        @Override
        public void onStartConnect() {
            LogMgr.d(">>>> ScanQR : onStartConnect");
        }

        @Override
        public void onSuccess(int connectMode, String obj) {
            LogMgr.d(">>>> ScanQR : onSuccess");
            ScanActivity.this.finish();
        }

        @Override
        public void onFailure(int connectMode, String reason) {
            LogMgr.d(">>>> ScanQR : onFailure");
        }

        @Override
        public void onDiscontinue(int connectMode) {
            LogMgr.d(">>>> ScanQR : onDiscontinue");
        }

        @Override
        public void onKeepLive(byte[] alive) {
        }

    };

    /**
     * Passes the scanned text to the bound service as the robot serial, with callback receiving
     * the connection events.
     */
    private void connectRobot(String serial) {
        dalmeliaService.connectRobotByQRCode(serial, callback);
    }

    /**
     * Posts STOP to the decode handler at once.
     */
    private void stopPreview() {
        handler.sendEmptyMessage(ScanQRHandler.STOP);
    }

}

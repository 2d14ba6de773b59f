/*
 * Copies the media files of a local download directory to a robot one at a time, shows progress,
 * and closes its dialog activity with a success or failure toast. A worker thread builds a queue
 * from the directory listing and starts the first file. Each later file is started from the
 * callbacks of the previous one, so the queue is the only shared state between the thread and the
 * callbacks. Callbacks post numbered messages to the handler, which updates the views, runs a
 * one-second format countdown, or ends the activity. Format results come back through a local
 * broadcast registered while the fragment is attached.
 */
package com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelia.ane.threeExtensionContext;
import com.dalmelia.apdemo.activity.FragmentDialogActivity;
import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.control.SendFileAsyncTask;
import com.dalmelia.apdemo.qt.QTJni;
import com.dalmelia.apdemo.updateAndSyncFile.task.TaskManager;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.domain.GetJsonFileInterface;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.util.DownLoadPath;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.util.SendFileUtils;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.Utils;

import java.io.File;
import java.util.LinkedList;
import java.util.Queue;

public class SyncDefaultRobotFileFragment extends Fragment {

    /**
     * Directory listing taken when the worker is built; its length minus the queue size gives the
     * progress count.
     */
    private File[] mediaFiles;

    /**
     * Files still to be sent. The worker and each transfer callback remove from the front, so the
     * order follows the directory listing.
     */
    private Queue<File> taskQueue;

    private String language;

    String version;

    private ProgressBar progressBar;

    private TextView textView;

    String progressFormat;

    /**
     * Total file count shown in the progress text and used as the bar maximum; it stays 0 when the
     * directory is empty or missing.
     */
    int listLenght;

    private File currentTask;

    private LocalBroadcastManager localBroadcastManager;

    private FragmentDialogActivity fragmentDialogActivity;

    String syncDir;

    boolean isStartSendFile = false;

    private SyncMediaFileTask syncMediaFileTask;

    ReceiveRobotBackReceiver receiveRobotBack;

    String currentJsonVersion;

    RelativeLayout hint_update_layout;
    RelativeLayout sync_update;

    Button hint_not_update;
    Button hint_update;

    private RelativeLayout formatLayout;
    private TextView formatText;

    /**
     * Created with no looper, so it runs on the looper of the thread that constructs the fragment.
     * Code 1 is the final result, 2 a progress refresh, 5 a countdown tick and 6 a format result,
     * so views are only touched here.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                boolean isSucceed = msg.getData().getBoolean("isSucceed");
                updateState(isSucceed);
            } else if (msg.what == 2) {
                if (mediaFiles != null && taskQueue != null) {
                    // Example: with 5 files, the first refresh in the worker sees 5 queued and
                    // shows 0; after the first removal startSendFile refreshes with 4 queued and
                    // shows 1.
                    int plan = mediaFiles.length - taskQueue.size();
                    setDownLoadStatus(plan);
                }
            } else if (msg.what == 5) {
                if (fragmentDialogActivity != null && getActivity() != null){
                    // Each tick shows the seconds left and schedules the next tick one second
                    // later. When formatTime reaches 0 without a result, the format counts as
                    // failed and the activity closes.
                    if (formatTime <= 0) {
                        int res = Utils.getResourceIdByName("R.string.format_robot_resources_failure_text");
                        Toast.makeText(fragmentDialogActivity, res, Toast.LENGTH_SHORT).show();
                        fragmentDialogActivity.finish();
                    } else {
                        formatTime --;
                        handler.sendEmptyMessageDelayed(5, 1000);
                        int resId = Utils.getResourceIdByName("R.string.format_robot_resources_text");
                        formatText.setText(String.format(
                                getActivity().getResources().getString(resId), formatTime));
                    }
                }
            } else if (msg.what == 6){
                if (fragmentDialogActivity != null && getActivity() != null) {
                    // Removes the pending countdown tick so that a result arriving mid-countdown
                    // is not followed by a timeout toast.
                    handler.removeMessages(5);
                    int data = msg.arg1;
                    int res;
                    // Only arg1 == 1 shows the success text; any other value, including the 0 from
                    // a format command that could not be sent, shows the failure text.
                    if (data == 1) {
                        res = Utils.getResourceIdByName("R.string.format_robot_resources_succeed_text");
                    } else {
                        res = Utils.getResourceIdByName("R.string.format_robot_resources_failure_text");
                    }
                    Toast.makeText(fragmentDialogActivity, res, Toast.LENGTH_SHORT).show();
                    fragmentDialogActivity.finish();
                    // Cleared so that any later code 5 or 6 message falls through both null checks
                    // and does nothing.
                    fragmentDialogActivity = null;
                }
            }
        }
    };

    /**
     * Runs from newInstance, so the receiver exists before onAttach registers it. A fragment built
     * with the plain constructor would register a null receiver.
     */
    private void initRobotFileFragment(String id) {
        isStartSendFile = false;
        receiveRobotBack = new ReceiveRobotBackReceiver();
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // The broadcast manager is fetched before registration because registBroadCastReceiver
        // reads it.
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        registBroadCastReceiver();
        fragmentDialogActivity = (FragmentDialogActivity) SyncDefaultRobotFileFragment.this.getActivity();
        syncDir = DownLoadPath.getDownLoadAudio(fragmentDialogActivity);
        // Without a download directory there is nothing to sync, so the dialog closes and no
        // worker is started.
        if (syncDir == null) {
            fragmentDialogActivity.finish();
        } else {
            // The constructor builds the queue on this thread before start(), so the queue already
            // exists when the worker runs.
            syncMediaFileTask = new SyncMediaFileTask(syncDir);
            syncMediaFileTask.start();
            if (context instanceof FragmentDialogActivity) {
                fragmentDialogActivity = (FragmentDialogActivity) context;
                // The version is only fetched when the attaching activity is a
                // FragmentDialogActivity.
                currentJsonVersion = ScanQRAsyncTask.getAsyncTask().getBrainDMediaVersion(fragmentDialogActivity);
            }
        }
    }

    /**
     * Both actions go to the same receiver, but only "format_robot" is acted on there.
     */
    private void registBroadCastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("set_robot_json_version");
        filter.addAction("format_robot");
        localBroadcastManager.registerReceiver(receiveRobotBack, filter);
    }

    private void unRegistBroadCastReceiver() {
        localBroadcastManager.unregisterReceiver(receiveRobotBack);
    }

    /**
     * Reads the language and version from the JSON file off the main thread, then sends the first
     * file. The rest of the chain runs in the transfer callbacks, not in this thread.
     */
    class SyncMediaFileTask extends Thread {

        public SyncMediaFileTask(String filePath) {
            File audioDir = new File(filePath);
            // If the directory is missing, mediaFiles and taskQueue stay null. If it is empty, the
            // queue exists but is empty, and run() then posts nothing.
            if (audioDir.exists()) {
                mediaFiles = audioDir.listFiles();
                taskQueue = new LinkedList<>();
                if (mediaFiles != null && mediaFiles.length > 0) {
                    listLenght = mediaFiles.length;
                    for (File mediaFile : mediaFiles) {
                        taskQueue.offer(mediaFile);
                    }
                }
            }
        }

        @Override
        public void run() {
            // language and version are kept in fields because the last transfer callback writes
            // them to the robot after the final file.
            String jsonFileName = DownLoadPath.getJsonFileName(SyncDefaultRobotFileFragment.this.getActivity());
            language = SendFileUtils.getJsonLanguage(jsonFileName);
            version = SendFileUtils.getJsonVersion(jsonFileName);
            if (taskQueue != null && !taskQueue.isEmpty()) {
                updatePlan();
                File task = taskQueue.remove();
                startSendFile(task);
            }
        }
    }

    /**
     * Runs on the handler thread once the whole chain ends. On success it also notifies the native
     * layer, the extension context and any registered JSON-file listener. In both cases it toasts
     * and closes the activity.
     */
    private void updateState(boolean isSucceed) {
        int res = Utils.getResourceIdByName("R.string.txt_sync_update_failed");
        if (isSucceed) {
            QTJni.SendSignal("onGetJsonPathSuccess", null);
            threeExtensionContext.Instance().NotifyFlash("onGetJsonFileSuccess", "");
            ScanQRAsyncTask.getAsyncTask();
            GetJsonFileInterface getJsonFileInterface = ScanQRAsyncTask.getJsonFileInterface;
            if (getJsonFileInterface != null) {
                getJsonFileInterface.onSuccess(null);
            }
            res = Utils.getResourceIdByName("R.string.txt_sync_update_success");
        }
        Toast.makeText(fragmentDialogActivity, res, Toast.LENGTH_SHORT).show();
        fragmentDialogActivity.finish();
    }

    /**
     * Factory that prepares the receiver; the id argument is not read.
     */
    public static SyncDefaultRobotFileFragment newInstance(String id) {
        SyncDefaultRobotFileFragment fragment = new SyncDefaultRobotFileFragment();
        fragment.initRobotFileFragment(id);
        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the queue before joining means no further file is taken from it. The join then
        // waits for the worker to finish its JSON reads and first send call.
        if (syncMediaFileTask != null && syncMediaFileTask.isAlive()) {
            try {
                taskQueue.clear();
                syncMediaFileTask.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        unRegistBroadCastReceiver();
        // The task manager is told the task ended even if the sync did not finish.
        TaskManager.getTaskManager().endTask();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up by resource name at run time. A name missing from the package would
        // give an id the inflater or findViewById cannot resolve.
        View layout = inflater.inflate(Utils.getResourceIdByName("R.layout.fragment_sync_robot_updating"), container, false);
        textView = (TextView) layout.findViewById(Utils.getResourceIdByName("R.id.id_sync_update_progress_text"));
        progressBar = (ProgressBar) layout.findViewById(Utils.getResourceIdByName("R.id.id_sync_update_progressbar"));
        progressFormat = getActivity().getString(Utils.getResourceIdByName("R.string.txt_sync_text"));
        initSyncHint(layout);
        initFormatView(layout);
        // Shows "0 of total" before any progress message arrives.
        setDownLoadStatus(0);
        return layout;
    }

    /**
     * Both the update-hint and the sync layouts are kept so that startFormatRobot can hide them
     * when the format view is shown.
     */
    private void initSyncHint(View layout) {
        hint_update_layout = (RelativeLayout) layout.findViewById(Utils.getResourceIdByName("R.id.sync_hint_update_layout"));

        sync_update = (RelativeLayout) layout.findViewById(Utils.getResourceIdByName("R.id.id_sync_update_relative"));

        hint_not_update = (Button) layout.findViewById(Utils.getResourceIdByName("R.id.sync_hint_not_update"));
        hint_update = (Button) layout.findViewById(Utils.getResourceIdByName("R.id.sync_hint_update"));
    }

    private void initFormatView(View layout) {
        formatText = (TextView)layout.findViewById(Utils.getResourceIdByName("R.id.id_sync_format_message_text"));
        formatLayout = (RelativeLayout)layout.findViewById(Utils.getResourceIdByName("R.id.id_sync_format_layout"));
    }

    /**
     * Seconds left in the format countdown; the handler counts it down once per tick.
     */
    int formatTime = 60;

    /**
     * Swaps the sync views for the format view and starts the countdown. The result then arrives
     * either through the format broadcast or through the timeout.
     */
    private void startFormatRobot() {
        formatLayout.setVisibility(View.VISIBLE);
        hint_update_layout.setVisibility(View.GONE);
        sync_update.setVisibility(View.GONE);
        handler.sendEmptyMessage(5);
    }

    /**
     * 发送文件
     */
    private void startSendFile(File task) {
        // The progress refresh is posted after the file has already been removed from the queue,
        // so the shown count includes the file now being sent.
        currentTask = task;
        updatePlan();
        LogMgr.d("开始发送--startSendFile");
        try {
            // Index 0 is passed for every file, so transfers are told apart by path and name only.
            checkBrianDFileExsit(0, task);
        } catch (Exception e) {
            LogMgr.d("发送文件时出错" + e.toString());
            e.printStackTrace();
        }
    }

    private void updatePlan() {
        Message message = handler.obtainMessage();
        message.what = 2;
        handler.sendMessage(message);
    }

    /**
     * 检查机器人上是否已有该文件，没有则发送
     */
    private void checkBrianDFileExsit(final int index, File fileInfo) {
        // Once the activity is finishing, the chain stops here and no further check or send
        // starts.
        if (fragmentDialogActivity != null && !fragmentDialogActivity.isFinishing()) {
            if (fileInfo.exists()) {
                final String filePath = fileInfo.getAbsolutePath();
                final String fileName = fileInfo.getName();
                if (filePath == null) {
                    LogMgr.d("---filePath---"+ filePath + "fileName--> "+fileName);
                    Toast.makeText(getActivity(), "filePath", Toast.LENGTH_SHORT).show();
                } else {
                    LogMgr.d("-12--filePath---" + filePath + "fileName--> "+fileName);
                    // Asks the robot whether the file is already there. An existing file is
                    // skipped and the next one is taken; otherwise the file is sent.
                    TCPAsyncTask.getAsyncTask().checkBrianDFileExsit(index, SendFileUtils.MEDIA_FILE_FORM, filePath, fileName, new SendFileAsyncTask.SendFileCallBack() {

                        @Override
                        public void onSuccess(byte[] result) {
                            LogMgr.d("onSuccess-->" + Utils.bytesToString(result, result.length) + "-->" + result.length);
                            boolean isExist = Utils.isBrainDFileExist(result);
                            if (isExist) {
                                if (!taskQueue.isEmpty()) {
                                    File mediaFile = taskQueue.remove();
                                    startSendFile(mediaFile);
                                } else {
                                    // The version and language read from the JSON file are written
                                    // to the robot only after the last file. If that write fails,
                                    // it is logged and the sync ends as failed.
                                    if (SendFileUtils.setRobotJsonVersion(version, language)) {
                                        sendMessage(true);
                                    } else {
                                        LogMgr.d("设置json版本出错了 ");
                                        sendMessage(false);
                                    }
                                }
                            } else {
                                sendFileToRobot(index, filePath, fileName);
                            }
                        }

                        @Override
                        public void onFailure(int index, String message) {
                            LogMgr.d("checkBrianDFileExsit--onFailure>" + message.toString());
                            // A failed existence check ends the whole sync as failed; no retry is
                            // made.
                            sendMessage(false);
                        }

                        @Override
                        public void updateProgress(float progress) {

                        }
                    });
                }
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen closes the dialog, and with it the sync.
        if (fragmentDialogActivity != null){
            fragmentDialogActivity.finish();
        }

    }

    /**
     * Sends one file and, on success, either starts the next one or finishes the sync. Each
     * success takes at most one file from the queue, so only one transfer runs at a time.
     */
    private void sendFileToRobot(int index, String filePath, String fileName) {
        LogMgr.d(">>>> sendFileToRobot filePath = " + filePath);
        SendFileUtils.sendFileToRobot(index, filePath, fileName, new SendFileAsyncTask.SendFileCallBack() {
            @Override
            public void onSuccess(byte[] result) {
                // A null queue means the directory was missing, and then nothing further happens
                // here.
                if (taskQueue != null) {
                    if (taskQueue.isEmpty()) {
                        // Refreshes the progress once more after the last file so the count
                        // reaches the total.
                        updatePlan();
                        if (SendFileUtils.setRobotJsonVersion(version, language)) {
                            sendMessage(true);
                        } else {
                            LogMgr.d("设置json版本出错了 ");
                            sendMessage(false);
                        }
                    } else {
                        File mediaFile = taskQueue.remove();
                        startSendFile(mediaFile);
                    }
                }
            }

            @Override
            public void onFailure(int failType, String message) {
                LogMgr.d("sendFileToRobot--onFailure>" + message.toString());
                // Failure code 2 resends the same file with the same index, with no limit on the
                // number of tries.
                if (failType == 2) {
                    sendFileToRobot(index, filePath, fileName);
                } else if (failType == 21){
                    boolean isSuccess = SendFileUtils.sendFormatCommand();
                    if (isSuccess) {
                        startFormatRobot();
                    } else {
                        sendFormatMessage(0);
                    }
                } else {
                    // Every other failure code ends the whole sync as failed.
                    sendMessage(false);
                }
            }

            @Override
            public void updateProgress(float progress) {
                LogMgr.d("updateProgress-->" + progress);
            }
        });
    }

    /**
     * Posts the format result to the handler so the toast and finish run on the handler thread.
     */
    private void sendFormatMessage(int state) {
        Message message = handler.obtainMessage();
        message.arg1 = state;
        message.what = 6;
        handler.sendMessage(message);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * progressFormat takes two integers, files done and total. With no files both are 0 and the bar
     * has a maximum of 0.
     */
    private void setDownLoadStatus(int lenght) {
        textView.setText(String.format(progressFormat, lenght, listLenght));
        progressBar.setMax(listLenght);
        progressBar.setProgress(lenght);
    }

    /**
     * Posts the final result instead of calling updateState directly, because the transfer
     * callbacks may run off the handler thread.
     */
    private void sendMessage(boolean isSucceed) {
        Message message = handler.obtainMessage();
        message.what = 1;
        Bundle bundle = new Bundle();
        bundle.putBoolean("isSucceed", isSucceed);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /**
     * Receives the robot's reply to the format command and turns the int read from offset 11 into
     * a code 6 message.
     */
    public class ReceiveRobotBackReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (intent.getAction().equals("format_robot")){
                byte[] dates = bundle.getByteArray("format_robot");
                LogMgr.d("格式化机器资源----->" + (dates != null ? Utils.bytesToString(dates, dates.length) : null));
                // Replies shorter than 15 bytes are ignored. The countdown then keeps running
                // until it times out.
                if (dates != null && dates.length >= 15) {
                    int data = Utils.bytesToInt2(dates, 11);
                    if (data != 1) {
                        sendFormatMessage(1);
                    } else {
                        sendFormatMessage(0);
                    }
                }
            }
        }
    }
}

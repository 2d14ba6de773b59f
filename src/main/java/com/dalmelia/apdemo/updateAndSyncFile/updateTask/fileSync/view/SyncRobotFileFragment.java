/*
 * Downloads a list of media files named by a JSON string array, pushes them one at a time to a
 * connected robot, then sets the robot's JSON version, showing progress in a dialog activity.
 * onAttach starts GetDataList, which parses the list and queues the first batch of downloads; the
 * download listener records each finished file in downLoadMap and queues later batches. Once every
 * file has finished and the user has pressed the update button, sendFile starts a chain: check a
 * file on the robot, send it if needed, drop its URL from newList and move to the next. Robot
 * replies arrive through local broadcasts and callbacks and are funnelled into the main-thread
 * Handler, whose message codes end the dialog with a toast.
 */
package com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.domain.DownLoadStatus;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.domain.GetJsonFileInterface;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.domain.LoadFileInfo;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.util.DownLoadPath;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.util.SendFileUtils;
import com.dalmelia.apdemo.updateAndSyncFile.utils.DownLoadUtils;
import com.dalmelia.apdemo.util.ActivityConfigs;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.Utils;
import com.example.mylibrary.utils.FileUtils;
import com.example.mylibrary.utils.JsonUtil;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.wlf.filedownloader.DownloadFileInfo;
import org.wlf.filedownloader.FileDownloader;
import org.wlf.filedownloader.listener.OnFileDownloadStatusListener;
import org.wlf.filedownloader.listener.simple.OnSimpleFileDownloadStatusListener;

public class SyncRobotFileFragment extends Fragment {

    private LocalBroadcastManager localBroadcastManager;
    private ProgressBar progressBar;
    private TextView textView;
    /**
     * args holds the raw JSON list; version and language are read from the local JSON file;
     * progressFormat must take two integers, the done count and the total.
     */
    String args, version, language, progressFormat;
    /**
     * Lets startSendFile begin the check-and-send chain only once; later files advance through the
     * robot callbacks, not through repeated sendFile calls.
     */
    boolean isFirst = true;
    String savePath = null, jsonSavePath = null;
    /**
     * URLs the robot has not yet handled, in list order; the head is the next file to check, and
     * an empty list means every file is done.
     */
    List<String> newList = new ArrayList<>();
    String currentJsonVersion;//当前的json版本
    /**
     * Finished downloads keyed by URL, so a URL that completes twice is counted once.
     */
    Map<String, LoadFileInfo> downLoadMap = new HashMap<>();
    /**
     * Set only by the update button; sendFile does nothing until both this flag is set and every
     * download has finished, so whichever happens last starts sending.
     */
    boolean isStartSendFile = false;
    /**
     * Attempts left for setting the JSON version: the first call plus two retries on message 4
     * timeouts, then the third timeout drops it to 0 and the sync fails.
     */
    int jsonVersionTime = 3;
    LoadFileInfo loadFileInfo = null;
    ReceiveRobotBackReceiver receiveRobotBack;

    /**
     * Highest batch number already queued by initDownLoadUrl.
     */
    int index = 0;

    int currentIndex = 0;
    /**
     * Batch size for downloads; initDownLoadUrl lowers it to the list size when the list is
     * shorter.
     */
    int loadMaxNumber = 10;

    RelativeLayout hint_update_layout;//提示升级层的控件
    Button hint_not_update;//取消更新按钮
    Button hint_update;//确定升级按钮
    RelativeLayout sync_update;//进度条层
    /**
     * Total number of URLs, set by GetDataList and used as the progress bar maximum.
     */
    int listLenght;
    private FragmentDialogActivity fragmentDialogActivity;

    public SyncRobotFileFragment() {
    }

    /**
     * Resets per-sync state and creates the receiver here so onStart has an object to register.
     */
    private void initRobotFileFragment(String args) {
        this.args = args;
        index = 0;
        isStartSendFile = false;
        receiveRobotBack = new ReceiveRobotBackReceiver();
    }

    /**
     * The args travel in a field, not in Bundle arguments, so they are set only when the fragment
     * is built through this method.
     */
    public static SyncRobotFileFragment newInstance(String args) {
        SyncRobotFileFragment fragment = new SyncRobotFileFragment();
        fragment.initRobotFileFragment(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Relies on localBroadcastManager, which onAttach sets only when the host is a
        // FragmentDialogActivity.
        registBroadCastReceiver();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the fragment's whole life and removed in onDestroy, so every download
        // event reaches this fragment while it exists.
        FileDownloader.registerDownloadStatusListener(mOnFileDownloadStatusListener);
        getArguments();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unRegistBroadCastReceiver();
        FileDownloader.unregisterDownloadStatusListener(mOnFileDownloadStatusListener);
        TaskManager.getTaskManager().endTask();
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // With any other host, the list is never parsed and the broadcast manager stays null.
        if (context instanceof FragmentDialogActivity) {
            fragmentDialogActivity = (FragmentDialogActivity) context;
            // Parsing and the first download batch start as soon as the fragment attaches, before
            // the view exists, so files may download while the confirm prompt is showing.
            new GetDataList().execute(args);
            localBroadcastManager = LocalBroadcastManager.getInstance(fragmentDialogActivity);
            currentJsonVersion = ScanQRAsyncTask.getAsyncTask().getBrainDMediaVersion(fragmentDialogActivity);
        }
    }

    private void registBroadCastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("set_robot_json_version");
        filter.addAction("format_robot");
        localBroadcastManager.registerReceiver(receiveRobotBack, filter);
    }

    private void unRegistBroadCastReceiver() {
        localBroadcastManager.unregisterReceiver(receiveRobotBack);
    }

    int formatTime = 60;

    /**
     * Handles the robot's replies to the set-version and format commands, each carried as a byte
     * array under an extra named like its action.
     */
    public class ReceiveRobotBackReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (intent.getAction().equals("set_robot_json_version")) {
                byte[] dates = bundle.getByteArray("set_robot_json_version");
                LogMgr.d("设置机器人型号----->" + Utils.bytesToString(dates, dates.length));
                // Success needs at least 12 bytes with byte 11 equal to 1; the pending message 4
                // timeout is removed first so no retry fires after the success message 3 is
                // posted.
                if (dates != null && dates.length >= 12 && dates[11] == 1) {//设置成功
                    handler.removeMessages(4);
                    handler.sendEmptyMessage(3);
                } else {//设置失败
                    // On failure both the timeout and any queued success message are cleared, so
                    // only the failure result reaches updateState.
                    handler.removeMessages(4);
                    handler.removeMessages(3);
                    sendMessage(false);
                }
            } else if (intent.getAction().equals("format_robot")) {
                byte[] dates = bundle.getByteArray("format_robot");
                LogMgr.d("格式化机器资源----->" + Utils.bytesToString(dates, dates.length));
                // Replies shorter than 15 bytes are ignored and leave the countdown running;
                // otherwise the int read from offset 11 counts as success when it is 2 or more.
                if (dates != null && dates.length >= 15) {
                    int data = Utils.bytesToInt2(dates, 11);
                    if (data >= 2) {//格式化成功
                        sendFormatMessage(1);
                    } else {
                        sendFormatMessage(0);
                    }
                }
            }

        }
    }

    /**
     * On success the JSON path is published through QTJni, threeExtensionContext and the
     * GetJsonFileInterface when one is set; in both cases a toast is shown and the activity is
     * finished.
     */
    private void updateState(boolean isSucceed) {
        int res = Utils.getResourceIdByName("R.string.txt_sync_update_failed");
        if (isSucceed) {
            String json_path = DownLoadPath.getJsonFile(getActivity());
            QTJni.SendSignal("onGetJsonPathSuccess", json_path);
            threeExtensionContext.Instance().NotifyFlash("onGetJsonFileSuccess", json_path);
            ScanQRAsyncTask.getAsyncTask();
            GetJsonFileInterface getJsonFileInterface = ScanQRAsyncTask.getJsonFileInterface;
            if (getJsonFileInterface != null) {
                getJsonFileInterface.onSuccess(json_path);
            }
            res = Utils.getResourceIdByName("R.string.txt_sync_update_success");
        }
        Toast.makeText(fragmentDialogActivity, res, Toast.LENGTH_SHORT).show();
        fragmentDialogActivity.finish();
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        //初始化页面
        View layout = inflater.inflate(Utils.getResourceIdByName("R.layout.fragment_sync_robot_updating"), container, false);
        // Every view and string id is looked up by name through Utils.getResourceIdByName.
        textView = (TextView) layout.findViewById(Utils.getResourceIdByName("R.id.id_sync_update_progress_text"));
        progressBar = (ProgressBar) layout.findViewById(Utils.getResourceIdByName("R.id.id_sync_update_progressbar"));
        progressFormat = fragmentDialogActivity.getString(Utils.getResourceIdByName("R.string.txt_sync_text"));
        initSyncHint(layout);
        initFormatView(layout);
        // listLenght may still be 0 here if GetDataList has not finished; onPostExecute redraws
        // the status with the real total.
        setDownLoadStatus(0);
        return layout;
    }

    private void initSyncHint(View layout) {
        hint_update_layout = (RelativeLayout) layout.findViewById(Utils.getResourceIdByName("R.id.sync_hint_update_layout"));
        sync_update = (RelativeLayout) layout.findViewById(Utils.getResourceIdByName("R.id.id_sync_update_relative"));


        hint_not_update = (Button) layout.findViewById(Utils.getResourceIdByName("R.id.sync_hint_not_update"));
        hint_update = (Button) layout.findViewById(Utils.getResourceIdByName("R.id.sync_hint_update"));
        // The screen opens on the confirm prompt with the progress layer hidden.
        hint_update_layout.setVisibility(View.VISIBLE);
        sync_update.setVisibility(View.GONE);

        hint_not_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling clears ActivityConfigs.isUpdateSyncFile and closes the dialog.
                ActivityConfigs.isUpdateSyncFile = false;
                getActivity().finish();
            }
        });

        hint_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // sendFile is tried at once, so if every download has already finished sending
                // starts now; otherwise the last finished download starts it.
                isStartSendFile = true;
                hint_update_layout.setVisibility(View.GONE);
                sync_update.setVisibility(View.VISIBLE);
                setDownLoadStatus(0);
                sendFile();
            }
        });
    }

    /**
     * 格式化机器人资源时的提示
     */
    private TextView formatText;
    private RelativeLayout formatLayout;

    private void initFormatView(View layout) {
        formatText = (TextView) layout.findViewById(Utils.getResourceIdByName("R.id.id_sync_format_message_text"));
        formatLayout = (RelativeLayout) layout.findViewById(Utils.getResourceIdByName("R.id.id_sync_format_layout"));
    }

    /**
     * Swaps to the format layer; message 5 then ticks once a second from formatTime until a format
     * reply or the countdown ends the dialog.
     */
    private void startFormatRobot() {
        formatLayout.setVisibility(View.VISIBLE);
        hint_update_layout.setVisibility(View.GONE);
        sync_update.setVisibility(View.GONE);
        handler.sendEmptyMessage(5);
    }

    /**
     * With listLenght 12 and number 5, the text reads 5 of 12 in progressFormat and the bar shows
     * 5 out of a maximum of 12.
     */
    private void setDownLoadStatus(int number) {
        textView.setText(String.format(progressFormat, number, listLenght));
        progressBar.setMax(listLenght);
        progressBar.setProgress(number);
    }

    List<String> list;

    /**
     * Parses the JSON array off the main thread, prepares paths and version data, queues the first
     * downloads, then reports a path or parse failure on the main thread.
     */
    class GetDataList extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(String... strings) {
            //开始转化成集合
            Boolean isSucceed = true;
            String date = strings[0];
            // Empty input counts as success here, but savePath stays null, so onPostExecute still
            // takes the failure branch.
            if (date == null || date.isEmpty()) {
                //没有需要处理的数据，直接返回成功，结束
                isSucceed = true;
            } else {
                list = JsonUtil.toObject(date, new TypeToken<List<String>>() {
                }.getType());
                // Set on the background thread; it is read on the main thread only after
                // onPostExecute runs.
                listLenght = list == null ? 0 : list.size();
                if (list == null || list.size() <= 0) {//只有这个条件才表示错误
                    isSucceed = false;
                } else {
                    initData();
                    //下载文件列表，获取下载路径
                    savePath = DownLoadPath.getDownLoadAudio(getActivity());
                    jsonSavePath = DownLoadPath.getJsonFile(getActivity());

                    String jsonFile = DownLoadPath.getJsonFileName(getActivity());
                    language = SendFileUtils.getJsonLanguage(jsonFile);
                    version = SendFileUtils.getJsonVersion(jsonFile);
                    // Queues the first batch of up to loadMaxNumber downloads.
                    initDownLoadUrl(true);
                    LogMgr.d("---mp3 下载路径--》" + savePath + "保存json版本--》" + version);
                }
            }
            return isSucceed;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // A null path, the value "0" or a false result all post message 1 with false, which
            // toasts and finishes the activity.
            if (aBoolean == null || savePath == null || savePath.equals("0") || !aBoolean) {//下载保存路径出错了
                LogMgr.d("---下载保存路径出错了路径--》" + savePath);
                sendMessage(false);
            } else {
                setDownLoadStatus(0);
            }
        }
    }
    /**
     * Copies list into newList in the same order, so files are sent in list order while list keeps
     * the full count used by sendFile.
     */
    private void initData() {
        LogMgr.d("DownLoadAudio : 开始下载音频文件");
        newList.clear();
        for (int i = 0; i < list.size(); i++) {
            String url = list.get(i);
            newList.add(url);
        }
    }

    /**
     * Only the prepared and completed events feed the sync; waiting and preparing just print, and
     * any failure closes the activity.
     */
    private OnFileDownloadStatusListener mOnFileDownloadStatusListener = new OnSimpleFileDownloadStatusListener() {
        @Override
        public void onFileDownloadStatusWaiting(DownloadFileInfo downloadFileInfo) {
            System.out.println("down-Url-0->" + downloadFileInfo.getUrl() + "-->" + downloadFileInfo.getStatus());
        }

        @Override
        public void onFileDownloadStatusPreparing(DownloadFileInfo downloadFileInfo) {
            System.out.println("down-Url-1->" + downloadFileInfo.getUrl() + "-->" + downloadFileInfo.getStatus());
        }

        @Override
        public void onFileDownloadStatusPrepared(DownloadFileInfo downloadFileInfo) {
            // Not entered yet (setMapPut enters finished downloads only).
            System.out.println("down-Url-2->" + downloadFileInfo.getUrl() + "-->" + downloadFileInfo.getStatus());
            setMapPut(downloadFileInfo,DownLoadStatus.DOWN_LOADING.getValue());
            initDownLoadUrl(false);
        }

        @Override
        public void onFileDownloadStatusDownloading(DownloadFileInfo downloadFileInfo, float downloadSpeed, long remainingTime) {

        }

        @Override
        public void onFileDownloadStatusCompleted(DownloadFileInfo downloadFileInfo) {
            // A completed event with status 8 restarts the download into the file's own path and
            // is not counted as finished.
            if (downloadFileInfo.getStatus() == 8) {
                //重新下载
                System.out.println("down-Url-8->" + downloadFileInfo.getUrl() + "-->" + downloadFileInfo.getStatus());
                DownLoadUtils.statrLoad(downloadFileInfo.getUrl(),downloadFileInfo.getFilePath(),null);
            } else {
                //下载完成
                setMapPut(downloadFileInfo,DownLoadStatus.DOWNLOAD_FINISH.getValue());
                initDownLoadUrl(false);
            }
        }

        @Override
        public void onFileDownloadStatusFailed(String url, DownloadFileInfo downloadFileInfo, OnFileDownloadStatusListener.FileDownloadStatusFailReason failReason) {
            super.onFileDownloadStatusFailed(url, downloadFileInfo, failReason);
            getActivity().finish();
        }
    };

    /**
     * Builds the record for a finished download keyed by its URL; the name is the URL's last path
     * segment, and when it differs from the downloader's file name a path built from the audio
     * folder and the URL is deleted.
     */
    private void putLoadFileInfoToMap( String key, DownloadFileInfo downloadFileInfo) {
        loadFileInfo = new LoadFileInfo();
        loadFileInfo.setFilePath(downloadFileInfo.getFilePath());
        String fileName = getFileName(downloadFileInfo.getUrl());
        if(!fileName.equals(downloadFileInfo.getFileName())){
            FileUtils.delete(DownLoadPath.getDownLoadAudio(getActivity())+"/"+downloadFileInfo.getUrl());
        }
        loadFileInfo.setFileName(fileName);
        loadFileInfo.setStatus(DownLoadStatus.NOT_DOWNLOAD.getValue());
        loadFileInfo.setUri(downloadFileInfo.getUrl());
        downLoadMap.put(key,loadFileInfo);
    }

    private String getFileName(String urlPath) {
        String newPath = null;
        System.out.println("down-Url-加入队列->" + savePath + "-->" + urlPath);
        String[] path = urlPath.split("/");
        if (path!=null&& path.length>0) {
            newPath = path[path.length - 1];
        }
        return newPath;
    }
    private void setMapPut(DownloadFileInfo downloadFileInfo,int status) {
        String UrlInfo = downloadFileInfo.getUrl();
        LogMgr.d("setMapPut-->" + downloadFileInfo.getFilePath());
        if (downloadFileInfo.getFilePath() == null) {
            LogMgr.d("setMapPut-->" + downloadFileInfo.getFilePath());
        }
        // Only a finished download is entered, so the map counts the files ready to send.
        if (status == DownLoadStatus.DOWNLOAD_FINISH.getValue()) {
            putLoadFileInfoToMap(UrlInfo,downloadFileInfo);
        }
        LogMgr.d("downLoadMap.size()-->" + downLoadMap.size() + "list.size()" + list.size() + "--->" + UrlInfo);
        // Called on every prepared or completed event, so the event that completes the set of
        // downloads starts sending.
        sendFile();
    }

    private void sendFile() {
        // Example: with 12 URLs, sending starts once 12 are in downLoadMap, the button was
        // pressed, and the sizes of the lists FileUtils.getFolderSizeList returns for the audio
        // and JSON folders add up to at least 12.
        if (downLoadMap.size() == list.size() && isStartSendFile) {//表示所有文件都已经下载好了
            List<String> listFile = FileUtils.getFolderSizeList(new File(savePath));
            List<String> jsonListFile = FileUtils.getFolderSizeList(new File(jsonSavePath));
            int jsonNumber = jsonListFile.size();
            if (listFile.size() + jsonNumber >= list.size()) {//准备发送文件
                String key = newList.get(0);
                LoadFileInfo fileInfo = getMap(key);
                startSendFile(fileInfo);
            }
        }
    }

    /**
     * Shows listLenght minus the URLs still waiting, e.g. 12 total with 3 left shows 9, and
     * returns true once none remain.
     */
    private boolean setSendFilsInfo() {
        setDownLoadStatus(listLenght - newList.size());
        if (newList.size() == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The send type is fixed at 0 and carried through the whole chain; because of isFirst, only
     * the first call starts the chain, so later sendFile calls cannot start a parallel one.
     */
    private void startSendFile(LoadFileInfo fileInfo) {
        LogMgr.d("开始发送--startSendFile");
        try {
            ScanQRAsyncTask.getAsyncTask().getConnectedRobotType();
            int type = 0;
            if (isFirst) {
                isFirst = false;
                checkBrianDFileExsit(type, fileInfo);
            }
        } catch (Exception e) {
            LogMgr.d("发送文件时出错" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * The 1500 ms timeout is armed before the command goes out, so a reply broadcast can cancel
     * it; if the command cannot be sent, message 4 fires at once and counts as one failed attempt.
     */
    private void setRobotJsonVersion() {
        handler.removeMessages(4);
        handler.sendEmptyMessageDelayed(4,1500);
        boolean isSet = SendFileUtils.setRobotJsonVersion(version, language);
        if (!isSet) {
            LogMgr.d("设置json版本出错了 ");
            handler.removeMessages(4);
            handler.sendEmptyMessage(4);
        }
    }

    /**
     * Asks the robot about one file and, from its reply, either sends it or skips to the next;
     * nothing happens once the activity is finishing.
     */
    private void checkBrianDFileExsit(int type,LoadFileInfo loadFileInfo) {
        if (fragmentDialogActivity != null && !fragmentDialogActivity.isFinishing()) {
            String filePath = loadFileInfo.getFilePath();
            String fileName = loadFileInfo.getFileName();
            String loadUrl = loadFileInfo.getUri();
            // A record without a path shows a toast and makes no further call, so the chain stops
            // at this file.
            if (filePath == null) {
                LogMgr.d("---filePath---" + filePath + "fileName--> " + fileName + "UrlInfo--> " + loadUrl);
                Toast.makeText(getActivity(), "filePath", Toast.LENGTH_SHORT).show();
            } else {
                LogMgr.d("-12--filePath---" + filePath + "fileName--> " + fileName + "UrlInfo--> " + loadUrl);
                TCPAsyncTask.getAsyncTask().checkBrianDFileExsit(type, SendFileUtils.MEDIA_FILE_FORM, filePath, fileName, new SendFileAsyncTask.SendFileCallBack() {
                    @Override
                    public void onSuccess(byte[] data) {
                        LogMgr.d("onSuccess-->" + Utils.bytesToString(data, data.length) + "-->" + data.length);
                        // The second-to-last reply byte decides: 1 sends the file, any other value
                        // removes the URL without sending it.
                        int ds = data[data.length - 2];
                        if (ds == 1) {
                            sendFileToRobot(type, loadUrl, filePath, fileName);
                        } else {
                            if (newList != null && newList.size() > 0) {
                                newList.remove(loadUrl);
                                boolean isComplete = setSendFilsInfo();
                                if (isComplete) {
                                    try {
                                        // Waits 300 ms on the callback's thread before setting the
                                        // JSON version.
                                        Thread.sleep(300);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    setRobotJsonVersion();
                                } else {
                                    LogMgr.d("sendFileToRobot onSuccess----->" + filePath);
                                    // More URLs remain, so the chain moves on to the new head of
                                    // newList.
                                    checkBrianDFile(type);
                                    LogMgr.d(data != null ? data.toString() : null);
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(int type, String string) {
                        LogMgr.d("checkBrianDFileExsit--onFailure>" + string.toString());
                        sendMessage(false);
                    }

                    @Override
                    public void updateProgress(float i) {
                    }
                });
            }
        }
    }

    /**
     * Leaving the screen finishes the activity, which ends the sync.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (fragmentDialogActivity != null) {
            fragmentDialogActivity.finish();
        }
    }

    /**
     * Sends one file; success removes its URL and advances the chain or, after the last file, sets
     * the JSON version.
     */
    private void sendFileToRobot(int type, String url, String filePath, String fileName) {
        SendFileUtils.sendFileToRobot(type, filePath, fileName, new SendFileAsyncTask.SendFileCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                // Removes the first entry equal to this URL, so progress counts one more finished
                // file.
                newList.remove(url);
                boolean isComplete = setSendFilsInfo();
                if (isComplete) {
                    setRobotJsonVersion();
                } else {
                    LogMgr.d("sendFileToRobot onSuccess----->" + filePath);
                    checkBrianDFile(type);
                    LogMgr.d(data != null ? data.toString() : null);
                }
            }

            @Override
            public void onFailure(int failType, String string) {
                LogMgr.d("onFailure-->" + failType + "--->" + string);
                // Failure 2 sends the same file again, with the same send type, with no limit on
                // attempts. Failure 21 asks the robot to format and shows the countdown if the
                // command went out. Any other failure ends the sync as failed.
                if (failType == 2) {//重新发送
                    sendFileToRobot(type, url, filePath, fileName);
                } else if (failType == 21) {
                    if (SendFileUtils.sendFormatCommand()) {
                        startFormatRobot();
                    } else {
                        sendFormatMessage(0);
                    }
                } else {
                    sendMessage(false);
                }
            }

            @Override
            public void updateProgress(float i) {
                LogMgr.d("updateProgress-->" + i);
            }
        });
    }

    /**
     * 需要格式化的时候进行提示，两个状态：格式化成功，格式化失败
     */
    private void sendFormatMessage(int msg) {//1,成功，0，失败
        // Message 6 carries the format result in arg1.
        Message message = handler.obtainMessage();
        message.arg1 = msg;
        message.what = 6;
        handler.sendMessage(message);

    }

    /**
     * Waits 100 ms, then checks the head of newList; callers reach it only after setSendFilsInfo
     * returned false, so the list is not empty.
     */
    private void checkBrianDFile(int type) {
        try {
            Thread.sleep(100);
            String key = newList.get(0);
            LoadFileInfo fileInfo = downLoadMap.get(key);
            checkBrianDFileExsit(type, fileInfo);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    public LoadFileInfo  getMap(String key) {
        return downLoadMap.get(key);
    }
    /**
     * Example with 25 URLs and a batch of 10: the first call queues 0-9; at 10 finished, 10/10 is
     * 1 above index 0, so 10-19 are queued; at 20, 20-24; at 25, 25/10 is 2, not above 2, so
     * nothing. With 7 URLs the batch becomes 7 and all are queued at once.
     */
    private void initDownLoadUrl(boolean isFirst) {
        if(isFirst){
            currentIndex = 0;
            // Shrinks the batch permanently so later division by loadMaxNumber uses the smaller
            // size.
            if(list.size()<=loadMaxNumber){
                loadMaxNumber =  list.size();
            }
            for(int j=0;j<loadMaxNumber;j++){
                    if(list.size()>j){
                        String urlPath = list.get(j);
                        System.out.println("down-Url-加入队列->" + savePath + "-->" + urlPath);
                        DownLoadUtils.statrLoad(urlPath, savePath, null);

                }
            }
        }else{
            // downLoadMap holds the finished downloads, keyed by URL, so a batch is queued once the
            // one before it has finished. index keeps each batch from being queued twice.
            currentIndex = downLoadMap.size()/loadMaxNumber;
            if( currentIndex> index){
                index=currentIndex;
                System.out.println("down-Url-加入队列-downLoadMap-->" + downLoadMap.size() + "-->" + currentIndex);
                // Indexes past the end of list are skipped, so the last batch may be partial or
                // empty.
                for(int j=currentIndex*loadMaxNumber;j<(currentIndex+1)*loadMaxNumber;j++){
                    if(list.size()>j){
                        String urlPath = list.get(j);
                        System.out.println("down-Url-加入队列->" + savePath + "-->" + urlPath);
                        DownLoadUtils.statrLoad(urlPath, savePath, null);
                    }
                }

            }

        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // After a stop, the next prepared or completed event queues the batch matching
        // downLoadMap.size() again.
        index = 0;
    }

    /**
     * Posts message 1 so the final result is shown and the activity closed on the handler's
     * thread.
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
     * Codes: 1 ends with the bundled result, 3 ends with success, 4 is a version timeout that
     * retries or fails, 5 is a format countdown tick, 6 is the format result.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                boolean isSucceed = msg.getData().getBoolean("isSucceed");
                updateState(isSucceed);
            } else if (msg.what == 3) {
                updateState(true);
            } else if (msg.what == 4) {
                jsonVersionTime--;
                if (jsonVersionTime > 0) {
                    setRobotJsonVersion();
                } else {
                    updateState(false);
                }
            } else if (msg.what == 5) {//格式化倒计时，每秒刷新一次
                if (fragmentDialogActivity != null && getActivity() != null) {
                    // formatTime starts at 60; each tick lowers it and shows the new value, so 59
                    // down to 0 are shown and the next tick, at about 61 seconds, toasts failure
                    // and finishes.
                    if (formatTime <= 0) {
                        int res = Utils.getResourceIdByName("R.string.format_robot_resources_failure_text");
                        Toast.makeText(fragmentDialogActivity, res, Toast.LENGTH_SHORT).show();
                        fragmentDialogActivity.finish();
                    } else {
                        formatTime--;
                        handler.sendEmptyMessageDelayed(5, 1000);
                        int resId = Utils.getResourceIdByName("R.string.format_robot_resources_text");
                        formatText.setText(String.format(getActivity().getResources().getString(resId), formatTime));
                    }
                }
            } else if (msg.what == 6) {
                // Stops the countdown before showing the format result.
                handler.removeMessages(5);
                int data = msg.arg1;
                int res;
                if (data == 1) {
                    res = Utils.getResourceIdByName("R.string.format_robot_resources_succeed_text");
                } else {
                    res = Utils.getResourceIdByName("R.string.format_robot_resources_failure_text");
                }
                try {
                    if (fragmentDialogActivity != null) {
                        if (!fragmentDialogActivity.isFinishing()) {
                            Toast.makeText(fragmentDialogActivity, res, Toast.LENGTH_SHORT).show();
                            fragmentDialogActivity.finish();
                            // Clearing the reference makes later message 5 ticks and message 6
                            // results do nothing.
                            fragmentDialogActivity = null;
                        }
                    }
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    };

}

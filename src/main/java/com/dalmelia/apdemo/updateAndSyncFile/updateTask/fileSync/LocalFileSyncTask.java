/*
 * Decides whether media files stored on the device should be synced to the connected robot, and
 * ends the queued task whenever they should not. startTask asks WIFIUtil whether a network is
 * available and goes on only when none is reported. syncLocalMediaFiles then checks the robot's
 * media version, its support and its firmware version through ServiceCtrl. syncLocalMediaFile
 * shows the sync fragment if the matching folder under PathUtils.FILE_SYNC holds files. Each path
 * either calls TaskManager's endTask or hands control to that fragment.
 */
package com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync;

import android.content.Context;
import android.support.annotation.NonNull;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.VersionUpdator;
import com.dalmelia.apdemo.enums.RobotEnum;
import com.dalmelia.apdemo.updateAndSyncFile.enums.TaskEnum;
import com.dalmelia.apdemo.updateAndSyncFile.task.Task;
import com.dalmelia.apdemo.updateAndSyncFile.task.TaskManager;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.util.DownLoadPath;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.util.ServiceCtrl;
import com.dalmelia.apdemo.updateAndSyncFile.utils.PathUtils;
import com.dalmelia.apdemo.util.FileUtils;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.WIFIUtil;

import java.io.File;
import java.util.List;

/**
 * 本地同步任务
 */

public class LocalFileSyncTask extends Task {
    public LocalFileSyncTask(TaskEnum taskType){
        this.setTaskType(taskType);
    }

    @Override
    public void startTask() {
        // The callback receives the availability result: false runs the local sync path and true
        // ends this task.
        WIFIUtil.isNetWorkAvailableOfGet(new Comparable<Boolean>() {
            @Override
            public int compareTo(@NonNull Boolean aBoolean) {
                if(!aBoolean){
                    syncLocalMediaFiles();
                }else {
                    TaskManager.getTaskManager().endTask();
                }
                return 0;
            }
        });
    }

    private void syncLocalMediaFiles() {

        Context mContext = ScanQRAsyncTask.getAsyncTask().mContext;
        int robotType = ScanQRAsyncTask.getAsyncTask().getConnectedRobotType();
        String robotName = RobotEnum.getRobotType(robotType).getName();
        String version = ScanQRAsyncTask.getAsyncTask().getBrainDMediaVersion(mContext);

        String robotVersion = ScanQRAsyncTask.getAsyncTask().getConnectedBrainDVersion();

        String fileDirString = null;//同步文件目录

        // A null media version leaves fileDirString null, so every branch below ends the task.
        if(version != null) {
            //判断当前语言
            String langString = ServiceCtrl.getLang(mContext);
            //如果解析出来的版本号为0  需要当做1版本 获取文件资源
            String jsonVerson;
            // The version must parse as an int, or parseInt throws. For example, robot name Alpha,
            // language EN and version "0" give the directory alpha_en_1, while version "2" gives
            // alpha_en_2.
            if (Integer.parseInt(version) == 0) {
                jsonVerson = "1";
            } else {
                jsonVerson = version;
            }
            //当前的同步文件目录
            fileDirString = robotName.toLowerCase() + "_" + langString.toLowerCase() + "_" + jsonVerson;

            DownLoadPath.setJsonFileName(mContext,robotName.toLowerCase(), langString.toLowerCase(), jsonVerson);

            //如果media文件版本号为1 及以上 不再执行本地同步
            if (Integer.parseInt(version) >= 1) {
                LogMgr.d("同步本地同步不执行"
                        + robotName);
                TaskManager.getTaskManager().endTask();
                return;
            }
        }
        //检测机器是否支持  媒资文件同步
        if(!ServiceCtrl.isSupportRotbot(robotName)){
            LogMgr.d("同步功能不支持该机器" + robotName);
            TaskManager.getTaskManager().endTask();
        }else if (!ServiceCtrl.isNeedGetService(robotName, robotVersion)) {
            LogMgr.d("同步功能 当前机器人版本无法同步"
                    + robotVersion);
            TaskManager.getTaskManager().endTask();
        } else if (robotName.toUpperCase().equals(ServiceCtrl.robotArray[3]) && fileDirString != null) {
            syncLocalMediaFile(mContext,fileDirString);
        } else {
            TaskManager.getTaskManager().endTask();
        }

    }

    /**
     * Gives way to the STM32 update dialog by ending the task. Otherwise the sync fragment is
     * shown only when PathUtils.FILE_SYNC + fileDirs exists and lists at least one file; without
     * such files the task ends.
     */
    public void syncLocalMediaFile(Context mContext,String fileDirs) {
        boolean isStm32UpdateDialogShowing = VersionUpdator.getInstance(mContext).isStm32UpdateDialogShowing();
        if(isStm32UpdateDialogShowing){
            TaskManager.getTaskManager().endTask();
        }else {
            String mediaFiles = PathUtils.FILE_SYNC + fileDirs;
            File file = new File(mediaFiles);
            if(file.exists()){
                List<File> fileInfo = FileUtils.getFileList(mediaFiles);
                //如果没有文件 不需要执行下面的操作
                if (fileInfo != null && !fileInfo.isEmpty()) {
                    ServiceCtrl.showDefaultSyncFragment(mContext,mediaFiles);
                    // Returning here skips the endTask below, so the task stays open while the
                    // sync fragment is shown.
                    return;
                }
            }
            TaskManager.getTaskManager().endTask();
        }
    }
}

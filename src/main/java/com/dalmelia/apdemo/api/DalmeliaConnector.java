/*
 * Keeps one lazily created connector that remembers an app context and forwards calls to the robot
 * link singletons (ScanQRAsyncTask, TCPAsyncTask, VersionUpdator) and to the TaskManager queue.
 * Update checks become queued tasks that run in turn. Firmware file sends close the queue's
 * current STM32 or STM8 task when the transfer reports success or failure, so the next queued task
 * can start. Until initialize has stored a context, the fallback context comes from
 * ScanQRAsyncTask.
 */
package com.dalmelia.apdemo.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.async.VersionUpdator;
import com.dalmelia.apdemo.control.SendFileAsyncTask;
import com.dalmelia.apdemo.updateAndSyncFile.enums.TaskEnum;
import com.dalmelia.apdemo.updateAndSyncFile.service.UasService;
import com.dalmelia.apdemo.updateAndSyncFile.task.Task;
import com.dalmelia.apdemo.updateAndSyncFile.task.TaskManager;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.appUpdate.util.AppUpdate;
import com.dalmelia.apdemo.updateAndSyncFile.utils.UasServiceUtils;
import com.dalmelia.apdemo.util.LogMgr;

/**
 * 对外接口：应用启动时 initialize(context)，之后通过 getConnector() 使用。
 * 机器人连接与文件传输由 ScanQRAsyncTask / TCPAsyncTask 完成，更新由 updateAndSyncFile 的任务队列完成。
 */
public class DalmeliaConnector {

	/**
	 * Created by the first getConnector call and reused after that.
	 */
	private static DalmeliaConnector connector;

	/**
	 * Set only by initialize; while it is null, getContext uses the context held by
	 * ScanQRAsyncTask.
	 */
	private Context mContext;

	private DalmeliaConnector() {
	}

	/**
	 * 初始化：记住 context，启动更新和同步服务 UasService（它把应用更新任务放进队列，
	 * 并在机器人心跳时加入固件更新和文件同步任务）。
	 */
	public static void initialize(Context context) {
		// getConnector creates the instance when needed, so initialize can be the very first call.
		DalmeliaConnector dalmeliaConnector = getConnector();
		dalmeliaConnector.mContext = context;
		// An Activity context starts the service through UasServiceUtils; any other context starts
		// UasService with an explicit intent.
		if (context instanceof Activity) {
			UasServiceUtils.startService(context);
		} else {
			context.startService(new Intent(context, UasService.class));
		}
	}

	public static DalmeliaConnector getConnector() {
		if (connector == null) {
			connector = new DalmeliaConnector();
		}
		return connector;
	}

	private Context getContext() {
		return mContext != null ? mContext : ScanQRAsyncTask.getAsyncTask().mContext;
	}

	/**
	 * 检查应用更新：作为 APP_UPDATE 任务放进任务队列（队列里已有应用更新任务时不重复加入），
	 * 队列空闲时立即执行。有新版本时弹出更新界面，否则任务结束，队列继续。
	 *
	 * @param packageName 要检查的应用包名
	 */
	public void checkAppUpdate(final String packageName) {
		// The context is taken now, when the check is requested, not later when the queued task
		// runs.
		final Context context = getContext();
		Task appUpdateTask = new Task() {
			@Override
			public void startTask() {
				// TaskManager calls startTask when it reaches this task; until AppUpdate finishes,
				// later tasks wait.
				AppUpdate.getInstance().init(context, packageName);
			}
		};
		// The type lets the queue recognise this task as an app update.
		appUpdateTask.setTaskType(TaskEnum.APP_UPDATE);
		TaskManager taskManager = TaskManager.getTaskManager();
		taskManager.addTask(appUpdateTask);
		taskManager.startDoTask();
	}

	/**
	 * @return 已连接机器人的序列号；还没有收到时为 null
	 */
	public String getRobotSN() {
		String sn = ScanQRAsyncTask.getAsyncTask().getRobotSN();
		// An empty serial number is mapped to null, so callers only need a null check.
		if (sn == null || sn.length() == 0) {
			return null;
		}
		return sn;
	}

	/**
	 * @return 当前连接的机器人类型，未记录时为 -1
	 */
	public int getConnectedRobotType() {
		return ScanQRAsyncTask.getAsyncTask().getConnectedRobotType();
	}

	/**
	 * 检查脑D（STM32）固件是否需要更新；需要时由 VersionUpdator 下载并提示。
	 *
	 * @param type          机器人类型
	 * @param stm32Version  机器人当前的 STM32 版本
	 */
	public void checkBrainDVersion(int type, String stm32Version) {
		VersionUpdator.getInstance(getContext()).checkBrianDUpdate(type, stm32Version);
	}

	/**
	 * 给脑D机器人发送文件（固件升级文件等）。传输结束（成功或失败）时，
	 * 正在进行的固件更新任务（STM32 / STM8）随之结束，任务队列继续。
	 */
	public void sendFile2BrainD(int appType, int format, String path, String name) {
		LogMgr.d("DalmeliaConnector sendFile2BrainD appType = " + appType + " format = " + format + " path = " + path);
		// Both outcomes of the transfer end the firmware task; progress is only logged.
		TCPAsyncTask.getAsyncTask().sendFile2BrainD(appType, format, path, name,
				new SendFileAsyncTask.SendFileCallBack() {
					@Override
					public void onSuccess(byte[] data) {
						LogMgr.d("DalmeliaConnector sendFile2BrainD success");
						endFirmwareTask();
					}

					@Override
					public void onFailure(int errorType, String message) {
						LogMgr.e("DalmeliaConnector sendFile2BrainD failure " + errorType + ": " + message);
						endFirmwareTask();
					}

					@Override
					public void updateProgress(float progress) {
						LogMgr.d("DalmeliaConnector sendFile2BrainD progress " + progress);
					}
				});
	}

	/**
	 * Ends the current task only if it is an STM32 or STM8 task, so a send made while an app
	 * update runs, or while the queue is empty, leaves the queue alone.
	 */
	private void endFirmwareTask() {
		TaskManager taskManager = TaskManager.getTaskManager();
		Task current = taskManager.getCurrentTask();
		if (current != null && (current.getTaskType() == TaskEnum.STM32 || current.getTaskType() == TaskEnum.STM8)) {
			taskManager.endTask();
		}
	}
}

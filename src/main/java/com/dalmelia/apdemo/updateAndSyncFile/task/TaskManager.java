/*
 * Runs update and sync tasks one at a time in FIFO order through a lazily created singleton.
 * addTask queues a task and binds the shared listener to it, and startDoTask polls the head and
 * starts it as the current task. A finished task reports through endTask, whose listener records
 * it as done, clears the current task and starts the next one. When the app update task ends while
 * the keep-alive connection is down, the whole queue and the done set are dropped instead.
 * Duplicates are detected by task type across the current and queued tasks.
 */
package com.dalmelia.apdemo.updateAndSyncFile.task;

import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.updateAndSyncFile.enums.TaskEnum;
import com.dalmelia.apdemo.util.LogMgr;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

/**
 * description 更新和同步任务管理器
 */

public class TaskManager {
    String Tag = "TaskManager";
    private static TaskManager mInstance;

    /**
     * 任务队列 -- 存储待执行的任务
     **/
    private Queue<Task> taskQueue;

    /**
     * 任务 回调
     **/
    private TaskListener mTaskListener;

    /**
     * 已经完成的任务
     **/
    private Set<Task> doneTasks;

    /**
     * 当前任务
     */
    private Task mCurrentTask;

    public Queue<Task> getTaskQueue() {
        return taskQueue;
    }

    private TaskManager() {
        taskQueue = new LinkedList<>();
        doneTasks = new HashSet<>();

        // One listener instance is shared by every task added here, so all completions take the
        // same path.
        mTaskListener = new TaskListener() {
            @Override
            public void onEnd(Task task) {
                LogMgr.d(Tag + "--》onEnd-->" + task.getTaskType().name());
                setUpCurrentTask(null);
                addDoneTask(task);
                if (task != null) {
                    // A type matched by no branch below leaves the manager idle until startDoTask
                    // is called again.
                    if (task.getTaskType() == TaskEnum.APP_UPDATE) {
                        // After an app update, the chain continues only while the keep-alive
                        // connection is up; otherwise all pending work is cleared.
                        if (TCPAsyncTask.getAsyncTask().getKeepLiveConnetState()) {
                            getFirstTaskToDo();
                        } else {
                            clearTask();
                        }
                    } else if (task.getTaskType() == TaskEnum.LOCAL_FILE_SYNC) {
                        getFirstTaskToDo();
                    } else if (task.getTaskType() == TaskEnum.STM32) {
                        getFirstTaskToDo();
                    } else if (task.getTaskType() == TaskEnum.STM8) {
                        getFirstTaskToDo();
                    } else if (task.getTaskType() == TaskEnum.SERVER_FILE_SYNC) {
                        getFirstTaskToDo();
                    }
                }
            }
        };
    }

    /**
     * Created on first call; every later caller shares the same queue, done set and current task.
     */
    public static TaskManager getTaskManager() {
        if (mInstance == null) {
            mInstance = new TaskManager();
        }
        return mInstance;
    }

    /**
     * 检查任务是否已存在
     *
     * @param task 任务
     * @return true :已存在， false : 未存在
     */
    public boolean isTaskExist(Task task) {
        // With no current task this compares against null and is false, and then the queue is
        // scanned by type. The done set is not checked, so a finished type can be added again.
        boolean isExists = task.equals(getCurrentTask());
        if (!isExists) {
            for (Task task1 : taskQueue) {
                if (task1.equals(task)) {
                    isExists = true;
                    break;
                }
            }
        }
        return isExists;
    }

    /**
     * 检查任务完成没有
     *
     * @param task 任务
     * @return true : 已完成
     */
    private boolean isTaskDone(Task task) {
        // Matches by type, so any done task of the same TaskEnum counts.
        boolean isDone = false;
        for (Task task1 : doneTasks) {
            if (task1.equals(task)) {
                isDone = true;
                break;
            }
        }
        return isDone;
    }

    /**
     * 添加任务
     *
     * @param task 任务
     */
    public void addTask(Task task) {

        // A task whose type is already current or queued is dropped silently, with no listener
        // bound.
        if (taskQueue == null || isTaskExist(task)) {
            return;
        }

        task.addTaskListener(mTaskListener);
        taskQueue.offer(task);
    }

    public void addTask(List<Task> tasks) {

        if (taskQueue == null || tasks == null || tasks.size() < 1) {
            return;
        }
        for (Task task : tasks) {
            addTask(task);
        }
    }

    /**
     * 删除任务
     *
     * @param taskEnum 任务类型
     * @return true -- 删除成功
     */
    public boolean removeTask(TaskEnum taskEnum) {
        if (taskQueue == null) return false;
        Task result = null;
        for (Task task : taskQueue) {
            // A match is skipped while the current task has the same type, so that type is never
            // removed here and the call returns false.
            if (task.getTaskType() == taskEnum
                    && (mCurrentTask == null || mCurrentTask.getTaskType() != taskEnum)) {
                result = task;
                break;
            }
        }
        if (result != null) {
            taskQueue.remove(result);
            return true;
        }
        return false;
    }

    /**
     * 清除所有待进行的任务
     */
    public void clearTask() {
        // The running task is only forgotten, not stopped. If it later calls endTask, that returns
        // false and no next task starts.
        if (taskQueue != null) {
            taskQueue.clear();
            setUpCurrentTask(null);
            clearDoneTask();
        }
    }

    /**
     * 清除执行完成的任务
     */
    public void clearDoneTask() {
        if (doneTasks != null) {
            doneTasks.clear();
        }
    }

    /**
     * 开始执行任务
     */
    public void startDoTask() {
        // Does nothing while a task is current, so tasks added then wait for that task's onEnd to
        // start them.
        if (getCurrentTask() == null) {
            getFirstTaskToDo();
        }
    }

    /**
     * 获取第一个要执行的任务，并且执行
     */
    private void getFirstTaskToDo() {
        if (taskQueue == null || taskQueue.isEmpty()) {
            return;
        }
        // poll removes the task from the queue, so the running task is tracked only in
        // mCurrentTask.
        Task task = taskQueue.poll();
        // Set before startTask so that an endTask call made during startTask finds this task as
        // current.
        setUpCurrentTask(task);
        task.startTask();
        LogMgr.d(Tag + "--》start-->" + task.getTaskType().name());
    }

    /**
     * @return 获取当前正在执行的任务
     */
    public synchronized Task getCurrentTask() {
        return mCurrentTask;
    }

    /***
     * 任务结束
     *
     * @return true : 结束完成， false ：没有当前任务
     */
    public synchronized boolean endTask() {
        // The listener called here is the one bound in addTask. It clears the current task and may
        // start the next one while this lock is still held.
        boolean result = false;
        if (mCurrentTask != null) {
            mCurrentTask.getTaskListener().onEnd(mCurrentTask);
            result = true;
        }
        return result;
    }

    /**
     * @return true 当前没有正在执行的任务
     */
    private synchronized boolean hasNoRunningTask() {
        return mCurrentTask == null;
    }

    private synchronized void setUpCurrentTask(Task currentTask) {
        mCurrentTask = currentTask;
    }

    private void addDoneTask(Task task) {
        doneTasks.add(task);
    }
}

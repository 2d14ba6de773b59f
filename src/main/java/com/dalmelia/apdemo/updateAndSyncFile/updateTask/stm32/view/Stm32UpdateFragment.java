/*
 * Shows the prompt for a downloaded STM32 firmware file whose path arrives through newInstance.
 * The update button sends that file through DalmeliaConnector.sendFile2BrainD and closes the host
 * activity. The cancel button turns STM32 updating off, ends the current TaskManager task and
 * closes the host activity.
 */
package com.dalmelia.apdemo.updateAndSyncFile.updateTask.stm32.view;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmelia.apdemo.activity.FragmentDialogActivity;
import com.dalmelia.apdemo.api.DalmeliaConnector;
import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.updateAndSyncFile.task.TaskManager;
import com.dalmelia.apdemo.updateAndSyncFile.utils.SendFileUtils;
import com.dalmelia.apdemo.util.ActivityConfigs;
import com.dalmelia.apdemo.util.Utils;

import java.io.File;

public class Stm32UpdateFragment extends Fragment {

    /**
     * Set only when the host is a FragmentDialogActivity, and otherwise stays null.
     */
    private FragmentDialogActivity fragmentDialogActivity;
    /**
     * Path of the downloaded firmware file, assigned only through newInstance.
     */
    String args;

    private void initRobotFileFragment(String args) {
        this.args=args;
    }

    /**
     * 初始化绑定activity
     *
     * @param activity
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof FragmentDialogActivity) {
            fragmentDialogActivity = (FragmentDialogActivity) activity;
        }
    }

    /**
     * 获取当前Fragment实例
     *
     * @param args
     * @return
     */
    public static Stm32UpdateFragment newInstance(String args) {
        // Callers pass the download path here; it is stored in a field rather than a Bundle.
        Stm32UpdateFragment f = new Stm32UpdateFragment();
        f.initRobotFileFragment(args);
        return f;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = null;
        //获取layout
        view = inflater.inflate(Utils.getResourceIdByName("R.layout.dialog_brain_d_new_version_notify"), container, false);
        TextView tv_cancel = (TextView) view.findViewById(Utils.getResourceIdByName("R.id.id_btn_cancel"));
        TextView tv_submit = (TextView) view.findViewById(Utils.getResourceIdByName("R.id.id_btn_update"));
        tv_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the file is gone, the click does nothing and the dialog stays open.
                File updateFile=new File(args);
                if(updateFile.exists()){
                    int type = ScanQRAsyncTask.getAsyncTask().getConnectedRobotType();
                    // Both the app type and the transfer format are derived from the connected
                    // robot type through SendFileUtils.
                    int apptype = SendFileUtils.getAppType(type);
                    int format = SendFileUtils.getFormat(type);
                    DalmeliaConnector.getConnector().sendFile2BrainD(apptype, format,
                            args, updateFile.getName());
                    // The task is not ended on this path, so it stays open after the file is sent.
                    getActivity().finish();
                }
            }
        });

        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the flag makes later Stm32UpdateTask starts end straight away.
                ActivityConfigs.isUpdateStm32 = false;//用户手动放弃本次更新
                // Ends the task that the download callback left open when it showed this dialog.
                TaskManager.getTaskManager().endTask();//结束当前任务
                getActivity().finish();
            }
        });
        return view;
    }
}

/*
 * Shows an update prompt for the STM8 firmware file whose path is passed to newInstance, inside a
 * FragmentDialogActivity. The path is held in a plain field rather than in the fragment's argument
 * Bundle. Pressing update sends that file to the robot and closes the host activity. The app type
 * and format sent with it come from SendFileUtils, chosen by the connected robot type. Pressing
 * cancel clears ActivityConfigs.isUpdateStm8, ends the current TaskManager task and closes the
 * host activity.
 */
package com.dalmelia.apdemo.updateAndSyncFile.updateTask.stm8.view;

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

public class Stm8UpdateFragment extends Fragment {
    private FragmentDialogActivity fragmentDialogActivity;
    /**
     * Path of the update file; it is set only through newInstance and read when the update button
     * is pressed.
     */
    String args;
    private void initRobotFileFragment(String args) {
        this.args = args;
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host is kept only when it is a FragmentDialogActivity; any other host leaves the
        // field null.
        if (activity instanceof FragmentDialogActivity) {
            fragmentDialogActivity = (FragmentDialogActivity) activity;
        }
    }
    public static Stm8UpdateFragment newInstance(String args) {
        Stm8UpdateFragment fragment = new Stm8UpdateFragment();
        fragment.initRobotFileFragment(args);
        return fragment;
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is the same one DialogUtils uses for the STM32 prompt, and only the message
        // text is switched to the STM8 string here. attachToRoot is false because the fragment
        // manager adds the returned view itself.
        View view = inflater.inflate(Utils.getResourceIdByName("R.layout.dialog_brain_d_new_version_notify"), container, false);
        TextView tv_cancel = (TextView) view.findViewById(Utils.getResourceIdByName("R.id.id_btn_cancel"));
        TextView text_meaage = (TextView) view.findViewById(Utils.getResourceIdByName("R.id.brain_d_update_text_message"));
        text_meaage.setText(Utils.getResourceIdByName("R.string.txt_brain_d_stm8_update_text"));
        TextView tv_submit = (TextView) view.findViewById(Utils.getResourceIdByName("R.id.id_btn_update"));
        tv_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File updateFile = new File(args);
                // 判断路径的文件是否存在
                if (updateFile.exists()) {
                    // The robot type is read at click time, so the codes match whichever robot is
                    // connected when the button is pressed. If the file is missing, nothing is
                    // sent and the activity stays open, leaving cancel as the way out.
                    int type = ScanQRAsyncTask.getAsyncTask().getConnectedRobotType();
                    DalmeliaConnector.getConnector().
                            sendFile2BrainD(SendFileUtils.getAppType(type),
                                    SendFileUtils.getFormat(type),
                                    args,
                                    updateFile.getName());
                    getActivity().finish();
                }

            }
        });
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only cancel resets isUpdateStm8 and ends the current TaskManager task. Submit
                // does neither.
                ActivityConfigs.isUpdateStm8 = false;
                TaskManager.getTaskManager().endTask();
                getActivity().finish();
            }
        });

        return view;
    }
}

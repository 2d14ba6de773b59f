/*
 * Shows an app-update prompt built from a JSON string. newInstance stores the string in the
 * fragment's arguments, onCreate parses it into an UpdateInfo, and onCreateView inflates a layout
 * found by resource name and wires up its views. The force_update flag chooses between two
 * layouts: an optional one with update and cancel controls, and a forced one with exit and
 * force-update buttons. The update buttons start an AppUpdateThreadUtils download thread with the
 * same UpdateInfo. Cancel and exit finish the host activity and call TaskManager's endTask, which
 * closes the queued task.
 */
package com.dalmelia.apdemo.updateAndSyncFile.updateTask.appUpdate.view;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmelia.apdemo.updateAndSyncFile.task.TaskManager;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.appUpdate.domain.UpdateInfo;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.appUpdate.util.AppUpdateThreadUtils;
import com.dalmelia.apdemo.util.Utils;
import com.example.mylibrary.utils.JsonUtil;

public class UpdateAppFrengment extends Fragment {
    /**
     * Holds the raw JSON as received; updateInfo is the parsed form that initView and the click
     * listeners read.
     */
    String args;
    UpdateInfo updateInfo;

    private void initDate(String args) {
        this.args = args;
        updateInfo = JsonUtil.toObject(args, UpdateInfo.class);
    }

    /**
     * Use this factory rather than the no-arg constructor: args travel in the fragment's arguments,
     * which the system gives back to a fragment it recreates, and onCreate reads them from there.
     */
    public static UpdateAppFrengment newInstance(String args) {
        UpdateAppFrengment newFragment = new UpdateAppFrengment();
        Bundle bundle = new Bundle();
        bundle.putString("args", args);
        newFragment.setArguments(bundle);
        return newFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is non-null only when the fragment came from newInstance or was recreated
        // with those arguments. onCreate runs before onCreateView, so updateInfo is set before
        // initView reads it.
        initDate(getArguments().getString("args"));
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout and view ids are resolved by name at run time through
        // Utils.getResourceIdByName, not through generated R fields.
        View view = inflater.inflate(Utils.getResourceIdByName("R.layout.app_update_fragment"), container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {


        TextView tv_content = (TextView) view.findViewById(Utils.getResourceIdByName("R.id.tv_content"));
        TextView tv_update = (TextView) view.findViewById(Utils.getResourceIdByName("R.id.tv_update_show"));
        ImageView tv_cancel = (ImageView) view.findViewById(Utils.getResourceIdByName("R.id.tv_cancel_show"));

        // Declared final because the force-update listener below captures it to hide this
        // container.
        final FrameLayout rl_update_version = (FrameLayout) view.findViewById(Utils.getResourceIdByName("R.id.rl_update_version"));
        RelativeLayout ll_update_show = (RelativeLayout) view.findViewById(Utils.getResourceIdByName("R.id.ll_update_show"));
        TextView tv_exit = (TextView) view.findViewById(Utils.getResourceIdByName("R.id.tv_exit"));
        TextView tv_force_update = (TextView) view.findViewById(Utils.getResourceIdByName("R.id.tv_force_update"));
        //强制更新
        if (updateInfo.getForce_update() == 1) {
            tv_update.setVisibility(View.GONE);
            tv_cancel.setVisibility(View.GONE);
            ll_update_show.setVisibility(View.VISIBLE);
        } else {
            tv_update.setVisibility(View.VISIBLE);
            tv_cancel.setVisibility(View.VISIBLE);
            ll_update_show.setVisibility(View.GONE);
        }


        String contents = updateInfo.getUpdate_detail();
        // Lets long release notes scroll inside the TextView; when update_detail is null, the
        // layout's own text stays.
        tv_content.setMovementMethod(ScrollingMovementMethod.getInstance());
        if (contents != null) {
            tv_content.setText(contents);
        }
        //更新
        tv_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled by its first click, so one download thread is started.
                v.setEnabled(false);
                AppUpdateThreadUtils downLoadThreadUtils = new AppUpdateThreadUtils(getActivity(), updateInfo);
                downLoadThreadUtils.start();

            }
        });
        //取消
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing the activity and then ending the task lets TaskManager move on, the
                // same as the forced-mode exit below.
                getActivity().finish();
                TaskManager.getTaskManager().endTask();

            }
        });
        //强制更新  退出
        tv_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exit finishes the activity and ends the current task, so the queue goes on.
                getActivity().finish();
                TaskManager.getTaskManager().endTask();
            }
        });
        //强制更新 更新
        tv_force_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //去下载更新
                rl_update_version.setVisibility(View.GONE);
                AppUpdateThreadUtils downLoadThreadUtils = new AppUpdateThreadUtils(getActivity(), updateInfo);
                downLoadThreadUtils.start();

            }
        });
    }
}

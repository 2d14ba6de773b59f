/*
 * Shows a modal prompt offering an STM32 update file found at a given path. The prompt is tracked
 * in one BaseDialog field, so each DialogUtils instance keeps at most one prompt that it can query
 * or close. Update sends the file to the robot with the codes from SendFileUtils, while cancel
 * calls ServiceUtils.getServiceJsonInfo instead. The public isCheckUpdate flag is only ever set to
 * false in this class, leaving callers to raise it.
 */
package com.dalmelia.apdemo.updateAndSyncFile.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dalmelia.apdemo.api.DalmeliaConnector;
import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.util.ServiceUtils;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.Utils;
import com.dalmelia.apdemo.view.BaseDialog;

import java.io.File;

public class DialogUtils {
    private BaseDialog updateDialog;
    public boolean isCheckUpdate;
    public void showStm32UpdateNotifyDialog(final String path, final Context mContext) {
        LogMgr.d("#### VersionUpdator:CheckeBrainDUpdateFunc path= " + path);
        // A second call while the prompt is visible does nothing, so repeated checks never stack
        // dialogs.
        if (updateDialog == null || !updateDialog.isShowing()) {
            try {
                final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View viewdialog = inflater.inflate(Utils.getResourceIdByName("R.layout.dialog_brain_d_new_version_notify"), null);
                updateDialog = new BaseDialog(mContext);
                updateDialog.setContentView(viewdialog);
                updateDialog.show();
                // Taps outside the dialog do not dismiss it, so it closes only through one of its
                // two buttons or closeStm32UpdateDialog.
                updateDialog.setCanceledOnTouchOutside(false);
                TextView tv_cancel = (TextView) viewdialog.findViewById(Utils.getResourceIdByName("R.id.id_btn_cancel"));
                TextView tv_submit = (TextView) viewdialog.findViewById(Utils.getResourceIdByName("R.id.id_btn_update"));
                tv_submit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog is destroyed before the existence check, so it closes even
                        // when the file is missing; in that case isCheckUpdate keeps its previous
                        // value.
                        updateDialog.destroy();
                        File updateFile = new File(path);
                        // 判断路径的文件是否存在
                        if (updateFile.exists()) {
                            int type = ScanQRAsyncTask.getAsyncTask().getConnectedRobotType();
                            DalmeliaConnector.getConnector().
                                    sendFile2BrainD(SendFileUtils.getAppType(type),
                                            SendFileUtils.getFormat(type),
                                            path,
                                            updateFile.getName());

                            isCheckUpdate = false;
                        }

                    }
                });
                tv_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ServiceUtils.getServiceJsonInfo(mContext);
                        isCheckUpdate = false;
                        updateDialog.destroy();
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void closeStm32UpdateDialog() {
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.destroy();
        }
    }

    public boolean isStm32UpdateDialogShowing() {
        // Returns false when no dialog has been created yet.
        return updateDialog != null ? updateDialog.isShowing() : false;

    }
}

package com.dalmelia.apdemo.updateAndSyncFile.updateTask.appUpdate.util;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives "del_action" when the download notification of the app update is dismissed, and takes
 * away the notification whose number is in the "id" extra.
 */
public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !"del_action".equals(intent.getAction())) {
            return;
        }
        int id = intent.getIntExtra("id", -1);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null && id != -1) {
            manager.cancel(id);
        }
    }
}

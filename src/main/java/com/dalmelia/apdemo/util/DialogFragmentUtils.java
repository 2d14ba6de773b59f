/*
 * Opens FragmentDialogActivity as a new task, either with an int action stored under
 * DIALOG_FRAGMENT_ACTION or with a Bundle the caller built, passed through as is; the two Bundle
 * methods do the same thing.
 */
package com.dalmelia.apdemo.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dalmelia.apdemo.activity.FragmentDialogActivity;

public class DialogFragmentUtils {
	public static void startActivity(int action ,Context context){
		Intent intent = new Intent(context, FragmentDialogActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt(DialogFragmentConstants.DIALOG_FRAGMENT_ACTION, action);
		intent.putExtras(bundle);
		// FLAG_ACTIVITY_NEW_TASK lets these methods start the activity from a Context that is not
		// an Activity, such as a service or the application.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	
	public static void startActivityToSyncFile(Bundle extras, Context context){
		Intent intent = new Intent(context, FragmentDialogActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtras(extras);
		context.startActivity(intent);
	}


	public static void startActivity(Bundle extras, Context context) {
		Intent intent = new Intent(context, FragmentDialogActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtras(extras);
		context.startActivity(intent);
	}
	
}

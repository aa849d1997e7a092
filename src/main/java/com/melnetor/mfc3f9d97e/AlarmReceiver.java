/*
 * Reacts to the scheduled alarm broadcast by opening AlertDialogActivity in a new task, which
 * Android requires when starting an activity from a receiver's context.
 */
package com.melnetor.mfc3f9d97e;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent alertIntent = new Intent(context, AlertDialogActivity.class);
        alertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(alertIntent);
    }

}

package com.fenvira.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Fired by the alarms that the page sets: wakes the app.
 */
public class AlarmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent wakeIntent = new Intent(context, MainActivity.class);
        // A receiver has no task of its own, so starting an activity from it needs a new task.
        wakeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // MainActivity reads this extra to tell an alarm wake-up apart from a normal launch.
        wakeIntent.putExtra("wakeFromAlarm", true);
        context.startActivity(wakeIntent);
    }
}

package com.fenvira.player;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

/**
 * Hands each pushed message's text to MainActivity, which shows it as an alert.
 */
public class PushListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // This action string has to match the receiver MainActivity registers.
        Intent gcmIntent = new Intent("gcmIntent");
        // The value is null when the payload has no "message" key, and it is passed on as is.
        gcmIntent.putExtra("msg", data.getString("message"));
        sendBroadcast(gcmIntent);
    }
}

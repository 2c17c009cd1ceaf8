package com.fenvira.player;

import android.app.Activity;

import com.google.android.gms.iid.InstanceID;

public class Utils {
    private final Activity activity;

    public Utils(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns this install's push (GCM) token for the station's sender id; the page gets it as deviceId.
     */
    public String doGcmRegistration() {
        // getToken blocks on network I/O, so callers must not run it on the main thread.
        return InstanceID.getInstance(activity).getToken(activity.getString(R.string.gcm_sender_id), "GCM");
    }
}

/*
 * Checks that launching loads the station page with the expected query and this install's push id,
 * and that the lock-screen media session is active.
 */
package com.fenvira.player;

import static org.junit.Assert.assertTrue;

import android.media.session.MediaSession;

import com.google.android.gms.iid.InstanceID;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void launcherLoadsTheStationPageWithThePushIdAndRegistersTheLockScreen() {
        // getToken stores its first token in shared preferences and returns that same token on
        // later calls. It therefore matches the id the activity put in the URL.
        String pushId = InstanceID.getInstance(activity).getToken(activity.getString(R.string.gcm_sender_id), "GCM");
        String url = page.getLastLoadedUrl();
        System.out.println("Loaded: " + url);

        // The ts value changes from run to run, so only the prefix up to it is compared.
        assertTrue(url, url.startsWith(activity.getString(R.string.content_url) + "stationCallSign=FNVR&authToken=change-me"
                + "&shouldOverrideMenu=false&deviceId=" + pushId + "&ts="));
        MediaSession session = lockScreen("mSession");
        assertTrue(session.isActive());
    }
}

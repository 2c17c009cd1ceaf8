/*
 * Drives MainActivity through the page's JavaScript bridge, its lifecycle and a push message, then
 * checks the dialogs, title, reloads, floating ad, started activities and services, lock-screen
 * state and javascript: URLs the page receives.
 */
package com.fenvira.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Proxy;

public class PageBridgeTest extends AppTestBase {

    @Test
    public void alertShowsTheGivenTextsAndButtonsAndDismissClosesIt() throws Exception {
        // Arguments are title, message, positive and negative button texts, then a flag left false
        // in both calls.
        call("alertshow", "Title", "Message", "OK", "Cancel", false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Title", shadowOf(dialog).getTitle().toString());
        assertEquals("Message", shadowOf(dialog).getMessage().toString());
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        // Showing a second alert closes the first, and an empty negative text leaves that button
        // hidden.
        call("alertshow", "Title 2", "Message 2", "OK", "", false);
        assertFalse(dialog.isShowing());
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

        call("alertdismiss");
        assertFalse(dialog.isShowing());
    }

    @Test
    public void linkOpensAViewIntentAndStopsTheStream() throws Exception {
        PlayerService.isPlaying = true;
        call("linkopen", "https://example.org/news", true);
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/news", view.getDataString());
        assertEquals(PlayerService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        // Opening the link also sets the lock screen's playback state to stopped.
        assertEquals(RemoteControlClient.PLAYSTATE_STOPPED, (int) lockScreen("mPlaybackState"));
    }

    @Test
    public void titleIsSet() throws Exception {
        call("titleset", "Morning Show");
        assertEquals("Morning Show", activity.getTitle().toString());
    }

    @Test
    public void stationChangeReloadsThePageWithTheNewStation() throws Exception {
        call("stationchange", "WNEW", "token-2", "true");
        // The reload URL carries the new call sign, token and menu flag as query parameters,
        // followed by deviceId.
        assertTrue(lastPageCall(), lastPageCall().contains("stationCallSign=WNEW&authToken=token-2&shouldOverrideMenu=true&deviceId="));
    }

    @Test
    public void adIsPlacedShownAndHiddenByScrollAndAdhide() throws Exception {
        // The assertions show x 10 placed at 11 dp and y at 200 dp, with the size fixed at 300 ×
        // 250 dp.
        call("adshow", 10, 200, 50, "<iframe src='https://ads.example/1'></iframe>");
        idle();
        // Answers the app's latest evaluateJavascript call with false, after which the ad is
        // shown.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        WebView ad = (WebView) webView.getChildAt(0);
        float density = activity.getResources().getDisplayMetrics().density;
        AbsoluteLayout.LayoutParams frame = (AbsoluteLayout.LayoutParams) ad.getLayoutParams();
        // Frames are in pixels: at a density of 2.0, 11 dp is 22 px and 300 × 250 dp is 600 × 500
        // px.
        assertEquals((int) (11 * density), frame.x);
        assertEquals((int) (200 * density), frame.y);
        assertEquals((int) (300 * density), frame.width);
        assertEquals((int) (250 * density), frame.height);
        // The given iframe is rewritten with a fixed 300 by 250 size before it is loaded.
        assertTrue(shadowOf(ad).getLastLoadData().data.contains("<iframe width='300' height='250' src='https://ads.example/1'>"));
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertEquals("javascript:setMpuIsDisplayed(true)", lastPageCall());

        // Scrolling the page 500 dp down hides the ad and tells the page it is gone.
        webView.scrollTo(0, (int) (500 * density));
        assertEquals(View.GONE, ad.getVisibility());
        assertEquals("javascript:setMpuIsDisplayed(false)", lastPageCall());
        webView.scrollTo(0, 0);
        // Scrolling back needs the JavaScript answer again before the ad reappears.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(View.VISIBLE, ad.getVisibility());

        call("adhide");
        idle();
        assertEquals(View.GONE, ad.getVisibility());

        // Every method of this proxy returns the same Uri, which is all getUrl needs.
        WebResourceRequest tap = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse("https://ads.example/offer"));
        // True keeps the ad's WebView from navigating; the tapped link opens in an outside
        // activity instead.
        assertTrue(shadowOf(ad).getWebViewClient().shouldOverrideUrlLoading(ad, tap));
        assertEquals("https://ads.example/offer",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void pushedMessageShowsAsAnAlert() {
        Intent message = new Intent().putExtra("from", "sender").putExtra("message", "Win tickets tonight");
        // Starting the service with a message makes PushListenerService broadcast its text, which
        // MainActivity shows in an alert.
        Robolectric.buildService(PushListenerService.class, message).create().startCommand(0, 1);
        idle();
        assertEquals("Win tickets tonight", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void lifecycleTellsThePage() {
        controller.pause();
        assertEquals("javascript:putAppIntoBackground()", lastPageCall());
        controller.resume();
        assertEquals("javascript:putAppIntoForeground()", lastPageCall());
        Intent playerResult = new Intent("com.fenvira.player.PlayerService.PLAYERSERVICE_RESULT");
        Intent mediaPress = new Intent("com.fenvira.player.mediapressevent");
        // While resumed, exactly one receiver each listens for player results and media presses.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(playerResult).size());
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(mediaPress).size());
        controller.pause().stop();
        // Stopping reports the session's elapsed time to the page as an analytics event.
        assertTrue(lastPageCall(), lastPageCall().startsWith("javascript:sendGaEvent('Session', 'Ended', 'Elapsed Time',"));
        activity.onBackPressed();
        // Back sends the task to the background.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        controller.destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(playerResult).isEmpty());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(mediaPress).isEmpty());
    }
}

/*
 * Hosts a web page in a full-screen WebView and bridges it to native Android features. Page
 * scripts call the JSInterface methods to start and stop a PlayerService stream, show dialogs,
 * place an ad view, record and upload a short audio clip, and schedule alarms. Native events flow
 * back into the page as javascript: URL loads. Broadcast receivers turn player-service results and
 * media-button presses into page calls, and lifecycle callbacks tell the page when the app moves
 * to the background or the foreground. Shared fields tie the bridge methods to the callbacks that
 * later read them, among them the remote control client, the recorder, the current dialog and the
 * ad position.
 */
package com.fenvira.player;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Receivers have two lifetimes here: the player-service and media-button receivers live from
 * onCreate to onDestroy, while the GCM alert receiver lives only from onResume to onPause.
 */
public class MainActivity extends Activity {

    //Debugging
    public static final String TAG = MainActivity.class.getName();

    //Webview stuff
    private WebView webView;
    /**
     * Created in onCreate around this activity; its doGcmRegistration result becomes deviceId,
     * which every loadWebView call puts into the page URL, station changes included.
     */
    private Utils utils;
    private String deviceId;
    /**
     * Application context, used by alarmcreate to reach the AlarmManager.
     */
    private Context context;

    /**
     * Kept in a field so native code can call bridge methods directly, as the permission result
     * handler, linkopen and startrecordaudio do, not only page scripts.
     */
    private JavaScriptInterface jsInterface;

    /**
     * Matched in onRequestPermissionsResult to recognise the answer to the recording permission
     * request.
     */
    private int RECORD_AUDIO_REQUEST_CODE = 123;

    /**
     * Path of the last recording, set by startrecordaudio and read by startplaylocalfile; it stays
     * null until a recording has been started in this process.
     */
    private String fileName;
    /**
     * Null until the first recording and again after stoprecordaudio, which is why stop and
     * release on it sit inside try blocks.
     */
    private MediaRecorder mRecorder;
    private MediaPlayer mPlayer;
    /**
     * The dialog alertshow last created; kept so a new alert or alertdismiss can close it first.
     */
    private AlertDialog alertDialog;
    private AlertDialog.Builder alertDialogBuilder;

    /**
     * Second WebView holding the ad markup; adshow adds it as a child of webView, and it stays
     * GONE until then.
     */
    private WebView adView;
    /**
     * Ad position in pixels (page dp times display density), written by the layout listener in
     * adshow; adViewY is the threshold the scroll listener compares against.
     */
    private int adViewX;
    private int adViewY;
    /**
     * Set true once adshow has loaded an ad and false by adhide; the scroll listener only brings
     * the ad back while it is true.
     */
    private boolean shouldShowAd = false;

    /**
     * System.nanoTime values. The span is always measured from onCreate, so each onStop reports
     * time since the activity was created, not since the last resume.
     */
    private long sessionStartTime;
    private long sessionElapsedTime;

    /**
     * Page header height in pixels, set in adshow; added to scrollY so the ad hides once the
     * header-adjusted scroll passes the ad's top.
     */
    private int theHeaderHeight;

    private boolean isRunningInBackground = false;

    /**
     * Static, so code outside this activity can read the type of the last track handed to
     * streamplay.
     */
    public static String trackType;

    private AlarmManager alarmManager;
    /**
     * Kept so timepickerdismiss can hide the picker that timepickercreate showed.
     */
    private TimePickerDialog timePickerDialog;

    //Remote controls/lockscreen
    private ComponentName mMediaButtonReceiverComponent;
    /**
     * Created once in onCreate; streamplay, streamstop and metadataupdate dereference it, so they
     * rely on onCreate having run first.
     */
    private RemoteControlClientCompat mRemoteControlClientCompat = null;

    /**
     * Builds the page WebView and its bridge, hooks up lockscreen controls, receivers and the ad
     * view, then loads the station page. The bridge is added before the first loadUrl because an
     * added JavaScript interface only becomes visible to pages loaded after it.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, or Android throws an AndroidRuntimeException.
        requestWindowFeature( Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        utils = new Utils(MainActivity.this);
        deviceId = utils.doGcmRegistration();
        context = getApplicationContext();

        // Start point for the elapsed session time that onStop and the exit path of alertshow send
        // to the page.
        sessionStartTime = System.nanoTime();

        // Initial builder only; alertshow replaces it with a fresh one every time.
        alertDialogBuilder = new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);

        //WebView
        webView = findViewById(R.id.webView);
        jsInterface = new JavaScriptInterface(this);
        // With multiple windows supported, window.open reaches onCreateWindow below instead of
        // loading in this view.
        webView.getSettings().setSupportMultipleWindows(true);
        // Drops cached resources at each creation; together with the ts parameter in loadWebView
        // this keeps stale page assets from being reused.
        webView.clearCache(true);
        // Static switch, so remote debugging applies to every WebView in the app, the ad view
        // included.
        WebView.setWebContentsDebuggingEnabled(true);
        // Exposes jsInterface to page scripts as window.JSInterface; only its @JavascriptInterface
        // methods are callable from the page.
        webView.addJavascriptInterface(jsInterface, "JSInterface");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setBackgroundColor(Color.BLACK);
        // Lets the page start media without a tap, which matters when playback is triggered by
        // native events such as media buttons.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                //call to window.open opens new webview
                WebView newWebView = new WebView(MainActivity.this);
                // The new WebView is handed back through the message transport and sent to its
                // target; it is never added to a layout, so the opened window is not shown on
                // screen.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }
        });

        // Example with theHeaderHeight 168 px and adViewY 600 px: scrollY 450 gives 618 > 600, so
        // a visible ad goes GONE; scrollY 400 gives 568, reaches the else branch since 400 < 600,
        // and the ad returns if shouldShowAd is true and the menu is closed.
        webView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                if((theHeaderHeight + scrollY) > adViewY) {
                    // The visibility checks make the page hear setMpuIsDisplayed only on an actual
                    // hide or show, not on every scroll step.
                    if (adView.getVisibility() == View.VISIBLE) {
                        adView.setVisibility(View.GONE);
                        webView.loadUrl("javascript:setMpuIsDisplayed(false)");
                    }
                } else if (scrollY < adViewY){
                    if(shouldShowAd){
                        // Asynchronous: the callback runs later with the script result as a JSON
                        // string, so an open menu arrives as "true" and keeps the ad hidden.
                        webView.evaluateJavascript("getMenuStatus();", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                                if(!"true".equals(s)) {
                                    if (adView.getVisibility() == View.GONE) {
                                        adView.setVisibility(View.VISIBLE);
                                        webView.loadUrl("javascript:setMpuIsDisplayed(true)");
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });

        //setup lockscreen controls that will recieve media button events
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Media-button events are routed to MusicIntentReceiver through this component, both for
        // the registration below and for the remote control client's pending intent.
        mMediaButtonReceiverComponent = new ComponentName(this, MusicIntentReceiver.class);
        // register the Media Button Receiver
        MediaButtonHelper.registerMediaButtonEventReceiverCompat(am, mMediaButtonReceiverComponent);

        // Create a new pending intent that delivers the media button event to the receiver.
        if (mRemoteControlClientCompat == null) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            intent.setComponent(mMediaButtonReceiverComponent);

            // Request code 0 with no flags; the pending intent broadcasts ACTION_MEDIA_BUTTON to
            // the receiver component when lockscreen controls are pressed.
            PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);

            // assign the pending intent to a RemoteControlClient instance
            mRemoteControlClientCompat = new RemoteControlClientCompat(mediaPendingIntent);
            // use the compat to register the client
            RemoteControlHelper.registerRemoteControlClient(am, mRemoteControlClientCompat);

            // use the RemoteControlClient instance to create a RemoteControlClientMetadataEditorCompat instance
            RemoteControlClientCompat.MetadataEditorCompat editor = mRemoteControlClientCompat.editMetadata(true);

            //default metadata values
            Bitmap defaultArtwork = null;
            // Empty values so the lockscreen starts with a blank title and artist and no art until
            // metadataupdate supplies real ones.
            String defaultArtist = "";
            String defaultAlbum = "";
            long defaultDuration = 0;

            // set the metadata
            editor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, defaultArtwork)
                    .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, defaultArtist)
                    .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, defaultAlbum)
                    .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, defaultDuration)
                    .apply();
        }

        //player and media button events also reach the page while it is in the background, until destroy
        registerReceiver(playerserviceReceiver, new IntentFilter("com.fenvira.player.PlayerService.PLAYERSERVICE_RESULT"));
        // Each filter matches only the exact action string, so senders must broadcast with these
        // same strings.
        registerReceiver(mediabuttonReceiver, new IntentFilter("com.fenvira.player.mediapressevent"));

        //ad view; its position and size are set later, once the webview reports them
        adView = new WebView(MainActivity.this);
        // GONE until adshow finds the menu closed and loads an ad.
        adView.setVisibility(View.GONE);
        adView.getSettings().setJavaScriptEnabled(true);
        adView.setVerticalScrollBarEnabled(false);
        adView.setHorizontalScrollBarEnabled(false);
        // Every navigation inside the ad, such as a tap on its link, goes to an external
        // ACTION_VIEW handler; returning true stops the ad view from loading it itself.
        adView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                view.getContext().startActivity(intent);
                return true;
            }
        });

        /**
         * after init,
         * launch URL with value of stationCallsign, authToken, deviceId
         */
        final String stationCallsign = getResources().getString(R.string.station_callsign);
        // The first load uses the callsign and token from string resources; stationchange later
        // replaces them with values from the page.
        final String authToken = getResources().getString(R.string.auth_token);
        // Passed as a string straight into the shouldOverrideMenu query parameter.
        String shouldOverrideMenu = "false";
        loadWebView(stationCallsign, authToken, deviceId, shouldOverrideMenu);
    }

    /**
     * Tells the page it is in the background and drops the GCM receiver, so alert broadcasts only
     * raise dialogs while the activity is in front.
     */
    @Override
    public void onPause() {
        super.onPause();

        webView.loadUrl("javascript:putAppIntoBackground()");
        isRunningInBackground = true;

        // Unregistering a receiver that is not registered throws IllegalArgumentException; the
        // catch covers that, for example after the exit path in alertshow has already removed it.
        try {
            unregisterReceiver(gcmReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Example: 125.7e9 ns elapsed gives ts 125.7, which the page receives as 125 because the
        // cast to int truncates.
        long sessionStopTime = System.nanoTime();
        sessionElapsedTime = sessionStopTime - sessionStartTime;
        double ts = sessionElapsedTime / 1000000000.0;

        // Posted so the page call runs on the view's thread after onStop has returned.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:sendGaEvent('Session', 'Ended', 'Elapsed Time',"+(int)ts+");");
            }
        });
    }

    /**
     * Mirrors onPause: the page is told it is in front and the GCM receiver is registered again
     * for the foreground period.
     */
    @Override
    public void onResume() {
        super.onResume();

        webView.loadUrl("javascript:putAppIntoForeground()");
        isRunningInBackground = false;

        registerReceiver(gcmReceiver, new IntentFilter("gcmIntent"));

        //if intent from alarm
        if(getIntent().getExtras() != null){
            Bundle bundle = getIntent().getExtras();
            // getBoolean returns false when the key is absent, so only an intent carrying
            // wakeFromAlarm true reaches the log line.
            boolean wakeFromAlarm = bundle.getBoolean("wakeFromAlarm");
            if(wakeFromAlarm){
                Log.d(TAG, "boom");
            }
        }
    }

    /**
     * Releases the two receivers registered in onCreate; the catch covers the case where
     * alertshow's exit path already unregistered them.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            unregisterReceiver(playerserviceReceiver);
            unregisterReceiver(mediabuttonReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Sends the task to the back instead of finishing, so the activity, its WebView and any
        // playing stream stay alive.
        moveTaskToBack(true);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Deletes the app cache directory recursively, the directory itself included; any exception is
     * swallowed, so callers learn nothing about failure.
     */
    public static void trimCache(Context context) {
        try {
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteDir(dir);
            }
        } catch (Exception ex) {
            // Don't really need to handle this exception.
        }
    }

    /**
     * Depth-first: children go before their parent because File.delete fails on a non-empty
     * directory. The first child that cannot be deleted makes it return false at once, leaving its
     * later siblings and the parent in place. A plain file skips the loop and is deleted directly.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        // Runs for files and for emptied directories alike; its result is the method's result.
        return dir.delete();
    }

    /**************************************** GCM ***********************************************/
    private final BroadcastReceiver gcmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Shows the broadcast's msg extra in a dark dialog whose single OK button only closes
            // it.
            AlertDialog.Builder gcmDialogBuilder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
            gcmDialogBuilder.setTitle("Alert");
            gcmDialogBuilder.setMessage(intent.getStringExtra("msg"))
                    .setCancelable(true)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog gcmDialog = gcmDialogBuilder.create();
            gcmDialog.show();
        }
    };

    /**************************************** end GCM ***********************************************/

    /**************************************** PlayerService ***********************************************/
    private final BroadcastReceiver playerserviceReceiver = new BroadcastReceiver() {
        // Maps each PLAYERSERVICE_MESSAGE value to a page callback; every branch calls equals on
        // the extra, so each broadcast must carry it. needs_restart is only logged, and unknown
        // values do nothing.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getStringExtra("PLAYERSERVICE_MESSAGE").equals("needs_restart")){
                Log.e(TAG, "playerserviceReceiver message = "+intent.getStringExtra("PLAYERSERVICE_MESSAGE"));
            }
            else if(intent.getStringExtra("PLAYERSERVICE_MESSAGE").equals("playerstarted")){
                Log.e(TAG, "playerserviceReceiver message = "+intent.getStringExtra("PLAYERSERVICE_MESSAGE"));

                webView.loadUrl("javascript:audioStartSuccess(\"success\")");
            }
            else if(intent.getStringExtra("PLAYERSERVICE_MESSAGE").equals("playerstopped")){
                Log.e(TAG, "playerserviceReceiver message = "+intent.getStringExtra("PLAYERSERVICE_MESSAGE"));

                // Marks the stop as intentional before audioStopSuccess, while the error branch
                // sets the flag false before audioStartError, so the page can tell a requested
                // stop from a failure.
                webView.loadUrl("javascript:stream.intentionalStop=true; audioStopSuccess()");
            }
            else if(intent.getStringExtra("PLAYERSERVICE_MESSAGE").equals("playerended")){
                Log.e(TAG, "playerserviceReceiver message = "+intent.getStringExtra("PLAYERSERVICE_MESSAGE"));

                webView.loadUrl("javascript:audioEndSuccess()");
            }
            else if(intent.getStringExtra("PLAYERSERVICE_MESSAGE").equals("error")){
                Log.e(TAG, "playerserviceReceiver message = "+intent.getStringExtra("PLAYERSERVICE_MESSAGE"));

                webView.loadUrl("javascript:stream.intentionalStop=false; audioStartError(\"error\")");
            }
        }
    };
    /**************************************** end PlayerService ***********************************************/

    /**************************************** MediaButton Receiver ***********************************************/
    private final BroadcastReceiver mediabuttonReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions go to the page rather than to the player directly; togglePlayPause picks
            // play or stop from PlayerService.isPlaying, pause and stop both map to streamStop,
            // next and prev do nothing, and a missing action is ignored.
            String action = intent.getStringExtra("action");

            if (action != null) {
                if (action.equals("togglePlayPause")) {
                    if (!PlayerService.isPlaying) {
                        // Posted because loadUrl must run on the WebView's own thread.
                        webView.post(new Runnable() {
                            @Override
                            public void run() {
                                webView.loadUrl("javascript:streamPlay();");
                            }
                        });
                    } else {
                        webView.post(new Runnable() {
                            @Override
                            public void run() {
                                webView.loadUrl("javascript:streamStop();");
                            }
                        });
                    }
                }
                else if (action.equals("play")) {
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl("javascript:streamPlay();");
                        }
                    });
                }
                else if (action.equals("pause")) {
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl("javascript:streamStop();");
                        }
                    });
                }
                else if (action.equals("stop")) {
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl("javascript:streamStop();");
                        }
                    });
                }
                else if (action.equals("next")) {
                }
                else if (action.equals("prev")) {
                }
            }
        }
    };
    /**************************************** end MediaButton Receiver ***********************************************/

    /**
     * This class implements the interface to Javascript running in the WebView to
     * expose Android functionality to web content.
     */
    private class JavaScriptInterface{
        private Activity activity;

        /**
         * Instantiate the interface and set the activity
         */
        public JavaScriptInterface(Activity a) {
            activity = a;
        }

        @JavascriptInterface
        public void streamplay(String url, String ttype, int restartPos){
            // Starts PlayerService with source, type and restart position as extras and stores the
            // type in the static trackType. The lockscreen is then set to playing with pause,
            // stop, previous and next keys, even if startService threw.
            Log.d(TAG, "streamPlay = " + url);
            Log.d(TAG, "streamPlay = " + ttype);
            Log.d(TAG, "streamPlay = " + restartPos);

            trackType = ttype;
            Intent startServiceIntent = new Intent(activity, PlayerService.class);
            startServiceIntent.putExtra("streamSrc", url);
            startServiceIntent.putExtra("streamType", ttype);
            startServiceIntent.putExtra("streamPos", restartPos);

            try {
                // startService throws IllegalStateException when the app may not start a service
                // from the background; the user is asked to press play again instead.
                startService(startServiceIntent);
            } catch (IllegalStateException ex){
                ex.printStackTrace();
                alertshow("Error", "Screen must be on when app starts. Please press play button.", "OK", "Cancel", false);
            }

            //lockscreen controls
            mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
            int flags = RemoteControlClient.FLAG_KEY_MEDIA_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_STOP |
                    RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS | RemoteControlClient.FLAG_KEY_MEDIA_NEXT;
            mRemoteControlClientCompat.setTransportControlFlags(flags);
        }

        @JavascriptInterface
        public void streamstop(){
            // stopService is only called while PlayerService.isPlaying is true; the lockscreen
            // shows stopped either way.
            Intent stopServiceIntent = new Intent(activity, PlayerService.class);

            if(PlayerService.isPlaying){
                try {
                    stopService(stopServiceIntent);
                } catch (Exception ex){
                    ex.printStackTrace();
                }
            }

            //lockscreen controls
            mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
        }

        @JavascriptInterface
        public void streamseek(int posSeconds){
            // Seconds to milliseconds, e.g. 90 becomes 90000; ignored when nothing is playing.
            if(PlayerService.isPlaying){
                PlayerService.exoPlayer.seekTo(posSeconds * 1000);
            }
        }

        @JavascriptInterface
        public void alertshow(String title, String message, String button1text, String button2text, final boolean shouldExit){
            //dialogs belong to the UI thread, not the bridge thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // If a previous version of our AlertDialog is visible, dismiss it
                    if (alertDialog != null && alertDialog.isShowing()) {
                        alertDialog.dismiss();
                    }

                    //a fresh builder, so no button of an earlier dialog stays
                    alertDialogBuilder = new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                    alertDialogBuilder.setTitle(title);
                    alertDialogBuilder.setMessage(message);
                    alertDialogBuilder.setCancelable(true);
                    if(button1text.length() > 0){
                        alertDialogBuilder.setPositiveButton(button1text,new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                if(shouldExit){
                                    // Exit order: the session event is posted, the service
                                    // stopped, all three receivers unregistered, the cache
                                    // trimmed, and then System.exit(0) ends the process.
                                    long sessionStopTime = System.nanoTime();
                                    sessionElapsedTime = sessionStopTime - sessionStartTime;
                                    double ts = sessionElapsedTime / 1000000000.0;

                                    webView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            webView.loadUrl("javascript:sendGaEvent('Session', 'Ended', 'Elapsed Time',"+(int)ts+");");
                                        }
                                    });

                                    stopService(new Intent(activity, PlayerService.class));

                                    // One try covers all three calls, so if the first unregister
                                    // throws, for example for gcmReceiver after onPause, the other
                                    // two are skipped.
                                    try{
                                        unregisterReceiver(gcmReceiver);
                                        unregisterReceiver(playerserviceReceiver);
                                        unregisterReceiver(mediabuttonReceiver);
                                    } catch (Exception ex){
                                        ex.printStackTrace();
                                    }

                                    try{
                                        trimCache(MainActivity.this);
                                    } catch (Exception ex){
                                        ex.printStackTrace();
                                    }

                                    System.exit(0);
                                }
                                else{
                                    dialog.cancel();
                                }
                            }
                        });
                    }
                    if(button2text.length() > 0) {
                        alertDialogBuilder.setNegativeButton(button2text,new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                            }
                        });
                    }
                    alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            });
        }

        //dismiss AlertDialog from javascript if it's open/visible
        @JavascriptInterface
        public void alertdismiss(){
            //if AlertDialog is visible, dismiss it
            if (alertDialog != null && alertDialog.isShowing() ) {
                alertDialog.dismiss();
            }
        }

        @JavascriptInterface
        public void linkopen(String link, boolean shouldStopStream){
            // Hands the link to whatever app handles ACTION_VIEW for it, then stops the stream
            // only when asked.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            startActivity(intent);
            if(shouldStopStream){
                jsInterface.streamstop();
            }
        }

        @JavascriptInterface
        public void titleset(final String title){
            // Any exception from setTitle is printed and ignored, so the page gets no error back.
            try{
                activity.setTitle(title);
            } catch (Exception ex){
                ex.printStackTrace();
            }
        }

        @JavascriptInterface
        public void timepickercreate(){
            //dialogs belong to the UI thread, not the bridge thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The picker opens at the current time in 12-hour view, but onTimeSet still
                    // gives 0 to 23 hours: 7:05 PM is sent as alarmSet('19:05').
                    Calendar mcurrentTime = Calendar.getInstance();
                    int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                    int minute = mcurrentTime.get(Calendar.MINUTE);
                    timePickerDialog = new TimePickerDialog(MainActivity.this, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, final int selectedHour, final int selectedMinute) {
                            webView.post(new Runnable() {
                                @Override
                                public void run() {
                                    webView.loadUrl("javascript:alarmSet('"+String.format("%02d", selectedHour)+":"+String.format("%02d", selectedMinute)+"')");
                                }
                            });
                        }
                    }, hour, minute, false);
                    timePickerDialog.show();
                }
            });
        }

        //dismiss TimePickerDialog from javascript if it's open/visible
        @JavascriptInterface
        public void timepickerdismiss(){
            //dialogs belong to the UI thread, not the bridge thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //if TimePickerDialog is visible, dismiss it
                    if (timePickerDialog != null && timePickerDialog.isShowing() ) {
                        // hide keeps the dialog object, and timePickerDialog keeps pointing at it
                        // until the next timepickercreate.
                        timePickerDialog.hide();
                    }
                }
            });
        }

        @JavascriptInterface
        public void stationchange(String newStationCallsign, String newAuthToken, String shouldOverrideMenu){
            // The old stream stops before the page reloads with the new callsign and token;
            // deviceId stays the one from onCreate.
            streamstop();
            loadWebView(newStationCallsign, newAuthToken, deviceId, shouldOverrideMenu);
        }

        @JavascriptInterface
        public void metadataupdate(String albumTitle, String artistName, String artSrc){
            // The artwork is fetched synchronously on the calling thread; a null artSrc or a
            // failed fetch leaves the bitmap null. Duration is always sent as 0.
            Bitmap bitmap = null;

            if(artSrc != null){
                bitmap = getBitmapFromURL(artSrc);
            }

            try{
                mRemoteControlClientCompat.editMetadata(true)
                        .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, bitmap)
                        .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, artistName)
                        .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, albumTitle)
                        .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, 0)
                        .apply();
            } catch (Exception ex){
                ex.printStackTrace();
            }
        }

        @JavascriptInterface
        public void adshow(final int x, final int y, final int headerHeight, final String adcode){
            Log.d(TAG, "adshow called with "+x+","+y);

            // x and y are page coordinates in dp; a zero in either one ignores the call.
            if(x != 0 && y != 0){
                // dp to px, e.g. 84 at density 2.0 gives 168.
                theHeaderHeight = (int)(headerHeight * getResources().getDisplayMetrics().density);

                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        // remove view before re-adding it
                        try {
                            // WebView is an AbsoluteLayout, and addView throws if the child
                            // already has a parent, so the ad is removed before being added again
                            // on a repeat call.
                            webView.removeView(adView);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        webView.addView(adView);

                        //This is to get actual dimensions AFTER the view is laid out
                        ViewTreeObserver vto = adView.getViewTreeObserver();
                        if (vto.isAlive()) {
                            // The listener removes itself on the first layout pass, so the
                            // position is set once per adshow call.
                            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    adView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                                    // measure(0, 0) passes UNSPECIFIED size specs to both axes.
                                    adView.measure(0, 0);
                                    // The cast holds because a child added to an AbsoluteLayout
                                    // without params gets AbsoluteLayout.LayoutParams.
                                    AbsoluteLayout.LayoutParams frame = (AbsoluteLayout.LayoutParams) adView.getLayoutParams();

                                    //adjust ad position in some cases
                                    if(getResources().getDisplayMetrics().density < 4){
                                        // Below density 4 the ad shifts one dp right: x 10 at
                                        // density 3.0 gives 33 px, while density 4.0 gives 40 px.
                                        frame.x = (int) ((x + 1) * getResources().getDisplayMetrics().density);
                                    } else {
                                        frame.x = (int) (x * getResources().getDisplayMetrics().density);
                                    }

                                    frame.y = (int) (y * getResources().getDisplayMetrics().density);
                                    // Fixed 300 by 250 dp box, e.g. 600 by 500 px at density 2.0.
                                    frame.width = (int) (300 * getResources().getDisplayMetrics().density);
                                    frame.height = (int) (250 * getResources().getDisplayMetrics().density);

                                    // Stored in pixels for the scroll listener, which compares
                                    // adViewY against scrollY.
                                    adViewX = frame.x;
                                    adViewY = frame.y;

                                    adView.setLayoutParams(frame);
                                }
                            });
                        }

                        // The ad is only loaded and shown when the menu is closed; a "true" result
                        // skips loading and leaves shouldShowAd unchanged.
                        webView.evaluateJavascript("getMenuStatus();", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                                if(!"true".equals(s)){
                                    // Gives each lowercase "<iframe " tag an explicit 300 by 250
                                    // size to match the view's box.
                                    String fixedHTML = adcode.replace("<iframe ", "<iframe width='300' height='250' ");
                                    adView.loadData("<html><head></head><body style=\"margin:0;padding:0;\">" + fixedHTML + "</body></html>", "text/html; charset=UTF-8", null);
                                    adView.setVisibility(View.VISIBLE);
                                    shouldShowAd = true;
                                    webView.loadUrl("javascript:setMpuIsDisplayed(true)");
                                }
                            }
                        });
                    }
                });
            }
        }


        @JavascriptInterface
        public void adhide(){
            // The visibility change is posted to the view thread, while shouldShowAd is cleared at
            // once so the scroll listener no longer brings the ad back.
            Log.d(TAG, "adhide called");

            webView.post(new Runnable() {
                @Override
                public void run() {
                    adView.setVisibility(View.GONE);
                }
            });
            shouldShowAd = false;
        }

        /**************************************** prerecording audio features ***********************************************/
        @JavascriptInterface
        public void startrecordaudio(){
            // Records from the mic into Shoutout/shoutout.m4a on external storage, overwriting the
            // previous take. Both permissions must already be granted; otherwise they are
            // requested and onRequestPermissionsResult calls this method again on success. Any
            // running stream is stopped first.
            jsInterface.streamstop();

            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                Log.d(TAG, "Audio recording permissions previously granted, continuing.");
                try {
                    // Ends a recorder left by a previous call; when mRecorder is null both calls
                    // throw and the catches let the method go on.
                    mRecorder.stop();
                } catch (Exception ex){
                    ex.printStackTrace();
                }
                try {
                    mRecorder.release();
                } catch (Exception ex){
                    ex.printStackTrace();
                }
                mRecorder = new MediaRecorder();
                // MediaRecorder needs the source and output format before the encoder, and all of
                // them before prepare.
                mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                // 32 kbit/s HE-AAC at 44.1 kHz in an MPEG-4 container.
                mRecorder.setAudioEncodingBitRate(32000);
                mRecorder.setAudioSamplingRate(44100);
                //get the external storage directory
                File dirPath = Environment.getExternalStorageDirectory();
                File shoutoutDir = new File(dirPath.getAbsolutePath()+"/Shoutout");
                if(!shoutoutDir.exists()){
                    shoutoutDir.mkdirs();
                }
                fileName = dirPath.getAbsolutePath() + "/Shoutout/shoutout.m4a";
                mRecorder.setOutputFile(fileName);
                mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC);

                try {
                    // If prepare throws IOException, start is skipped and the recorder is left
                    // unstarted.
                    mRecorder.prepare();
                    mRecorder.start();
                    Log.d(TAG, "Audio recording started.");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else {
                Log.d(TAG, "Audio recording permissions not granted yet. Requesting permissions.");
                // No explanation needed, we can request the permission.
                requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, RECORD_AUDIO_REQUEST_CODE);
            }
        }

        @JavascriptInterface
        public void stoprecordaudio(){
            // Both steps are caught, so a call with no active recording only logs; mRecorder ends
            // up null either way.
            try {
                mRecorder.stop();
            } catch (Exception ex){
                ex.printStackTrace();
            }
            try {
                mRecorder.release();
            } catch (Exception ex){
                ex.printStackTrace();
            }
            mRecorder = null;
            Log.d(TAG, "Audio recording stopped.");
        }

        @JavascriptInterface
        public void startplaylocalfile(){
            // Releases the previous player before making a new one.
            if (mPlayer != null) {
                mPlayer.release();
            }
            mPlayer = new MediaPlayer();
            try {
                // Plays the file named by the last startrecordaudio call.
                mPlayer.setDataSource(fileName);
                mPlayer.prepare();
                mPlayer.start();
                Log.d(TAG, "Playback started.");
            } catch (IOException e) {
                e.printStackTrace();
            }
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Log.d(TAG, "Playback complete.");
                }
            });
        }

        @JavascriptInterface
        public void stopplaylocalfile(){
            try {
                // Stops without releasing; the player object is kept until the next
                // startplaylocalfile releases it.
                mPlayer.stop();
                Log.d(TAG, "Playback stopped.");
            } catch (Exception ex){
                ex.printStackTrace();
            }
        }

        @JavascriptInterface
        public void audioupload(String uploadsUrl, String stationCallsign, String playSessionId, String senderName){
            String charset = "UTF-8";
            // Built separately from fileName, but it is the same path startrecordaudio writes to.
            File uploadFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Shoutout/shoutout.m4a");

            try {
                // Sends three form fields plus the recording as the "file" part, blocking the
                // calling thread until finish returns the server response. The file is deleted
                // only when finish returns without an IOException.
                MultipartUtility multipart = new MultipartUtility(uploadsUrl, charset);

                multipart.addFormField("stationCallsign", stationCallsign);
                multipart.addFormField("playSessionId", playSessionId);
                multipart.addFormField("senderName", senderName);

                multipart.addFilePart("file", uploadFile);

                String response = multipart.finish();
                Log.i(TAG, "response = "+response);

                //delete file after successful upload
                if(uploadFile.delete()){
                    Log.i(TAG, "File deleted successfully.");
                }
            }
            catch(IOException ex){
                System.err.println(ex);
            }
        }

        /**
         * Schedules one alarm per comma-separated entry; entry i uses request code 234324243 + i,
         * the same numbering that alarmcancel walks. With more than one entry, each becomes a
         * weekly repeating alarm moved forward by whole weeks until it is no longer in the past. A
         * single entry becomes one exact alarm at its time.
         */
        @JavascriptInterface
        public void alarmcreate(String theDateTimes){//comma-separated "yyyy-MM-dd HH:mm:ss Z" date-times
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // The Z pattern expects a numeric zone offset such as +0000; an entry that fails to
            // parse throws, is caught below and gets no alarm, leaving a gap in the request codes.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");

            //split the times on comma
            for(int i=0; i<theDateTimes.split(",").length;i++) {
                Log.d(TAG, "Current alarm dateTime = " + theDateTimes.split(",")[i]);

                try {
                    Date parsedTime = dateFormat.parse(theDateTimes.split(",")[i]);

                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(parsedTime);
                    // Seconds are zeroed so the alarm fires at the start of its minute.
                    calendar.set(Calendar.SECOND, 0);

                    // Create receiver intent
                    Intent intent = new Intent(getApplicationContext(), AlarmBroadcastReceiver.class);
                    // Every entry uses the same intent, so only the distinct request codes keep
                    // the pending intents apart; flags 0 reuses an existing one with the same
                    // code.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 234324243 + i, intent, 0);

                    // Create alarm repeating weekly if more than 1 entry, or a single exact alarm if 1
                    if (theDateTimes.split(",").length > 1) {
                        //a day already past this week rings from the next week on
                        while (calendar.before(Calendar.getInstance())) {
                            // Example: an entry 10 days in the past is still 3 days past after one
                            // week, so it ends up 4 days ahead after two.
                            calendar.add(Calendar.DAY_OF_MONTH, 7);
                        }
                        // INTERVAL_DAY * 7 is 604800000 ms, one week.
                        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 7, pendingIntent);
                    } else {
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        @JavascriptInterface
        public void alarmcancel(){
            // Walks request codes up from 234324243 with FLAG_NO_CREATE, which returns null when
            // no matching pending intent exists, so the loop stops at the first missing code. Each
            // one found is cancelled in AlarmManager and then cancelled itself, so a later walk
            // does not find it again.
            alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

            // Try to cancel existing alarms, one request code each, if there are any, so there aren't multiple sets
            Intent cancelIntent = new Intent(getApplicationContext(), AlarmBroadcastReceiver.class);
            PendingIntent cancelPendingIntent;

            for (int i = 0; (cancelPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 234324243 + i, cancelIntent, PendingIntent.FLAG_NO_CREATE)) != null; i++) {
                try {
                    alarmManager.cancel(cancelPendingIntent);
                } catch (Exception ex) {
                    Log.e(TAG, "AlarmManager update was not canceled. " + ex.toString());
                }
                cancelPendingIntent.cancel();
            }
        }
        /**************************************** end prerecording audio features ***********************************************/
    }//end class JavaScriptInterface


    /**************************************** Utils ***********************************************/
    private void loadWebView(final String thisStationCallsign, final String thisAuthToken, final String deviceId, final String shouldOverrideMenu){
        // Query parameters are appended directly to content_url, so that string must end where a
        // parameter can follow. The load is posted so loadUrl runs on the view thread, even when
        // stationchange calls this from the bridge.
        final String thisContentUrl = getResources().getString(R.string.content_url);

        webView.post(new Runnable() {
            @Override
            public void run() {
                //cache needs to be busted for webview to not reuse the same old css/html
                String uniqueUrl = thisContentUrl + "stationCallSign=" + thisStationCallsign + "&authToken=" + thisAuthToken + "&shouldOverrideMenu=" + shouldOverrideMenu + "&deviceId=" + deviceId + "&ts=" + System.currentTimeMillis();
                webView.loadUrl(uniqueUrl);
                Log.d(TAG, "Loading webView  with: "+uniqueUrl);
                Log.d(TAG, "webView height = "+webView.getHeight());
            }
        });
    }

    public static Bitmap getBitmapFromURL(final String imageUrl) {
        try {
            // Blocks the calling thread for the whole download; an IOException, a malformed URL
            // included, returns null, and decodeStream also yields null for data it cannot decode.
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return myBitmap;
        } catch (IOException e) {
            return null;
        }

    }
    /**************************************** end Utils ***********************************************/

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results follow the order requested in startrecordaudio, storage then mic, and both must
        // be granted. An empty result array, as on a cancelled request, counts as denied. On
        // success recording starts right away; on denial a one-button notice is shown.
        if (requestCode == RECORD_AUDIO_REQUEST_CODE) {
            if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(MainActivity.this, "Permission granted, you may now proceed.", Toast.LENGTH_SHORT).show();
                jsInterface.startrecordaudio();
            } else {
                jsInterface.alertshow("Notice", "You must give permission for audio recording and storage in order to use this feature.", "OK", "", false);
            }
        }
    }

}//end MainActivity

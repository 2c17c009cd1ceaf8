package com.fenvira.player;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Launches MainActivity as the launcher does and plays the page's part through its JavaScript bridge. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView webView;
    ShadowWebView page;
    HttpServer server;
    /** The body of the last request the loopback server received. */
    volatile byte[] received;

    @Before
    public void launch() {
        // Uses the same intent the launcher sends, so MainActivity starts as it does on a device.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.fenvira.player");
        // setup drives the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        page = shadowOf(webView);
        // Runs the tasks posted during startup, so the page is ready before each test.
        idle();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
        // PlayerService's fields are static and outlive the activity. Resetting them keeps one
        // test's player out of the next.
        if (PlayerService.exoPlayer != null) PlayerService.exoPlayer.release();
        PlayerService.exoPlayer = null;
        PlayerService.isPlaying = false;
    }

    /** Calls the bridge method as the page's JavaScript does. */
    Object call(String name, Object... args) throws Exception {
        Object bridge = page.getJavascriptInterface("JSInterface");
        // Matches by name only, so the arguments must fit the method's parameter types exactly.
        // Ints arrive boxed.
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                // Lets reflection call a public method even when its class is not public.
                method.setAccessible(true);
                return method.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** What the app last sent to the page. */
    String lastPageCall() {
        idle();
        return page.getLastLoadedUrl();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the clock and the player's own thread move until the condition holds, for at most 10 s. */
    static void runUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 2000 rounds of 5 ms real sleep, which gives the 10 s. Each round also advances
        // the main looper by 20 ms.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // idleFor moves only the paused main looper. The real sleep gives the player's own
            // thread time to run.
            Thread.sleep(5);
        }
    }

    /** A field of the lock screen's RemoteControlClient, as its MediaSession gets it. */
    <T> T lockScreen(String field) {
        RemoteControlClientCompat compat = ReflectionHelpers.getField(activity, "mRemoteControlClientCompat");
        // Fields are read by name through reflection, so a wrong name fails only at run time.
        return ReflectionHelpers.getField(compat.mActualRemoteControlClient, field);
    }

    /** Serves body with status on loopback at path and keeps each request's body in received; returns the base URL. */
    String serve(String path, int status, byte[] body) throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            ByteArrayOutputStream request = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(request);
            // Volatile because the handler runs on the server's thread while the test thread reads
            // this field.
            received = request.toByteArray();
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}

/*
 * Plays audio served from a loopback HTTP server through the bridge and PlayerService, waiting on
 * the player's own thread, then checks page calls, isPlaying, player position and lock-screen
 * state; media keys and now-playing metadata are fed in too.
 */
package com.fenvira.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.RemoteControlClient;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PlaybackTest extends AppTestBase {

    /** A WAV of silence: 8 kHz, mono, 16-bit PCM. */
    static byte[] wav(int seconds) {
        // 16-bit mono at 8 kHz is 16,000 bytes a second, so wav(1) holds 16,000 data bytes behind
        // a 44-byte header.
        int dataSize = 8000 * 2 * seconds;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size leaves out its first 8 bytes, so one second gives 36 + 16,000 = 16,036;
        // the fmt chunk then states PCM, one channel, 8000 Hz, 16,000 bytes a second, 2-byte
        // frames and 16 bits.
        header.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVEfmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(dataSize);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(header.array());
        out.writeBytes(new byte[dataSize]);
        return out.toByteArray();
    }

    /** Plays url through the bridge and starts the service with the intent the bridge sent. */
    ServiceController<PlayerService> play(String url, int restartPos) throws Exception {
        call("streamplay", url, "live", restartPos);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PlayerService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the start, so the test builds the service from the recorded
        // intent and runs onStartCommand itself.
        return Robolectric.buildService(PlayerService.class, started).create().startCommand(0, 1);
    }

    void waitForPage(String call) throws InterruptedException {
        runUntil(() -> lastPageCall().contains(call));
        // Passing the last call as the message shows what the page got if the 10 s wait ran out.
        assertTrue(lastPageCall(), lastPageCall().contains(call));
    }

    @Test
    public void playThenStopTellsThePageAndTheLockScreen() throws Exception {
        ServiceController<PlayerService> service = play(serve("/live.wav", 200, wav(30)) + "/live.wav", 0);
        waitForPage("audioStartSuccess(\"success\")");
        assertTrue(PlayerService.isPlaying);
        assertEquals(RemoteControlClient.PLAYSTATE_PLAYING, (int) lockScreen("mPlaybackState"));

        call("streamstop");
        Application application = RuntimeEnvironment.getApplication();
        assertEquals(PlayerService.class.getName(), shadowOf(application).getNextStoppedService().getComponent().getClassName());
        // Destroying the service runs onDestroy, whose playerstopped broadcast becomes
        // audioStopSuccess.
        service.destroy();
        waitForPage("audioStopSuccess()");
        assertEquals(false, PlayerService.isPlaying);
        assertEquals(RemoteControlClient.PLAYSTATE_STOPPED, (int) lockScreen("mPlaybackState"));
    }

    @Test
    public void endOfAFiniteTrackTellsThePage() throws Exception {
        // A one-second track ends quickly, giving playerended and then audioEndSuccess.
        play(serve("/track.wav", 200, wav(1)) + "/track.wav", 0);
        waitForPage("audioEndSuccess()");
        assertEquals(false, PlayerService.isPlaying);
    }

    @Test
    public void unreachableStreamTellsThePageOfTheError() throws Exception {
        // The server only answers /live.wav, so the player fails on /missing.wav and the page gets
        // audioStartError.
        play(serve("/live.wav", 200, wav(1)) + "/missing.wav", 0);
        waitForPage("audioStartError(\"error\")");
    }

    @Test
    public void restartPositionAndSeekMoveThePlayer() throws Exception {
        // A restart position of 5 makes the player start at or past 5000 ms.
        play(serve("/track.wav", 200, wav(30)) + "/track.wav", 5);
        waitForPage("audioStartSuccess");
        assertTrue(PlayerService.exoPlayer.getCurrentPosition() >= 5000);

        // streamseek takes seconds too: 20 moves the player to 20,000 ms or beyond.
        call("streamseek", 20);
        idle();
        assertTrue(PlayerService.exoPlayer.getCurrentPosition() >= 20000);
    }

    String pressKey(int keyCode) {
        // Loading about:blank first means an ignored key leaves about:blank as the last page call.
        webView.loadUrl("about:blank");
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        return lastPageCall();
    }

    @Test
    public void mediaKeysDriveThePagesPlayAndStop() {
        // With nothing playing, play/pause asks the page to play.
        assertEquals("javascript:streamPlay();", pressKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        // Once isPlaying is true, the headset button, a toggle like play/pause, asks the page to
        // stop.
        PlayerService.isPlaying = true;
        assertEquals("javascript:streamStop();", pressKey(KeyEvent.KEYCODE_HEADSETHOOK));
        assertEquals("javascript:streamStop();", pressKey(KeyEvent.KEYCODE_MEDIA_STOP));
        // Volume keys are not media actions, so the page is not called.
        assertEquals("about:blank", pressKey(KeyEvent.KEYCODE_VOLUME_UP));
    }

    @Test
    public void nowPlayingReachesTheLockScreenWithTheFetchedArt() throws Exception {
        String art = serve("/art.png", 200, android.util.Base64.decode(PNG, 0)) + "/art.png";
        // Arguments are album, artist and art URL; the album lands in the TITLE key.
        call("metadataupdate", "Album", "Artist", art);
        MediaMetadata metadata = lockScreen("mMediaMetadata");
        assertEquals("Artist", metadata.getString(MediaMetadata.METADATA_KEY_ARTIST));
        assertEquals("Album", metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertNotNull(metadata.getBitmap(MediaMetadata.METADATA_KEY_ART));

        // Nothing serves port 1 here, so the text still updates while the art is left empty.
        call("metadataupdate", "Album 2", "Artist 2", "http://127.0.0.1:1/none.png");
        metadata = lockScreen("mMediaMetadata");
        assertEquals("Artist 2", metadata.getString(MediaMetadata.METADATA_KEY_ARTIST));
        assertEquals(null, metadata.getBitmap(MediaMetadata.METADATA_KEY_ART));
    }

    /** A 1×1 PNG. */
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
}

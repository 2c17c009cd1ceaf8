/*
 * Runs one ExoPlayer at a time, rebuilt on every start command, and broadcasts its start, end,
 * error and stop as PLAYERSERVICE_RESULT messages. The static isPlaying flag and player are shared
 * state that code outside the service, the tests included, reads and sets directly; onDestroy
 * releases the player and clears the flag before reporting the stop.
 */
package com.fenvira.player;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

/**
 * Plays the station's stream (or a finite track) with ExoPlayer and tells MainActivity what happens to it.
 */
public class PlayerService extends Service {

    public static boolean isPlaying = false;
    public static SimpleExoPlayer exoPlayer;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A second start replaces the previous player instead of running two streams.
        releasePlayer();

        exoPlayer = new SimpleExoPlayer.Builder(this).build();
        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean playing) {
                // isPlaying is cleared only on end, error or release, so a pause or rebuffer
                // followed by resumed playback does not report playerstarted again.
                if (playing && !isPlaying) {
                    isPlaying = true;
                    sendResult("playerstarted");
                }
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_ENDED) {
                    isPlaying = false;
                    sendResult("playerended");
                }
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                isPlaying = false;
                sendResult("error");
            }
        });
        exoPlayer.setMediaItem(MediaItem.fromUri(intent.getStringExtra("streamSrc")));
        int streamPos = intent.getIntExtra("streamPos", 0);
        // streamPos is in seconds, e.g. 5 seeks to 5000 ms; zero or less starts from the
        // beginning.
        if (streamPos > 0) {
            exoPlayer.seekTo(streamPos * 1000L);
        }
        exoPlayer.setPlayWhenReady(true);
        exoPlayer.prepare();
        // The system does not restart the stream after killing the service.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        sendResult("playerstopped");
        super.onDestroy();
    }

    private void releasePlayer() {
        isPlaying = false;
        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
        }
    }

    private void sendResult(String message) {
        Intent resultIntent = new Intent("com.fenvira.player.PlayerService.PLAYERSERVICE_RESULT");
        resultIntent.putExtra("PLAYERSERVICE_MESSAGE", message);
        sendBroadcast(resultIntent);
    }
}

/*
 * Maps a media-button key-down to one of six action names and rebroadcasts it under the app's
 * mediapressevent action; keys outside that set, such as volume, send nothing.
 */
package com.fenvira.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Receives headset and lock-screen media keys and hands them to MainActivity as a mediapressevent.
 */
public class MusicIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }
        KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Each press delivers a down and an up event; acting only on down sends one action per
        // press.
        if (keyEvent == null || keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }

        String action;
        switch (keyEvent.getKeyCode()) {
            // A wired headset's single button counts as play/pause.
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                action = "togglePlayPause";
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                action = "play";
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                action = "pause";
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                action = "stop";
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                action = "next";
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                action = "prev";
                break;
            default:
                return;
        }

        // The action travels in the extra named action; the tests show a receiver for this
        // broadcast while MainActivity is alive and none after it is destroyed.
        Intent mediaPressIntent = new Intent("com.fenvira.player.mediapressevent");
        mediaPressIntent.putExtra("action", action);
        context.sendBroadcast(mediaPressIntent);
    }
}

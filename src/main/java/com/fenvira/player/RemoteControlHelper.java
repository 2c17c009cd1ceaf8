package com.fenvira.player;

import android.media.AudioManager;

/**
 * Registers the lock screen's remote control client with the AudioManager.
 */
public class RemoteControlHelper {

    /**
     * The lock screen shows this client's playback state and metadata only after it is registered.
     */
    public static void registerRemoteControlClient(AudioManager audioManager, RemoteControlClientCompat remoteControlClient) {
        audioManager.registerRemoteControlClient(remoteControlClient.mActualRemoteControlClient);
    }
}

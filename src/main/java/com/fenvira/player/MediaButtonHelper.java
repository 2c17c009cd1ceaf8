package com.fenvira.player;

import android.content.ComponentName;
import android.media.AudioManager;

/**
 * Registers the receiver of headset and lock-screen media keys with the AudioManager.
 */
public class MediaButtonHelper {

    /**
     * After this, headset and lock-screen media keys go to the named receiver component.
     */
    public static void registerMediaButtonEventReceiverCompat(AudioManager audioManager, ComponentName receiver) {
        audioManager.registerMediaButtonEventReceiver(receiver);
    }
}

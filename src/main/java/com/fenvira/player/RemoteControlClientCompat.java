/*
 * Wraps a RemoteControlClient and its MetadataEditor, passing each call straight through; the
 * editor wrapper returns itself from every put so calls chain, and no edit reaches the client
 * until apply.
 */
package com.fenvira.player;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.media.RemoteControlClient;

/**
 * The lock screen's remote control client, carried out by android.media.RemoteControlClient.
 */
public class RemoteControlClientCompat {

    /**
     * Package-private so RemoteControlHelper can hand the real client to the AudioManager.
     */
    final RemoteControlClient mActualRemoteControlClient;

    public RemoteControlClientCompat(PendingIntent pendingIntent) {
        // The PendingIntent is what the system fires for media button presses aimed at this
        // client.
        mActualRemoteControlClient = new RemoteControlClient(pendingIntent);
    }

    /**
     * startEmpty true discards the metadata already set; false edits on top of it.
     */
    public MetadataEditorCompat editMetadata(boolean startEmpty) {
        return new MetadataEditorCompat(mActualRemoteControlClient.editMetadata(startEmpty));
    }

    public void setPlaybackState(int state) {
        mActualRemoteControlClient.setPlaybackState(state);
    }

    public void setTransportControlFlags(int transportControlFlags) {
        mActualRemoteControlClient.setTransportControlFlags(transportControlFlags);
    }

    public static class MetadataEditorCompat {
        private final RemoteControlClient.MetadataEditor mActualMetadataEditor;

        /**
         * Private, so editMetadata is the only way to get an editor.
         */
        private MetadataEditorCompat(RemoteControlClient.MetadataEditor actualMetadataEditor) {
            mActualMetadataEditor = actualMetadataEditor;
        }

        public MetadataEditorCompat putString(int key, String value) {
            mActualMetadataEditor.putString(key, value);
            return this;
        }

        public MetadataEditorCompat putBitmap(int key, Bitmap bitmap) {
            mActualMetadataEditor.putBitmap(key, bitmap);
            return this;
        }

        public MetadataEditorCompat putLong(int key, long value) {
            mActualMetadataEditor.putLong(key, value);
            return this;
        }

        /**
         * Commits every queued put at once.
         */
        public void apply() {
            mActualMetadataEditor.apply();
        }
    }
}

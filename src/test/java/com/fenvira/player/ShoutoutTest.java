/*
 * Exercises the activity's shout-out feature: recording to a fixed file on external storage,
 * playing that file back, asking for storage and microphone permission at runtime, and uploading
 * the file as a multipart form. Every test uses the path from recording(). The upload tests first
 * write bytes there with recorded(), then inspect the request body the local server received and
 * check whether the file still exists.
 */
package com.fenvira.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ShoutoutTest extends AppTestBase {
    /**
     * The permission test compares the requested array against this one exactly, so storage must
     * stay ahead of audio.
     */
    static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};

    File recording() {
        return new File(Environment.getExternalStorageDirectory(), "Shoutout/shoutout.m4a");
    }

    /**
     * Reads the activity's private mRecorder by reflection. The recorder must be writing to
     * recording() and be in the recording state, so it has been started and not yet stopped.
     */
    void assertRecording() {
        MediaRecorder recorder = ReflectionHelpers.getField(activity, "mRecorder");
        assertEquals(recording().getAbsolutePath(), shadowOf(recorder).getOutputPath());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
    }

    @Test
    public void recordsThenPlaysTheShoutoutBack() throws Exception {
        // With both permissions granted up front, the start call records at once instead of
        // prompting.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        call("startrecordaudio");
        assertRecording();
        call("stoprecordaudio");

        // The shadow player can only load a path that has registered media info. Here that is a
        // 3000 ms duration with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording().getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        call("startplaylocalfile");
        // The player is read after playback starts, and the same object is checked again after
        // stop.
        MediaPlayer player = ReflectionHelpers.getField(activity, "mPlayer");
        assertTrue(player.isPlaying());
        call("stopplaylocalfile");
        assertFalse(player.isPlaying());
    }

    @Test
    public void asksForBothPermissionsAndRecordsOnlyOnceBothAreGranted() throws Exception {
        // Nothing is granted yet, so starting must request both permissions rather than record.
        call("startrecordaudio");
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);

        int denied = PackageManager.PERMISSION_DENIED;
        // Denying just one of the two permissions is enough to get the Notice dialog instead of a
        // recording.
        activity.onRequestPermissionsResult(request.requestCode, PERMISSIONS, new int[]{denied, PackageManager.PERMISSION_GRANTED});
        assertEquals("Notice", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // Also grants in the shadow application, so any permission check the activity makes agrees
        // with the all-granted result below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        int granted = PackageManager.PERMISSION_GRANTED;
        activity.onRequestPermissionsResult(request.requestCode, PERMISSIONS, new int[]{granted, granted});
        assertRecording();
    }

    /**
     * Creates the Shoutout folder and writes the nine bytes of "m4a bytes", so the upload has a
     * file without recording one.
     */
    File recorded() throws Exception {
        recording().getParentFile().mkdirs();
        Files.write(recording().toPath(), "m4a bytes".getBytes(StandardCharsets.UTF_8));
        return recording();
    }

    @Test
    public void uploadSendsTheFieldsAndTheFileThenDeletesIt() throws Exception {
        File file = recorded();
        call("audioupload", serve("/uploads", 200, "ok".getBytes()) + "/uploads", "FNVR", "session-1", "Ann");

        String body = new String(received, StandardCharsets.UTF_8);
        // In a multipart body each value sits after a blank line (CRLF CRLF) and before a CRLF, so
        // each check brackets the value with those separators.
        assertTrue(body, body.contains("name=\"stationCallsign\"") && body.contains("\r\n\r\nFNVR\r\n"));
        assertTrue(body, body.contains("name=\"playSessionId\"") && body.contains("\r\n\r\nsession-1\r\n"));
        assertTrue(body, body.contains("name=\"senderName\"") && body.contains("\r\n\r\nAnn\r\n"));
        assertTrue(body, body.contains("name=\"file\"; filename=\"shoutout.m4a\"") && body.contains("\r\n\r\nm4a bytes\r\n"));
        assertFalse(file.exists());
    }

    @Test
    public void failedUploadKeepsTheFile() throws Exception {
        File file = recorded();
        call("audioupload", serve("/uploads", 500, "broken".getBytes()) + "/uploads", "FNVR", "session-1", "Ann");
        // A non-empty body shows the request was sent, so the file survives because of the 500
        // status and not because nothing was sent.
        assertTrue(received.length > 0);
        assertTrue(file.exists());
    }
}

/*
 * Drives the voice-message recording screen in Robolectric as a user would. The @Before hook feeds
 * the shadow microphone a tone paced in real time and counts every byte any AudioTrack plays. Each
 * test then opens the screen through open(), which answers the audio permission request, and steps
 * it with tap, drag and recordFor. Those helpers run the main looper after each input, so changes
 * the screen posts are visible to the next assertion. Expected byte counts for the .pcm file and
 * the upload are derived from the measured take length, and ServerRule's await and received
 * observe the upload.
 */
package com.sollavo.v2.activities;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static com.sollavo.v2.activities.StartTest.visibleTexts;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PageModel;
import com.sollavo.testing.ServerRule;
import com.sollavo.v2.common.PreferenceSettings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RecordVoiceActivityTest {
    @Rule
    public final ServerRule server = new ServerRule();
    /**
     * Running total of bytes written to AudioTracks, kept in a one-element array so the listener
     * lambda can add to it; JUnit makes a new instance per test, so it starts at zero each time.
     */
    private final long[] previewed = new long[1];
    /**
     * The last AudioTrack that received data, read later to see when the preview has released it.
     */
    private AudioTrack preview;

    /**
     * The microphone hears a 440 Hz tone (44.1 kHz mono 16-bit), delivered at its own pace.
     */
    @Before
    public void supplyAudio() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Sample index kept across reads, so the sine wave continues without a jump from one
            // buffer to the next.
            long sample;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                // Writes whole two-byte samples, low byte first (little-endian 16-bit PCM),
                // advancing the sample index once per pair.
                for (int i = offset; i + 1 < offset + size; i += 2, sample++) {
                    // An amplitude of 8000 stays well inside the 16-bit range of -32768 to 32767.
                    short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 44100));
                    data[i] = (byte) value;
                    data[i + 1] = (byte) (value >> 8);
                }
                try {
                    // Sleeps as long as the bytes would take to record: 88200 bytes per second is
                    // 44100 samples of 2 bytes, so a 4410-byte read waits 50 ms; this ties the
                    // file length to real time, which recordFor relies on.
                    Thread.sleep(size * 1000L / 88200);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        // The screen's MediaPlayer opens each written WAV; the preview's AudioTrack is counted.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            previewed[0] += data.length;
            preview = track;
        });
    }

    @Test
    public void aTakeTrimmedAtBothEndsIsSentWithTheMessage() throws Exception {
        ActivityController<TabsBaseActivity> home = Robolectric.buildActivity(TabsBaseActivity.class).setup();
        server.await(() -> SollavoDataStore.getInstance().getClientFeatures() != null);
        home.get().pushDrawerItemByType(PageModel.Type.RECORD); // what the drawer's Record row calls
        // The Record row started the screen from the home; that intent is popped from the home and
        // used to build the screen.
        ActivityController<RecordVoiceActivity> controller = open(shadowOf(home.get()).getNextStartedActivity(), PERMISSION_GRANTED);
        RecordVoiceActivity record = controller.get();
        assertEquals("Talk to the studio", record.getSupportActionBar().getTitle());

        tap(record, R.id.record_button_container);
        recordFor(2);
        tap(record, R.id.record_button_container);
        // The second tap on the record button pauses the take: the timer shows two seconds and the
        // screen offers to resume.
        assertTrue(visibleTexts(record).containsAll(asList("00:02", "Tap to resume")));
        long taken = new File(record.outputFile + ".pcm").length();
        // At least one second of audio (88200 bytes) reached the .pcm file; the exact length
        // depends on thread timing, so later sizes are derived from taken rather than fixed.
        assertTrue(taken >= 88200);

        tap(record, R.id.cut_record);
        float quarter = record.visualizerView.getWidth() / 4f;
        drag(record, R.id.left_cuter, quarter);
        // Expects the cut to drop an eighth of the take at each end, rounded: a 176400-byte take
        // keeps 176400 - 2 * 22050 = 132300 bytes.
        long kept = taken - 2 * Math.round(taken / 8f);
        tap(record, R.id.play_edited);
        // The preview starts on an even sample: a sample later than the cut at most.
        server.await(() -> kept - previewed[0] <= 2 && kept >= previewed[0]);
        // A released AudioTrack reports STATE_UNINITIALIZED, so this waits until the preview has
        // finished with its track.
        server.await(() -> preview.getState() == AudioTrack.STATE_UNINITIALIZED);

        // A second cut without moving the markers keeps all that the first kept.
        drag(record, R.id.right_cuter, -quarter);
        // Expected size once the right marker has moved in by a quarter: the kept part loses taken
        // minus three quarters of the take rounded down to an even byte count; with taken = 176400
        // that is 132300 - 176400 + 132300 = 88200 bytes, one second.
        long sent = kept - taken + (taken - Math.round(taken / 4f)) / 2 * 2;
        tap(record, R.id.button_send_record);
        tap(record, R.id.cut_record);
        tap(record, R.id.button_send_record);
        tap(record, R.id.button_send_record);
        ((EditText) record.findViewById(R.id.message_to_send)).setText("Hello from the kitchen");
        // The counter shows the message's 22 characters against a limit of 50.
        assertTrue(visibleTexts(record).contains("22 / 50"));
        tap(record, R.id.send_button_container);
        server.await(() -> "Your message was sent. Thank you!".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject upload = server.received("upload").getJSONObject(0);
        assertEquals("Hello from the kitchen", upload.getString("message"));
        // The upload is a WAV file: the standard 44-byte header plus the trimmed samples.
        assertEquals(44 + sent, upload.getLong("bytes"));
        // Duration is the sample bytes over 88200 bytes per second, so 88200 bytes gives 1.0 s.
        assertEquals(sent / 88200.0, upload.getDouble("seconds"), 1e-6);

        // Two seconds after sending, the screen is back to its start prompt.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(visibleTexts(record).contains("Tap to start recording"));
        controller.pause().stop().destroy();
        home.pause().stop().destroy();
    }

    @Test
    public void aResumedTakeStopsAfter31SecondsAndIsSentOnRetry() throws Exception {
        ActivityController<RecordVoiceActivity> controller = open(new Intent(RuntimeEnvironment.getApplication(), RecordVoiceActivity.class), PERMISSION_GRANTED);
        RecordVoiceActivity record = controller.get();
        // Reads the sampler's private AudioRecord by reflection to watch the microphone across
        // lifecycle changes.
        AudioRecord mic = ReflectionHelpers.getField(record.recordingSampler, "audioRecord");
        controller.pause().stop(); // before a take
        // Stopping the screen stops the microphone even with no take in progress, and restarting
        // it puts the microphone back into recording.
        assertEquals(AudioRecord.RECORDSTATE_STOPPED, mic.getRecordingState());
        assertTrue(visibleTexts(record).contains("Tap to start recording"));
        controller.restart().resume();
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, mic.getRecordingState());
        tap(record, R.id.record_button_container);
        recordFor(1);
        tap(record, R.id.record_button_container);
        long first = new File(record.outputFile + ".pcm").length();

        tap(record, R.id.record_button_container);
        // Half a second of real audio is appended while the looper's clock jumps 32 seconds; the
        // screen times the take on that clock, so it stops at 31 seconds although far less audio
        // was written.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper(32, TimeUnit.SECONDS);
        assertTrue(visibleTexts(record).toString(), visibleTexts(record).containsAll(asList("00:31", "Tap to resume")));
        assertTrue(new File(record.outputFile + ".pcm").length() > first);

        tap(record, R.id.play_recorded);
        // Keeps the player the screen started, to check it after the screen is destroyed.
        MediaPlayer player = record.mediaPlayer;
        tap(record, R.id.button_send_record);
        String url = PreferenceSettings.getInstance().getServerUrl();
        // Points the server URL at a loopback port where the send can't connect, so the first send
        // fails and the send button stays shown; the saved URL is put back before the retry.
        PreferenceSettings.getInstance().setServerUrl("http://127.0.0.1:1/");
        tap(record, R.id.send_button_container);
        server.await(() -> "Your message could not be sent. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(record.findViewById(R.id.sender_button).isShown());
        PreferenceSettings.getInstance().setServerUrl(url);
        tap(record, R.id.send_button_container);
        server.await(() -> "Your message was sent. Thank you!".equals(ShadowToast.getTextOfLatestToast()));
        controller.pause().stop().destroy(); // while the take plays, before the new take starts
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Destroying the screen released its player (END state) and cleared the field.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertNull(record.mediaPlayer);
    }

    @Test
    public void aDeniedPermissionDisablesRecordingAndIsAskedAgainAfterTheExplanation() {
        ActivityController<RecordVoiceActivity> controller = open(new Intent(RuntimeEnvironment.getApplication(), RecordVoiceActivity.class), PERMISSION_DENIED);
        // With the permission denied, the record button is disabled.
        assertFalse(controller.get().findViewById(R.id.record_button_container).isEnabled());
        // The denied request is kept so a later request can be told apart by identity.
        Object denied = shadowOf(controller.get()).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        controller.pause().stop().restart().resume();
        // Restarting with a rationale due shows an explanation dialog; button1 is its positive
        // button.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        ShadowLooper.idleMainLooper();
        assertNotSame(denied, shadowOf(controller.get()).getLastRequestedPermission());
        controller.pause().stop().destroy();
    }

    /**
     * Starts the screen and answers its permission request for the user.
     */
    private static ActivityController<RecordVoiceActivity> open(Intent intent, int answer) {
        ActivityController<RecordVoiceActivity> controller = Robolectric.buildActivity(RecordVoiceActivity.class, intent).setup();
        // The shadow only records the permission request, so it is read back and the same answer
        // for every permission asked is passed to the screen's callback here.
        ShadowActivity.PermissionsRequest asked = shadowOf(controller.get()).getLastRequestedPermission();
        assertTrue(asList(asked.requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));
        int[] answers = new int[asked.requestedPermissions.length];
        Arrays.fill(answers, answer);
        controller.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, answers);
        return controller;
    }

    private static void drag(RecordVoiceActivity record, int id, float by) {
        View marker = record.findViewById(id);
        long time = SystemClock.uptimeMillis();
        // Touches the marker at x = 1, moves by the given pixels and lifts, all with one
        // timestamp; coordinates are in the marker's own frame.
        marker.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1, 10, 0));
        marker.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 1 + by, 10, 0));
        marker.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 1 + by, 10, 0));
    }

    private static void tap(RecordVoiceActivity record, int id) {
        record.findViewById(id).performClick();
        // Runs the tasks the click posted to the main looper, so the screen's response is in place
        // before the next step.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Lets the recorder run for that many seconds, on the screen's clock and in real time.
     */
    private static void recordFor(int seconds) throws InterruptedException {
        // Ten steps per second, each sleeping 100 ms of real time for the paced microphone and
        // advancing the main looper 100 ms for the screen's timer; recordFor(2) runs 20 steps and
        // the timer shows 00:02.
        for (int i = 0; i < seconds * 10; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }
}

/*
 * Records a voice message through a RecordingSampler, then lets the user play it back, trim it
 * between two draggable markers and upload it with a short text message. One RecordState field
 * decides what the record button and the shared delete and next buttons do. A single Handler runs
 * both the recording clock, which pauses a take on its own after about half a minute, and the
 * playback position display. Each take uses one base path in the public Music folder, with the
 * suffixes .pcm, _temp.pcm, .wav and .temp for the raw audio, the trimmed raw audio, the file
 * given to MediaPlayer and the uploader, and a scratch copy. Marker positions in pixels are turned
 * into offsets in the raw data, both to preview the cut through an AudioTrack on a background
 * thread and to write it to disk.
 */
package com.sollavo.v2.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Process;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.requests.RecordedFilesUploader;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.view.visualizer.AmplitudeSelector;
import com.sollavo.v2.view.visualizer.EditMarkerView;
import com.sollavo.v2.view.visualizer.RecordingSampler;
import com.sollavo.v2.view.visualizer.VisualizerView;
import com.bralevio.v2.rc.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RecordVoiceActivity extends TrackableActivity implements AudioManager.OnAudioFocusChangeListener, View.OnClickListener, EditMarkerView.EditMarkerListener,
        RecordingSampler.CalculateVolumeListener {

    /**
     * Created lazily by getPlayer and set back to null by releasePlayer, so code that calls
     * getPlayer() after a release gets a new, unprepared player.
     */
    MediaPlayer mediaPlayer;
    ImageView recordIcon, playRecordButton, editRecordButton, playEditedButton;
    TextView recordTime, hintText, charactersCounter;
    EditText message;
    Button buttonNext, buttonDelete;
    /**
     * Created in initControls on the UI thread. It runs the recording clock, the playback position
     * updates and the delayed restart after an upload, and onDestroy clears all three at once.
     */
    Handler timeTicker;
    Runnable ticker;
    VisualizerView visualizerView;
    LinearLayout buttonsContainer;
    RecordingSampler recordingSampler;
    View recordingSenderContainer;
    RelativeLayout senderButton, recordButton, recordScreenContainer;
    EditMarkerView leftSideCuter, rightSideCuter;
    AmplitudeSelector leftSelector;
    /**
     * Counts whole seconds of recording across pauses and resumes. It is reset to 0 only when a
     * new take starts from INITIAL.
     */
    long startRecordTime;
    /**
     * Checked by the record button, the play button, the delete and next buttons and onStop to
     * pick what to do. Most transitions go through onClick or displayRecordedAmplitude.
     */
    RecordState recordState = RecordState.INITIAL;
    private static final int PERMISSION_REQUEST_CODE = 111222;
    /**
     * Base path without an extension. Every file of the current take is this string plus a suffix,
     * and restartRecording replaces it with a new timestamped path.
     */
    String outputFile;
    /**
     * Checked only by the recording clock. Once it is true, the next tick neither counts nor
     * schedules another tick, even if removeCallbacks missed the pending one.
     */
    boolean shouldStopTimer = false;
    /**
     * Keeps the playback ticker running. It is cleared on completion or on a stop tap, and the
     * ticker then ends at its next tick.
     */
    private boolean isPlayingRecord = false;
    /**
     * Written on the UI thread and read by the background thread in playEditedFile between blocks.
     * Setting it to false ends the preview after the current block.
     */
    private boolean isPlayingCut = false;
    /**
     * False only for the prepare that follows an applied cut, so the player then shows the new
     * duration without starting.
     */
    private boolean autoPlay = true;
    public static final String TAG = "VoiceRecorder";


    /**
     * Record taps move INITIAL to RECORDING and switch between RECORDING and PAUSED. Playback runs
     * in PLAYING and returns to PAUSED. The cut button sets EDITING, and applying or cancelling
     * returns to PAUSED. Deleting a take or a finished upload returns to INITIAL.
     */
    private enum RecordState {
        INITIAL, RECORDING, PLAYING, PAUSED, EDITING
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_record_voice);
        initControls();

        // Sets the same values as the field initializers, so a recreated activity starts with no
        // take in progress.
        recordState = RecordState.INITIAL;
        isPlayingRecord = false;
        isPlayingCut = false;
        autoPlay = true;
        shouldStopTimer = false;

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Below Android M, permissions are granted at install time, so the sampler is created at
        // once. From M on, it is created here only if all three permissions are already held;
        // otherwise onRequestPermissionsResult creates it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (askForPermission()) {
                initVoiceListener();
            }
        } else {
            initVoiceListener();
        }
        // The sampler that onStop stopped before a take listens again.
        if (recordingSampler != null && recordState == RecordState.INITIAL) {
            recordingSampler.startRecording();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();


    }

    /**
     * Leaving the screen while recording pauses the take and releases audio focus; before a take,
     * the sampler stops listening and the screen stays as it is. The timer is not stopped while
     * PLAYING, but shouldStopTimer is still set. The player is released only when the activity is
     * really finishing, so returning from the background can still use it.
     */
    @Override
    protected void onStop() {
        super.onStop();

        Log.d(TAG, "RecordVoiceActivity on Stop called. Record state is " + recordState);

        if (recordingSampler != null) {
            if(recordState == RecordState.RECORDING){
                Log.d(TAG, "In RECORDING state. Pause recording");
                pauseRecording();
            } else if(recordState == RecordState.INITIAL){
                recordingSampler.stopRecording();
            }
            Log.d(TAG, "Abandon audio focus");
            abandonAudioFocus();
            Log.d(TAG, "Abandon audio focus- SUCCESS");
            shouldStopTimer = true;
            if(recordState != RecordState.PLAYING) {
                if(ticker != null) {
                    Log.d(TAG, "Remove timer's callback");
                    timeTicker.removeCallbacks(ticker);
                }
            }
            // Builds the waveform and a .wav file from what was captured so far, and leaves the
            // state at PAUSED. Before a take there is nothing to show.
            if(recordState != RecordState.INITIAL) {
                Log.d(TAG, "Display amplitude");
                displayRecordedAmplitude(false);
                Log.d(TAG, "Display amplitude - SUCCESS");
            }
            // Only a finishing activity drops its player here. A stop caused by going to the
            // background keeps it so the take can still be played on return.
            if(isFinishing()){
                Log.d(TAG, "activity is finishing. Clear all objects.");
                releasePlayer();
            }
        }

    }

    /**
     * The clock's ticks and a pending restart after an upload are dropped, and a player still
     * held (as when the screen is destroyed without finishing) is released. The recorded files
     * are deleted only if a sampler was created, since outputFile is set in the same place.
     */
    @Override
    protected void onDestroy() {
        // Passing null removes every pending Runnable and message, including the clock ticker and
        // the 2-second restart posted after a successful upload.
        timeTicker.removeCallbacksAndMessages(null);
        if (mediaPlayer != null) {
            releasePlayer();
        }
        if (recordingSampler != null) {
            recordingSampler.release();
            removeAllRecordedFiles();
        }
        recordingSampler = null;
        super.onDestroy();
    }

    /**
     * Returns true only when all three permissions are already held. A missing permission with no
     * rationale pending is requested, and the result arrives in onRequestPermissionsResult. If any
     * missing permission wants a rationale, a dialog is shown first, and its OK button disables
     * recording and requests all three; the result enables it again on a full grant.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean askForPermission() {

        boolean granted = true;

        List<String> permissionsList = new ArrayList<>();

        boolean shouldShowRationale = false;

        if (!checkWriteExternalPermission()) {
            if (!showWriteExternalRationale()) {
                permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            } else {
                shouldShowRationale = true;
            }
        }

        if (!checkReadExternalPermission()) {
            if (!showReadExternalRationale()) {
                permissionsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            } else {
                shouldShowRationale = true;
            }
        }

        if (!checkRecordAudioPermission()) {
            if (!showRecordAudioRationale()) {
                permissionsList.add(Manifest.permission.RECORD_AUDIO);
            } else {
                shouldShowRationale = true;
            }
        }

        // Whenever any rationale is pending, the permissions that could be asked directly are
        // requested with the others after the dialog.
        if (permissionsList.size() > 0 && !shouldShowRationale) {
            String[] permissions = new String[permissionsList.size()];
            int i = 0;
            for (String p : permissionsList) {
                permissions[i] = p;
                i++;
            }
            // onStart calls this method only on M or later, so this check always passes when
            // reached from there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                granted = false;
                requestPermissions(permissions, PERMISSION_REQUEST_CODE);
            }
        } else if (shouldShowRationale) {
            granted = false;

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            String title = LocaleUtils.getInstance().getString(R.string.not_all_permissions_granted_title);
            String message = LocaleUtils.getInstance().getString(R.string.not_all_permissions_granted_message);

            dialogBuilder.setTitle(title);
            dialogBuilder.setMessage(message);

            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Disabled before the request so the user cannot tap record while the
                            // system dialog is open. Only a full grant in
                            // onRequestPermissionsResult enables it again.
                            recordButton.setEnabled(false);
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO},
                                    PERMISSION_REQUEST_CODE);
                            break;
                    }
                    dialog.dismiss();
                }
            };

            dialogBuilder.setPositiveButton("Ok", clickListener);

            dialogBuilder.show();
        }

        return granted;
    }

    private boolean checkWriteExternalPermission() {
        return ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    private boolean checkReadExternalPermission() {
        return ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    private boolean checkRecordAudioPermission() {
        return ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }


    @TargetApi(Build.VERSION_CODES.M)
    private boolean showWriteExternalRationale() {
        return ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean showReadExternalRationale() {
        return ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean showRecordAudioRationale() {
        return ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // An empty result array is handled like a denial, so the record button stays
                // disabled.
                if(grantResults.length > 0) {
                    boolean granted = true;
                    for (int result : grantResults) {
                        if (!(result == PackageManager.PERMISSION_GRANTED)) {
                            granted = false;
                            break;
                        }
                    }
                    if(granted) {
                        // Safe to call again, since initVoiceListener does nothing once a sampler
                        // exists.
                        initVoiceListener();
                        recordButton.setEnabled(true);
                    } else {
                        recordButton.setEnabled(false);
                    }
                } else{
                    recordButton.setEnabled(false);
                }

                break;
        }
    }

    private void initControls() {
        recordIcon = findViewById(R.id.record_button);
        recordTime = findViewById(R.id.record_header_time);
        // Handler() with no arguments binds to the current thread's Looper. Since initControls
        // runs from onCreate, that is the UI thread, so posted Runnables may touch views.
        timeTicker = new Handler();
        hintText = findViewById(R.id.start_record_info);
        visualizerView = findViewById(R.id.visualizer);
        buttonsContainer = findViewById(R.id.buttons_container);
        buttonDelete = findViewById(R.id.button_delete_record);
        buttonDelete.setOnClickListener(this);
        buttonNext = findViewById(R.id.button_send_record);
        buttonNext.setOnClickListener(this);
        recordButton = findViewById(R.id.record_button_container);
        recordButton.setOnClickListener(this);
        senderButton = findViewById(R.id.send_button_container);
        senderButton.setOnClickListener(this);
        message = findViewById(R.id.message_to_send);
        charactersCounter = findViewById(R.id.characters_counter);
        playRecordButton = findViewById(R.id.play_recorded);
        playRecordButton.setOnClickListener(this);
        playEditedButton = findViewById(R.id.play_edited);
        playEditedButton.setOnClickListener(this);
        editRecordButton = findViewById(R.id.cut_record);
        editRecordButton.setOnClickListener(this);

        recordScreenContainer = findViewById(R.id.record_screen_container);
        recordingSenderContainer = findViewById(R.id.recording_sender);

        leftSideCuter = findViewById(R.id.left_cuter);
        // The activity is passed as the listener of both markers. Their drags arrive in
        // markerTouchStart and markerTouchMove below.
        leftSideCuter.setOnTouchListener(this);
        rightSideCuter = findViewById(R.id.right_cuter);
        rightSideCuter.setOnTouchListener(this);
        leftSelector = findViewById(R.id.left_selector);

        setLocalization();

    }

    private void initVoiceListener() {
        // Creates the sampler only once per activity instance. Later calls from onStart or a
        // permission result do nothing.
        if (recordingSampler == null) {
            // The path is chosen before the sampler exists, so outputFile is set exactly when a
            // sampler was created. onDestroy relies on this when it removes the files.
            outputFile = generatePath();
            recordingSampler = new RecordingSampler();
            if(recordingSampler.isInitialized()) {
                recordingSampler.setVolumeListener(this);
                // The sampler is asked to sample every 100, and it draws into visualizerView
                // through link. onCalculateVolume is also registered, but it ignores its value.
                recordingSampler.setSamplingInterval(100);
                recordingSampler.link(visualizerView);
                recordingSampler.setPath(outputFile);
                try {
                    recordingSampler.initFile();
                } catch (Exception e) {
                    // A failure in initFile is only printed. The sampler still starts, and later
                    // file reads may fail with their own caught exceptions.
                    e.printStackTrace();
                }
                // The sampler is started only before a take. This keeps the visualizer live while
                // waiting for the first tap, and startRecording later only flips
                // setIsRecording(true).
                if(recordState == RecordState.INITIAL) {
                    recordingSampler.startRecording();
                }
            } else{
                Log.e(TAG, "Cannot start recording. Audio recorder isn't initialized");
                Toast.makeText(this, LocaleUtils.getInstance().getString(R.string.shoutout_not_available), Toast.LENGTH_LONG).show();
                // Without a working audio recorder, the screen closes after a toast.
                // recordingSampler stays set, so onDestroy still releases it and deletes the
                // take's files.
                finish();
            }
        }
    }

    private void setLocalization() {
        String caption = LocaleUtils.getInstance().getString(R.string.caption_tap_to_start);
        hintText.setText(caption);
    }

    /**
     * With autoPlay, playback starts, the 200 ms ticker begins and the button shows pause. In
     * every case the position line is refreshed once, so after an applied cut it reads 00:00 /
     * duration.
     */
    MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            if(autoPlay) {
                recordState = RecordState.PLAYING;
                isPlayingRecord = true;
                startTimer(false, 200);
                getPlayer().start();
                setPlayRecordButtonIcon(playRecordButton, R.drawable.pause_tool);
            }
            playerPositionUpdater();
        }
    };

    /**
     * Clearing isPlayingRecord here also ends the 200 ms position ticker at its next run.
     */
    MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            recordState = RecordState.PAUSED;
            setPlayRecordButtonIcon(playRecordButton, R.drawable.play_tool);
            isPlayingRecord = false;
        }
    };

    /**
     * Never returns null. It creates the player on demand, with a partial wake lock so the CPU
     * stays awake while audio plays.
     */
    private MediaPlayer getPlayer(){
        if(mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        }
        return mediaPlayer;
    }

    /**
     * Volume callbacks from the sampler are ignored. The waveform is drawn through the linked
     * VisualizerView instead.
     */
    @Override
    public void onCalculateVolume(int vol) {
    }



    /**
     * A new Runnable replaces ticker on each call, so removeCallbacks(ticker) cancels only the
     * latest clock. In recording mode it reschedules itself every 1000 ms. In playback mode it
     * reschedules every delay ms while isPlayingRecord is true.
     */
    private void startTimer(final boolean isRecording, final int delay) {
        ticker = new Runnable() {
            @Override
            public void run() {
                if (isRecording) {
                    // The record button is clicked from here once the count passes 30. Starting at
                    // 0, ticks 1 to 31 count up and show 00:31, and the 32nd tick, about 32 s in,
                    // runs the RECORDING branch of onClick, which pauses the take. The count
                    // carries over resumes, so a resumed take pauses at the next tick.
                    if(startRecordTime > 30){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                recordButton.callOnClick();
                            }
                        });
                    } else {
                        if(!shouldStopTimer){
                            startRecordTime++;

                            // The "00:" minute part is a fixed string; only the seconds come from
                            // the Date. This works because the limit above keeps the count under
                            // 60. For example, 7 seconds, or 7000 ms, shows 00:07.
                            recordTime.setText(new SimpleDateFormat("00:ss", Locale.getDefault())
                                    .format(new Date(startRecordTime*1000)));

                            timeTicker.postDelayed(this, 1000);
                        }
                    }
                } else {
                    // In playback mode the ticker stops rescheduling once isPlayingRecord is
                    // cleared by completion or a stop tap.
                    if (isPlayingRecord) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                playerPositionUpdater();
                            }
                        });
                        timeTicker.postDelayed(this, delay);
                    }
                }
            }
        };
        timeTicker.postDelayed(ticker, delay);
    }

    /**
     * Both values are whole seconds from the player's millisecond values. The format only pads for
     * values below 10, and a short duration pads both numbers. For example, position 3 with
     * duration 7 gives 00:03 / 00:07, position 4 of 25 gives 00:04 / 00:25, and 12 of 25 gives
     * 00:12 / 00:25.
     */
    private void playerPositionUpdater() {
        if(getPlayer() != null){
            String format = "00:%1$d / 00:%2$d";
            int currPos = getPlayer().getCurrentPosition()/1000;
            int duration = Math.round(getPlayer().getDuration()/1000);
            if(duration < 10) {
                format = "00:0%1$d / 00:0%2$d";
            } else if (currPos < 10) {
                format = "00:0%1$d / 00:%2$d";
            }
            recordTime.setText(String.format(Locale.getDefault(),format, currPos, duration));
        }
    }

    /**
     * Builds Music/<package name>/<current millis> in public external storage, creating the folder
     * if needed. The result has no extension; callers add .pcm, .wav, _temp.pcm or .temp.
     */
    private String generatePath() {
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
        File dir = new File(path + "/" + getPackageName());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath() + "/" + System.currentTimeMillis();
    }

    /**
     * MULTIPLY tints the drawable in place and returns the same object. With white the colours
     * stay unchanged, which is how setMicIconFilter(false) shows the plain icon.
     */
    public Drawable getDrawableInColor(Drawable mDrawable, int mColor) {
        mDrawable.setColorFilter(new PorterDuffColorFilter(mColor, PorterDuff.Mode.MULTIPLY));
        return mDrawable;
    }

    /**
     * The accent colour marks an active take, and white shows the idle microphone.
     */
    private void setMicIconFilter(boolean isRecording) {
        int filterColor;
        if(isRecording){
            filterColor = ContextCompat.getColor(this, R.color.accentDark);
        } else {
            filterColor = Color.WHITE;
        }
        Drawable defaultDrawable = ContextCompat.getDrawable(this, R.drawable.ic_mic);
        Drawable mDrawable = getDrawableInColor(defaultDrawable, filterColor);
        recordIcon.setImageDrawable(mDrawable);
    }

    /**
     * One visibility value is applied to the action buttons, the play button and the cut button
     * together. They are hidden while recording or before a take, and shown once a take is paused.
     */
    private void setControlsVisibility(String caption,int visibility){
        hintText.setText(caption);
        buttonsContainer.setVisibility(visibility);
        playRecordButton.setVisibility(visibility);
        editRecordButton.setVisibility(visibility);
    }

    /**
     * Marker positions in view pixels. xLeftStop and xRightStop, the markers' x positions, are also
     * read by the play and cut offset calculations; the selection runs from the left marker's x to
     * the right marker's right edge.
     */
    float xLeftDelta, xRightDelta, xLeftStart, xLeftStop, xRightStart, xRightStop;

    /**
     * Stores how far the touch point is from the marker's x, so the marker moves with the finger
     * and does not jump to it. It also reads the other marker's current x for the limits used in
     * markerTouchMove.
     */
    @Override
    public void markerTouchStart(EditMarkerView sender, float x) {
        if(sender == leftSideCuter){
            xLeftStart = sender.getX();
            xLeftDelta = xLeftStart - x;
            xRightStop = rightSideCuter.getX();
        } else {
            xRightStart = sender.getX();
            xRightDelta = xRightStart - x;
            xLeftStop = leftSideCuter.getX();
        }
    }

    /**
     * Each marker is kept at least one marker width from the other. The left marker never goes
     * below 0, and the right one never passes the visualizer's right edge minus its width.
     */
    @Override
    public void markerTouchMove(EditMarkerView sender, float x) {
        if(sender == leftSideCuter){
            // For example, a left marker at 100 grabbed at 110 has delta -10, so dragging to 150
            // puts it at 140.
            xLeftStop = xLeftDelta + x;
            if(xLeftStop<0) xLeftStop=0;
            if(xLeftStop>xRightStop - rightSideCuter.getWidth())
                xLeftStop = xRightStop - rightSideCuter.getWidth();
            sender.setX(xLeftStop);
            leftSelector.setDrawRect(xLeftStop, 1);
            visualizerView.setLeftOffset((int)xLeftStop);
        } else {
            // A position below the left marker plus one width is raised, and one past the
            // visualizer's right edge minus this marker's width is lowered.
            xRightStop = xRightDelta + x;
            if(xRightStop<xLeftStop + leftSideCuter.getWidth())
                xRightStop = xLeftStop + leftSideCuter.getWidth();
            if(xRightStop > visualizerView.getRight() - rightSideCuter.getWidth())
                xRightStop = visualizerView.getRight() - rightSideCuter.getWidth();
            sender.setX(xRightStop);
            // The selection's shade starts at the right marker's right edge.
            leftSelector.setDrawRect(xRightStop + rightSideCuter.getWidth(), 2);
            visualizerView.setRightOffset((int)xRightStop + rightSideCuter.getWidth());
        }
    }

    @Override
    public void markerTouchEnd(EditMarkerView sender) {
    }

    /**
     * Returns the start as a count of 2-byte units, not bytes. When the left marker has not moved,
     * xLeftStop is 0 and the result is 0. For example, xLeftStop 270 on a 1080-pixel view gives 25
     * percent, and 96000 bytes give 24000 bytes, or 12000 units.
     */
    private int calculateStartPlayPosition(int dataLength){
        int result = 0;
        if(xLeftStop > 0){
            float percentage = ((xLeftStop*100)/visualizerView.getWidth());
            result = Math.round(((dataLength * percentage)/100)/2);
        }
        return result;
    }

    /**
     * Returns the stop as a count of 2-byte units, or 0 for no end limit. The unselected width to
     * the right becomes a percentage, which is cut to a whole number before it is used. For
     * example, width 1080, xRightStop 780 and a 30-pixel marker leave 270 pixels, which is 25
     * percent. Of 96000 bytes, that makes 24000 unselected bytes and a stop at 72000 bytes, or
     * 36000 units. A gap under 1 percent, or a marker not yet moved, gives 0, so playing or
     * cutting runs to the end.
     */
    private int calculateStopPlayPosition(int dataLength){
        int result = 0;
        if(xRightStop > 0){
            int restWidth = visualizerView.getWidth() - (((int)xRightStop) + rightSideCuter.getWidth());
            float percentage = (restWidth*100)/visualizerView.getWidth();
            int rightOffset = Math.round((dataLength * percentage)/100f);
            if(rightOffset > 0) result = (dataLength - rightOffset)/2;
        }
        return result;
    }


    private void setPlayRecordButtonIcon(ImageView button, int resId) {
        button.setImageDrawable(ContextCompat.getDrawable(this, resId));
    }

    /**
     * Goes through getPlayer, so with no player it first creates one and then releases it. The
     * listeners are removed first so a released player raises no prepared or completion callbacks.
     */
    private void releasePlayer(){
        getPlayer().setOnCompletionListener(null);
        getPlayer().setOnPreparedListener(null);
        if(getPlayer().isPlaying()) getPlayer().stop();
        getPlayer().release();
        mediaPlayer = null;
    }

    private AudioManager getAudioManager(){
        return (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Focus changes are ignored, so losing focus to another app does not pause recording or
     * playback.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
    }

    /**
     * Uses exclusive transient focus from KitKat on, and plain gain before it. The result of the
     * request is not checked.
     */
    private void requestAudioFocus(){
        AudioManager audioManager = getAudioManager();
        int audioFocusDuration = AudioManager.AUDIOFOCUS_GAIN;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            audioFocusDuration = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE;
        }
        audioManager.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC,
                audioFocusDuration);
    }

    private void abandonAudioFocus(){
        AudioManager audioManager = getAudioManager();
        audioManager.abandonAudioFocus(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.record_button_container:
                try {
                    switch (recordState) {
                        case INITIAL:
                            // startRecording only sets the capture flag, since the sampler has
                            // been running since INITIAL. The clock restarts from 0 with ticks
                            // every second.
                            startRecording();
                            requestAudioFocus();
                            shouldStopTimer = false;
                            startRecordTime = 0;
                            startTimer(true, 1000);
                            recordState = RecordState.RECORDING;
                            recordButton.setVisibility(View.VISIBLE);
                            recordButton.setBackground(ContextCompat.getDrawable(this, R.drawable.btn_record_on));
                            String caption = LocaleUtils.getInstance().getString(R.string.caption_tap_to_pause);
                            setControlsVisibility(caption, View.INVISIBLE);
                            setMicIconFilter(true);
                            break;
                        case RECORDING:
                            // displayRecordedAmplitude leaves the state at PAUSED, so this branch
                            // sets no state itself.
                            pauseRecording();
                            abandonAudioFocus();
                            shouldStopTimer = true;
                            if (ticker != null) timeTicker.removeCallbacks(ticker);
                            displayRecordedAmplitude(false);
                            break;
                        case PAUSED:
                            // resumeRecording starts the sampler again because pauseRecording
                            // stopped it. The clock count continues from where the pause left it.
                            resumeRecording();
                            shouldStopTimer = false;
                            startTimer(true, 1000);
                            recordState = RecordState.RECORDING;
                            recordButton.setVisibility(View.VISIBLE);
                            recordButton.setBackground(ContextCompat.getDrawable(this, R.drawable.btn_record_on));
                            caption = LocaleUtils.getInstance().getString(R.string.caption_tap_to_pause);
                            setControlsVisibility(caption, View.INVISIBLE);
                            setMicIconFilter(true);
                            // Deleting the trimmed raw file drops any applied cut, so getFile
                            // returns to the .pcm that keeps growing with the resumed take.
                            new File(outputFile+"_temp.pcm").delete();
                            break;
                    }
                } catch (Exception e){
                    e.printStackTrace();
                    Log.e(TAG, "Oops, something happened, when record button was pressed", e);
                }

                break;
            case R.id.play_recorded:
                try {
                        switch (recordState) {
                            // Prepares the .wav asynchronously, and onPrepared starts it, because
                            // autoPlay is set. Taps in other states, such as RECORDING, do
                            // nothing.
                            case PAUSED:
                                autoPlay = true;
                                preparePlayerToPlay();
                                break;
                            // Stopping releases the player fully, so the next play tap prepares
                            // the file again from the start.
                            case PLAYING:
                                isPlayingRecord = false;
                                recordState = RecordState.PAUSED;
                                setPlayRecordButtonIcon(playRecordButton, R.drawable.play_tool);
                                releasePlayer();
                                break;
                        }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.cut_record:
                showCutScreen();
                break;
            // A second tap only clears the flag, and the background loop sees it after its current
            // block, then restores the play icon. Each start runs playEditedFile on a new
            // background-priority thread.
            case R.id.play_edited:
                if(isPlayingCut){
                    isPlayingCut = false;
                } else {
                    isPlayingCut = true;
                    setPlayRecordButtonIcon(playEditedButton, R.drawable.pause_tool);
                    new Thread(new Runnable() {
                        public void run() {
                            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                            playEditedFile();
                        }
                    }).start();
                }
                break;
            case R.id.button_delete_record:
                // The same two buttons serve the paused screen and the cut screen. Outside EDITING
                // they delete the take or go on to sending; in EDITING they cancel or apply the
                // cut.
                if(recordState != RecordState.EDITING){
                    deleteRecordedFile();
                } else {
                    cancelChanges();
                }

                break;
            case R.id.button_send_record:
                // Applying writes the trimmed raw file and its .wav, then
                // displayRecordedAmplitude(true) leaves the cut screen and prepares the new .wav
                // without playing it.
                if(recordState != RecordState.EDITING){
                    openSenderScreen();
                } else {
                    applyFileChanges();
                    displayRecordedAmplitude(true);
                }

                break;
            // The message is trimmed before upload; there is no check for an empty message.
            case R.id.send_button_container:
                String usersMessage = message.getText().toString().trim();
                sendEditedFileToServer(usersMessage);
                break;
        }
    }

    /**
     * Confirming only leaves the cut screen through displayRecordedAmplitude(false). Cuts that
     * were applied earlier stay in _temp.pcm.
     */
    private void cancelChanges() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(RecordVoiceActivity.this);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        displayRecordedAmplitude(false);
                        dialog.dismiss();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                }
            }
        };

        String message = LocaleUtils.getInstance().getString(R.string.dialog_cancel_message);
        String positiveTitle = LocaleUtils.getInstance().getString(R.string.dialog_positive_button);
        String negativeTitle = LocaleUtils.getInstance().getString(R.string.dialog_negative_button);

        dialogBuilder.setTitle(message);
        dialogBuilder.setPositiveButton(positiveTitle, clickListener);
        dialogBuilder.setNegativeButton(negativeTitle, clickListener);

        dialogBuilder.show();
    }

    /**
     * Puts the screen into the paused look and always ends in PAUSED, even when wave generation
     * throws. In EDITING it also hides the markers and restores the record button row and the
     * button labels. With genEditedWav, the .wav is generated and prepared with autoPlay off so
     * the new duration appears; otherwise the sampler is given ".pcm".
     */
    private void displayRecordedAmplitude(boolean genEditedWav){
        recordButton.setBackground(ContextCompat.getDrawable(this, R.drawable.btn_record_off));
        recordIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_mic));
        setMicIconFilter(false);
        String caption = LocaleUtils.getInstance().getString(R.string.caption_tap_to_resume);
        setControlsVisibility(caption, View.VISIBLE);
        if(recordState == RecordState.EDITING){
            leftSideCuter.setVisibility(View.INVISIBLE);
            // The markers and their stored positions are put back at the full width, so the next
            // edit starts with everything selected.
            xLeftStop = 0;
            xRightStop = 0;
            leftSideCuter.setX(0);
            rightSideCuter.setVisibility(View.INVISIBLE);
            rightSideCuter.setX(visualizerView.getWidth()-rightSideCuter.getWidth());
            hintText.setVisibility(View.VISIBLE);
            findViewById(R.id.record_buttons_container).setVisibility(View.VISIBLE);
            findViewById(R.id.edit_button_container).setVisibility(View.INVISIBLE);
            caption = LocaleUtils.getInstance().getString(R.string.action_next_record_step);
            buttonNext.setText(caption);
            caption = LocaleUtils.getInstance().getString(R.string.action_delete_record);
            buttonDelete.setText(caption);
            leftSelector.clear();
            visualizerView.clearOffsets();
        }
        try {
            // onStop and a record pause pass false, so they take the .pcm path. Only applying a
            // cut passes true.
            recordingSampler.generateWaveFromRecorded(genEditedWav ? ".wav" : ".pcm");
            if(genEditedWav) {
                autoPlay = false;
                preparePlayerToPlay();
            }
        } catch (IOException e) {
            Log.e(TAG, "Display amplitude error: ", e);
        }
        recordState = RecordState.PAUSED;
    }

    /**
     * The old player is released before a new one is created, so playback restarts on the current
     * .wav. Both listeners are set on the new player.
     */
    private void preparePlayerToPlay() throws IOException {
        releasePlayer();
        getPlayer().setDataSource(outputFile + ".wav");
        getPlayer().prepareAsync();
        getPlayer().setOnPreparedListener(onPreparedListener);
        getPlayer().setOnCompletionListener(onCompletionListener);
    }

    /**
     * The markers appear where displayRecordedAmplitude last placed them, which is the full width
     * after any reset.
     */
    private void showCutScreen(){
        recordState = RecordState.EDITING;
        leftSideCuter.setVisibility(View.VISIBLE);
        rightSideCuter.setVisibility(View.VISIBLE);
        hintText.setVisibility(View.INVISIBLE);
        findViewById(R.id.record_buttons_container).setVisibility(View.INVISIBLE);
        findViewById(R.id.edit_button_container).setVisibility(View.VISIBLE);
        String caption = LocaleUtils.getInstance().getString(R.string.action_apply_editing);
        buttonNext.setText(caption);
        caption = LocaleUtils.getInstance().getString(R.string.action_cancel_editing);
        buttonDelete.setText(caption);
    }

    /**
     * On confirmation the waveform and every file of the take are cleared, and a new take starts
     * in INITIAL under a new path.
     */
    private void deleteRecordedFile() {
        String message = LocaleUtils.getInstance().getString(R.string.message_delete_record);
        String positive = LocaleUtils.getInstance().getString(R.string.dialog_positive_button);
        String negative = LocaleUtils.getInstance().getString(R.string.dialog_negative_button);
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        visualizerView.clear();
                        removeAllRecordedFiles();
                        restartRecording();
                        break;
                    default:
                }
                dialogInterface.dismiss();
            }
        };

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(positive, dialogClickListener).setNegativeButton(negative, dialogClickListener);
        dialogBuilder.show();
    }

    /**
     * Deletes all three suffixes of the current take. Files that do not exist are skipped without
     * error, and only the .pcm result is logged.
     */
    private void removeAllRecordedFiles(){
        new File(outputFile + ".wav").delete();
        File pcmFile = new File(outputFile + ".pcm");
        boolean res = pcmFile.delete();
        Log.d(TAG, "deleting result = " + res);
        new File(outputFile + "_temp.pcm").delete();
    }

    /**
     * Replaces the recording panel with the message panel and asks for the keyboard when the text
     * field takes focus. The counter starts at 0 / 50.
     */
    private void openSenderScreen(){
        recordScreenContainer.setVisibility(View.GONE);
        recordingSenderContainer.setVisibility(View.VISIBLE);
        if(message.requestFocus()){
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        String format = "%1$d / %2$d";
        charactersCounter.setText(String.format(Locale.getDefault(),format,0, 50));
        message.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Lengths above 50 leave the counter at its last value.
                if(s.length()<=50 && s.length()>=0){
                    String format = "%1$d / %2$d";
                    charactersCounter.setText(String.format(Locale.getDefault(),format, s.length(),50));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Uploads the current .wav with the trimmed message. Callbacks may arrive off the UI thread,
     * so they are posted back to it. On success, a new take is started after 2 seconds (unless
     * the screen is destroyed first); on failure, the send button is shown again for a retry.
     */
    private void sendEditedFileToServer(String userMessage){
        RecordedFilesUploader filesUploader = new RecordedFilesUploader(outputFile+".wav", userMessage);
        filesUploader.setOnResponseListener(new RecordedFilesUploader.OnResponseListener() {
            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String caption = LocaleUtils.getInstance().getString(R.string.uploader_success_response);
                        Toast.makeText(getApplicationContext(), caption, Toast.LENGTH_LONG).show();
                        ((ImageView)findViewById(R.id.sender_button)).setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_done_white_24dp));
                        findViewById(R.id.sender_button).setVisibility(View.VISIBLE);
                        findViewById(R.id.send_progress).setVisibility(View.INVISIBLE);
                        // The restart is posted on timeTicker, so onDestroy's
                        // removeCallbacksAndMessages cancels it if the screen closes within the 2
                        // seconds.
                        timeTicker.postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        removeAllRecordedFiles();
                                        restartRecording();
                                    }
                                }, 2000L);
                    }
                });

            }

            @Override
            public void onFailure() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String caption = LocaleUtils.getInstance().getString(R.string.uploader_failure_response);
                        Toast.makeText(getApplicationContext(), caption, Toast.LENGTH_LONG).show();
                        findViewById(R.id.sender_button).setVisibility(View.VISIBLE);
                        findViewById(R.id.send_progress).setVisibility(View.INVISIBLE);
                    }
                });
            }
        });
        // The upload starts before the progress bar is shown, so the callbacks above switch back
        // between the spinner and the send button.
        filesUploader.send();
        ProgressBar mProgressBar = (ProgressBar) findViewById(R.id.send_progress);
        // mutate() gives this bar its own drawable state, so the white tint does not reach other
        // progress bars that share the drawable.
        Drawable mDrawable_expl = mProgressBar.getIndeterminateDrawable().mutate();
        mDrawable_expl.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.white), PorterDuff.Mode.SRC_ATOP);
        mProgressBar.setVisibility(View.VISIBLE);
        findViewById(R.id.sender_button).setVisibility(View.INVISIBLE);
    }

    /**
     * Prefers the trimmed raw file from an earlier applied cut, so further cuts and previews work
     * on the last result and not on the full take.
     */
    private File getFile(){
        File tempUIEditedFile = new File(outputFile + "_temp.pcm");
        if(!tempUIEditedFile.exists()){
            tempUIEditedFile = new File(outputFile + ".pcm");
        }
        return tempUIEditedFile;
    }

    /**
     * Streams the selected part of the raw audio straight to an AudioTrack. It runs on a
     * background thread, started from onClick. Clearing isPlayingCut from the UI thread ends the
     * loop after the current block. The track and the file are released however the loop ends.
     */
    private void playEditedFile() {
        FileInputStream fis = null;
        AudioTrack audioTrack = null;
        try {
            int minSize = AudioTrack.getMinBufferSize(recordingSampler.getSamplerate(), AudioFormat.CHANNEL_OUT_MONO,
                    recordingSampler.getAudioEncoder());

            fis = new FileInputStream(getFile());

            // The file size in bytes is the dataLength for both offset helpers.
            int wavAudioSize = (int)fis.getChannel().size();
            //Convert width offset to sound length
            int calculatedStart = calculateStartPlayPosition(wavAudioSize);
            // Moves an odd start up and an odd stop down to even unit counts, so the range can
            // only shrink.
            if(calculatedStart%2==1) calculatedStart++;
            int calculatedStop = calculateStopPlayPosition(wavAudioSize);
            if(calculatedStop%2==1) calculatedStop--;

            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, recordingSampler.getSamplerate(),
                    AudioFormat.CHANNEL_OUT_MONO, recordingSampler.getAudioEncoder(),
                    minSize, AudioTrack.MODE_STREAM);
            audioTrack.play();

            byte[] s = new byte[minSize];
            int streamPosition = 0;
            boolean lastStreamPart = false;
            boolean inSelection = false;
            int read;
            while ((read = fis.read(s)) != -1) {
                int offsetInBytes = 0;
                // streamPosition counts 2-byte units read so far and is doubled back into bytes
                // below.
                streamPosition += read/2;
                int sizeInBytes = read;
                //If block position is in selected sound section that detects offset begin
                if(streamPosition >= calculatedStart && !inSelection){
                    if(calculatedStart > 0){
                        // The block that crosses the start is written only from the start onward.
                        // For example, with 4096-byte blocks and a start at 3000 units, the first
                        // block ends at 2048 and is skipped. The second ends at 4096, so the
                        // offset is 4096 - 2192 = 1904, and 2192 bytes are written.
                        offsetInBytes = read - (streamPosition - calculatedStart)*2;
                    }
                    sizeInBytes = read - offsetInBytes;
                    inSelection = true;
                } else if(calculatedStop > 0 && streamPosition >= calculatedStop){
                    sizeInBytes = read - (streamPosition - calculatedStop)*2;
                    lastStreamPart = true;
                }

                if(inSelection) {
                    audioTrack.write(s, offsetInBytes, sizeInBytes);
                }
                // The stop flag is checked after every block, so a tap on the preview button ends
                // playback within one block.
                if(lastStreamPart || !isPlayingCut){
                    break;
                }
            }
            // Runs after the loop ends, whether the audio ran out, reached the stop or was stopped
            // by a tap, and resets the button and the flag on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setPlayRecordButtonIcon(playEditedButton, R.drawable.play_tool);
                    isPlayingCut = false;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (audioTrack != null) {
                audioTrack.release();
            }
            try {
                if (fis != null) fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the selected bytes of the current raw file into the .temp scratch file, copies that
     * into _temp.pcm, asks the sampler for a cut .wav from it and deletes the scratch file. Here
     * the helper results are doubled, so positions count bytes and not 2-byte units.
     */
    private void applyFileChanges(){
        try {
            FileInputStream fis = new FileInputStream(getFile());
            File tempEditedWavFile = new File(outputFile + ".temp");
            FileOutputStream fos = new FileOutputStream(tempEditedWavFile);

            int wavAudioSize = (int)fis.getChannel().size();
            //Convert width offset to sound length
            int calculatedStart = calculateStartPlayPosition(wavAudioSize) * 2;
            // Doubled values are always even, so these adjustments never change them.
            if(calculatedStart%2==1) calculatedStart++;
            int calculatedStop = calculateStopPlayPosition(wavAudioSize) * 2;
            if(calculatedStop%2==1) calculatedStop--;

            // Reads 5120-byte blocks (the last one shorter); the sizes below count the bytes read.
            byte[] s = new byte[5120];
            int streamPosition = 0;
            boolean lastStreamPart = false;
            boolean inSelection = false;
            int read;
            while ((read = fis.read(s)) != -1) {
                int offsetInBytes = 0;
                // Unlike the preview, this counts bytes, because the offsets above are already
                // byte positions.
                streamPosition += read;
                int sizeInBytes = read;
                //If block position is in selected sound section that detects offset begin
                if(streamPosition >= calculatedStart && !inSelection){
                    // For example, a start at 24000 bytes falls in the fifth 5120-byte block,
                    // which ends at 25600. The offset is 5120 - 1600 = 3520, and its last 1600
                    // bytes are written.
                    if(calculatedStart > 0){
                        offsetInBytes = read - (streamPosition - calculatedStart);
                    }
                    sizeInBytes = read - offsetInBytes;
                    inSelection = true;
                } else if(calculatedStop > 0 && streamPosition >= calculatedStop){
                    sizeInBytes = read - (streamPosition - calculatedStop);
                    lastStreamPart = true;
                }

                if(inSelection) {
                    fos.write(s, offsetInBytes, sizeInBytes);
                }
                if(lastStreamPart){
                    break;
                }
            }
            fis.close();
            fos.flush();
            fos.close();
            // The scratch file must be fully written and closed before it is copied, and the copy
            // must be in _temp.pcm before the sampler reads it.
            copyTempFiles();
            recordingSampler.getCutWavAudio(outputFile + "_temp.pcm");
            tempEditedWavFile.delete();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces _temp.pcm with the whole .temp file in one buffer sized to the file.
     */
    private void copyTempFiles() throws IOException{
        FileInputStream fis = new FileInputStream(new File(outputFile + ".temp"));
        File tempUIFile = new File(outputFile+"_temp.pcm");
        if(tempUIFile.exists()) {
            tempUIFile.delete();
        }
        FileOutputStream fos = new FileOutputStream(new File(outputFile+"_temp.pcm"));
        // The buffer is as large as the whole file, so memory use grows with the length of the
        // cut.
        byte[] b = new byte[(int)fis.getChannel().size()];
        fis.read(b);
        fos.write(b);
        fos.flush();
        fos.close();
        fis.close();
    }

    @Override
    protected void onContentViewSet() {
        super.onContentViewSet();
        setToolbarTitle(getToolbarTitle());
    }

    /**
     * Starts a new take under a new timestamped path. The sampler keeps running, but with its
     * capture flag cleared, so the visualizer stays live. The old files are removed by the callers
     * before this runs. The clock text and controls return to the INITIAL look.
     */
    private void restartRecording(){
        outputFile = generatePath();
        visualizerView.clear();
        recordingSampler.setPath(outputFile);
        try {
            recordingSampler.initFile();
        } catch (Exception e) {
            e.printStackTrace();
        }
        recordTime.setText(LocaleUtils.getInstance().getString(R.string.caption_record_time));
        String caption = LocaleUtils.getInstance().getString(R.string.caption_tap_to_start);
        setControlsVisibility(caption, View.INVISIBLE);
        leftSideCuter.setVisibility(View.GONE);
        rightSideCuter.setVisibility(View.GONE);
        recordScreenContainer.setVisibility(View.VISIBLE);
        recordingSenderContainer.setVisibility(View.GONE);
        findViewById(R.id.record_buttons_container).setVisibility(View.VISIBLE);
        findViewById(R.id.edit_button_container).setVisibility(View.INVISIBLE);
        // The flag is cleared before the sampler is started, so the new take is not captured until
        // the record tap in INITIAL sets it.
        recordingSampler.setIsRecording(false);
        recordingSampler.startRecording();
        leftSelector.clear();
        recordState = RecordState.INITIAL;
    }

    protected PageModel.Type getDrawerItemType() {
        return PageModel.Type.RECORD;
    }

    /**
     * Falls back to an empty title when the data store has no features model or no page model for
     * the RECORD type.
     */
    protected String getToolbarTitle() {
        final PageModel.Type type = getDrawerItemType();
        PageModel model =  SollavoDataStore.getInstance().getFeaturesModel() == null ?
                null :
                SollavoDataStore.getInstance().getFeaturesModel().getPageModel(type);
        return model != null ? model.getTitle(this) : "";
    }

    private void stopRecording()
    {
        if(recordingSampler != null)
        {
            recordingSampler.setIsRecording(false);
        }
    }

    /**
     * Clears the capture flag and also stops the sampler, which is why a resume must call
     * startRecording on it again.
     */
    private void pauseRecording()
    {
        if(recordingSampler != null)
        {
            recordingSampler.setIsRecording(false);
            recordingSampler.stopRecording();
        }
    }

    /**
     * Starts the sampler again before setting the flag, undoing both steps of pauseRecording.
     */
    private void resumeRecording()
    {
        if(recordingSampler!=null)
        {
            recordingSampler.startRecording();
            recordingSampler.setIsRecording(true);
        }
    }

    /**
     * Only sets the flag, because from INITIAL the sampler is already running, having been started
     * by initVoiceListener, onStart or restartRecording.
     */
    private void startRecording()
    {
        if(recordingSampler != null)
        {
            recordingSampler.setIsRecording(true);
        }
    }
}

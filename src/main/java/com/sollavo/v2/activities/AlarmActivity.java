package com.sollavo.v2.activities;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.AlarmWakeUpManager;
import com.sollavo.v2.utils.WakeLocker;

import java.text.DateFormat;
import java.util.Date;

/**
 * The wake-up alarm: over the lock screen, it plays the station live until the user stops it;
 * it releases the alarm's wake lock.
 */
public class AlarmActivity extends AppCompatActivity implements DataStore.ModelsListener {

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        setContentView(R.layout.alarm_activity);
        ((TextView) findViewById(R.id.alarm_time)).setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date()));
        findViewById(R.id.alarm_stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlaybackServiceHelper.stop(AlarmActivity.this, true);
                finish();
            }
        });
        if (savedInstanceState == null) {
            if (SollavoDataStore.getInstance().getCurrentShow() != null) {
                playLive();
            } else {
                // the alarm started the app: live plays once the show on air is known
                SollavoDataStore.getInstance().registerListener(this, SollavoDataStore.CURRENT_SHOW_NOTIFICATION);
            }
            // a repeating alarm is armed for its next day; a one-time alarm has rung
            if (PreferenceSettings.getInstance().getRepeatAlarmDays().isEmpty()) {
                PreferenceSettings.getInstance().setAlarmExists(false);
            } else {
                AlarmWakeUpManager.getInstance().setupAlarmAfterBoot();
            }
        }
    }

    @Override
    public void onModelFetched(String notificationName, Object model) {
        SollavoDataStore.getInstance().unregisterListener(this, SollavoDataStore.CURRENT_SHOW_NOTIFICATION);
        playLive();
    }

    private void playLive() {
        ((TextView) findViewById(R.id.alarm_station)).setText(SollavoDataStore.getInstance().getCurrentStationName());
        PlaybackServiceHelper.playLive(this);
    }

    @Override
    public void onModelFetchFailed(String notificationName, Throwable error) {
        SollavoDataStore.getInstance().unregisterListener(this, SollavoDataStore.CURRENT_SHOW_NOTIFICATION);
    }

    @Override
    protected void onDestroy() {
        SollavoDataStore.getInstance().unregisterListener(this, SollavoDataStore.CURRENT_SHOW_NOTIFICATION);
        WakeLocker.getInstance().release();
        super.onDestroy();
    }
}

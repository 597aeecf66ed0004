package com.sollavo.v2.activities;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.v2.utils.WakeLocker;

import java.text.DateFormat;
import java.util.Date;

/**
 * The wake-up alarm: over the lock screen, it plays the station live until the user stops it;
 * it releases the alarm's wake lock.
 */
public class AlarmActivity extends AppCompatActivity {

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
        ((TextView) findViewById(R.id.alarm_station)).setText(SollavoDataStore.getInstance().getCurrentStationName());
        findViewById(R.id.alarm_stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlaybackServiceHelper.stop(AlarmActivity.this, true);
                finish();
            }
        });
        if (savedInstanceState == null) {
            PlaybackServiceHelper.playLive(this);
        }
    }

    @Override
    protected void onDestroy() {
        WakeLocker.getInstance().release();
        super.onDestroy();
    }
}

package com.sollavo.v2.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralevio.v2.rc.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.youtube.player.YouTubePlayer;
import com.sollavo.core.player.PlaybackService;

/**
 * The player bar at the bottom of the screens: the station (or what plays), play/pause, and for
 * shows on demand and videos the 30-second seeks and previous/next. Its taps go to its listener,
 * the screen.
 */
public class MiniPlayerView extends LinearLayout implements View.OnClickListener {

    /**
     * LIVEPLAYER is the default; the type decides which seek and skip buttons
     * setSeekControlsVisibility shows.
     */
    public enum PlayerType {
        POSTPLAYER, VIDEOPLAYER, LIVEPLAYER
    }

    public interface MiniPlayerListener {
        void onPlayTapped();

        void onPauseTapped();

        boolean isPlaying();

        void onBackwardTapped30();

        void onForwardTapped30();

        void onBackwardTapped();

        void onForwardTapped();

        /**
         * The bar itself (not a button) was tapped.
         */
        void onMiniPlayerTapped();
    }

    /**
     * Volumes below 1% count as muted.
     */
    private static final float MUTED_VOLUME = 0.01f;

    private final SimpleDraweeView logo;
    private final TextView title;
    private final TextView subtitle;
    private final ImageView playButton;
    private final View loading;
    private final View backward;
    private final View backward30;
    private final View forward30;
    private final View forward;
    private MiniPlayerListener listener;
    private PlayerType playerType = PlayerType.LIVEPLAYER;
    private boolean continuousPlay;
    /**
     * What the play button shows: the full player's listener only knows its video.
     */
    private boolean playing;
    private BroadcastReceiver volumeReceiver;
    private String stationName;
    private String summary;

    public MiniPlayerView(Context context) {
        this(context, null);
    }

    public MiniPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_mini_player, this, true);
        logo = (SimpleDraweeView) findViewById(R.id.mini_player_logo);
        logo.getHierarchy().setPlaceholderImage(R.drawable.logo_station);
        title = (TextView) findViewById(R.id.mini_player_title);
        subtitle = (TextView) findViewById(R.id.mini_player_subtitle);
        playButton = (ImageView) findViewById(R.id.mini_player_play);
        loading = findViewById(R.id.mini_player_loading);
        backward = findViewById(R.id.mini_player_backward);
        backward30 = findViewById(R.id.mini_player_backward30);
        forward30 = findViewById(R.id.mini_player_forward30);
        forward = findViewById(R.id.mini_player_forward);
        // The five buttons share this listener; onClick tells them apart by identity.
        for (View view : new View[]{playButton, backward, backward30, forward30, forward}) {
            view.setOnClickListener(this);
        }
        // The bar itself too, so a tap outside the buttons reaches onMiniPlayerTapped.
        setOnClickListener(this);
        // Applies the default LIVEPLAYER layout: seek and skip buttons hidden.
        setSeekControlsVisibility();
    }

    public void setMiniPlayerListener(MiniPlayerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Taps before a listener is set are dropped.
        if (listener == null) {
            return;
        }
        if (v == playButton) {
            // Either source reporting playback makes the button pause, since the listener may only
            // know its video.
            if (playing || listener.isPlaying()) {
                listener.onPauseTapped();
            } else {
                listener.onPlayTapped();
            }
        } else if (v == backward) {
            listener.onBackwardTapped();
        } else if (v == backward30) {
            listener.onBackwardTapped30();
        } else if (v == forward30) {
            listener.onForwardTapped30();
        } else if (v == forward) {
            listener.onForwardTapped();
        } else {
            // Any other view is the bar itself.
            listener.onMiniPlayerTapped();
        }
    }

    public void setPlayerStationName(String name) {
        stationName = name;
        // Replaces whatever setPlayed showed; setPlayed falls back to this name.
        title.setText(name);
    }

    public void setPlayerStationLogo(String logoUrl) {
        // An empty URL becomes null, so the station placeholder logo shows.
        logo.setImageURI(TextUtils.isEmpty(logoUrl) ? null : logoUrl);
    }

    /**
     * What plays (a show, a video): its title and summary under the station.
     */
    public void setPlayed(String title, String summary) {
        // Without a title the station name stays in the title line.
        this.title.setText(!TextUtils.isEmpty(title) ? title : stationName);
        // Kept so setPlaybackState can restore it after an error.
        this.summary = summary;
        showSubtitle(summary);
    }

    private void showSubtitle(String text) {
        subtitle.setText(text);
        // Empty text hides the line so it takes no room.
        subtitle.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    /**
     * The full player as home drives playback itself: the bar's buttons are off.
     */
    public void setButtonsEnabling(boolean enabled) {
        for (View view : new View[]{playButton, backward, backward30, forward30, forward}) {
            view.setEnabled(enabled);
        }
    }

    /**
     * A show that is only scheduled cannot be played yet.
     */
    public void setupScheduledShow(boolean isPlayable) {
        // Only the play button; the seek and skip buttons keep their state.
        playButton.setEnabled(isPlayable);
    }

    public PlayerType getPlayerType() {
        return playerType;
    }

    public void setPlayerType(PlayerType type) {
        // The buttons do not change until setSeekControlsVisibility is called.
        playerType = type;
    }

    public void setContinuousPlay(boolean continuous) {
        // Likewise takes effect only at the next setSeekControlsVisibility.
        continuousPlay = continuous;
    }

    /**
     * Live: play/pause only. On demand and video: the 30-second seeks, and previous/next when the
     * player goes on from item to item (videos, continuous play).
     */
    public void setSeekControlsVisibility() {
        boolean seekable = playerType != PlayerType.LIVEPLAYER;
        // An on-demand show with continuous play shows all four buttons; without continuous play
        // only the two 30-second seeks.
        boolean skippable = playerType == PlayerType.VIDEOPLAYER || (seekable && continuousPlay);
        backward30.setVisibility(seekable ? VISIBLE : GONE);
        forward30.setVisibility(seekable ? VISIBLE : GONE);
        backward.setVisibility(skippable ? VISIBLE : GONE);
        forward.setVisibility(skippable ? VISIBLE : GONE);
    }

    /**
     * While on, the bar follows the player's volume: muted, its play button is dimmed.
     */
    public void volumeMonitoring(boolean enable) {
        // Registers once; enabling again while registered does nothing, and disabling while
        // unregistered does nothing.
        if (enable && volumeReceiver == null) {
            volumeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A broadcast without the volume extra counts as full volume.
                    float volume = intent.getFloatExtra(PlaybackService.VOLUME_KEY, 1f);
                    playButton.setAlpha(volume < MUTED_VOLUME ? 0.5f : 1f);
                }
            };
            // Registered on the view's context: volumeMonitoring(false) has to be called before
            // that context goes, or the receiver stays registered.
            getContext().registerReceiver(volumeReceiver, new IntentFilter(PlaybackService.MESSAGE_PLAYBACK_VOLUME_CHANGED));
        } else if (!enable && volumeReceiver != null) {
            getContext().unregisterReceiver(volumeReceiver);
            volumeReceiver = null;
        }
    }

    /**
     * The video player the bar stands for (null detaches it): its play/pause icon follows it.
     */
    public void joinToYouTube(YouTubePlayer player) {
        // A detached or paused player shows the play icon.
        setPlaybackState(player != null && player.isPlaying() ? PlaybackService.PlaybackState.PLAYING
                : PlaybackService.PlaybackState.INITIAL);
    }

    public void setPlaybackState(PlaybackService.PlaybackState state) {
        // While loading, the spinner takes the play button's place.
        boolean isLoading = state == PlaybackService.PlaybackState.LOADING;
        loading.setVisibility(isLoading ? VISIBLE : GONE);
        playButton.setVisibility(isLoading ? GONE : VISIBLE);
        boolean isPlaying = state == PlaybackService.PlaybackState.PLAYING;
        // Kept for onClick, which pauses when either this flag or the listener reports playback.
        playing = isPlaying;
        playButton.setImageResource(isPlaying ? R.drawable.ic_player_pause : R.drawable.ic_player_play);
        playButton.setContentDescription(getResources().getString(isPlaying ? R.string.player_pause : R.string.player_play));
        // the player's error in place of the summary, until it plays again
        showSubtitle(state == PlaybackService.PlaybackState.ERROR
                ? getResources().getString(R.string.player_error_general) : summary);
    }
}

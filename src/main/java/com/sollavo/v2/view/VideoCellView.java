package com.sollavo.v2.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bralevio.v2.rc.R;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.v2.common.PreferenceSettings;

import java.util.Locale;

/**
 * A row of the recent shows: the post's image, title and summary, and how far the show was
 * listened to.
 */
public class VideoCellView extends FrameLayout {
    private final SimpleDraweeView image;
    private final TextView title;
    private final TextView summary;
    private final TextView listened;
    private final ProgressBar progress;

    public VideoCellView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_video_cell, this, true);
        image = (SimpleDraweeView) findViewById(R.id.video_cell_image);
        image.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
        image.getHierarchy().setPlaceholderImage(R.drawable.album_cover_placeholder);
        title = (TextView) findViewById(R.id.video_cell_title);
        summary = (TextView) findViewById(R.id.video_cell_summary);
        listened = (TextView) findViewById(R.id.video_cell_listened);
        progress = (ProgressBar) findViewById(R.id.video_cell_progress);
    }

    /**
     * How much of the show was listened to: the saved position of its duration, as a bar and as
     * minutes:seconds, or the whole of it once it was played to the end.
     */
    public void showListenedProgress(boolean show, ShowModel showModel) {
        PreferenceSettings settings = PreferenceSettings.getInstance();
        // A hidden bar or a missing show has no URL, so position and duration stay 0 and both
        // views end up GONE.
        String url = show && showModel != null ? showModel.getStreamUrl() : null;
        int position = url != null ? settings.getShowPosition(url) : 0;
        int duration = url != null ? settings.getShowDuration(url) : 0;
        // a show played again after its end has a position once more
        boolean finished = position <= 0 && url != null && settings.isShowFinished(url);
        listened.setVisibility(position > 0 || finished ? VISIBLE : GONE);
        // The bar needs a duration to scale against; with a position but no duration, only the
        // time text is shown.
        progress.setVisibility(position > 0 && duration > 0 || finished ? VISIBLE : GONE);
        if (finished) {
            listened.setText(R.string.video_cell_finished);
            // A max and progress of 1 draw a full bar without knowing the duration.
            progress.setMax(1);
            progress.setProgress(1);
        } else {
            listened.setText(duration > 0 ? getContext().getString(R.string.video_cell_listened, time(position), time(duration)) : time(position));
            progress.setMax(duration);
            progress.setProgress(position);
        }
    }

    private static String time(int ms) {
        // Integer division drops the milliseconds: 125900 ms gives "2:05". Minutes never roll over
        // into hours, so 3725000 ms gives "62:05".
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public void configure(PostModel post) {
        title.setText(post.getTitle());
        summary.setText(post.getSummary());
        ShowModel show = post.getShow();
        image.setImageURI(show != null ? show.getImageUrl() : null);
        // With a show present, visibility is left to showListenedProgress.
        if (show == null) {
            listened.setVisibility(GONE);
            progress.setVisibility(GONE);
        }
    }
}

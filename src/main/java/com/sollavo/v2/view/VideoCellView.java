package com.sollavo.v2.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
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

    public VideoCellView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_video_cell, this, true);
        image = (SimpleDraweeView) findViewById(R.id.video_cell_image);
        image.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
        image.getHierarchy().setPlaceholderImage(R.drawable.album_cover_placeholder);
        title = (TextView) findViewById(R.id.video_cell_title);
        summary = (TextView) findViewById(R.id.video_cell_summary);
        listened = (TextView) findViewById(R.id.video_cell_listened);
    }

    /**
     * The saved position of the show, as minutes:seconds, when it was listened to.
     */
    public void showListenedProgress(boolean show, ShowModel showModel) {
        int position = show && showModel != null ? PreferenceSettings.getInstance().getShowPosition(showModel.getStreamUrl()) : 0;
        if (position > 0) {
            int seconds = position / 1000;
            listened.setText(String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
            listened.setVisibility(VISIBLE);
        } else {
            listened.setVisibility(GONE);
        }
    }

    public void configure(PostModel post) {
        title.setText(post.getTitle());
        summary.setText(post.getSummary());
        ShowModel show = post.getShow();
        image.setImageURI(show != null ? show.getImageUrl() : null);
        if (show == null) {
            listened.setVisibility(GONE);
        }
    }
}

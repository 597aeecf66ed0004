package com.sollavo.v2.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.bralevio.v2.rc.R;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * The image part of a feed card, with a chooser overlay (of what to do with the post) that a
 * recycled card must not keep open.
 */
public class FeedHeroView extends FrameLayout {
    private final SimpleDraweeView playlistImage;
    private final View chooser;

    public FeedHeroView(Context context) {
        this(context, null);
    }

    public FeedHeroView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_feed_hero, this, true);
        playlistImage = (SimpleDraweeView) findViewById(R.id.feed_hero_image);
        // Cropped to fill, with the placeholder while the image loads.
        playlistImage.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
        playlistImage.getHierarchy().setPlaceholderImage(R.drawable.album_cover_placeholder);
        chooser = findViewById(R.id.feed_hero_chooser);
    }

    /**
     * Call when a card is bound to another post, so a chooser opened on the earlier post does not
     * stay up.
     */
    public void hideChooserViewIfVisible() {
        if (chooser.getVisibility() == VISIBLE) {
            chooser.setVisibility(GONE);
        }
    }

    /**
     * The image that opens the post when touched.
     */
    public View getPlaylistImage() {
        return playlistImage;
    }

    /**
     * The post's image; without one the hero is hidden.
     */
    public void setImage(String imageUrl) {
        // A null or empty URL only hides the hero; the image view keeps what it last loaded.
        setVisibility(TextUtils.isEmpty(imageUrl) ? GONE : VISIBLE);
        if (!TextUtils.isEmpty(imageUrl)) {
            playlistImage.setImageURI(imageUrl);
        }
    }
}

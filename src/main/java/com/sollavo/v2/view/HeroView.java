package com.sollavo.v2.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bralevio.v2.rc.R;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;

/**
 * The large header of a show or song: its image, title and subtitle, a like button, and a
 * darkened ("blurred") background when asked. With an image ratio (height / width) it keeps that
 * shape at its measured width.
 */
public class HeroView extends FrameLayout {
    private SimpleDraweeView image;
    private View overlay;
    private TextView title;
    private TextView subtitle;
    private View likeView;
    /**
     * height / width; 0 or less leaves the height to the parent.
     */
    private float imageRatio;
    /**
     * true by default, so a ratio alone changes nothing until needToUseMeasuredDimensions(false)
     * is called.
     */
    private boolean useMeasuredDimensions = true;
    private boolean showInfo = true;

    public HeroView(Context context) {
        this(context, null);
    }

    public HeroView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_hero, this, true);
        image = (SimpleDraweeView) findViewById(R.id.hero_image);
        overlay = findViewById(R.id.hero_overlay);
        title = (TextView) findViewById(R.id.hero_title);
        subtitle = (TextView) findViewById(R.id.hero_subtitle);
        likeView = findViewById(R.id.hero_like);
        configureHeroImage();
    }

    public void setBlurBackground(boolean blur) {
        overlay.setVisibility(blur ? VISIBLE : GONE);
    }

    /**
     * The show's summary under its name; the name, and a song's artist, always show.
     */
    public void setShowInfoVisibility(boolean visible) {
        // Read only by setShow, so it must be set before setShow to take effect.
        showInfo = visible;
    }

    public void setLikeViewVisibility(boolean visible) {
        likeView.setVisibility(visible ? VISIBLE : GONE);
    }

    public void hideLikeView() {
        setLikeViewVisibility(false);
    }

    public void showLikeView() {
        setLikeViewVisibility(true);
    }

    /**
     * The image fills the hero (cropped), with the placeholder until it loads.
     */
    public void configureHeroImage() {
        image.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
        image.getHierarchy().setPlaceholderImage(R.drawable.album_cover_placeholder);
        // Also on a failed load, so a broken URL shows the placeholder rather than an empty view.
        image.getHierarchy().setFailureImage(R.drawable.album_cover_placeholder);
    }

    public void setShow(ShowModel show) {
        // null leaves the current title, subtitle and image as they are.
        if (show == null) {
            return;
        }
        title.setText(show.getName());
        subtitle.setText(show.getSummary());
        subtitle.setVisibility(showInfo ? VISIBLE : GONE);
        setImage(show.getImageUrl());
    }

    /**
     * A song changes title and subtitle only; the image stays as it was.
     */
    public void setSong(SongModel song) {
        if (song == null) {
            return;
        }
        title.setText(song.getTitle());
        subtitle.setText(song.getArtist());
        subtitle.setVisibility(VISIBLE);
    }

    public void setImage(String imageUrl) {
        if (TextUtils.isEmpty(imageUrl)) {
            // Clearing the image brings the placeholder back in place of the previous image.
            image.setImageURI((String) null);
        } else {
            image.setImageURI(imageUrl);
        }
    }

    /**
     * false: the hero takes the height its ratio gives, whatever its parent measured.
     */
    public void needToUseMeasuredDimensions(boolean useMeasured) {
        useMeasuredDimensions = useMeasured;
        // requestLayout so onMeasure runs again with the new setting.
        requestLayout();
    }

    public void setImageRatio(float ratio) {
        imageRatio = ratio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (imageRatio > 0 && !useMeasuredDimensions) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Exact height whatever the parent asked: width 1080 with ratio 0.5625 gives 607
            // (607.5 truncated).
            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (width * imageRatio), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * What the image shows now, or null before the hero is laid out.
     */
    public Bitmap getRelatedBitmap() {
        // Before layout the size is 0, and createBitmap throws on a zero dimension.
        if (image.getWidth() == 0 || image.getHeight() == 0) {
            return null;
        }
        // A new ARGB_8888 bitmap at 4 bytes per pixel: 1080 x 607 takes about 2.6 MB, and the
        // caller owns it.
        Bitmap bitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        // Draws whatever the view holds at this moment, the placeholder included.
        image.draw(new Canvas(bitmap));
        return bitmap;
    }
}

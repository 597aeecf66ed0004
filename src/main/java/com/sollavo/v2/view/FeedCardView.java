package com.sollavo.v2.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bralevio.v2.rc.R;
import com.sollavo.core.models.PostModel;

/**
 * One post of a feed as a card: its image (the show's, for a show), title and summary.
 */
public class FeedCardView extends FrameLayout {
    private final FeedHeroView heroView;
    private final TextView title;
    private final TextView summary;

    public FeedCardView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_feed_card, this, true);
        heroView = (FeedHeroView) findViewById(R.id.feed_card_hero);
        title = (TextView) findViewById(R.id.feed_card_title);
        summary = (TextView) findViewById(R.id.feed_card_summary);
    }

    /**
     * null (an empty feed) clears the card.
     */
    public void setDetails(PostModel post) {
        // Clears all three parts, so a reused card shows nothing of its previous post.
        if (post == null) {
            title.setText(null);
            summary.setText(null);
            heroView.setImage(null);
            return;
        }
        title.setText(post.getTitle());
        summary.setText(post.getSummary());
        // Only a post's show gives an image; without a show the hero is hidden.
        heroView.setImage(post.getShow() != null ? post.getShow().getImageUrl() : null);
    }

    /**
     * Exposed so a list can close the chooser of a card that is bound again.
     */
    public FeedHeroView getHeroView() {
        return heroView;
    }
}

/*
 * Shows PostModel items as FeedCardView cards on top of the admob adapter library's
 * RecyclerViewAdapterBase. setFeed replaces the whole data set and refreshes the list. Each bind
 * fills a card, then installs a click listener on the card and a touch listener on its playlist
 * image. Both handlers report onFeedItemClick with the post at the bound position, or at the
 * view's tag position when the two differ. A report goes out only when a listener is set and the
 * position lies inside the current data.
 */
package com.sollavo.v2.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.clockbyte.admobadapter.RecyclerViewAdapterBase;
import com.sollavo.core.models.PostModel;
import com.sollavo.v2.view.FeedCardView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter that shows feed in card form
 */
public class FeedAdapter extends RecyclerViewAdapterBase {

    /**
     * The adapter's own copy of the feed; setFeed is the only method here that changes it.
     */
    private final List<PostModel> mDataSet = new ArrayList<>();
    private OnFeedItemClickListener mListener;

    public void setFeed(List<PostModel> feed) {
        mDataSet.clear();
        if (feed != null) {
            mDataSet.addAll(feed);
        }
        // A full refresh; no item-level change notifications are sent.
        notifyDataSetChanged();
    }

    public void setOnFeedItemClickListener(OnFeedItemClickListener listener) {
        mListener = listener;
    }

    @Override
    public PostModel getItem(int position) {
        // Returns null only while the feed is empty; on a non-empty feed, a position past the end
        // still throws IndexOutOfBoundsException.
        return !mDataSet.isEmpty() ? mDataSet.get(position) : null;
    }

    @Override
    protected View onCreateItemView(ViewGroup parent, int viewType) {
        FeedCardView v = new FeedCardView(parent.getContext());

        final RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
        v.setLayoutParams(lp);

        return v;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        PostModel details = getItem(position);

        FeedCardView cardView = (FeedCardView) holder.itemView;
        // A recycled card may still show the chooser from its previous post, so it is hidden
        // before the new details are set.
        cardView.getHeroView().hideChooserViewIfVisible();
        cardView.setDetails(details);

        final int boundPosition = position;

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // The captured position is the default; the view's tag, written at the end of
                    // each bind, wins when it is a different Integer, and a tag that cannot be
                    // cast is caught and ignored.
                    int internalPosition = boundPosition;
                    try {
                        if (v.getTag() != null && boundPosition !=
                                (Integer)v.getTag()) {
                            internalPosition = (Integer)v.getTag();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Positions are checked against the current data; e.g. after setFeed shrinks
                    // the feed from 10 posts to 4, a stale position 7 is dropped.
                    if (internalPosition >= 0 && internalPosition < mDataSet.size()) {
                        mListener.onFeedItemClick(getItem(internalPosition), internalPosition);
                    }
                }
            }
        });

        cardView.getHeroView().getPlaylistImage().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View clickedView, MotionEvent motionEvent) {

                // The finger lifted opens the post; a scroll cancels the touch before that.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    int internalPosition = boundPosition;
                    try {
                        if (clickedView.getTag() != null && boundPosition !=
                                (Integer)clickedView.getTag()) {
                            internalPosition = (Integer)clickedView.getTag();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Same bounds rule as the card click, with the null check on the listener
                    // folded into the condition.
                    if (mListener != null && internalPosition >= 0 && internalPosition < mDataSet.size()) {
                        mListener.onFeedItemClick(getItem(internalPosition), internalPosition);
                    }
                }

                // the touch is consumed, so the card's own click does not open the post again
                return true;
            }
        });

        // Both tags are rewritten on every bind, so a recycled card and its image carry the
        // position of the post they show now.
        holder.itemView.setTag(position);
        cardView.getHeroView().getPlaylistImage().setTag(position);
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(FeedCardView itemView) {
            super(itemView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        int position = getAdapterPosition();
                        mListener.onFeedItemClick(getItem(position), position);
                    }
                }
            });

            itemView.setTag(getAdapterPosition());
        }

    }

    /**
     * Receives the tapped post together with its index in the feed.
     */
    public interface OnFeedItemClickListener {

        void onFeedItemClick(PostModel details, int position);
    }
}

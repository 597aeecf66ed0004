/*
 * Wraps a FeedAdapter and places native ads from an AdmobFetcher between its posts, mapping each
 * combined position to an ad or a post by arithmetic on the start position and the spacing.
 * adIndex finds the ad slots and postPosition maps the other positions back to the wrapped
 * adapter. View types, holders and binding are all routed on that result. A change to the feed, to
 * the fetched ads or to the settings always ends in a full notifyDataSetChanged, because the ads
 * shift with each of them.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.clockbyte.admobadapter.AdViewHelper;
import com.clockbyte.admobadapter.AdmobFetcher;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;

import java.util.ArrayList;
import java.util.List;

/**
 * The feed with native ads between its posts: the first ad at the start position, then one after
 * every n posts, as many as have been fetched. Without fetched ads it shows the feed as it is.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class FeedNativeAdsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements AdmobFetcher.AdmobListener {

    // Ad view types. Every other type is passed to the wrapped adapter unchanged, so the wrapped
    // adapter's own types must differ from these two.
    private static final int TYPE_CONTENT_AD = Integer.MIN_VALUE;
    private static final int TYPE_INSTALL_AD = Integer.MIN_VALUE + 1;

    private final AdmobFetcher fetcher = new AdmobFetcher();
    private final List<NativeAd> ads = new ArrayList<NativeAd>();
    private FeedAdapter adapter;
    private boolean largeAd;
    private int dataBetweenAds = 5;
    private int adStartPosition;

    // A change anywhere in the feed can move every later ad, so each kind of change becomes a full
    // refresh.
    private final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            notifyDataSetChanged();
        }
    };

    public FeedNativeAdsAdapter(Context context, String adUnitId, boolean largeImage, boolean isAdvancedNativeAd) {
        largeAd = largeImage;
        fetcher.addListener(this);
        fetcher.setAdmobReleaseUnitId(adUnitId);
        fetcher.prefetchAds(context);
    }

    public void setSizeOfAd(boolean large) {
        largeAd = large;
    }

    public void setNoOfDataBetweenAds(int count) {
        // The minimum of 1 also keeps the division in adCount from dividing by zero.
        dataBetweenAds = Math.max(1, count);
        notifyDataSetChanged();
    }

    public void setAdStartPosition(int position) {
        adStartPosition = Math.max(0, position);
        notifyDataSetChanged();
    }

    public void setAdapter(FeedAdapter adapter) {
        // The old feed is unregistered so that its changes stop refreshing this adapter.
        if (this.adapter != null) {
            this.adapter.unregisterAdapterDataObserver(observer);
        }
        this.adapter = adapter;
        adapter.registerAdapterDataObserver(observer);
        notifyDataSetChanged();
    }

    public void destroyAds() {
        // With no ads left, adCount is 0 and the feed shows alone; the fetcher is not touched.
        ads.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onAdCountChanged() {
        notifyDataSetChanged();
    }

    @Override
    public void onAdFetched(NativeAd ad) {
        ads.add(ad);
        notifyDataSetChanged();
    }

    /**
     * How many ads fit among the posts (and are fetched).
     */
    private int adCount() {
        int posts = adapter != null ? adapter.getItemCount() : 0;
        if (posts <= adStartPosition) {
            return 0;
        }
        // An ad counts only when a post follows it. Example: start 2, spacing 5 and 12 posts give
        // 1 + 9 / 5 = 2 slots, so with 3 ads fetched only 2 are shown.
        int fitting = 1 + (posts - adStartPosition - 1) / dataBetweenAds;
        return Math.min(fitting, ads.size());
    }

    /**
     * The ad shown at this position, or -1 when it is a post.
     */
    private int adIndex(int position) {
        if (position < adStartPosition) {
            return -1;
        }
        int offset = position - adStartPosition;
        // Slots repeat every spacing + 1 positions. With start 2 and spacing 5, positions 2 and 8
        // hold ads 0 and 1. Position 14 would hold ad 2, but it is an ad only while index 2 is
        // below adCount.
        int index = offset / (dataBetweenAds + 1);
        return offset % (dataBetweenAds + 1) == 0 && index < adCount() ? index : -1;
    }

    // Subtracts the ads found by checking each earlier position. With the layout above, position 9
    // has 2 ads before it, so it maps to post 7.
    private int postPosition(int position) {
        int adsBefore = 0;
        for (int i = 0; i < position; i++) {
            if (adIndex(i) >= 0) {
                adsBefore++;
            }
        }
        return position - adsBefore;
    }

    @Override
    public int getItemCount() {
        return (adapter != null ? adapter.getItemCount() : 0) + adCount();
    }

    @Override
    public int getItemViewType(int position) {
        int ad = adIndex(position);
        if (ad >= 0) {
            // A content ad gets the content type and any other ad gets the install type. Binding
            // later chooses again, this time by the holder's view class.
            return ads.get(ad) instanceof NativeContentAd ? TYPE_CONTENT_AD : TYPE_INSTALL_AD;
        }
        return adapter.getItemViewType(postPosition(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_CONTENT_AD) {
            return new RecyclerView.ViewHolder(new NativeContentAdView(parent.getContext())) {
            };
        }
        if (viewType == TYPE_INSTALL_AD) {
            return new RecyclerView.ViewHolder(new NativeAppInstallAdView(parent.getContext())) {
            };
        }
        // The raw casts let the wrapped adapter create and bind its own holder type through this
        // adapter's ViewHolder signature.
        return ((RecyclerView.Adapter) adapter).onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int ad = adIndex(position);
        if (ad < 0) {
            ((RecyclerView.Adapter) adapter).onBindViewHolder(holder, postPosition(position));
        } else if (holder.itemView instanceof NativeContentAdView) {
            AdViewHelper.bindContentAdView((NativeContentAdView) holder.itemView, (NativeContentAd) ads.get(ad), largeAd, false);
        } else {
            AdViewHelper.bindInstallAdView((NativeAppInstallAdView) holder.itemView, (NativeAppInstallAd) ads.get(ad), largeAd, false);
        }
    }
}

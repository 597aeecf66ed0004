/*
 * Shows a scrolling feed of posts from SollavoDataStore, with pull-to-refresh, a "new stories"
 * button, an error view and an optional native-ads adapter around the feed adapter. onResume
 * registers for the store's notification, keyed by getNotificationType() plus the page source, and
 * asks for posts. Results reach notifiedModelFetched, which hands them to setPosts, and onPause
 * unregisters with the same key. The ads wrapper is built from client features, either during
 * creation or when a client-features notification arrives later. Subclasses change the content
 * type, notification name and drawer type through the protected getters.
 */
package com.sollavo.v2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.AdsModel;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.core.utils.analytics.MixpanelAnalytics;
import com.sollavo.v2.adapter.FeedAdapter;
import com.sollavo.v2.adapter.FeedNativeAdsAdapter;
import com.sollavo.v2.decoration.ListDivider;
import com.bralevio.v2.rc.R;

public class NewsFeedActivity extends DrawerBaseActivity implements FeedAdapter.OnFeedItemClickListener{

    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private FeedAdapter mAdapter;
    private PostsModel mPosts;
    private SwipeRefreshLayout mPullToRefreshView;
    private View mNewStoriesButton;
    private View mLoadingView;

    /**
     * Ad settings copied from the client features in setupAdapter; null until features are known.
     */
    AdsModel adsModel;
    ClientFeaturesModel featuresModel;
    /**
     * Selects the large native unit id and large ad size in setupAdapter; when false, the small
     * unit id is used instead.
     */
    boolean useLargeImage = true;
    /**
     * Wraps mAdapter to insert native ads; stays null while no client features have been
     * available.
     */
    protected   FeedNativeAdsAdapter adapterWrapper;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.newsfeed_activity);

        mPullToRefreshView = (SwipeRefreshLayout) findViewById(R.id.newsFeedListViewRefresh);
        mPullToRefreshView.setColorSchemeColors(ContextCompat.getColor(this,R.color.accent));
        mPullToRefreshView.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Asks the store again for the same content and page source, passing true
                        // where onResume passes false; the answer comes back through
                        // notifiedModelFetched, which also stops the spinner.
                        SollavoDataStore.getInstance().getPosts(getContentType(),getPageSourceValue(), true);
                    }
                }
        );
        mRecyclerView = (RecyclerView) findViewById(R.id.newsFeedListView);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Dividers are added only for the ACTIVITY drawer type, so a subclass returning another
        // type gets a list without them.
        if(getDrawerItemType() == PageModel.Type.ACTIVITY){
            mRecyclerView.addItemDecoration(new ListDivider(LinearLayoutManager.VERTICAL));
        }
        mAdapter = new FeedAdapter();
        mAdapter.setOnFeedItemClickListener(this);

        // Features may not be loaded yet; setupAdapter then does nothing, and the list has no
        // adapter until notifiedModelFetched receives the features notification and calls it
        // again.
        featuresModel = SollavoDataStore.getInstance().getClientFeatures();
        setupAdapter();

        mLoadingView = findViewById(R.id.loadingProgressBar);
        mNewStoriesButton = findViewById(R.id.newsfeedNewStoriesButton);
        mNewStoriesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the button scrolls to the newest post and hides the button.
                mRecyclerView.smoothScrollToPosition(0);
                v.setVisibility(View.GONE);
            }
        });

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Back at the first item: the new stories are in view.
                if (mLayoutManager.findFirstVisibleItemPosition() == 0) {
                    mNewStoriesButton.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Builds the ads wrapper around mAdapter from featuresModel and picks which of the two
     * adapters the list shows; does nothing while featuresModel is null.
     */
    private void setupAdapter() {
        if (featuresModel != null) {
            adsModel = featuresModel.getFeatureAds();
            // An advanced native ad id, when non-empty, takes precedence over both the small and
            // large unit ids.
            boolean isAdvancedAd = !TextUtils.isEmpty(adsModel.getAdvancedNativeAd());

            if(!useLargeImage) {
                adapterWrapper = new FeedNativeAdsAdapter(this,(isAdvancedAd ? adsModel.getAdvancedNativeAd():adsModel.getNativeUnitId()), false,isAdvancedAd);
                adapterWrapper.setSizeOfAd(false);
            } else {
                adapterWrapper = new FeedNativeAdsAdapter(this,(isAdvancedAd ? adsModel.getAdvancedNativeAd():adsModel.getNativeIdLarge()),true,isAdvancedAd);
                adapterWrapper.setSizeOfAd(true);
            }

            // Frequency and start position come from the activity ad settings; PlaylistActivity
            // replaces them with playlist values after this runs.
            adapterWrapper.setNoOfDataBetweenAds(adsModel.getActivityNativeFrequency());
            adapterWrapper.setAdStartPosition(adsModel.getActivityNativeStartPosition());

            adapterWrapper.setAdapter(mAdapter);

            // An advanced id always counts as present, so the wrapper is shown; otherwise the
            // wrapper is shown only if the chosen unit id is non-null. For example, with
            // useLargeImage true and a null large id, the plain mAdapter is shown.
            boolean noAdUnitId = (isAdvancedAd)? false : (!useLargeImage? (adsModel.getNativeUnitId() == null) : (adsModel.getNativeIdLarge() == null));
            if(!noAdUnitId){
                mRecyclerView.setAdapter(adapterWrapper);
            } else
                mRecyclerView.setAdapter(mAdapter);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The ads wrapper only exists once client features were available
        if (adapterWrapper != null) {
            adapterWrapper.destroyAds();
        }
    }

    @Override
    protected void refreshPage(ShowModel show, SongModel song, boolean isLive) {
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The key must be identical in onPause and notifiedModelFetched, or notifications are
        // missed or the listener stays registered.
        SollavoDataStore.getInstance().registerListener(this,getNotificationType() + getPageSourceValue());
        // Uses whatever the store returns right away; setPosts ignores null, and the loading view
        // then stays until a notification delivers posts.
        setPosts(SollavoDataStore.getInstance().getPosts(getContentType(),getPageSourceValue(), false));

        // Metrics
        AnalyticsHelper.reportOpenPostsActivity(getContentType());
        AnalyticsHelper.reportClosePost();
    }

    @Override
    protected void onPause() {
        super.onPause();

        SollavoDataStore.getInstance().unregisterListener(this, getNotificationType() + getPageSourceValue());

        // Metrics
        AnalyticsHelper.reportClosePostsActivity(getContentType());
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Metrics
        AnalyticsHelper.reportClosePost();
    }

    @Override
    protected PageModel.Type getDrawerItemType() {
        return PageModel.Type.ACTIVITY;
    }

    @Override
    protected void onPlaybackStateChanged(PlaybackService.PlaybackState playbackState) {

    }

    @Override
    protected void notifiedModelFetched(String notificationName, Object model) {
        Logger.logD("Posts? fetched - " + notificationName);
        // Only this screen's key updates the feed. A null or empty post list shows the generic
        // error, even though setPosts may have just hidden it.
        if (notificationName.equals(getNotificationType() + getPageSourceValue())) {
            Logger.logD("Got posts - " + notificationName);
            setPosts((PostsModel)model);
            mPullToRefreshView.setRefreshing(false);
            if (mPosts == null || mPosts.getPosts() == null || mPosts.getPosts().size() == 0) {
                showErrorMessage(getResources().getString(R.string.generic_content_error_message));
            }
            else {
                hideErrorContainer();
            }
        }else if(notificationName.equals("CLIENT_FEATURES_NOTIFICATION") && featuresModel == null){
            featuresModel = (ClientFeaturesModel) model;
            setupAdapter();
        }
    }

    @Override
    protected void notifiedModelFetchFailed(String notificationName, Throwable error) {
        // The name is not checked here. The connection error appears only when nothing is shown,
        // so an earlier feed stays visible after a failed refresh.
        mPullToRefreshView.setRefreshing(false);
        if (mPosts == null || mPosts.getPosts() == null || mPosts.getPosts().size() == 0) {
            showErrorMessage(getResources().getString(R.string.connection_error_message));
        }
    }

    @Override
    protected void retryMainModelRequest() {
        SollavoDataStore.getInstance().resend(getNotificationType() + getPageSourceValue());
    }

    @Override
    protected void showErrorMessage(String errorMessage) {
        // The refresh layout holds the list, so it is hidden while the error shows and made
        // visible again in hideErrorContainer.
        mPullToRefreshView.setVisibility(View.GONE);
        super.showErrorMessage(errorMessage);
    }

    @Override
    protected void hideErrorContainer() {
        mPullToRefreshView.setVisibility(View.VISIBLE);
        super.hideErrorContainer();
    }

    private void setPosts(PostsModel posts) {
        // Posts equal to the current ones, by equals, leave the adapter untouched, so a repeated
        // delivery does not reset the feed.
        if (posts != null && !posts.equals(mPosts)) {
            Logger.logD("Setting posts");
            mPosts = posts;
            hideErrorContainer();
            // When the user has scrolled down, new posts arrive out of sight, so the button is
            // offered. For example, a first visible position of 5 shows it, while 0, or -1 for an
            // empty list, does not.
            int firstVisibleItemPosition = mLayoutManager.findFirstVisibleItemPosition();
            if (firstVisibleItemPosition > 0) {
                mNewStoriesButton.setVisibility(View.VISIBLE);
            }
            mAdapter.setFeed(mPosts.getPosts());
        }
        // The loading view is hidden for any non-null posts, including unchanged ones.
        if(posts != null){
            mLoadingView.setVisibility(View.GONE);
        }
    }

    protected PostsModel.Type getContentType() {
        return PostsModel.Type.NEWSFEED;
    }

    protected String getNotificationType() {
        return "NEWSFEED_POSTS_NOTIFICATION";
    }

    @Override
    public void onFeedItemClick(PostModel post, int position) {


        // Posts without a title use their click URL as the web page title.
        String title = post.getTitle();
        if (title == null) {
            title = post.getClickURL();
        }

        // Songs open nothing here. Every other type opens WebActivity, and videos first pause
        // playback and are tracked with the currently playing song.
        boolean shouldStartWebActivity = post.getType() != PostModel.Type.SONG;
        boolean isVideo = post.getType() == PostModel.Type.VIDEO;

        if (isVideo) PlaybackServiceHelper.pause(getApplicationContext());
        if (isVideo) MixpanelAnalytics.getInstance(getApplicationContext()).trackOnVideoButtonClick(getPlayingSong());

        if (shouldStartWebActivity) {
            Intent intent = WebActivity.getWebActivityIntent(this,
                                                        post.getClickURL(),
                                                            title,
                                                                false, false, isVideo);
            startActivity(intent, null, true, false, false);
        }
        // Metric
        AnalyticsHelper.reportOpenPostWithType(post.getType(),position);
    }

}

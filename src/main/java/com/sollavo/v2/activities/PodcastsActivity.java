/*
 * Shows the podcast posts for the current page source as a vertical list, and opens a tapped
 * post's show in the expanded player. onCreate builds the list and its adapter. onResume
 * subscribes to the data store under a notification name made of a fixed prefix plus the page
 * source value, then shows whatever posts the store returns at once; onPause unsubscribes under
 * the same name. Posts the store delivers later under that name go through the same showPosts
 * path, so immediate and later data reach the adapter the same way.
 */
package com.sollavo.v2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.adapter.FeedAdapter;
import com.sollavo.v2.common.PreferenceSettings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The station's podcasts as a list of cards; a tap plays the podcast's show in the full player.
 * Its menu has the voice search.
 */
public class PodcastsActivity extends DrawerBaseActivity implements FeedAdapter.OnFeedItemClickListener {
    /**
     * Prefix of the data-store notification name; the page source value is appended. Register,
     * unregister, match and resend must all build the name the same way, or updates are lost or
     * never unsubscribed.
     */
    private static final String PODCASTS_NOTIFICATION = "PODCASTS_POSTS_NOTIFICATION";

    private FeedAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcasts_activity);
        adapter = new FeedAdapter();
        adapter.setOnFeedItemClickListener(this);
        RecyclerView list = (RecyclerView) findViewById(R.id.podcasts_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on each resume and removed in onPause, so the store notifies this screen only
        // while it is in the foreground.
        SollavoDataStore.getInstance().registerListener(this, PODCASTS_NOTIFICATION + getPageSourceValue());
        showPosts(SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS, getPageSourceValue(), false));
    }

    /**
     * setVideos gets its own copy of the data store's posts (a subclass may change it).
     */
    private void showPosts(PostsModel podcasts) {
        try {
            // A null result becomes an empty JSON object, so the adapter gets an empty feed
            // instead of keeping old rows; a JSONException from the copy is only logged and leaves
            // the list as it was.
            setVideos(new PostsModel(podcasts != null ? podcasts.getJSONObject() : new JSONObject()));
        } catch (JSONException e) {
            Logger.logE("PodcastsActivity: posts", e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        SollavoDataStore.getInstance().unregisterListener(this, PODCASTS_NOTIFICATION + getPageSourceValue());
    }

    protected void setVideos(PostsModel videos) {
        adapter.setFeed(videos.getPosts());
    }

    @Override
    public void onFeedItemClick(PostModel post, int position) {
        // A post without a show does nothing on tap; only posts with a show are added to the
        // recent list and opened.
        ShowModel show = post.getShow();
        if (show != null) {
            PreferenceSettings.getInstance().writePostToRecentList(post);
            startActivity(new Intent(this, ExpandedPlayerActivity.class)
                    .putExtra(ExpandedPlayerActivity.SHOW_MODEL_KEY, show)
                    .putExtra(ExpandedPlayerActivity.AUTOPLAY, true)
                    .putExtra(ExpandedPlayerActivity.AS_HOME_KEY, false)
                    .putExtra("continuousPlay", post.isContinuousPlay())
                    .putExtra("source", getPageSourceValue()));
        }
    }

    @Override
    protected String getToolbarTitle() {
        return LocaleUtils.getInstance().getString(R.string.page_podcasts);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.podcasts_menu, menu);
        return true;
    }

    @Override
    protected PageModel.Type getDrawerItemType() {
        return null;
    }

    @Override
    protected void refreshPage(ShowModel show, SongModel song, boolean isLive) {
    }

    @Override
    protected void onPlaybackStateChanged(PlaybackService.PlaybackState playbackState) {
    }

    @Override
    protected void notifiedModelFetched(String notificationName, Object model) {
        // Other notification names, or a model that is not a PostsModel, are ignored; the name is
        // built from the current page source, as in registration.
        if ((PODCASTS_NOTIFICATION + getPageSourceValue()).equals(notificationName) && model instanceof PostsModel) {
            showPosts((PostsModel) model);
        }
    }

    @Override
    protected void notifiedModelFetchFailed(String notificationName, Throwable error) {
        // Shows the generic connection error for any failed fetch, without checking the
        // notification name.
        showErrorMessage(LocaleUtils.getInstance().getString(R.string.connection_error_message));
    }

    @Override
    protected void retryMainModelRequest() {
        // Asks the store to resend under the same name the listener is registered with, so the
        // result comes back through notifiedModelFetched.
        SollavoDataStore.getInstance().resend(PODCASTS_NOTIFICATION + getPageSourceValue());
    }
}

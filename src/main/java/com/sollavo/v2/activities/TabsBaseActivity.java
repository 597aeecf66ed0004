package com.sollavo.v2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.FeedModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.models.TileModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.adapter.HomeAdapter;
import com.sollavo.v2.common.PreferenceSettings;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The station's home: the hero with the show on air (or the song), then a tile for each of the
 * station's pages, which opens that page. Its extras: AUTOPLAY plays the station live,
 * PAGE_TO_OPEN (a page type's key) opens that page, FULL_PLAYER_HOME opens the full player as
 * the home.
 */
public class TabsBaseActivity extends DrawerBaseActivity implements HomeAdapter.OnItemClickListener {
    public static final String AUTOPLAY_KEY = "com.sollavo.KissBaseActivity.AUTOPLAY";
    public static final String PAGE_TO_OPEN_KEY = "com.bralevio.TabsBaseActivity.PAGE_TO_OPEN";
    public static final String FULL_PLAYER_HOME_KEY = "com.sollavo.kiss.TabsBaseActivity.FULL_PLAYER_HOME";

    private HomeAdapter adapter;
    private final List<PageModel> tilePages = new ArrayList<PageModel>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tabs_base_activity);
        adapter = new HomeAdapter(this);
        adapter.setOnItemClickListener(this);
        adapter.setHeroType(FeedModel.HeroType.SHOW);
        ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
        int columns = features != null && features.getNumOfColumns() > 0 ? features.getNumOfColumns() : 1;
        GridLayoutManager layoutManager = new GridLayoutManager(this, columns);
        final int span = columns;
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.isHeader(position) ? span : 1;
            }
        });
        RecyclerView homeList = (RecyclerView) findViewById(R.id.home_list);
        homeList.setLayoutManager(layoutManager);
        homeList.setAdapter(adapter);
        PreferenceSettings.getInstance().setSuccessLoadTabActivity(true);
        if (savedInstanceState == null) {
            handleExtras(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleExtras(intent);
    }

    private void handleExtras(Intent intent) {
        if (intent.getBooleanExtra(FULL_PLAYER_HOME_KEY, false)) {
            startActivity(new Intent(this, ExpandedPlayerActivity.class)
                    .putExtra(ExpandedPlayerActivity.AS_HOME_KEY, true));
        }
        String pageToOpen = intent.getStringExtra(PAGE_TO_OPEN_KEY);
        if (!TextUtils.isEmpty(pageToOpen)) {
            for (PageModel.Type type : PageModel.Type.values()) {
                if (type.getKey().equalsIgnoreCase(pageToOpen)) {
                    pushDrawerItemByType(type);
                }
            }
        }
        if (intent.getBooleanExtra(AUTOPLAY_KEY, false) && !isPlaying()) {
            PlaybackServiceHelper.playLive(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshHome();
    }

    /**
     * The show and song on air, and a tile per page of the station.
     */
    private void refreshHome() {
        setToolbarTitle(getToolbarTitle());
        ShowModel show = SollavoDataStore.getInstance().getCurrentShow();
        if (show != null) {
            adapter.setCurrentShow(show);
        }
        SongModel song = getPlayingSong();
        if (song != null) {
            adapter.setPlayingSong(song);
        }
        tilePages.clear();
        List<TileModel> tiles = new ArrayList<TileModel>();
        ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
        if (features != null && features.getPagesModel() != null && features.getPagesModel().getPages() != null) {
            for (PageModel page : features.getPagesModel().getPages()) {
                if (page.getType() == PageModel.Type.EXIT) {
                    continue;
                }
                try {
                    String caption = page.getCaption(this);
                    tiles.add(new TileModel(new JSONObject().put("type", "page_link")
                            .put("tileTitle", caption).put("title", caption)));
                    tilePages.add(page);
                } catch (JSONException e) {
                    Logger.logE("TabsBaseActivity: page tile", e);
                }
            }
        }
        adapter.setFeed(tiles);
    }

    @Override
    protected PageModel.Type getDrawerItemType() {
        return null;
    }

    @Override
    protected boolean isMainScreen() {
        return true;
    }

    @Override
    public void onTileClick(TileModel tile, int position, View v) {
        if (position < tilePages.size()) {
            pushDrawerItemByType(tilePages.get(position).getType());
        }
    }

    @Override
    public void onHeroClick(ShowModel show, View v) {
        startActivity(new Intent(this, ExpandedPlayerActivity.class)
                .putExtra(ExpandedPlayerActivity.SHOW_MODEL_KEY, show)
                .putExtra(ExpandedPlayerActivity.AUTOPLAY, true)
                .putExtra(ExpandedPlayerActivity.AS_HOME_KEY, false));
    }

    @Override
    protected void refreshPage(ShowModel show, SongModel song, boolean isLive) {
        if (show != null) {
            adapter.setCurrentShow(show);
        }
        if (song != null) {
            adapter.setPlayingSong(song);
        }
    }

    @Override
    protected void notifiedModelFetched(String notificationName, Object model) {
        if (CLIENT_FEATURES_NOTIFICATION.equals(notificationName)) {
            hideErrorContainer();
            refreshHome();
        }
    }

    @Override
    protected void notifiedModelFetchFailed(String notificationName, Throwable error) {
        if (CLIENT_FEATURES_NOTIFICATION.equals(notificationName)) {
            showErrorMessage(LocaleUtils.getInstance().getString(R.string.connection_error_message));
        }
    }

    @Override
    protected void onPlaybackStateChanged(PlaybackService.PlaybackState playbackState) {
    }

    @Override
    protected void retryMainModelRequest() {
        SollavoDataStore.getInstance().getClientFeatures(true);
    }
}

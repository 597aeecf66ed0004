/*
 * Runs the station home screen as a grid. Its column count comes from the client features, header
 * rows span the full width, and it is refilled from the home feed on resume and whenever the
 * client features are fetched again. Launch extras are handled on a fresh creation and on each new
 * intent: they may open the full player on top, push a drawer page by its type key, and arm an
 * autoplay flag that fires once a current show is known. Picking another station from the toolbar
 * chooser stops playback, switches the store's station and restarts the client. Once the client is
 * LOADED, this activity is relaunched with autoplay set.
 */
package com.sollavo.v2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.SollavoClient;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.FeedModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.models.StationInfo;
import com.sollavo.core.models.TileModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.adapter.HomeAdapter;
import com.sollavo.v2.adapter.TopSheetAdapter;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.common.Tutorial;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The station's home: the hero (the show on air, the song or an image), then the tiles of the
 * station's home feed (ClientFeaturesModel.getHomeFeed()): a tile opens its page, else its URL. A
 * tap on the toolbar opens the station chooser; the coach marks show once. Its extras: AUTOPLAY
 * plays the station live (once its show on air is known), PAGE_TO_OPEN (a page type's key) opens
 * that page, FULL_PLAYER_HOME opens the full player as the home.
 */
public class TabsBaseActivity extends DrawerBaseActivity implements HomeAdapter.OnItemClickListener,
        TopSheetAdapter.StationSelectedListener, SollavoClient.StateListener {
    public static final String AUTOPLAY_KEY = "com.sollavo.KissBaseActivity.AUTOPLAY";
    /**
     * SearchActivity repeats this string in its own constant, so the two values must stay equal.
     */
    public static final String PAGE_TO_OPEN_KEY = "com.bralevio.TabsBaseActivity.PAGE_TO_OPEN";
    public static final String FULL_PLAYER_HOME_KEY = "com.sollavo.kiss.TabsBaseActivity.FULL_PLAYER_HOME";

    private HomeAdapter adapter;
    /**
     * Set from the AUTOPLAY extra only when nothing is playing yet, and cleared the first time it
     * fires, so live playback starts at most once per handled intent.
     */
    private boolean autoplay;
    /**
     * Captured when the chooser opens; onStationSelected indexes into this same array, so indices
     * line up with the rows shown.
     */
    private StationInfo[] stations;
    private AlertDialog stationChooser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tabs_base_activity);
        adapter = new HomeAdapter(this);
        adapter.setOnItemClickListener(this);
        adapter.setHeroType(FeedModel.HeroType.SHOW);
        ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
        // A missing features model or a column count of zero or less falls back to one column. For
        // example, with 3 columns a header spans 3 cells and each tile takes 1.
        int columns = features != null && features.getNumOfColumns() > 0 ? features.getNumOfColumns() : 1;
        GridLayoutManager layoutManager = new GridLayoutManager(this, columns);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.isHeader(position) ? columns : 1;
            }
        });
        RecyclerView homeList = (RecyclerView) findViewById(R.id.home_list);
        homeList.setLayoutManager(layoutManager);
        homeList.setAdapter(adapter);
        PreferenceSettings.getInstance().setSuccessLoadTabActivity(true);
        getToolbar().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStationChooser();
            }
        });
        LocaleUtils locale = LocaleUtils.getInstance();
        // Two tooltips under the "home" sequence name, anchored to the toolbar and the mini player
        // in that order.
        new Tutorial(this).showSequenceTooltip("home", this, new String[]{locale.getString(R.string.tutorial_home_menu),
                locale.getString(R.string.tutorial_home_player)}, getToolbar(), getMiniPlayerView());
        // Only on a fresh creation; after the activity is recreated from saved state, the same
        // intent is not handled again, so the player or page is not opened twice.
        if (savedInstanceState == null) {
            handleExtras(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the newest extras.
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
            // The key comparison ignores case, and each type whose key matches is pushed; a value
            // matching no key opens nothing.
            for (PageModel.Type type : PageModel.Type.values()) {
                if (type.getKey().equalsIgnoreCase(pageToOpen)) {
                    pushDrawerItemByType(type);
                }
            }
        }
        autoplay = intent.getBooleanExtra(AUTOPLAY_KEY, false) && !isPlaying();
    }

    // called when the home shows (onResume follows onCreate and onNewIntent) and when the show changes
    private void autoplayWhenOnAir() {
        // refreshHome and refreshPage both call this, so playback starts at whichever call first
        // finds a current show.
        if (autoplay && SollavoDataStore.getInstance().getCurrentShow() != null) {
            autoplay = false;
            PlaybackServiceHelper.playLive(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshHome();
    }

    /**
     * The hero of the station's home feed with the show and song on air, and the feed's tiles.
     */
    private void refreshHome() {
        setToolbarTitle(getToolbarTitle());
        ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
        FeedModel feed = features != null ? features.getHomeFeed() : null;
        if (feed != null) {
            // The feed's hero type replaces the SHOW default set in onCreate; without a feed that
            // default and any earlier hero image stay.
            adapter.setHeroType(feed.getHeroType());
            adapter.setHeroImage(feed.getHeroImage());
        }
        // Show and song are set only when present, so a null from the store keeps the adapter's
        // previous values; the tiles are replaced even when the feed is null.
        ShowModel show = SollavoDataStore.getInstance().getCurrentShow();
        if (show != null) {
            adapter.setCurrentShow(show);
        }
        SongModel song = getPlayingSong();
        if (song != null) {
            adapter.setPlayingSong(song);
        }
        adapter.setFeed(feed != null ? feed.getTiles() : null);
        autoplayWhenOnAir();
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
        // A page wins over a URL; a tile with neither does nothing.
        if (tile.getPage() != null) {
            pushDrawerItemByType(tile.getPage());
        } else if (!TextUtils.isEmpty(tile.getSourceUrl())) {
            startActivity(WebActivity.getWebActivityIntent(this, tile.getSourceUrl(), tile.getTileTitle(this), false, true, false));
        }
    }

    /**
     * The server's stations, when it has more than one.
     */
    private void showStationChooser() {
        stations = SollavoDataStore.getInstance().getStationsInfo();
        // With fewer than two stations the toolbar tap does nothing.
        if (stations.length < 2) {
            return;
        }
        ArrayList<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (StationInfo station : stations) {
            Map<String, Object> row = new HashMap<String, Object>();
            row.put("StationName", station.getName());
            row.put("StationLogo", station.getLogo());
            rows.add(row);
        }
        // One row per station in array order, keyed StationName and StationLogo, so a row's index
        // is also its index in stations.
        TopSheetAdapter chooser = new TopSheetAdapter(this, rows, this);
        chooser.setContentView(R.layout.station_chooser_item);
        stationChooser = new AlertDialog.Builder(this)
                .setTitle(LocaleUtils.getInstance().getString(R.string.station_chooser_title))
                .setAdapter(chooser, null)
                .show();
    }

    /**
     * Another station: what plays stops, and once the station's configuration is loaded its home
     * opens in place of this one.
     */
    @Override
    public void onStationSelected(int stationNum) {
        stationChooser.dismiss();
        // stationNum is the chosen row's index in the array captured when the chooser opened;
        // choosing the current station only closes the dialog.
        String stationId = stations[stationNum].getId();
        if (stationId.equals(SollavoDataStore.getInstance().getCurrentStationId())) {
            return;
        }
        if (isPlaying()) {
            PlaybackServiceHelper.stop(this, true);
        }
        AnalyticsHelper.reportStationChanged(stations[stationNum].getName());
        SollavoDataStore.getInstance().setCurrentStation(stationId);
        // Marked as switching until stateChanged sees LOADED.
        SollavoDataStore.getInstance().setIsStationSwitching(true);
        // Reset to INITIAL and a forced start make the client load the new station's configuration
        // and report back through stateChanged.
        SollavoClient.INSTANCE.setState(SollavoClient.ClientState.INITIAL);
        SollavoClient.INSTANCE.start(this, true);
    }

    @Override
    public void stateChanged(SollavoClient client) {
        // Reports that arrive once the activity is finishing are ignored, so it is not relaunched
        // twice.
        if (isFinishing()) {
            return;
        }
        if (client.getState() == SollavoClient.ClientState.LOADED) {
            SollavoDataStore.getInstance().setIsStationSwitching(false);
            ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
            boolean fullPlayerHome = features != null && features.getPagesModel() != null
                    && searchForFullPlayerType(features.getPagesModel().getPages());
            // Relaunches the home with autoplay on and the new station's full-player flag, through
            // a startActivity overload with extra arguments.
            startActivity(new Intent(this, TabsBaseActivity.class).putExtra(AUTOPLAY_KEY, true)
                    .putExtra(FULL_PLAYER_HOME_KEY, fullPlayerHome), null, true, true, false);
        } else if (client.getState() == SollavoClient.ClientState.ERROR) {
            showErrorMessage(LocaleUtils.getInstance().getString(R.string.connection_error_message));
        }
    }

    @Override
    public void onHeroClick(ShowModel show, View v) {
        // A hero tap opens the player with autoplay, as a screen over the home rather than as the
        // home.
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
        // A show change reported here may fire an armed autoplay.
        autoplayWhenOnAir();
    }

    @Override
    protected void notifiedModelFetched(String notificationName, Object model) {
        // Only client-features results clear the error and refill the home; other names are
        // ignored.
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
        // Asks the store for the client features again, passing true; the outcome arrives in the
        // handlers that match CLIENT_FEATURES_NOTIFICATION.
        SollavoDataStore.getInstance().getClientFeatures(true);
    }
}

/*
 * Shows a browse list of station categories, loaded by a GenericListRequest for the intent's
 * "genericID", or "StationRoot" when there is none. On the main browse screen, Recent and My
 * Stations page rows come first. refreshBrowseList sends the request; onSuccess and onFailure act
 * only when the response belongs to the latest request, then fill listItems or show the error
 * view. Tapping a category opens BrowseActivity for that list, and tapping a page row opens its
 * page. Picking a station records it, makes it current in the data stores, stops playback and
 * restarts SollavoClient. stateChanged then opens TabsBaseActivity once the client is LOADED.
 */
package com.sollavo.v2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.SollavoClient;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.GenericListModel;
import com.sollavo.core.models.ListModel;
import com.sollavo.core.models.ListStationModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.requests.GenericListRequest;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.adapter.BrowseListAdapterExpanded;
import com.sollavo.v2.adapter.MyStationsAdapter;
import com.sollavo.v2.common.PreferenceSettings;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;

public class ExpandedBrowseActivity extends DrawerBaseActivity implements View.OnClickListener, SollavoClient.StateListener, ModelRequest.ResponseHandler, BrowseListAdapterExpanded.onClickListener {

    private static final String LIST_TITLE_KEY = "list_title";
    public static final String STATION_KEY = "lastOpenedStation";
    /**
     * Hidden by showErrorMessage and shown again by hideErrorContainer.
     */
    ListView genericListView;
    MyStationsAdapter stationsAdapter;
    /**
     * Updated only in onSuccess, from the MAIN_BROWSE_ACTIVITY extra, which defaults to true.
     */
    boolean isMainBrowseActivity;
    /**
     * The "is_my_stations_page" and "recent_stations_page" extras switch the screen into those
     * modes. They turn off the page rows and the options menu and pick the drawer item type.
     */
    boolean isMyStations;
    private BrowseListAdapterExpanded adapter;
    /**
     * Holds only the latest request. Both callbacks compare the incoming request with it by
     * identity, so a response from a request that a refresh replaced does not change the list.
     */
    private GenericListRequest genericListRequest;
    private GenericListModel genericListModel;
    private View progress;
    private SwipeRefreshLayout mPullToRefreshView;
    public static final String MAIN_BROWSE_ACTIVITY = "main_browse_activity";
    boolean isRecentOnly;
    /**
     * The adapter is built over this list object. onSuccess clears and refills it in place and
     * then calls notifyDataSetChanged.
     */
    ArrayList<Model> listItems;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isMyStations = getIntent().getBooleanExtra("is_my_stations_page", false);
        isRecentOnly = getIntent().getBooleanExtra("recent_stations_page", false);

        setContentView(R.layout.browse_activity_expanded);
        listItems = new ArrayList<>();
        mPullToRefreshView = findViewById(R.id.browseListViewRefresh);
        mPullToRefreshView.setColorSchemeColors(ContextCompat.getColor(this, R.color.accent));
        mPullToRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull refresh does not show the centre progress bar, because the swipe spinner
                // is already showing.
                refreshBrowseList(false);
            }
        });

        // Must run before the adapter is created, because genericListView is set here.
        initViews();
        adapter = new BrowseListAdapterExpanded(this, listItems, R.layout.browse_list_item_expanded, this);
        genericListView.setAdapter(adapter);
        refreshBrowseList(true);
    }

    private void initViews() {
        genericListView = (ListView) findViewById(R.id.genericListView);
        progress = findViewById(R.id.loadingProgressBar);
    }

    @Override
    protected void onContentViewSet() {
        super.onContentViewSet();

        // A missing title extra falls back to the localised Browse title.
        if (getIntent().getStringExtra(LIST_TITLE_KEY) == null) {
            setToolbarTitle(LocaleUtils.getInstance().getString(R.string.menu_title_browse));
        } else {
            setToolbarTitle(getIntent().getStringExtra(LIST_TITLE_KEY));
        }

        boolean stationExists = getIntent().getBooleanExtra("stationExists", false);
        // With "stationExists", this screen goes straight to the tab activity without autoplay.
        // The handoff is posted, and this activity finishes once it runs.
        if (stationExists) {

            Log.e("TEST_ACTIONS", "Current station id is " + SollavoDataStore.getInstance().getCurrentStationId());
            startTabActivity(false);
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        PreferenceManager.getDefaultSharedPreferences(this).getString(STATION_KEY, null);

        if (getMiniPlayerView() != null) {
            // Hidden only when there is no playback service and the tab activity has never loaded
            boolean dataForPlayerExist = !((PlaybackService.getInstance() == null)
                    & !PreferenceSettings.getInstance().getSuccessLoadTabActivity());
            // Example: with no playback service and the tab activity never loaded, both sides of
            // the & are true, so the player is hidden. If either condition is false, it is shown
            // and given the current station's name and logo.
            if (!dataForPlayerExist) {
                getMiniPlayerView().setVisibility(View.GONE);
            } else {
                getMiniPlayerView().setVisibility(View.VISIBLE);
                getMiniPlayerView().setPlayerStationName(SollavoDataStore.getInstance().getCurrentStationName());
                getMiniPlayerView().setPlayerStationLogo(AppConfigDataStore.getInstance().getStationLogoUrl());
            }
        }
    }

    @Override
    protected void hideErrorContainer() {
        super.hideErrorContainer();
        genericListView.setVisibility(View.VISIBLE);
    }

    @Override
    protected int getNavigationResId() {
        // The extra defaults to true, so a screen opened without it counts as main browse and
        // shows the drawer icon; sub-lists get 0.
        return getIntent().getBooleanExtra(MAIN_BROWSE_ACTIVITY, true) ? R.drawable.ic_drawer : 0;
    }

    @Override
    protected void refreshPage(ShowModel show, SongModel song, boolean isLive) {

    }

    @Override
    protected void notifiedModelFetched(final String notificationName, Object model) {

    }

    @Override
    protected void notifiedModelFetchFailed(final String notificationName, final Throwable error) {

    }

    @Override
    protected void onPlaybackStateChanged(PlaybackService.PlaybackState playbackState) {

    }

    @Override
    public void onSuccess(ModelRequest request, Model model) {
        hideErrorContainer();
        mPullToRefreshView.setRefreshing(false);

        if (request == genericListRequest) {

            this.genericListModel = (GenericListModel) model;
            listItems.clear();
            if (getIntent() != null) {
                isMainBrowseActivity = getIntent().getBooleanExtra(MAIN_BROWSE_ACTIVITY, true);
            }
            // In main browse mode, two page rows are added even before any category. That makes
            // the size check below unable to hit zero there, so only sub-lists or the other modes
            // can show the empty error.
            if (!isMyStations && !isRecentOnly && isMainBrowseActivity) {
                listItems.add(SollavoDataStore.getInstance().getClientFeatures().getPageModel(PageModel.Type.RECENT));
                listItems.add(SollavoDataStore.getInstance().getClientFeatures().getPageModel(PageModel.Type.MY_STATIONS));
            }

            // The rows are the categories: the adapter draws pages and lists, not stations.
            for (Model item : genericListModel.getListItems()) {
                if (item instanceof ListModel) {
                    listItems.add(item);
                }
            }

            // Example: a sub-list whose items are all stations yields zero rows and shows the
            // generic content error.
            if (listItems.size() == 0) {
                String errorMess = getResources().getString(R.string.generic_content_error_message);
                showErrorMessage(errorMess);
            }
            adapter.notifyDataSetChanged();
        }

        // The centre progress bar is hidden for every response, including stale ones.
        progress.setVisibility(View.GONE);
    }

    /**
     * Stale or current, the progress bar and swipe spinner are always cleared; only the current
     * request logs and shows the error.
     */
    @Override
    public void onFailure(ModelRequest request, Throwable error, String message) {

        if (request == this.genericListRequest) {
            Logger.logD("Browse Activity: cannot fetch generic list", error);
        }

        progress.setVisibility(View.GONE);
        mPullToRefreshView.setRefreshing(false);
        // Like onSuccess, a request that a newer refresh replaced leaves the list as it is.
        if (request == this.genericListRequest) {
            String errorMess = getResources().getString(R.string.generic_content_error_message);
            showErrorMessage(errorMess);
        }
    }

    @Override
    public void onClick(View view) {

    }

    /**
     * The new request replaces the field before it is sent, so callbacks for earlier in-flight
     * requests fail the identity check.
     */
    private void refreshBrowseList(boolean showNativeProgress) {

        if (getIntent().getStringExtra("genericID") == null) {
            genericListRequest = new GenericListRequest("StationRoot");
        } else {
            genericListRequest = new GenericListRequest(getIntent().getStringExtra("genericID"));
        }

        genericListRequest.setHandler(this);
        genericListRequest.send();
        if (showNativeProgress) {
            progress.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void pushDrawerItemByType(PageModel.Type pageType) {
        // Opens the activity class tied to the page type. RECENT and MY_STATIONS add the mode flag
        // that onCreate reads; other types start with no extras.
        Intent intent = new Intent(this, pageType.getActivityClass());

        switch (pageType) {
            case RECENT: {
                intent.putExtra("recent_stations_page", true);
                break;
            }
            case MY_STATIONS: {
                intent.putExtra("is_my_stations_page", true);
                break;
            }
        }
        startActivity(intent);
    }

    /**
     * Adds the station to the recent list and stores it under STATION_KEY, the key onResume reads.
     */
    private void writeStationToRecent(ListStationModel stationModel) {
        PreferenceSettings.getInstance().writeRecentList(stationModel);
        PreferenceSettings.getInstance().writeStation(STATION_KEY, stationModel);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // In My Stations and Recent mode, nothing is built here, matching shouldInflateMenu.
        // Otherwise the base menu is inflated and its share, contact and favourites items are
        // hidden.
        if (!isMyStations && !isRecentOnly) {
            super.onCreateOptionsMenu(menu);
            menu.findItem(R.id.action_share).setVisible(false);
            menu.findItem(R.id.action_contact_us).setVisible(false);
            menu.findItem(R.id.action_add_station_to_favorites).setVisible(false);

        }
        return true;
    }

    @Override
    protected boolean shouldInflateMenu() {
        return !isMyStations && !isRecentOnly;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        // Search opens SearchActivity. Because search is not the home item, the press also reaches
        // the base class through the else branch below.
        if (item.getItemId() == R.id.search_menu_item) {
            startActivity(new Intent(this, SearchActivity.class));
        }

        // On a sub-list, where the extra is false, home acts as back; on the main browse screen it
        // goes to the base class.
        if (item.getItemId() == android.R.id.home && !getIntent().getBooleanExtra(MAIN_BROWSE_ACTIVITY, true)) {
            onBackPressed();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected PageModel.Type getDrawerItemType() {
        // My Stations takes precedence over Recent; with neither flag the drawer marks Browse.
        return isMyStations ? PageModel.Type.MY_STATIONS : isRecentOnly ? PageModel.Type.RECENT : PageModel.Type.BROWSE;
    }

    @Override
    public void stateChanged(SollavoClient client) {
        if (client.getState() == SollavoClient.ClientState.LOADED) {
            hideErrorContainer();
            startTabActivity(true);
        } else if (client.getState() == SollavoClient.ClientState.ERROR) {
            showErrorMessage(LocaleUtils.getInstance().getString(R.string.connection_error_message));
        }
    }

    protected void startTabActivity(final boolean shouldAutoPlay) {
        // Clears the switching flag that onStationClickListener set. The handoff is posted, so it
        // runs after the current callback has returned.
        SollavoDataStore.getInstance().setIsStationSwitching(false);
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                Intent myIntent = new Intent(ExpandedBrowseActivity.this, TabsBaseActivity.class);
                myIntent.putExtra("com.sollavo.KissBaseActivity.AUTOPLAY", shouldAutoPlay);
                // CLEAR_TOP removes activities above an existing TabsBaseActivity in the task, and
                // this screen finishes right after starting it.
                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(myIntent);
                AnalyticsHelper.reportOpenHomePage();
                finish();
            }
        });
    }

    @Override
    protected void showErrorMessage(String message) {
        super.showErrorMessage(message);
        genericListView.setVisibility(View.GONE);
    }

    @Override
    protected void retryMainModelRequest() {
        // A retry reloads without the centre progress bar.
        refreshBrowseList(false);

    }

    @Override
    public void onAllClickListener(View v) {
        // Each row view carries its model as the tag. A ListModel opens a non-main BrowseActivity
        // for that list's ID and title, a PageModel goes to pushDrawerItemByType, and any other
        // model is ignored.
        Model model = (Model) v.getTag();
        if (model instanceof ListModel) {
            ListModel listModel = (ListModel) model;
            Intent intent = new Intent(this, BrowseActivity.class);
            intent.putExtra("genericID", listModel.getListID());
            intent.putExtra(LIST_TITLE_KEY, listModel.getText());
            intent.putExtra(ExpandedBrowseActivity.MAIN_BROWSE_ACTIVITY, false);
            startActivity(intent);
        } else if (model instanceof PageModel) {
            pushDrawerItemByType(((PageModel) model).getType());
        }

    }

    @Override
    public void onStationClickListener(Model model) {
        // The model is cast to ListStationModel. It is saved to recents, then set as the current
        // station in both data stores with the switching flag on. Playback is stopped before the
        // client restarts.
        ListStationModel stationModel = (ListStationModel) model;
        writeStationToRecent(stationModel);
        AppConfigDataStore.getInstance().setNewStation(stationModel);
        SollavoDataStore.getInstance().setCurrentStation(stationModel.getStationID());
        SollavoDataStore.getInstance().setIsStationSwitching(true);
        SollavoDataStore.getInstance().setListStationModel(stationModel);
        if (PlaybackService.getInstance() != null && PlaybackService.getInstance().isPlaying()) {
            PlaybackServiceHelper.stop(this, true);
        }
        // A non-empty station WLS value switches off the default home, sets IsOurApp and reports
        // the change to analytics; an empty one does the opposite and reports nothing.
        if (!TextUtils.isEmpty(stationModel.getStationWLS())) {
            SollavoDataStore.getInstance().setUseDefaultHome(false);
            SollavoDataStore.getInstance().setIsOurApp(true);
            AnalyticsHelper.reportStationChanged(stationModel.getName());
        } else {
            SollavoDataStore.getInstance().setUseDefaultHome(true);
            SollavoDataStore.getInstance().setIsOurApp(false);
        }
        // The client is set back to INITIAL before start, so the load reaches LOADED or ERROR
        // again and triggers stateChanged.
        SollavoClient.INSTANCE.setState(SollavoClient.ClientState.INITIAL);
        SollavoClient.INSTANCE.start(this, true);


    }
}

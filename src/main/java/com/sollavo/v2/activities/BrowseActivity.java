/*
 * Shows one of three station screens chosen by intent flags: a fetched generic list of sub-lists
 * and stations, the recent stations stored in preferences, or a paged my-stations view. onCreate
 * and onNewIntent read the flags and pick the visible container. They then either fill the list
 * from preferences, send a GenericListRequest whose answer arrives in onSuccess or onFailure, or
 * set up the pager. Tapping a sub-list opens another instance of this activity, tapping a page
 * entry opens that page, and tapping a station stores it and restarts the shared client. When that
 * client reports LOADED, stateChanged opens the tabs activity. A broadcast receiver lets other
 * code close this screen.
 */
package com.sollavo.v2.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.SollavoClient;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.GenericListModel;
import com.sollavo.core.models.ListModel;
import com.sollavo.core.models.ListStationModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageFeatureModel;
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
import com.sollavo.v2.adapter.BrowseListAdapterV2;
import com.sollavo.v2.adapter.MyStationsAdapter;
import com.sollavo.v2.common.PreferenceSettings;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;

/**
 * Implements the view click, list item click, client state and request response interfaces so the
 * activity itself is the handler passed to each of them.
 */
public class BrowseActivity extends DrawerBaseActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener,
        SollavoClient.StateListener,
        ModelRequest.ResponseHandler {

    private static final String TAG = "BrowseActivity";

    ListView genericListView;
    /**
     * Refreshed from the intent only in onSuccess; the extra defaults to true, so an intent
     * without it counts as the main browse screen.
     */
    boolean isMainBrowseActivity;
    /**
     * The adapter is built over this same list object, so its contents are cleared and refilled in
     * place and notifyDataSetChanged is called afterwards.
     */
    ArrayList<Model> listItems;
    /**
     * Together with isRecentOnly this picks the mode; when both are false the screen shows a
     * fetched generic list.
     */
    boolean isMyStations;
    boolean isRecentOnly;
    boolean isSearchResult;
    /**
     * Counts toolbar taps for the life of this activity instance and is never reset.
     */
    int clickCount = 0;
    /**
     * Set when a station was picked or the intent carries stationExists; stateChanged opens the
     * tabs activity only while it is true.
     */
    boolean shouldOpenTabs = false;
    private View progress;
    private BrowseListAdapterV2 adapter;
    /**
     * Holds the latest request; responses are compared to it by identity, so an answer to a
     * request that a newer refresh replaced does not touch the list.
     */
    private GenericListRequest genericListRequest;
    private GenericListModel genericListModel;
    private LinearLayout myStationsContainer;
    private ViewPager stationsPager;
    private SwipeRefreshLayout mPullToRefreshView;
    private TabLayout myStationsTab;
    MyStationsAdapter stationsAdapter;

    private static final String LIST_TITLE_KEY = "list_title";

    public static final String STATION_KEY = "lastOpenedStation";

    public static final String SEARCH_ACTIVITY = "search_activity";

    /**
     * Target page forwarded into every intent this activity starts; null when the extra is absent,
     * which TextUtils.isEmpty treats like an empty string.
     */
    String sendToTabsPage = "";

    public static final String MAIN_BROWSE_ACTIVITY = "main_browse_activity";

    /**
     * A new receiver object is created on each registerReceiver call.
     */
    BroadcastReceiver shutdownReceiver;

    IntentFilter mBrowseIntentFilter;
    /**
     * Broadcasting this action finishes the activity unless the intent sets EVENT_FINISH_ACTIVITY
     * to false.
     */
    public static final String ACTION_FINISH_ACTIVITY = "com.sollavo.v2.activities.BrowseActivity.FINISH";
    public static final String EVENT_FINISH_ACTIVITY = "Browse_Finish_Event";

    /**
     * Lets onResume skip registering a second receiver after onCreate has already registered one.
     */
    boolean receiverRegistered = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing extras read as false, so a plain intent lands in generic list mode.
        isMyStations = getIntent().getBooleanExtra("is_my_stations_page", false);
        isRecentOnly = getIntent().getBooleanExtra("recent_stations_page", false);
        isSearchResult = getIntent().getBooleanExtra(SEARCH_ACTIVITY, false);
        sendToTabsPage = getIntent().getStringExtra("com.bralevio.TabsBaseActivity.PAGE_TO_OPEN");


        // Saved flags are used only when the intent set neither flag, for example when the
        // activity is recreated from a plain intent.
        if (!isMyStations && !isRecentOnly && savedInstanceState != null) {
            isMyStations = savedInstanceState.getBoolean("is_my_stations_page", false);
            isRecentOnly = savedInstanceState.getBoolean("recent_stations_page", false);
            Log.e(TAG, "Flags were success restored.");
        }

        // The layout must be inflated before initViews, because findViewById finds nothing until
        // then.
        setContentView(R.layout.browse_activity);
        initViews();

        // The list must exist before the adapter is created, because the adapter wraps this exact
        // object.
        listItems = new ArrayList<>();
        // The list adapter is made in every mode: a new intent may turn my stations into a list.
        createNewTabAdapter();
        genericListView.setAdapter(adapter);
        genericListView.setOnItemClickListener(this);

        if (!isMyStations) {
            setControlVisibility();
            if (isRecentOnly) {
                // Recent stations come from preferences without a request, so the spinner is
                // hidden and the list is shown at once.
                listItems.addAll(PreferenceSettings.getInstance().readRecentList());
                progress.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
                mPullToRefreshView.setVisibility(View.VISIBLE);
                myStationsContainer.setVisibility(View.GONE);
                hideErrorContainer();
            } else {
                refreshBrowseList(true);
            }
        } else {
            // My-stations mode uses the pager instead of the list, so there is nothing to load
            // here.
            setupMyStations();
            progress.setVisibility(View.GONE);
        }

        // The 7th tap shows a toast and the 10th opens ExpandedBrowseActivity and finishes this
        // one; taps 8 and 9 do nothing.
        getToolbar().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickCount++;
                if (clickCount == 7) {
                    Toast.makeText(BrowseActivity.this, "You're almost done", Toast.LENGTH_SHORT).show();
                } else if (clickCount == 10) {
                    startActivity(new Intent(BrowseActivity.this, ExpandedBrowseActivity.class));
                    finish();
                }
            }
        });

        // Sets receiverRegistered, so the check in onResume does not register a second receiver.
        registerReceiver();

        // The hint appears only when a target page was requested and the intent is a main browse
        // one, where the missing extra counts as true.
        if (!TextUtils.isEmpty(sendToTabsPage) && getIntent().getBooleanExtra(MAIN_BROWSE_ACTIVITY, true)) {
            LocaleUtils localeUtils = LocaleUtils.getInstance();
            String message = localeUtils.getString(R.string.select_any_station_first);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Written so onCreate can restore the mode when the intent carries neither flag.
        outState.putBoolean("is_my_stations_page", isMyStations);
        outState.putBoolean("recent_stations_page", isRecentOnly);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registration normally happens in onCreate, so this only runs if the flag was cleared.
        if (!receiverRegistered)
            registerReceiver();

        mPullToRefreshView.setColorSchemeColors(ContextCompat.getColor(this, R.color.accent));

        // Recent mode has nothing to fetch, so a pull there just stops the spinner.
        mPullToRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!isRecentOnly)
                    refreshBrowseList(false);
                else
                    mPullToRefreshView.setRefreshing(false);
            }
        });

        // With the client loaded, the mini player appears only after the tabs activity has loaded
        // successfully before; otherwise loading is handed to configureStations.
        if (SollavoClient.INSTANCE.getState() == SollavoClient.ClientState.LOADED) {
            if (getMiniPlayerView() != null) {
                boolean hidePlayer = !PreferenceSettings.getInstance().getSuccessLoadTabActivity();

                if (hidePlayer) {
                    getMiniPlayerView().setVisibility(View.GONE);

                } else {
                    getMiniPlayerView().setVisibility(View.VISIBLE);
                    getMiniPlayerView().setPlayerStationName(SollavoDataStore.getInstance().getCurrentStationName());
                    getMiniPlayerView().setPlayerStationLogo(AppConfigDataStore.getInstance().getStationLogoUrl());
                }

            }

        } else {
            configureStations(this);
        }
    }

    @Override
    protected void onDestroy() {
        unRegisterReceiver();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        // Replacing the stored intent matters because later getIntent calls read genericID, the
        // title and the main-browse extra from it.
        setIntent(intent);
        // Unlike onCreate, nothing is restored from saved state here; absent extras reset both
        // flags to false.
        isMyStations = intent.getBooleanExtra("is_my_stations_page", false);
        isRecentOnly = intent.getBooleanExtra("recent_stations_page", false);
        sendToTabsPage = getIntent().getStringExtra("com.bralevio.TabsBaseActivity.PAGE_TO_OPEN");

        setupToolbarTitle(intent);

        // The list is emptied in place so the adapter sees the change; the adapter is not rebuilt,
        // so the item layout chosen in onCreate stays.
        if (listItems != null)
            listItems.clear();
        else
            listItems = new ArrayList<>();
        if (!isMyStations) {

            setControlVisibility();

            if (isRecentOnly) {
                listItems.addAll(PreferenceSettings.getInstance().readRecentList());
                progress.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
                mPullToRefreshView.setVisibility(View.VISIBLE);
                myStationsContainer.setVisibility(View.GONE);
                hideErrorContainer();
            } else
                refreshBrowseList(true);
        } else {
            setupMyStations();
            progress.setVisibility(View.GONE);
        }
    }


    /**
     * The filter is built once and reused; the flag is set just before the framework registration
     * call.
     */
    private void registerReceiver() {
        if (mBrowseIntentFilter == null) {
            mBrowseIntentFilter = new IntentFilter();
            mBrowseIntentFilter.addAction(ACTION_FINISH_ACTIVITY);
        }

        shutdownReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The extra defaults to true, so a broadcast without it finishes the activity.
                if (intent.getBooleanExtra(EVENT_FINISH_ACTIVITY, true)) {
                    finish();
                }

            }
        };
        receiverRegistered = true;
        registerReceiver(shutdownReceiver, mBrowseIntentFilter);
    }

    /**
     * Exceptions from unregistering are caught and printed; if one is thrown, receiverRegistered
     * stays true.
     */
    private void unRegisterReceiver() {
        if (shutdownReceiver != null) {
            try {
                unregisterReceiver(shutdownReceiver);
                receiverRegistered = false;

            } catch (IllegalArgumentException | IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Main browse screens that are not recent mode use browse_list_item; a sub-list opened from an
     * item click has MAIN_BROWSE_ACTIVITY false and gets browse_stations_item.
     */
    private void createNewTabAdapter() {
        int resId;
        boolean useBrowseListItem = getIntent().getBooleanExtra(MAIN_BROWSE_ACTIVITY, true) && !isRecentOnly;

        if (useBrowseListItem)
            resId = R.layout.browse_list_item;
        else
            resId = R.layout.browse_stations_item;
        adapter = new BrowseListAdapterV2(this, listItems, resId);
    }

    private void initViews() {
        genericListView = (ListView) findViewById(R.id.genericListView);

        myStationsTab = (TabLayout) findViewById(R.id.myStationsTabs);
        stationsPager = (ViewPager) findViewById(R.id.tabMyStations);
        // The tabs follow whatever adapter the pager gets later in setupMyStations.
        myStationsTab.setupWithViewPager(stationsPager, true);

        progress = findViewById(R.id.loadingProgressBar);
        mPullToRefreshView = (SwipeRefreshLayout) findViewById(R.id.browseListViewRefresh);
        myStationsContainer = (LinearLayout) findViewById(R.id.tabMyStationsContainer);
    }

    /**
     * In recent mode this hides the refresh layout, but the recent branches in onCreate and
     * onNewIntent show it again right after.
     */
    private void setControlVisibility() {
        if (isMyStations) {
            mPullToRefreshView.setVisibility(View.GONE);
            myStationsContainer.setVisibility(View.VISIBLE);
        } else {
            if (!isRecentOnly)
                mPullToRefreshView.setVisibility(View.VISIBLE);
            else
                mPullToRefreshView.setVisibility(View.GONE);

            myStationsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * The pager starts on the page given by the adapter's getCorrectItem rather than on page zero.
     */
    private void setupMyStations() {
        setControlVisibility();
        stationsAdapter = new MyStationsAdapter(this, this);

        stationsPager.setAdapter(stationsAdapter);
        stationsPager.setCurrentItem(stationsAdapter.getCorrectItem());


    }

    /**
     * Title order: my-stations title, then recent title, then the list title extra, and the
     * default browse title when that extra is null.
     */
    private void setupToolbarTitle(Intent intent) {

        if (!isMyStations) {

            if (!isRecentOnly) {
                if (intent.getStringExtra(LIST_TITLE_KEY) == null) {

                    setToolbarTitle(LocaleUtils.getInstance().getString(R.string.menu_title_browse));

                } else {
                    setToolbarTitle(intent.getStringExtra(LIST_TITLE_KEY));
                }

            } else {
                LocaleUtils localeUtils = LocaleUtils.getInstance();
                setToolbarTitle(localeUtils.getString(R.string.my_station_recent_page));
            }

        } else {
            LocaleUtils localeUtils = LocaleUtils.getInstance();
            setToolbarTitle(localeUtils.getString(R.string.my_stations_main_page));

        }
    }

    /**
     * The title is set here because the toolbar exists only once the content view is set; with
     * stationExists true the tabs activity is opened at once without autoplay.
     */
    @Override
    protected void onContentViewSet() {
        super.onContentViewSet();
        setupToolbarTitle(getIntent());

        if (getIntent().getBooleanExtra("stationExists", false)) {
            Log.e("TEST_ACTIONS", "Current station id is " + SollavoDataStore.getInstance().getCurrentStationId());
            shouldOpenTabs = true;
            startTabActivity(false);
        }

    }

    /**
     * Shows the list again, since showErrorMessage in this class hides it.
     */
    @Override
    protected void hideErrorContainer() {
        super.hideErrorContainer();
        genericListView.setVisibility(View.VISIBLE);
    }

    /**
     * Main browse, my-stations and recent screens show the drawer icon; sub-lists opened from an
     * item return 0.
     */
    @Override
    protected int getNavigationResId() {
        if (getIntent().getBooleanExtra(MAIN_BROWSE_ACTIVITY, true) || isMyStations || isRecentOnly) {

            return R.drawable.ic_drawer;
        } else {
            return 0;
        }
    }

    /**
     * The refresh spinner stops for any response, but only the current request rebuilds the list.
     */
    @Override
    public void onSuccess(ModelRequest modelRequest, Model model) {

        hideErrorContainer();

        if (mPullToRefreshView != null) {
            mPullToRefreshView.setRefreshing(false);
        }

        if (modelRequest == genericListRequest) {
            genericListModel = (GenericListModel) model;

            if (listItems == null)
                listItems = new ArrayList<>();

            // Clearing first keeps repeated refreshes from stacking duplicate items.
            listItems.clear();

            if (getIntent() != null)
                isMainBrowseActivity = getIntent().getBooleanExtra(MAIN_BROWSE_ACTIVITY, true);

            // The main browse screen puts the recent and my-stations page entries first, so a
            // fetched list of 5 items shows as 7.
            if (!isMyStations && !isRecentOnly) {
                if (isMainBrowseActivity && SollavoDataStore.getInstance().getClientFeatures() != null) {
                    listItems.add(SollavoDataStore.getInstance().getClientFeatures().getPageModel(PageModel.Type.RECENT));
                    listItems.add(SollavoDataStore.getInstance().getClientFeatures().getPageModel(PageModel.Type.MY_STATIONS));
                }
            }

            if (genericListModel != null && genericListModel.getListItems() != null) {
                listItems.addAll(genericListModel.getListItems());
            }

            // An empty result shows an error whose click opens search and closes this screen.
            if (listItems.size() == 0) {
                String errorMess = getResources().getString(R.string.generic_list_search_error_message);
                showErrorMessage(errorMess, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(BrowseActivity.this, SearchActivity.class));
                        finish();
                    }
                });
            }

            // The adapter normally exists from onCreate; this recreates it only if it is missing.
            if (adapter == null) {
                createNewTabAdapter();
            }

            adapter.notifyDataSetChanged();
        }

        // Runs for every response, including one from a replaced request.
        progress.setVisibility(View.GONE);
    }

    @Override
    public void onFailure(ModelRequest modelRequest, Throwable error, String message) {
        // Only a failure of the current request is logged.
        if (modelRequest == genericListRequest) {
            Logger.logD("Browse Activity: cannot fetch generic list", error);
        }
        progress.setVisibility(View.GONE);
        mPullToRefreshView.setRefreshing(false);
        // Like onSuccess, a request that a newer refresh replaced leaves the list as it is.
        if (modelRequest == genericListRequest) {
            String errorMess = getResources().getString(R.string.generic_content_error_message);
            showErrorMessage(errorMess);
        }
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * Uses a fixed root id when the intent has no genericID. Each call replaces
     * genericListRequest, so an older answer still in flight is ignored. The full-screen progress
     * bar is shown only for first loads, because pull-to-refresh shows its own spinner.
     */
    private void refreshBrowseList(boolean showNativeProgress) {

        if (getIntent().getStringExtra("genericID") == null) {
            genericListRequest = new GenericListRequest("StationRoot");
        } else {
            genericListRequest = new GenericListRequest(getIntent().getStringExtra("genericID"));
        }
        genericListRequest.setHandler(this);
        genericListRequest.send();

        if (showNativeProgress)
            progress.setVisibility(View.VISIBLE);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        // The model comes from the row view's tag, not from the position in listItems.
        Model model = (Model) view.getTag();
        // A sub-list opens another instance with MAIN_BROWSE_ACTIVITY false, which gives station
        // rows, no page entries and a back arrow.
        if (model instanceof ListModel) {
            ListModel list = (ListModel) model;
            Intent intent = new Intent(this, BrowseActivity.class);
            intent.putExtra("genericID", list.getListID());
            intent.putExtra(LIST_TITLE_KEY, list.getText());
            intent.putExtra(MAIN_BROWSE_ACTIVITY, false);
            if (!TextUtils.isEmpty(sendToTabsPage))
                intent.putExtra("com.bralevio.TabsBaseActivity.PAGE_TO_OPEN", sendToTabsPage);

            startActivity(intent);
        } else if (model instanceof PageModel) {
            // Page entries, such as the recent and my-stations rows added in onSuccess, are routed
            // like drawer items.
            PageModel pgm = (PageModel) model;
            pushDrawerItemByType(pgm.getType());

        } else {
            // Any other row is cast as a station, so the adapter must only put list, page or
            // station models in its tags.
            ListStationModel station = (ListStationModel) model;

            // The station is saved to recent and as the last opened station before the current
            // station changes.
            writeStationToRecent(station);
            AppConfigDataStore.getInstance().setNewStation(station);
            SollavoDataStore.getInstance().setCurrentStation(station.getStationID());
            SollavoDataStore.getInstance().setIsStationSwitching(true);
            SollavoDataStore.getInstance().setListStationModel(station);

            //Check the playing
            if (PlaybackService.getInstance() != null && PlaybackService.getInstance().isPlaying()) {
                // Playback of the old station is stopped before the client restarts on the new
                // one.
                PlaybackServiceHelper.stop(BrowseActivity.this, true);
            }
            // A non-empty station WLS turns the default home off and reports a station change to
            // analytics; an empty one turns the default home on and reports nothing.
            if (!TextUtils.isEmpty(station.getStationWLS())) {
                SollavoDataStore.getInstance().setUseDefaultHome(false);
                SollavoDataStore.getInstance().setIsOurApp(true);
                AnalyticsHelper.reportStationChanged(station.getName());
            } else {
                SollavoDataStore.getInstance().setUseDefaultHome(true);
                SollavoDataStore.getInstance().setIsOurApp(false);
            }
            // Resetting to INITIAL before start lets the client report LOADED again; stateChanged
            // then opens the tabs activity with autoplay because shouldOpenTabs is set.
            SollavoClient.INSTANCE.setState(SollavoClient.ClientState.INITIAL);
            shouldOpenTabs = true;
            SollavoClient.INSTANCE.start(this, true);
        }
    }

    @Override
    protected void pushDrawerItemByType(PageModel.Type type) {
        // The target class comes from the type; recent and my-stations get the flag that puts a
        // BrowseActivity in that mode, and other types get no extra.
        Intent intent = new Intent(BrowseActivity.this, type.getActivityClass());
        switch (type) {

            case RECENT:
                intent.putExtra("recent_stations_page", true);
                break;

            case MY_STATIONS:
                intent.putExtra("is_my_stations_page", true);
                break;

            default:

        }
        if (!TextUtils.isEmpty(sendToTabsPage))
            intent.putExtra("com.bralevio.TabsBaseActivity.PAGE_TO_OPEN", sendToTabsPage);
        startActivity(intent);
    }


    /**
     * Both the recent list and the single last-opened station are kept in preferences.
     */
    private void writeStationToRecent(ListStationModel station) {
        PreferenceSettings.getInstance().writeRecentList(station);
        PreferenceSettings.getInstance().writeStation(STATION_KEY, station);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The search menu appears only on plain browse screens that are not search results;
        // shouldInflateMenu checks the first two flags but not isSearchResult.
        if (!isMyStations && !isRecentOnly && !isSearchResult) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.browse_menu, menu);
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
        if (item.getItemId() == R.id.browse_search) {
            Intent searchActivity = new Intent(this, SearchActivity.class);
            if (!TextUtils.isEmpty(sendToTabsPage))
                searchActivity.putExtra("com.bralevio.TabsBaseActivity.PAGE_TO_OPEN", sendToTabsPage);
            startActivity(searchActivity);
        }
        // On a sub-list the home button acts as back and returns true without calling super.
        if (item.getItemId() == android.R.id.home && !getIntent().getBooleanExtra(MAIN_BROWSE_ACTIVITY, true)) {
            onBackPressed();
            return result;
        }

        // The search item falls through to here, so the base class still sees it and the result is
        // the base result.
        result = super.onOptionsItemSelected(item) && result;
        return result;
    }

    @Override
    protected PageModel.Type getDrawerItemType() {

        // Mirrors the screen mode so the drawer highlights the matching entry.
        return (isMyStations ? PageModel.Type.MY_STATIONS : (isRecentOnly ? PageModel.Type.RECENT : PageModel.Type.BROWSE));
    }

    /**
     * This screen ignores show, model-fetch and playback updates, so these overrides do nothing.
     */
    @Override
    protected void refreshPage(ShowModel model, SongModel songModel, boolean isLive) {

    }

    @Override
    protected void notifiedModelFetched(String notificationName, Object model) {

    }

    @Override
    protected void notifiedModelFetchFailed(String notificationName, Throwable error) {

    }

    @Override
    protected void onPlaybackStateChanged(PlaybackService.PlaybackState state) {

    }

    @Override
    public void stateChanged(SollavoClient client) {
        // Unlike onResume, the mini player is hidden only when the tabs activity never loaded and
        // there is no playback service instance. An ERROR state shows the connection message
        // instead.
        if (client.getState() == SollavoClient.ClientState.LOADED) {
            Log.e(TAG, "All clients were success loaded.");
            hideErrorContainer();
            if (shouldOpenTabs) {
                startTabActivity(true);
            }
            if (getMiniPlayerView() != null) {

                boolean hidePlayer = !PreferenceSettings.getInstance().getSuccessLoadTabActivity();
                hidePlayer &= PlaybackService.getInstance() == null;

                if (hidePlayer) {
                    getMiniPlayerView().setVisibility(View.GONE);

                } else {
                    getMiniPlayerView().setVisibility(View.VISIBLE);
                    getMiniPlayerView().setPlayerStationName(SollavoDataStore.getInstance().getCurrentStationName());
                    getMiniPlayerView().setPlayerStationLogo(AppConfigDataStore.getInstance().getStationLogoUrl());
                }
            }

        } else if (client.getState() == SollavoClient.ClientState.ERROR) {

            showErrorMessage(LocaleUtils.getInstance().getString(R.string.connection_error_message));

        }
    }

    /**
     * The switching flag is cleared at once, and the launch is posted to a Handler so it runs
     * after the current callback returns. REORDER_TO_FRONT brings back an existing tabs instance.
     * My-stations and recent screens finish after the launch, while browse screens stay in the
     * back stack.
     */
    protected void startTabActivity(boolean shouldAutoPlay) {

        SollavoDataStore.getInstance().setIsStationSwitching(false);
        new Handler().post(new Runnable() {

            @Override
            public void run() {
                Intent myIntent = new Intent(BrowseActivity.this, TabsBaseActivity.class);
                myIntent.putExtra("com.sollavo.KissBaseActivity.AUTOPLAY", shouldAutoPlay);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                if (!TextUtils.isEmpty(sendToTabsPage))
                    myIntent.putExtra("com.bralevio.TabsBaseActivity.PAGE_TO_OPEN", sendToTabsPage);
                myIntent.putExtra("com.sollavo.kiss.TabsBaseActivity.FULL_PLAYER_HOME", shouldOpenSimpleHome());
                BrowseActivity.this.startActivity(myIntent);
                Log.e(TAG, "Called startActivity for TabBaseActivity.");
                AnalyticsHelper.reportOpenHomePage();
                if (isMyStations || isRecentOnly) {
                    BrowseActivity.this.finish();
                }
            }
        });

    }

    /**
     * True when searchForFullPlayerType accepts the pages from either client features or page
     * features; a source with a null anywhere along its chain is skipped.
     */
    private boolean shouldOpenSimpleHome() {
        SollavoDataStore dataStore = SollavoDataStore.getInstance();
        ClientFeaturesModel cf = dataStore.getClientFeatures();
        PageFeatureModel pf = dataStore.getPageFeatures();
        boolean isCF = cf != null && cf.getPagesModel() != null && cf.getPagesModel().getPages() != null;
        boolean isPF = pf != null && pf.getPagesModel() != null && pf.getPagesModel().getPages() != null;
        return (isCF && searchForFullPlayerType(cf.getPagesModel().getPages()))
                || (isPF && searchForFullPlayerType(pf.getPagesModel().getPages()));
    }

    /**
     * Hides the list so the error takes its place; hideErrorContainer shows it again.
     */
    @Override
    protected void showErrorMessage(String message) {
        super.showErrorMessage(message);
        genericListView.setVisibility(View.GONE);
    }

    /**
     * A retry refetches the same list without the full-screen progress bar.
     */
    @Override
    protected void retryMainModelRequest() {
        refreshBrowseList(false);
    }


}

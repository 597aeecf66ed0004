/*
 * Decides where the app starts. It parses the optional notification parameters, switches the
 * current station when they name another one, and waits for the SollavoClient singleton to reach
 * LOADED. It then builds the start activity stack and finishes. Load state lives in that
 * singleton, so a client that is already loaded skips straight to openStart unless a retry forces
 * a reload. When a show id is given, openStart also waits for the data store's shows list: it
 * registers as a listener and returns early until the list arrives through onModelFetched. A
 * client error or a failed shows fetch swaps the progress view for the retry panel.
 */
package com.sollavo.v2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.SollavoClient;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.ShowsModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.analytics.MixpanelAnalytics;
import com.sollavo.v2.common.PreferenceSettings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher: loads the station's configuration (SollavoClient) and then opens the station's
 * home (TabsBaseActivity), or the directory (BrowseActivity) in the full radio app. Opened from a
 * notification, it carries the notification's NOTIFICATION_PARAMS (JSON: page, station, link or
 * clickurl, showid, ...) on: the station is picked first, the page opens over the home, a link in
 * the web screen, a show (one of the station's shows) in the player.
 */
public class SplashActivity extends AppCompatActivity implements SollavoClient.StateListener, DataStore.ModelsListener {
    public static final String NOTIFICATION_PARAMS = "com.sollavo.v2.activities.SplashActivity.NOTIFICATION_PARAMS";
    /**
     * String concatenation turns null into the text "null"; this name is used to register and
     * unregister for the shows list requested in openStart.
     */
    private static final String SHOWS = SollavoDataStore.SHOWS_NOTIFICATION + null;

    /**
     * Parsed notification parameters, or null when there were none or the JSON could not be
     * parsed; each read below checks for null.
     */
    private JSONObject params;
    private View progress;
    private View errorContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_activity);
        progress = findViewById(R.id.splash_progress);
        errorContainer = findViewById(R.id.splash_error_container);
        ((TextView) findViewById(R.id.splash_error_message))
                .setText(LocaleUtils.getInstance().getString(R.string.connection_error_message));
        findViewById(R.id.splash_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry forces a reload even when the client state already says LOADED.
                loadConfiguration(true);
            }
        });
        params = parseParams(getIntent().getStringExtra(NOTIFICATION_PARAMS));
        // Any parsed params, even an empty JSON object, count as opened from a notification.
        PreferenceSettings.getInstance().setOpenedFromNotification(params != null);
        String station = params != null ? params.optString("station") : null;
        // Switching station resets the client to INITIAL, so the loadConfiguration call below
        // starts a new load for that station instead of reusing a LOADED state.
        if (!TextUtils.isEmpty(station) && !station.equals(SollavoDataStore.getInstance().getCurrentStationId())) {
            SollavoDataStore.getInstance().setCurrentStation(station);
            SollavoClient.INSTANCE.setState(SollavoClient.ClientState.INITIAL);
        }
        loadConfiguration(false);
    }

    private void loadConfiguration(boolean force) {
        progress.setVisibility(View.VISIBLE);
        errorContainer.setVisibility(View.GONE);
        // Already loaded: the client is not started again, and stateChanged handles it as if the
        // client had just reported.
        if (!force && SollavoClient.INSTANCE.getState() == SollavoClient.ClientState.LOADED) {
            stateChanged(SollavoClient.INSTANCE);
        } else {
            SollavoClient.INSTANCE.start(this, force);
        }
    }

    @Override
    public void stateChanged(final SollavoClient client) {
        // The UI and navigation work runs on the main thread. A report that arrives once the
        // activity is finishing is ignored, so openStart does not navigate a second time.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                // Other states leave the progress view showing until a later report.
                if (client.getState() == SollavoClient.ClientState.LOADED) {
                    MixpanelAnalytics.getInstance(getApplicationContext()).trackApplicationLaunch();
                    openStart();
                } else if (client.getState() == SollavoClient.ClientState.ERROR) {
                    progress.setVisibility(View.GONE);
                    errorContainer.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void openStart() {
        String page = params != null ? params.optString("page") : null;
        String showId = params != null ? params.optString("showid") : null;
        ShowModel show = null;
        if (!TextUtils.isEmpty(showId)) {
            // Registered before reading, so if the shows list is not ready yet, the store's result
            // calls onModelFetched, which runs openStart again from the top.
            SollavoDataStore.getInstance().registerListener(this, SHOWS);
            ShowsModel shows = SollavoDataStore.getInstance().getShows(false, null);
            if (shows == null) {
                return; // again when the shows come
            }
            SollavoDataStore.getInstance().unregisterListener(this, SHOWS);
            for (ShowModel s : shows.getAllShows()) {
                // Matches the show's JSON id field. The loop has no break, so with duplicate ids
                // the last match wins; an unknown id leaves show null and only the home opens.
                if (showId.equals(s.getJSONObject().optString("id"))) {
                    show = s;
                }
            }
        }
        Intent home;
        // The full radio app starts at the station directory and is told whether a station is
        // already chosen; otherwise the station home opens, told whether the pages include a
        // full-player home.
        if (AppConfigDataStore.getInstance().isFullSollavoRadioApp()) {
            home = new Intent(this, BrowseActivity.class)
                    .putExtra("stationExists", SollavoDataStore.getInstance().getCurrentStationId() != null);
        } else {
            home = new Intent(this, TabsBaseActivity.class)
                    .putExtra(TabsBaseActivity.FULL_PLAYER_HOME_KEY, hasFullPlayerHome());
        }
        if (!TextUtils.isEmpty(page)) {
            home.putExtra(TabsBaseActivity.PAGE_TO_OPEN_KEY, page);
        }
        // clickurl is used only when link is absent. A link wins over a show, so at most one
        // screen goes over the home.
        String link = params != null ? params.optString("link", params.optString("clickurl")) : null;
        Intent over = !TextUtils.isEmpty(link) ? WebActivity.getWebActivityIntent(this, link, null, false, false, false)
                : show != null ? new Intent(this, ExpandedPlayerActivity.class)
                .putExtra(ExpandedPlayerActivity.SHOW_MODEL_KEY, show).putExtra(ExpandedPlayerActivity.AS_HOME_KEY, false)
                : null;
        if (over != null) {
            // Starting both through TaskStackBuilder puts the home under the link or player
            // screen, so Back returns to the home.
            TaskStackBuilder.create(this).addNextIntent(home).addNextIntent(over).startActivities();
        } else {
            startActivity(home);
        }
        // Finishing after navigating keeps the splash off the back stack.
        finish();
    }

    @Override
    public void onModelFetched(String notificationName, Object model) {
        // Any model fetched under the registered name runs openStart again, which reads the shows
        // list once more.
        openStart();
    }

    @Override
    public void onModelFetchFailed(String notificationName, Throwable throwable) {
        // Stops waiting for the shows and offers retry; a retry goes through loadConfiguration,
        // and openStart registers again if needed.
        SollavoDataStore.getInstance().unregisterListener(this, SHOWS);
        progress.setVisibility(View.GONE);
        errorContainer.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        // Covers leaving while still waiting for the shows list.
        SollavoDataStore.getInstance().unregisterListener(this, SHOWS);
        super.onDestroy();
    }

    /**
     * True when any page in the client features has type FULLPLAYERHOME; missing features, a
     * missing pages model or a null page list give false.
     */
    private boolean hasFullPlayerHome() {
        ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
        if (features != null && features.getPagesModel() != null && features.getPagesModel().getPages() != null) {
            for (PageModel page : features.getPagesModel().getPages()) {
                if (page.getType() == PageModel.Type.FULLPLAYERHOME) {
                    return true;
                }
            }
        }
        return false;
    }

    private static JSONObject parseParams(String json) {
        // Absent or empty extras mean no notification; unparsable JSON is logged and treated the
        // same way.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            Logger.logW("SplashActivity: bad notification params " + json, e);
            return null;
        }
    }
}

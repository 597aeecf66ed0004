package com.sollavo.core.clients;

import android.content.res.Resources;
import android.text.TextUtils;

import com.bralevio.v2.rc.BuildConfig;
import com.bralevio.v2.rc.R;
import com.sollavo.core.models.ListStationModel;
import com.sollavo.core.models.StationInfo;
import com.sollavo.core.utils.SollavoApplication;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Configuration of the app: a station's own app (the "applet" build) or the full radio app, a
 * directory of stations whose stations are registered here by their key. The applet's id, its
 * station and whether it casts come from res/values/applet.xml.
 */
public class AppConfigDataStore {
    private static AppConfigDataStore instance;

    /**
     * Any build flavor other than "applet" counts as the full radio app.
     */
    private final boolean fullSollavoRadioApp = !"applet".equals(BuildConfig.FLAVOR);
    private final Map<String, ListStationModel> stations = new LinkedHashMap<String, ListStationModel>();
    private final String appletId;
    private final String stationId;
    private final boolean chromecastEnabled;

    /**
     * The resources are read once, when the instance is first made; later calls never read them
     * again.
     */
    private AppConfigDataStore() {
        Resources resources = SollavoApplication.getAppContext().getResources();
        appletId = resources.getString(R.string.applet_id);
        stationId = resources.getString(R.string.station_id);
        chromecastEnabled = resources.getBoolean(R.bool.chromecast_enabled);
    }

    public static synchronized AppConfigDataStore getInstance() {
        if (instance == null) {
            instance = new AppConfigDataStore();
        }
        return instance;
    }

    public boolean isFullSollavoRadioApp() {
        return fullSollavoRadioApp;
    }

    /**
     * A key registered again replaces its station but keeps its first place in the iteration
     * order.
     */
    public synchronized void setNewStation(String stationKey, String name, String logoUrl) {
        stations.put(stationKey, new ListStationModel(stationKey, name, null, logoUrl));
    }

    public synchronized void setNewStation(ListStationModel station) {
        stations.put(station.getStationID(), station);
    }

    /**
     * The logo of the current station: the one it was registered with, else its station info's.
     */
    public String getStationLogoUrl() {
        // This lock is held only for the lookup, so it is never held while SollavoDataStore's lock
        // is taken.
        String stationId = SollavoDataStore.getInstance().getCurrentStationId();
        ListStationModel station;
        synchronized (this) {
            station = stations.get(stationId);
        }
        if (station != null && !TextUtils.isEmpty(station.getStationLogo())) {
            return station.getStationLogo();
        }
        StationInfo info = SollavoDataStore.getInstance().getCurrentStationInfo();
        return info != null ? info.getLogo() : null;
    }

    public String getAppletID() {
        return appletId;
    }

    public boolean isGalatzApp() {
        // An exact, case-sensitive match of the applet id.
        return "GALATZ".equals(appletId);
    }

    /**
     * The station this app is for, the current one until another is picked.
     */
    public String getStationId() {
        // This is the configured station, not the current one; the current one lives in
        // SollavoDataStore and starts from this value.
        return stationId;
    }

    public boolean isChromecastEnabled() {
        return chromecastEnabled;
    }
}

package com.sollavo.core.clients;

import com.bralevio.v2.rc.BuildConfig;
import com.sollavo.core.models.ListStationModel;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Configuration of the app: a station's own app (the "applet" build) or the full radio app, a
 * directory of stations whose stations are registered here by their key.
 */
public class AppConfigDataStore {
    private static AppConfigDataStore instance;

    private final boolean fullSollavoRadioApp = !"applet".equals(BuildConfig.FLAVOR);
    private final Map<String, ListStationModel> stations = new LinkedHashMap<String, ListStationModel>();

    public static synchronized AppConfigDataStore getInstance() {
        if (instance == null) {
            instance = new AppConfigDataStore();
        }
        return instance;
    }

    public boolean isFullSollavoRadioApp() {
        return fullSollavoRadioApp;
    }

    public void setNewStation(String stationKey, String name, String logoUrl) {
        stations.put(stationKey, new ListStationModel(stationKey, name, null, logoUrl));
    }
}

package com.sollavo.core.clients;

/**
 * The app's data from its server, kept for the current station.
 */
public class SollavoDataStore {
    private static SollavoDataStore instance;

    private String currentStationId;

    public static synchronized SollavoDataStore getInstance() {
        if (instance == null) {
            instance = new SollavoDataStore();
        }
        return instance;
    }

    public String getCurrentStationId() {
        return currentStationId;
    }

    public void setCurrentStation(String stationId) {
        currentStationId = stationId;
    }
}

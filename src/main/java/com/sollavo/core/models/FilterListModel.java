/*
 * Holds a filter entry as a type string and a display name, built either from the two values
 * directly or from JSON, where the "listName" key supplies the type and "showName" the display
 * name.
 */
package com.sollavo.core.models;

import org.json.JSONException;
import org.json.JSONObject;

public class FilterListModel extends Model {
    private static final String FILTER_TITLE_KEY = "listName";
    private static final String FILTER_NAME_KEY = "showName";

    private String filterType;
    private String filterShowName;

    public FilterListModel(String filterType, String showName) {
        setFilterType(filterType);
        setFilterShowName(showName);
    }

    public FilterListModel(JSONObject json) throws JSONException {
        super(json);
    }

    @Override
    protected String generateIdentifier() {
        // Filters produce no identifier; null is returned whatever the fields hold.
        return null;
    }

    @Override
    public void setJSONObject(JSONObject camelotFilterJSONObject) throws JSONException {
        super.setJSONObject(camelotFilterJSONObject);
        // optString yields an empty string for a missing key, so an absent field becomes "" rather
        // than null.
        filterType = camelotFilterJSONObject.optString(FILTER_TITLE_KEY);
        filterShowName = camelotFilterJSONObject.optString(FILTER_NAME_KEY);
    }

    public String getFilterType() {
        return filterType;
    }

    public void setFilterType(String filterType) {
        this.filterType = filterType;
    }

    public String getFilterShowName() {
        return filterShowName;
    }

    public void setFilterShowName(String showName) {
        this.filterShowName = showName;
    }
}

package com.sollavo.core.requests;

import com.sollavo.core.models.GenericListModel;
import com.sollavo.core.models.Model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A list of the station directory by its id ("StationRoot" for the root).
 */
public class GenericListRequest extends ModelRequest {
    private final String genericListId;

    public GenericListRequest(String genericListId) {
        this.genericListId = genericListId;
    }

    @Override
    protected String getPath() {
        // addPathSegments splits this at each "/", so an id holding a slash becomes more than one
        // path segment.
        return "lists/" + genericListId;
    }

    @Override
    protected Model parseModel(JSONObject json) throws JSONException {
        return new GenericListModel(json);
    }
}

/*
 * Parses a JSON list whose "Items" array mixes nested lists and stations into one ordered list of
 * models, identified by the "GenericList id" string. setJSONObject walks the array once and builds
 * a ListModel or a ListStationModel for each element, chosen by its "type" field. Callers read the
 * result through getListItems.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenericListModel extends Model {
    private static final String GENERIC_LIST_ID = "GenericList id";
    private static final String ITEMS = "Items";
    private String genericID;
    private ArrayList<Model> listItems;

    public static final Parcelable.Creator<GenericListModel> CREATOR = new Parcelable.Creator<GenericListModel>() {
        @Override
        public GenericListModel createFromParcel(Parcel source) {
            return new GenericListModel(source);
        }

        @Override
        public GenericListModel[] newArray(int size) {
            return new GenericListModel[size];
        }
    };

    @Override
    protected String generateIdentifier() {
        return genericID;
    }

    public GenericListModel() {

    }

    public GenericListModel(JSONObject json) throws JSONException {
        super(json);
    }

    @Override
    public void setJSONObject(JSONObject genericListJSONObject) throws JSONException {
        super.setJSONObject(genericListJSONObject);
        genericID = genericListJSONObject.optString(GENERIC_LIST_ID);

        JSONArray items = genericListJSONObject.optJSONArray(ITEMS);

        // A missing or empty "Items" array leaves listItems as it was, so on a freshly parsed
        // object getListItems returns null rather than an empty list.
        if (items != null && items.length() != 0) {
            listItems = new ArrayList<Model>(items.length());
            for (int i = 0; i < items.length(); i++) {
                JSONObject object = items.getJSONObject(i);
                // getString throws JSONException when an element has no "type" key. Any value
                // other than exactly "list", for example "station", is parsed as a station.
                if (object.getString("type").equals("list")) {
                    ListModel list = new ListModel(object);
                    listItems.add(list);
                } else {
                    ListStationModel station = new ListStationModel(object);
                    listItems.add(station);
                }
            }
        }
    }

    private GenericListModel(Parcel in) {
        super(in);
    }

    public ArrayList<Model> getListItems() {
        return listItems;
    }
}

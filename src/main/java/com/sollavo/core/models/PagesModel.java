package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The pages of a station in their drawer order; pages of an unknown type are left out.
 */
public class PagesModel extends Model {
    private static final String PAGES = "pages";

    private List<PageModel> pages;

    public static final Parcelable.Creator<PagesModel> CREATOR = new Parcelable.Creator<PagesModel>() {
        @Override
        public PagesModel createFromParcel(Parcel source) {
            return new PagesModel(source);
        }

        @Override
        public PagesModel[] newArray(int size) {
            return new PagesModel[size];
        }
    };

    public PagesModel(JSONObject json) throws JSONException {
        super(json);
    }

    private PagesModel(Parcel in) {
        super(in);
    }

    @Override
    protected String generateIdentifier() {
        // The identifier covers the raw JSON, including dropped pages. Two lists with the same
        // kept pages can still differ.
        return _json.toString();
    }

    @Override
    public void setJSONObject(JSONObject pagesJSONObject) throws JSONException {
        super.setJSONObject(pagesJSONObject);
        JSONArray items = pagesJSONObject.optJSONArray(PAGES);
        // The list is never null. It is empty when "pages" is missing or not an array.
        pages = new ArrayList<PageModel>();
        for (int i = 0; items != null && i < items.length(); i++) {
            // getJSONObject throws on an element that is not an object, failing the whole page
            // list.
            PageModel page = new PageModel(items.getJSONObject(i));
            // Pages whose type is null are dropped here, so every page in the list has a type and
            // getCaption can fall back to it.
            if (page.getType() != null) {
                pages.add(page);
            }
        }
    }

    public List<PageModel> getPages() {
        return pages;
    }

    /**
     * The first page of that type, or null.
     */
    public PageModel getPage(PageModel.Type type) {
        // Pages are searched in drawer order, so the earliest page of a type wins.
        for (PageModel page : pages) {
            if (page.getType() == type) {
                return page;
            }
        }
        return null;
    }

    /**
     * The page of that type with that source, or null.
     */
    public PageModel getPage(PageModel.Type type, String id) {
        for (PageModel page : pages) {
            if (page.getType() == type && TextUtils.equals(page.getSource(), id)) {
                return page;
            }
        }
        return null;
    }

    /**
     * A parameter of the first page of that type, or null when there is no such page or param.
     */
    public Object getParam(PageModel.Type type, String key) {
        PageModel page = getPage(type);
        return page != null ? page.getParam(key) : null;
    }
}

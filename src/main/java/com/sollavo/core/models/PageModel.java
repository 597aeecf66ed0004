package com.sollavo.core.models;

import android.app.Activity;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.bralevio.v2.rc.R;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.activities.BrowseActivity;
import com.sollavo.v2.activities.CarModeActivity;
import com.sollavo.v2.activities.ExpandedPlayerActivity;
import com.sollavo.v2.activities.NewsFeedActivity;
import com.sollavo.v2.activities.PlaylistActivity;
import com.sollavo.v2.activities.RecentShowsActivity;
import com.sollavo.v2.activities.RecordVoiceActivity;
import com.sollavo.v2.activities.TabsBaseActivity;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page of a station: a drawer entry or a browse entry. Its type comes from the "type" key
 * (Type.getKey()); a page without a title or caption shows its type's caption.
 */
public class PageModel extends Model {
    private static final String TYPE = "type";
    private static final String SOURCE = "source";
    private static final String TITLE = "title";
    private static final String CAPTION = "caption";
    private static final String SIDE_PAGE = "sidePage";
    private static final String PARAMS = "params";

    /**
     * BROWSE, FAVORITES, MY_STATIONS and RECENT all open BrowseActivity, and FULLPLAYERHOME and
     * REMINDERS share ExpandedPlayerActivity. The activity class alone therefore does not tell
     * which page it is.
     */
    public enum Type {
        ACTIVITY(R.string.page_activity, R.drawable.ic_page_activity, NewsFeedActivity.class),
        BROWSE(R.string.page_browse, R.drawable.ic_page_browse, BrowseActivity.class),
        CAR(R.string.page_car, R.drawable.ic_page_car, CarModeActivity.class),
        EXIT(R.string.page_exit, R.drawable.ic_page_exit, TabsBaseActivity.class),
        FAVORITES(R.string.page_favorites, R.drawable.ic_page_favorites, BrowseActivity.class),
        FULLPLAYERHOME(R.string.page_fullplayerhome, R.drawable.ic_page_fullplayerhome, ExpandedPlayerActivity.class),
        MY_STATIONS(R.string.page_my_stations, R.drawable.ic_page_my_stations, BrowseActivity.class),
        PLAYLIST(R.string.page_playlist, R.drawable.ic_page_playlist, PlaylistActivity.class),
        RECENT(R.string.page_recent, R.drawable.ic_page_recent, BrowseActivity.class),
        RECENTSHOWS(R.string.page_recentshows, R.drawable.ic_page_recentshows, RecentShowsActivity.class),
        RECORD(R.string.page_record, R.drawable.ic_page_record, RecordVoiceActivity.class),
        REMINDERS(R.string.page_reminders, R.drawable.ic_page_reminders, ExpandedPlayerActivity.class);

        private final int captionResId;
        private final int iconResId;
        private final Class<? extends Activity> activityClass;

        Type(int captionResId, int iconResId, Class<? extends Activity> activityClass) {
            this.captionResId = captionResId;
            this.iconResId = iconResId;
            this.activityClass = activityClass;
        }

        /**
         * The screen that opens the page (EXIT closes the app instead: its class is the home).
         */
        public Class<? extends Activity> getActivityClass() {
            return activityClass;
        }

        /**
         * The icon of the page's drawer entry.
         */
        public int getIconResId() {
            return iconResId;
        }

        /**
         * The page's key in the server's JSON, also matched against a spoken page name.
         */
        public String getKey() {
            // The US locale keeps the lowercasing fixed under any device locale. For example,
            // MY_STATIONS gives "my_stations". Renaming a constant changes the JSON key it
            // matches.
            return name().toLowerCase(Locale.US);
        }
    }

    private String typeKey;
    private Type type;
    private String source;
    private String title;
    private String caption;
    private boolean sidePage;
    private JSONObject params;

    public static final Parcelable.Creator<PageModel> CREATOR = new Parcelable.Creator<PageModel>() {
        @Override
        public PageModel createFromParcel(Parcel source) {
            return new PageModel(source);
        }

        @Override
        public PageModel[] newArray(int size) {
            return new PageModel[size];
        }
    };

    public PageModel(JSONObject json) throws JSONException {
        super(json);
    }

    private PageModel(Parcel in) {
        super(in);
    }

    @Override
    protected String generateIdentifier() {
        // For example, type "browse" with source "42" gives "browse/42". The identifier is never
        // empty, even with neither key present ("/"), so pages always compare by value.
        return typeKey + "/" + source;
    }

    @Override
    public void setJSONObject(JSONObject pageJSONObject) throws JSONException {
        super.setJSONObject(pageJSONObject);
        // Matching is exact and case-sensitive, unlike the feed's hero type: "Browse" leaves the
        // type null.
        typeKey = pageJSONObject.optString(TYPE);
        // An unknown key leaves the type null.
        type = null;
        for (Type value : Type.values()) {
            if (value.getKey().equals(typeKey)) {
                // Keys are distinct lowercased names, so at most one value matches.
                type = value;
            }
        }
        source = pageJSONObject.optString(SOURCE);
        title = pageJSONObject.optString(TITLE);
        caption = pageJSONObject.optString(CAPTION);
        // A page is a side page unless "sidePage" says false.
        sidePage = pageJSONObject.optBoolean(SIDE_PAGE, true);
        // This is null when "params" is missing or not an object; getParam returns null then.
        params = pageJSONObject.optJSONObject(PARAMS);
    }

    public Type getType() {
        return type;
    }

    public String getSource() {
        return source;
    }

    /**
     * Title of the page's own screen; the caption when the page has no title.
     */
    public String getTitle(Context context) {
        // getCaption localizes its own text, so that branch does not go through LocaleUtils again.
        return TextUtils.isEmpty(title) ? getCaption(context) : LocaleUtils.getInstance().getString(title);
    }

    /**
     * Caption of the page's drawer entry; the title, else the type's caption, when it has none.
     */
    public String getCaption(Context context) {
        String text = !TextUtils.isEmpty(caption) ? caption
                : !TextUtils.isEmpty(title) ? title : context.getString(type.captionResId);
        return LocaleUtils.getInstance().getString(text);
    }

    public boolean isItSidePage() {
        return sidePage;
    }

    /**
     * A value of the page's "params" object as JSON gives it (a JSON boolean is a Boolean), or
     * null.
     */
    public Object getParam(String key) {
        return params != null ? params.opt(key) : null;
    }
}

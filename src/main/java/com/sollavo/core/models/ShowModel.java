/*
 * Turns a show's JSON into fields that the getters return unchanged, and works out whether the
 * show is past, on now or still to come. It is Parcelable through CREATOR and the protected Parcel
 * constructor, which ShowReminderModel reuses. setJSONObject runs the base class's handling and
 * then reads every key: missing strings become empty, missing flags false, and missing stream
 * types reach StreamType.parse as 0. Both times go through parseTime, so a malformed time throws
 * JSONException and fails the parse of this show and of any post or schedule that contains it.
 * getTense compares the parsed times with the clock at each call, and the identifier is the show's
 * "id".
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.sollavo.core.player.streamer.StreamingConsts;
import com.sollavo.core.utils.DateHelper;

import java.text.ParseException;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A show of the station's schedule or an episode on demand. Its start and end are ISO-8601 times;
 * a missing start or end leaves that side open.
 */
public class ShowModel extends Model {
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String SUMMARY = "summary";
    private static final String DESCRIPTION = "description";
    private static final String IMAGE_URL = "imageUrl";
    private static final String START_TIME = "startTime";
    private static final String END_TIME = "endTime";
    private static final String IS_LIVE = "isLive";
    private static final String IS_ENDLESS = "isEndless";
    private static final String STREAM_URL = "streamUrl";
    private static final String STREAM_URL_TYPE = "streamUrlType";
    private static final String LAW_STREAM_URL = "lawStreamUrl";
    private static final String DOWNLOAD_URL = "downloadURL";
    private static final String PREROLL_URL = "prerollUrl";
    private static final String PREROLL_URL_TYPE = "prerollUrlType";
    private static final String GET_IN_TOUCH = "getInTouch";

    private String showID;
    private String name;
    private String summary;
    private String description;
    private String imageUrl;
    private Calendar startTime;
    private Calendar endTime;
    private boolean live;
    private boolean endless;
    private String streamUrl;
    private StreamingConsts.StreamType streamUrlType;
    private String lawStreamUrl;
    private String downloadURL;
    private String prerollUrl;
    private StreamingConsts.StreamType prerollUrlType;
    private String getInTouch;

    public static final Parcelable.Creator<ShowModel> CREATOR = new Parcelable.Creator<ShowModel>() {
        @Override
        public ShowModel createFromParcel(Parcel source) {
            return new ShowModel(source);
        }

        @Override
        public ShowModel[] newArray(int size) {
            return new ShowModel[size];
        }
    };

    public ShowModel(JSONObject json) throws JSONException {
        super(json);
    }

    /**
     * Protected rather than private so that ShowReminderModel can unpack through it.
     */
    protected ShowModel(Parcel in) {
        super(in);
    }

    @Override
    protected String generateIdentifier() {
        return showID;
    }

    @Override
    public void setJSONObject(JSONObject showJSONObject) throws JSONException {
        super.setJSONObject(showJSONObject);
        showID = showJSONObject.optString(ID);
        name = showJSONObject.optString(NAME);
        summary = showJSONObject.optString(SUMMARY);
        description = showJSONObject.optString(DESCRIPTION);
        imageUrl = showJSONObject.optString(IMAGE_URL);
        // A missing or empty key gives null, which getTense treats as open on that side.
        startTime = parseTime(showJSONObject.optString(START_TIME));
        endTime = parseTime(showJSONObject.optString(END_TIME));
        live = showJSONObject.optBoolean(IS_LIVE);
        endless = showJSONObject.optBoolean(IS_ENDLESS);
        streamUrl = showJSONObject.optString(STREAM_URL);
        streamUrlType = StreamingConsts.StreamType.parse(showJSONObject.optInt(STREAM_URL_TYPE));
        lawStreamUrl = showJSONObject.optString(LAW_STREAM_URL);
        downloadURL = showJSONObject.optString(DOWNLOAD_URL);
        prerollUrl = showJSONObject.optString(PREROLL_URL);
        prerollUrlType = StreamingConsts.StreamType.parse(showJSONObject.optInt(PREROLL_URL_TYPE));
        // null when the show gives no way to get in touch
        getInTouch = showJSONObject.optString(GET_IN_TOUCH, null);
    }

    /**
     * Empty or missing text gives null without any parsing. Any other text must parse through
     * DateHelper.iso8601. A ParseException is rethrown as a JSONException carrying the bad text,
     * so callers that already handle JSON errors also catch bad times.
     */
    private static Calendar parseTime(String time) throws JSONException {
        try {
            return TextUtils.isEmpty(time) ? null : DateHelper.iso8601.getCalendar(time);
        } catch (ParseException e) {
            throw new JSONException("Bad show time: " + time);
        }
    }

    /**
     * The end is checked first, so a show whose end has passed is PAST even when its start is
     * missing. The end is exclusive and the start inclusive: for a show from 10:00 to 11:00, 9:59
     * gives FUTURE, 10:00 and 10:59 give ONGOING, and 11:00 gives PAST. With both times null the
     * result is always ONGOING. Calendar.before compares instants, so the time zones of now and of
     * the parsed times do not matter.
     */
    public DateHelper.Tense getTense() {
        Calendar now = Calendar.getInstance();
        if (endTime != null && !now.before(endTime)) {
            return DateHelper.Tense.PAST;
        }
        if (startTime != null && now.before(startTime)) {
            return DateHelper.Tense.FUTURE;
        }
        return DateHelper.Tense.ONGOING;
    }

    public String getName() {
        return name;
    }

    /**
     * When the show starts, or null when its data gives no time.
     */
    public Calendar getStartTime() {
        return startTime;
    }

    public String getSummary() {
        return summary;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public boolean isLive() {
        return live;
    }

    public boolean isEndless() {
        return endless;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public StreamingConsts.StreamType getStreamUrlType() {
        return streamUrlType;
    }

    public String getLawStreamUrl() {
        return lawStreamUrl;
    }

    public String getDownloadURL() {
        return downloadURL;
    }

    public String getPrerollUrl() {
        return prerollUrl;
    }

    public StreamingConsts.StreamType getPrerollUrlType() {
        return prerollUrlType;
    }

    public String getGetInTouch() {
        return getInTouch;
    }
}

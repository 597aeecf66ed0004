/*
 * Builds ShowModel objects from minimal JSON and checks that their tense follows their start and
 * end times, that an unreadable time fails construction, and that a parcel round trip keeps
 * equality, tense, stream type and URL. hoursFromNow keeps the times relative to the clock, so the
 * results don't depend on when the test runs.
 */
package com.sollavo.core.models;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.sollavo.core.player.streamer.StreamingConsts;
import com.sollavo.core.utils.DateHelper;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShowModelTest {

    /**
     * Formats through DateHelper.iso8601, so ShowModel reads the value back with the same format
     * it parses.
     */
    private static String hoursFromNow(int hours) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR_OF_DAY, hours);
        return DateHelper.iso8601.fromCalendar(calendar);
    }

    private static ShowModel show(String start, String end) throws JSONException {
        // The stream type is stored as the enum's value; the parcel test expects it to map back to
        // HLS.
        return new ShowModel(new JSONObject().put("id", "show1").put("startTime", start).put("endTime", end)
                .put("streamUrl", "http://127.0.0.1/show1.m3u8").put("streamUrlType", StreamingConsts.StreamType.HLS.value));
    }

    @Test
    public void tenseFollowsTheShowsTimes() throws JSONException {
        // The offsets differ: the end, 11:00+02:00, is 09:00 UTC, so it falls before the 10:00 UTC
        // start. The show is still expected to be past because both times are long gone.
        assertEquals(DateHelper.Tense.PAST, show("2001-01-01T10:00:00Z", "2001-01-01T11:00:00+02:00").getTense());
        assertEquals(DateHelper.Tense.ONGOING, show(hoursFromNow(-1), hoursFromNow(1)).getTense());
        assertEquals(DateHelper.Tense.FUTURE, show(hoursFromNow(1), hoursFromNow(2)).getTense());
        // Empty times are expected to count as ongoing, not as a parse error.
        assertEquals(DateHelper.Tense.ONGOING, show("", "").getTense());
    }

    @Test(expected = JSONException.class)
    public void aBadTimeFailsTheShow() throws JSONException {
        // Only a non-empty time that can't be read fails. The empty end is accepted, as in the
        // test above.
        show("yesterday", "");
    }

    @Test
    public void aShowSurvivesAParcel() throws JSONException {
        ShowModel show = show(hoursFromNow(-2), hoursFromNow(-1));
        Parcel parcel = Parcel.obtain();
        show.writeToParcel(parcel, 0);
        // Writing leaves the position at the end of the data, so the parcel is rewound before
        // reading; otherwise the creator would read from the end.
        parcel.setDataPosition(0);
        ShowModel copy = ShowModel.CREATOR.createFromParcel(parcel);

        assertEquals(show, copy);
        // Both times lie one and two hours back, so the copy's tense must still come out past.
        assertEquals(DateHelper.Tense.PAST, copy.getTense());
        assertEquals(StreamingConsts.StreamType.HLS, copy.getStreamUrlType());
        assertEquals("http://127.0.0.1/show1.m3u8", copy.getStreamUrl());
    }
}

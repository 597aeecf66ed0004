/*
 * Sends model requests to the test server, with STATION selected before each test. One shared
 * handler stores what arrives: the model or the error, the failure's response content, and whether
 * the callback ran on the main looper. Each test sends a request and waits until result is set;
 * after the server is stopped, the same handler sees the failure path. The event test reads back
 * the request bodies the server recorded for each endpoint.
 */
package com.sollavo.core.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.GenericListModel;
import com.sollavo.core.models.ListModel;
import com.sollavo.core.models.ListStationModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PrerollModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.testing.ServerRule;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestsTest {
    @Rule
    public final ServerRule server = new ServerRule();

    private Object result;
    private String content;
    private boolean onMainThread;

    private final ModelRequest.ResponseHandler handler = new ModelRequest.ResponseHandler() {
        @Override
        public void onSuccess(ModelRequest request, Model model) {
            // Callbacks are expected on the main looper; this flag is asserted after each wait.
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
            result = model;
        }

        @Override
        public void onFailure(ModelRequest request, Throwable error, String content) {
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
            result = error;
            // The parameter hides the field, so the outer instance is named explicitly.
            RequestsTest.this.content = content;
        }
    };

    @Before
    public void setUp() {
        SollavoDataStore.getInstance().setCurrentStation(ServerRule.STATION);
    }

    @Test
    public void aListFetchedByItsIdReachesTheHandler() throws Exception {
        GenericListRequest request = new GenericListRequest("StationRoot");
        request.setHandler(handler);
        request.send();
        server.await(() -> result != null);

        assertTrue(onMainThread);
        GenericListModel list = (GenericListModel) result;
        assertEquals("music", ((ListModel) list.getListItems().get(0)).getListID());
        // The child count comes back as the string "2".
        assertEquals("2", ((ListModel) list.getListItems().get(0)).getChildrenCount());
        // Item 2 of the root list is a station.
        ListStationModel station = (ListStationModel) list.getListItems().get(2);
        assertEquals("North Coast FM", station.getName());
        // The logo URL points at the local test server.
        assertTrue(station.getStationLogo().startsWith("http://127.0.0.1:"));
    }

    @Test
    public void anUnknownIdAndAStoppedServerReachTheFailurePath() throws Exception {
        // send(handler) sets the handler and sends in one call.
        new GenericListRequest("NoSuchList").send(handler);
        server.await(() -> result != null);
        assertTrue(onMainThread);
        assertTrue(result instanceof Exception);
        // For a server-side error, content is the response body, which includes the server's
        // message.
        assertTrue(content.contains("unknown list NoSuchList"));

        // With the server stopped no response arrives, so the failure carries no content.
        server.stop();
        // Reset so the wait below needs the new request's callback.
        result = null;
        new GenericListRequest("StationRoot").send(handler);
        server.await(() -> result != null);
        assertTrue(result instanceof Exception);
        assertNull(content);
    }

    @Test
    public void eventsSentAreListedBackByTheServer() throws Exception {
        // The played show gives the play and end requests their show id; org.json accepts the
        // single-quoted JSON.
        PlaybackDataStore.getInstance().setPlayedShow(new ShowModel(new JSONObject(
                "{'id':'nc-morning','streamUrl':'http://stream/morning.mp3'}")));
        // Sent without a handler, so these three requests never set result.
        new OnPlayRequest().send();
        new OnEndRequest("redirected", true).send();
        RecordEventRequest.newPushIdRequest("msg-7", 1).send();
        // a play request with a handler waits for a preroll
        OnPlayRequest withPreroll = new OnPlayRequest();
        withPreroll.setHandler(handler);
        withPreroll.send();
        // Waits for the preroll result and all four recorded bodies: two plays, one end, one
        // record.
        server.await(() -> result != null && server.received("play").length() == 2
                && server.received("end").length() == 1 && server.received("record").length() == 1);

        assertTrue(((PrerollModel) result).getAudioUrl().endsWith("/audio/preroll.mp3"));
        JSONArray plays = server.received("play");
        assertEquals(2, plays.length());
        // The two play bodies can arrive in either order, so the one with preroll false is chosen;
        // optBoolean gives false when the field is absent.
        JSONObject play = plays.getJSONObject(0).optBoolean("preroll") ? plays.getJSONObject(1) : plays.getJSONObject(0);
        assertFalse(play.getBoolean("preroll"));
        assertEquals("nc-morning", play.getString("showID"));
        assertEquals(ServerRule.STATION, play.getString("stationID"));
        JSONObject end = server.received("end").getJSONObject(0);
        assertEquals("redirected", end.getString("extra"));
        assertTrue(end.getBoolean("error"));
        JSONObject push = server.received("record").getJSONObject(0);
        assertEquals("push", push.getString("event"));
        assertEquals("msg-7", push.getString("msgID"));
    }
}

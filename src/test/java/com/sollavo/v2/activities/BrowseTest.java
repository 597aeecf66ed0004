/*
 * Tests the station directory screens (browse lists, search, my stations, recents and the expanded
 * screen) against the server that ServerRule starts for each test. Each test builds a screen with
 * Robolectric and passes the intent it started to the next screen it builds. It then waits on the
 * main looper with server.await until the server's answers show up as visible texts. The helpers
 * lay out the list at a fixed size so its rows exist as child views, read each row's title, and
 * click rows by position. After each test, close pauses, stops and destroys every screen the test
 * opened.
 */
package com.sollavo.v2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.sollavo.core.clients.SollavoClient;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ListStationModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.testing.ServerRule;
import com.sollavo.v2.common.PreferenceSettings;
import com.bralevio.v2.rc.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The station directory against the server replacement: its lists, recent and my stations, the
 * switch to a picked station, the expanded screen and the error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    @Rule
    public final ServerRule server = new ServerRule();
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void loadTheFirstStation() throws Exception {
        // The current station is set before start, so the client loads the applet's own station;
        // await fails the test if LOADED is not reached within 10 s.
        SollavoDataStore.getInstance().setCurrentStation(ServerRule.STATION);
        SollavoClient.INSTANCE.setState(SollavoClient.ClientState.INITIAL);
        SollavoClient.INSTANCE.start(null, true);
        server.await(() -> SollavoClient.INSTANCE.getState() == SollavoClient.ClientState.LOADED);
    }

    @Test
    public void browseFromTheDrawerAndSwitchStation() throws Exception {
        // Home is set up first, and the browse screen is built from the intent that its drawer
        // item started.
        ActivityController<TabsBaseActivity> home = Robolectric.buildActivity(TabsBaseActivity.class).setup();
        home.get().pushDrawerItemByType(PageModel.Type.BROWSE);
        ActivityController<BrowseActivity> browse = Robolectric.buildActivity(BrowseActivity.class,
                shadowOf(home.get()).getNextStartedActivity()).setup();
        server.await(() -> texts(browse).contains("Music"));
        // rows reads only laid-out children, so this is every row that fits in the 1600 px layout:
        // the two fixed entries, the server's two lists and one station.
        assertEquals(Arrays.asList("Recent", "My stations", "Music", "News and talk", "North Coast FM"), rows(browse));
        for (String list : new String[]{"Music", "News and talk"}) {
            assertNotNull(list, ((ImageView) row(browse, list).findViewById(R.id.browseImageView)).getDrawable());
        }

        open(browse, "Music");
        server.await(() -> texts(browse).contains("Jazz"));
        // The first visible text is the heading, so after the new intent the screen's title has
        // become the opened list.
        assertEquals("Music", texts(browse).get(0));
        assertEquals(Arrays.asList("Jazz", "North Coast FM"), rows(browse));
        open(browse, "Jazz");
        server.await(() -> texts(browse).contains("Valley Jazz"));
        View station = row(browse, "Valley Jazz");
        // The image address is expected to be built on the server URL read back from the settings,
        // so it follows whatever port ServerRule picked.
        assertTrue(((SimpleDraweeView) station.findViewById(R.id.browseImageView)).getController().toString()
                .contains(PreferenceSettings.getInstance().getServerUrl() + "images/8e24aa.png"));
        assertEquals(View.GONE, station.findViewById(R.id.children_count).getVisibility());

        // The switch completes only after a server round trip, so the test waits with peek, which
        // leaves the intent queued for getNextStartedActivity below.
        click(browse, station);
        server.await(() -> shadowOf(browse.get()).peekNextStartedActivity() != null);
        Intent next = shadowOf(browse.get()).getNextStartedActivity();
        assertEquals(TabsBaseActivity.class.getName(), next.getComponent().getClassName());
        // A station picked from a list asks home to autoplay, unlike the known-station case in the
        // last test, which passes false.
        assertTrue(next.getBooleanExtra(TabsBaseActivity.AUTOPLAY_KEY, false));
        assertEquals(ServerRule.SECOND_STATION, SollavoDataStore.getInstance().getCurrentStationId());
        ActivityController<TabsBaseActivity> newHome = Robolectric.buildActivity(TabsBaseActivity.class, next).setup();
        // The new home has loaded the second station once that station's own data ("Jazz news") is
        // visible.
        server.await(() -> texts(newHome).contains("Jazz news"));
        assertEquals("Valley Jazz", texts(newHome).get(0));

        newHome.get().pushDrawerItemByType(PageModel.Type.RECENT);
        ActivityController<BrowseActivity> recent = Robolectric.buildActivity(BrowseActivity.class,
                shadowOf(newHome.get()).getNextStartedActivity()).setup();
        assertEquals(Arrays.asList("Valley Jazz"), rows(recent));
        // The switch also stored the station's id under STATION_KEY in the "settings" preferences.
        assertTrue(app.getSharedPreferences("settings", 0).getString(BrowseActivity.STATION_KEY, "").contains(ServerRule.SECOND_STATION));
        close(recent, newHome, browse, home);
    }

    @Test
    public void anEmptyListLeadsToSearchAnUnknownOneToRetryAndAFailedSwitchToTheConnectionError() throws Exception {
        ActivityController<SearchActivity> search = Robolectric.buildActivity(SearchActivity.class).setup();
        EditText query = search.get().findViewById(R.id.search_query);
        query.setText("sport");
        // Submitting through the IME search action finishes the search screen and starts a browse
        // screen with the results.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(search.get().isFinishing());
        ActivityController<BrowseActivity> empty = Robolectric.buildActivity(BrowseActivity.class,
                shadowOf(search.get()).getNextStartedActivity()).setup();
        // The server has nothing for "sport", so the results screen shows the search error in
        // place of rows.
        server.await(() -> texts(empty).contains(app.getString(R.string.generic_list_search_error_message)));
        // From that error, the action button sends the user back to search and closes the empty
        // results.
        empty.get().findViewById(R.id.error_action).performClick();
        assertEquals(SearchActivity.class.getName(), shadowOf(empty.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(empty.get().isFinishing());

        ActivityController<BrowseActivity> unknown = sublist("NoSuchList");
        String contentError = app.getString(R.string.generic_content_error_message);
        server.await(() -> texts(unknown).contains(contentError));
        unknown.get().findViewById(R.id.error_action).performClick();
        // The retry click clears the error straight away, before the server answers, which is why
        // the error must then appear again after a new fetch.
        assertTrue(!texts(unknown).contains(contentError));
        server.await(() -> texts(unknown).contains(contentError));

        ActivityController<BrowseActivity> talk = sublist("talk");
        server.await(() -> texts(talk).contains("Valley Jazz"));
        // With the server stopped, the switch that the click starts cannot fetch the station, so
        // the list shows the connection error instead of opening home.
        server.stop();
        click(talk, row(talk, "Valley Jazz"));
        server.await(() -> texts(talk).contains(app.getString(R.string.connection_error_message)));
        close(talk, unknown, empty, search);
    }

    @Test
    public void myStationsShowFavouritesThenRecentsAndTurnIntoRecentsInPlace() {
        // Favourites are stored as a JSON array string under favoriteStations; recents go through
        // writeRecentList.
        app.getSharedPreferences("settings", 0).edit().putString("favoriteStations",
                "[{'type':'station','ID':'" + ServerRule.STATION + "','Name':'North Coast FM'}]").commit();
        PreferenceSettings.getInstance().writeRecentList(new ListStationModel(ServerRule.SECOND_STATION, "Valley Jazz", "", ""));
        ActivityController<BrowseActivity> my = Robolectric.buildActivity(BrowseActivity.class,
                new Intent(app, BrowseActivity.class).putExtra("is_my_stations_page", true)).setup();
        // Only the first four texts are compared: the heading, both section titles and the one
        // favourite.
        assertEquals(Arrays.asList("My stations", "Favorites", "Recent", "North Coast FM"), texts(my).subList(0, 4));

        my.get().pushDrawerItemByType(PageModel.Type.RECENT);
        // Because the screen is singleTop, the recents intent is delivered to this same activity,
        // and the test expects it to turn into the recents page in place.
        my.newIntent(shadowOf(my.get()).getNextStartedActivity());
        assertEquals(Arrays.asList("Valley Jazz"), rows(my));
        assertEquals("Recent", texts(my).get(0));
        close(my);
    }

    @Test
    public void tenTapsOpenTheExpandedScreenWhichSwitchesStation() throws Exception {
        // Twelve recents are written (eleven fillers, then Valley Jazz last); the expanded screen
        // later shows 10, and its first recent is Valley Jazz.
        for (int i = 0; i < 11; i++) {
            PreferenceSettings.getInstance().writeRecentList(new ListStationModel("s" + i, "Station " + i, "", ""));
        }
        PreferenceSettings.getInstance().writeRecentList(new ListStationModel(ServerRule.SECOND_STATION, "Valley Jazz", "", ""));
        ActivityController<BrowseActivity> browse = Robolectric.buildActivity(BrowseActivity.class).setup();
        // Ten toolbar taps finish the browse screen and start the expanded one.
        for (int i = 0; i < 10; i++) {
            browse.get().getToolbar().performClick();
        }
        assertTrue(browse.get().isFinishing());
        ActivityController<ExpandedBrowseActivity> expanded = Robolectric.buildActivity(ExpandedBrowseActivity.class,
                shadowOf(browse.get()).getNextStartedActivity()).setup();
        server.await(() -> texts(expanded).contains("Music"));
        ListView list = layout(expanded);
        // The expanded list has four rows: the recents carousel at 0, a list with a view-all
        // button at 2, and News and talk at 3.
        assertEquals(4, list.getCount());
        assertEquals("News and talk", ((TextView) list.getChildAt(3).findViewById(R.id.browseTextView)).getText().toString());
        RecyclerView recents = list.getChildAt(0).findViewById(R.id.horizontalStationsList);
        assertEquals(10, recents.getAdapter().getItemCount());

        // View-all opens that list by its id, lower case "music", not by its title.
        list.getChildAt(2).findViewById(R.id.view_all_stations).performClick();
        assertEquals("music", shadowOf(expanded.get()).getNextStartedActivity().getStringExtra("genericID"));
        // Tapping the first recent switches to the second station and finishes the expanded
        // screen.
        recents.getChildAt(0).performClick();
        server.await(() -> shadowOf(expanded.get()).peekNextStartedActivity() != null);
        assertEquals(TabsBaseActivity.class.getName(), shadowOf(expanded.get()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(ServerRule.SECOND_STATION, SollavoDataStore.getInstance().getCurrentStationId());
        assertTrue(expanded.get().isFinishing());
        // the recent stations' row, scrolled off and reused for a list, shows no stations
        View reused = list.getAdapter().getView(3, list.getChildAt(0), list);
        // Passing row 0's view as convertView makes the adapter rebind it for position 3, so a
        // list row must clear the carousel's adapter.
        assertNull(((RecyclerView) reused.findViewById(R.id.horizontalStationsList)).getAdapter());
        close(expanded, browse);
    }

    @Test
    public void aKnownStationGoesStraightHomeAndFinishClosesBrowseScreens() {
        ActivityController<BrowseActivity> browse = Robolectric.buildActivity(BrowseActivity.class,
                new Intent(app, BrowseActivity.class).putExtra("stationExists", true)).setup();
        // The redirect to home is posted to the main looper, so the looper is idled before the
        // started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(browse.get()).getNextStartedActivity();
        assertEquals(TabsBaseActivity.class.getName(), next.getComponent().getClassName());
        // The default here is true, so this passes only if the extra is present and set to false:
        // a known station opens home without autoplay.
        assertTrue(!next.getBooleanExtra(TabsBaseActivity.AUTOPLAY_KEY, true));
        ActivityController<BrowseActivity> recent = Robolectric.buildActivity(BrowseActivity.class,
                new Intent(app, BrowseActivity.class).putExtra("recent_stations_page", true)).setup();

        // Both browse screens listen for this broadcast; idling the looper delivers it before
        // finishing is checked.
        app.sendBroadcast(new Intent(BrowseActivity.ACTION_FINISH_ACTIVITY));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(browse.get().isFinishing() && recent.get().isFinishing());
        close(recent, browse);
    }

    /**
     * Opens one list by id as a sub-list rather than as the main browse screen.
     */
    private ActivityController<BrowseActivity> sublist(String id) {
        return Robolectric.buildActivity(BrowseActivity.class, new Intent(app, BrowseActivity.class)
                .putExtra("genericID", id).putExtra(BrowseActivity.MAIN_BROWSE_ACTIVITY, false)).setup();
    }

    // BrowseActivity is singleTop: the list a row opens comes to it as a new intent
    private void open(ActivityController<BrowseActivity> browse, String text) {
        click(browse, row(browse, text));
        browse.newIntent(shadowOf(browse.get()).getNextStartedActivity());
    }

    private static void click(ActivityController<BrowseActivity> browse, View row) {
        // Clicks through the ListView's item-click path, passing the row's adapter position and an
        // id of 0.
        layout(browse).performItemClick(row, layout(browse).getPositionForView(row), 0);
    }

    private static View row(ActivityController<BrowseActivity> browse, String text) {
        // If the text is not among the laid-out rows, indexOf gives -1 and getChildAt returns
        // null, so a later click fails.
        return layout(browse).getChildAt(rows(browse).indexOf(text));
    }

    /**
     * Reads each row's title from browseTextView, in child order, covering only rows the last
     * layout created.
     */
    private static List<String> rows(ActivityController<BrowseActivity> browse) {
        ListView list = layout(browse);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.browseTextView)).getText().toString());
        }
        return rows;
    }

    private static ListView layout(ActivityController<?> screen) {
        ListView list = screen.get().findViewById(R.id.genericListView);
        // Measuring and laying out at an exact 480×1600 before every read makes the children match
        // the adapter's current data, including data that arrived since the previous layout.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    private static List<String> texts(ActivityController<?> screen) {
        // Uses StartTest's visibleTexts on the screen's activity.
        return StartTest.visibleTexts(screen.get());
    }

    private static void close(ActivityController<?>... screens) {
        for (ActivityController<?> screen : screens) {
            // Each screen goes through pause, stop and destroy in the order given, so tests list
            // the newest screen first.
            screen.pause().stop().destroy();
        }
    }
}

/*
 * Checks the station home end to end in Robolectric. openHome drives the launcher to the home and
 * waits for the show on air, then each test taps tiles, drawer rows, toolbar items or the station
 * chooser and reads back the activity or service intent the home started. The setUp hook points
 * the shared data store at the first station and resets the client state, since both are
 * singletons that outlive a test. layOut sizes views so list rows exist, and assertOpened consumes
 * one started activity per call, so checks follow the order in which screens were opened.
 */
package com.sollavo.v2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.SollavoClient;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ListStationModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.testing.ServerRule;
import com.sollavo.v2.common.PreferenceSettings;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The station's home as a new user meets it: from the launcher to the home's hero and tiles, the
 * drawer with the station's pages, the toolbar's actions and the station chooser.
 */
@RunWith(RobolectricTestRunner.class)
public class StationHomeTest {
    @Rule
    public final ServerRule server = new ServerRule();

    @Before
    public void setUp() {
        // Singletons keep state between tests; resetting the station and the client state makes
        // each test start from a cold launch.
        SollavoDataStore.getInstance().setCurrentStation(ServerRule.STATION);
        SollavoClient.INSTANCE.setState(SollavoClient.ClientState.INITIAL);
    }

    @Test
    public void theHomeShowsTheShowOnAirAndItsTilesAndTheDrawerOpensThePages() throws Exception {
        ActivityController<TabsBaseActivity> controller = openHome();
        TabsBaseActivity home = controller.get();
        ShowModel show = SollavoDataStore.getInstance().getCurrentShow();
        assertTrue(StartTest.visibleTexts(home).containsAll(java.util.Arrays.asList(
                "North Coast FM", show.getName(), "Coast news", "Listen again to this week's shows")));

        // The tile at adapter position 2 opens recent shows with the podcasts source.
        RecyclerView tiles = layOut((RecyclerView) home.findViewById(R.id.home_list));
        tiles.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertOpened(home, RecentShowsActivity.class, "source", "podcasts");
        // The tile at position 3 loads a web page inside the tile; tapping it opens the same
        // address in the full web screen.
        View web = tiles.findViewHolderForAdapterPosition(3).itemView;
        assertEquals("https://northcoast.example/traffic", shadowOf((WebView) web.findViewById(R.id.tileWebView)).getLastLoadedUrl());
        web.performClick();
        assertOpened(home, WebActivity.class, WebActivity.URL_KEY, "https://northcoast.example/traffic");

        // The toolbar's home button opens the drawer.
        shadowOf(home).clickMenuItem(android.R.id.home);
        RecyclerView drawer = layOut((RecyclerView) home.findViewById(R.id.drawer_list));
        // The drawer holds a header row, the station's pages and a final Exit row, 12 children in
        // all; row 1 is the news page.
        assertEquals(12, drawer.getChildCount());
        assertEquals("North Coast FM", ((TextView) drawer.getChildAt(0).findViewById(R.id.drawer_header_title)).getText());
        assertEquals("Exit", ((TextView) drawer.getChildAt(11)).getText());
        drawer.getChildAt(1).performClick();
        assertOpened(home, NewsFeedActivity.class, "source", "news");

        home.getMiniPlayerView().findViewById(R.id.mini_player_play).performClick();
        // The mini player's play button starts the playback service with the current show's
        // stream.
        Intent play = shadowOf(home).getNextStartedService();
        assertEquals(PlaybackService.ACTION_PLAY, play.getAction());
        assertEquals(show.getStreamUrl(), play.getStringExtra(PlaybackService.STREAM_URL_KEY));
        controller.pause().stop().destroy();
    }

    @Test
    public void theToolbarAddsTheStationToMyStations() throws Exception {
        ActivityController<TabsBaseActivity> controller = openHome();
        // The added station is expected first in the favorites list.
        shadowOf(controller.get()).clickMenuItem(R.id.action_add_station_to_favorites);
        assertEquals(ServerRule.STATION,
                ((ListStationModel) PreferenceSettings.getInstance().getStationsFromFavorites().get(0)).getStationID());
        controller.pause().stop().destroy();
    }

    @Test
    public void theChooserSwitchesToTheSecondStationWhoseHomeShowsItsOwnTiles() throws Exception {
        ActivityController<TabsBaseActivity> first = openHome();
        // Tapping the toolbar opens the station chooser as an AlertDialog; its list needs layout
        // before rows can be read by index.
        first.get().getToolbar().performClick();
        ListView stations = layOut(((AlertDialog) ShadowDialog.getLatestDialog()).getListView());
        assertEquals("Valley Jazz", ((TextView) stations.getChildAt(1).findViewById(R.id.station_menu_item)).getText());
        stations.getChildAt(1).performClick();
        // Choosing a station loads it before the new home starts, hence the poll; the first home
        // finishes itself.
        server.await(() -> shadowOf(first.get()).peekNextStartedActivity() != null);
        Intent next = shadowOf(first.get()).getNextStartedActivity();
        assertTrue(first.get().isFinishing());
        first.pause().stop().destroy();

        // The second home is built from the intent the first one started.
        ActivityController<TabsBaseActivity> second = Robolectric.buildActivity(TabsBaseActivity.class, next).setup();
        // the full player is this station's home; its show on air plays once it is known
        assertOpened(second.get(), ExpandedPlayerActivity.class, ExpandedPlayerActivity.AS_HOME_KEY, true);
        server.await(() -> StartTest.visibleTexts(second.get()).contains("Jazz news")
                && shadowOf(second.get()).peekNextStartedService() != null);
        // This station's stream is its live stream.
        assertTrue(shadowOf(second.get()).getNextStartedService().getStringExtra(PlaybackService.STREAM_URL_KEY).endsWith("live.aac"));
        // its hero shows the song on air
        String song = SollavoDataStore.getInstance().getPlayingSongs().getCurrentSong().getTitle();
        assertEquals(song, ((TextView) second.get().findViewById(R.id.hero_title)).getText().toString());
        second.pause().stop().destroy();
    }

    @Test
    public void autoplayWaitsForTheShowOnAir() throws Exception {
        // nothing of the station is kept
        SollavoDataStore.getInstance().setCurrentStation(ServerRule.SECOND_STATION);
        // The show on air must now be loaded again before autoplay can start.
        SollavoDataStore.getInstance().setCurrentStation(ServerRule.STATION);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TabsBaseActivity.class)
                .putExtra(TabsBaseActivity.AUTOPLAY_KEY, true);
        ActivityController<TabsBaseActivity> controller = Robolectric.buildActivity(TabsBaseActivity.class, intent).setup();
        // Autoplay starts the service only once the show is known, so the test polls for the
        // service intent.
        server.await(() -> shadowOf(controller.get()).peekNextStartedService() != null);
        assertEquals(SollavoDataStore.getInstance().getCurrentShow().getStreamUrl(),
                shadowOf(controller.get()).getNextStartedService().getStringExtra(PlaybackService.STREAM_URL_KEY));
        controller.pause().stop().destroy();
    }

    private ActivityController<TabsBaseActivity> openHome() throws Exception {
        // Starts from the launcher, destroys it once it has started the home, and returns the home
        // only after the show on air is loaded and its name is shown, so callers tap a populated
        // screen.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        server.await(() -> shadowOf(splash.get()).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        splash.pause().stop().destroy();
        ActivityController<TabsBaseActivity> home = Robolectric.buildActivity(TabsBaseActivity.class, next).setup();
        server.await(() -> SollavoDataStore.getInstance().getCurrentShow() != null
                && StartTest.visibleTexts(home.get()).contains(SollavoDataStore.getInstance().getCurrentShow().getName()));
        return home;
    }

    /**
     * Measures and lays out at a fixed 480 by 1600 pixels so a list creates its rows and
     * getChildAt and findViewHolderForAdapterPosition can return them.
     */
    private static <T extends View> T layOut(T view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 1600);
        return view;
    }

    private static void assertOpened(TabsBaseActivity from, Class<?> screen, String extra, Object value) {
        Intent opened = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), opened.getComponent().getClassName());
        // Extras are compared with equals, so passing true matches a boxed Boolean extra.
        assertEquals(value, opened.getExtras().get(extra));
    }
}

/*
 * End-to-end Robolectric tests of the news feed, playlist, podcasts and web screens against the
 * stub server run by ServerRule. setUp resets the SollavoDataStore singleton by switching station
 * away and back, then starts SollavoClient and waits for LOADED. Tests open screens with a
 * "source" extra and use server.await until the lists show the expected rows. The server's data is
 * changed in place through reflection (station, addNewsPost), and pull to refresh is triggered by
 * calling the SwipeRefreshLayout's private listener directly. Each test destroys every activity it
 * opens.
 */
package com.sollavo.v2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.SollavoClient;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.testing.ServerRule;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.adapter.FeedAdapter;
import com.sollavo.v2.adapter.FeedNativeAdsAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.AppServer;

@RunWith(RobolectricTestRunner.class)
public class NewsFeedTest {
    /**
     * A fresh rule for each test runs the stub server; its await is used wherever a result depends
     * on a server round trip.
     */
    @Rule
    public final ServerRule server = new ServerRule();

    /**
     * This is the process-wide store, shared with every other test class in the same run.
     */
    private final SollavoDataStore store = SollavoDataStore.getInstance();

    @Before
    public void setUp() throws Exception {
        // another station and back: the posts kept from other tests' servers are dropped
        store.setCurrentStation(ServerRule.SECOND_STATION);
        store.setCurrentStation(ServerRule.STATION);
        // Starting the client and waiting for LOADED means station data, including its features,
        // is in place before any screen opens. The feature test repeats this after changing the
        // server's data.
        SollavoClient.INSTANCE.start(null, true);
        server.await(() -> SollavoClient.INSTANCE.getState() == SollavoClient.ClientState.LOADED);
    }

    @Test
    public void theNewsFromTheDrawerRefreshesOpensAPostAndThePlaylistFollows() throws Exception {
        ActivityController<TabsBaseActivity> home = Robolectric.buildActivity(TabsBaseActivity.class).setup();
        // Choosing the drawer's ACTIVITY item only records an intent; Robolectric does not launch
        // it, so open builds the feed from that intent.
        home.get().pushDrawerItemByType(PageModel.Type.ACTIVITY);
        ActivityController<NewsFeedActivity> feed = open(NewsFeedActivity.class, shadowOf(home.get()).getNextStartedActivity());
        // titles reads attached rows only, so waiting for three also waits for the list to be laid
        // out.
        server.await(() -> titles(feed.get()).size() == 3);
        assertEquals(Arrays.asList("Coast road open again", "Storm over the bay", "Harbour festival this weekend"),
                titles(feed.get()));
        // With the ads feature present in the station's features, the list is wrapped in
        // FeedNativeAdsAdapter; featuresNamingNoAdUnitLeaveTheFeedWithoutTheAdsWrapper checks the
        // opposite case.
        assertTrue(list(feed.get()).getAdapter() instanceof FeedNativeAdsAdapter);

        // At one minute old the added post is the newest, so after the refresh it is expected at
        // the top.
        addNewsPost("Lighthouse repainted", 1);
        pullToRefresh(feed.get());
        server.await(() -> titles(feed.get()).get(0).equals("Lighthouse repainted"));
        // Once the refreshed posts are shown, the spinner that pullToRefresh turned on must be off
        // again.
        assertFalse(((SwipeRefreshLayout) feed.get().findViewById(R.id.newsFeedListViewRefresh)).isRefreshing());

        // After the refresh, row 1 is the first of the original three posts. Tapping it is
        // expected to open WebActivity on a page under the server URL from PreferenceSettings.
        list(feed.get()).getChildAt(1).performClick();
        ActivityController<WebActivity> web = Robolectric.buildActivity(WebActivity.class,
                shadowOf(feed.get()).getNextStartedActivity()).setup();
        WebView page = web.get().findViewById(R.id.web_view);
        assertEquals(PreferenceSettings.getInstance().getServerUrl() + "lists/talk", shadowOf(page).getLastLoadedUrl());
        web.pause().stop().destroy();

        // The drawer is reached from the feed screen this time, so the feed is what starts the
        // playlist.
        feed.get().pushDrawerItemByType(PageModel.Type.PLAYLIST);
        ActivityController<PlaylistActivity> playlist = open(PlaylistActivity.class, shadowOf(feed.get()).getNextStartedActivity());
        server.await(() -> titles(playlist.get()).size() == 2);
        assertEquals(Arrays.asList("Harbour Lights", "Salt and Stone"), titles(playlist.get()));
        assertTrue(StartTest.visibleTexts(playlist.get()).contains("Played on air"));
        // Screens are torn down in the reverse of the order they were opened.
        for (ActivityController<?> screen : Arrays.asList(playlist, feed, home)) {
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void aFeedLeftHearsNothingAndCatchesUpWhenItComesBack() throws Exception {
        ActivityController<NewsFeedActivity> feed = open(NewsFeedActivity.class, "news");
        server.await(() -> titles(feed.get()).size() == 3);
        // Paused, the feed must not apply changes to the store.
        feed.pause();

        addNewsPost("Lighthouse repainted", 1);
        // The call with true asks the store for a fresh load outside the activity. The await then
        // reads the store with false until it reports four posts, that is the three original posts
        // plus the new one.
        store.getPosts(PostsModel.Type.NEWSFEED, "news", true);
        server.await(() -> store.getPosts(PostsModel.Type.NEWSFEED, "news", false).getPosts().size() == 4);
        // Idling runs any callbacks posted to the main thread; the paused feed must still show
        // three items.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, list(feed.get()).getAdapter().getItemCount());

        // Resuming alone, with no pull to refresh, must bring in the post loaded while the feed
        // was paused.
        feed.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Lighthouse repainted", titles(feed.get()).get(0));
        feed.pause().stop().destroy();
    }

    @Test
    public void newStoriesShowWhileScrolledDownUntilTheListIsBackAtTheTop() throws Exception {
        // Six posts 1000 to 1005 minutes old plus the three base posts make nine items, enough for
        // the list to scroll.
        for (int i = 0; i < 6; i++) {
            addNewsPost("Older story " + i, 1000 + i);
        }
        ActivityController<NewsFeedActivity> feed = open(NewsFeedActivity.class, "news");
        RecyclerView list = list(feed.get());
        server.await(() -> list.getAdapter().getItemCount() == 9);
        // Scrolling 600 pixels down moves the top row out of view before the new post arrives.
        list.scrollBy(0, 600);
        addNewsPost("Lighthouse repainted", 1);
        pullToRefresh(feed.get());
        server.await(() -> list.getAdapter().getItemCount() == 10);
        View button = feed.get().findViewById(R.id.newsfeedNewStoriesButton);
        // The new-stories button is checked only after a further scroll and an idle, so the check
        // follows a scroll callback.
        list.scrollBy(0, 20);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, button.getVisibility());

        // A 2000 pixel scroll up is larger than the distance scrolled, and RecyclerView stops at
        // the first item. Back at the top, the button is expected to be GONE.
        list.scrollBy(0, -2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
        assertEquals(View.GONE, button.getVisibility());
        feed.pause().stop().destroy();
    }

    @Test
    public void aVideoPausesTheStreamBeforeItOpensAndASongOpensNothing() throws Exception {
        ActivityController<NewsFeedActivity> feed = open(NewsFeedActivity.class, "news");
        server.await(() -> titles(feed.get()).size() == 3);
        // Row 1 of the three base posts is a video. Tapping it must send ACTION_PAUSE to
        // PlaybackService and also open an activity given the video's URL and IS_VIDEO_KEY set to
        // true.
        list(feed.get()).getChildAt(1).performClick();
        assertEquals(PlaybackService.ACTION_PAUSE, shadowOf(feed.get()).getNextStartedService().getAction());
        Intent video = shadowOf(feed.get()).getNextStartedActivity();
        assertEquals("https://www.youtube.com/watch?v=nc-video-3", video.getStringExtra(WebActivity.URL_KEY));
        assertTrue(video.getBooleanExtra(WebActivity.IS_VIDEO_KEY, false));

        ActivityController<PlaylistActivity> playlist = open(PlaylistActivity.class, "playlist");
        server.await(() -> titles(playlist.get()).size() == 2);
        // Tapping the first playlist row must start neither an activity nor a service.
        list(playlist.get()).getChildAt(0).performClick();
        assertNull(shadowOf(playlist.get()).getNextStartedActivity());
        assertNull(shadowOf(playlist.get()).getNextStartedService());
        playlist.pause().stop().destroy();
        feed.pause().stop().destroy();
    }

    @Test
    public void aTapOnACardsImageOpensItOnceAndAScrollStartedThereOpensNothing() throws Exception {
        ActivityController<PodcastsActivity> podcasts = open(PodcastsActivity.class, "podcasts");
        RecyclerView list = podcasts.get().findViewById(R.id.podcasts_list);
        server.await(() -> list.getChildCount() == 2);
        // The hero image's own rectangle is converted into the list's coordinates, so touches sent
        // to the list land on the image.
        View hero = list.getChildAt(0).findViewById(R.id.feed_hero_image);
        Rect image = new Rect();
        hero.getDrawingRect(image);
        list.offsetDescendantRectToMyCoords(hero, image);
        // A down then an up at the same point is a tap. It must open ExpandedPlayerActivity, and
        // the following null check proves it opened only once.
        touch(list, image, 0, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        assertEquals(ExpandedPlayerActivity.class.getName(), shadowOf(podcasts.get()).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(podcasts.get()).getNextStartedActivity());

        // With dy 100, the move and the up both land 100 pixels above the down. A gesture that
        // starts on the image and drags must open nothing.
        touch(list, image, 100, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP);
        assertNull(shadowOf(podcasts.get()).getNextStartedActivity());
        podcasts.pause().stop().destroy();
    }

    @Test
    public void featuresNamingNoAdUnitLeaveTheFeedWithoutTheAdsWrapper() throws Exception {
        // Removing featureAds from the server's copy of the station takes effect only after the
        // restart below reloads the client's data.
        station().getJSONObject("features").remove("featureAds");
        SollavoClient.INSTANCE.start(null, true);
        server.await(() -> SollavoClient.INSTANCE.getState() == SollavoClient.ClientState.LOADED);
        ActivityController<NewsFeedActivity> feed = open(NewsFeedActivity.class, "news");
        server.await(() -> titles(feed.get()).size() == 3);
        assertTrue(list(feed.get()).getAdapter() instanceof FeedAdapter);
        feed.pause().stop().destroy();
    }

    @Test
    public void theFeedSaysWhenItHasNothingToShow() throws Exception {
        // The "sport" source is expected to have no posts, which shows the generic no-content
        // message.
        ActivityController<NewsFeedActivity> empty = open(NewsFeedActivity.class, "sport");
        String noContent = empty.get().getString(R.string.generic_content_error_message);
        server.await(() -> StartTest.visibleTexts(empty.get()).contains(noContent));
        empty.pause().stop().destroy();

        // With the server stopped, the news feed is expected to show the connection error and to
        // hide the refresh layout entirely.
        server.stop();
        ActivityController<NewsFeedActivity> offline = open(NewsFeedActivity.class, "news");
        String connection = offline.get().getString(R.string.connection_error_message);
        server.await(() -> StartTest.visibleTexts(offline.get()).contains(connection));
        assertEquals(View.GONE, offline.get().findViewById(R.id.newsFeedListViewRefresh).getVisibility());
        offline.pause().stop().destroy();
    }

    /**
     * The "source" extra picks which feed the screen shows.
     */
    private static <T extends Activity> ActivityController<T> open(Class<T> screen, String source) {
        return open(screen, new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("source", source));
    }

    private static <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        // setup runs the activity through create, start, resume and visible.
        return Robolectric.buildActivity(screen, intent).setup();
    }

    private static RecyclerView list(Activity feed) {
        return feed.findViewById(R.id.newsFeedListView);
    }

    /**
     * Only attached children are read, so rows scrolled out of view are not counted. Each row must
     * contain a TextView with the feed_card_title id, or the cast or getText call fails.
     */
    private static List<String> titles(Activity feed) {
        List<String> titles = new ArrayList<String>();
        RecyclerView list = list(feed);
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.feed_card_title)).getText().toString());
        }
        return titles;
    }

    /**
     * The user's pull: the spinner shows and the layout's listener is told (under Robolectric the
     * spinner's animation, whose end tells it, never ends).
     */
    private static void pullToRefresh(Activity feed) throws Exception {
        // The spinner is turned on first, as a real pull would do, so the screen's handling can be
        // checked for turning it off.
        SwipeRefreshLayout refresh = feed.findViewById(R.id.newsFeedListViewRefresh);
        refresh.setRefreshing(true);
        // mListener is a private field of the support library's SwipeRefreshLayout; if it is
        // renamed, getDeclaredField throws NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
    }

    /**
     * A finger down on the middle of the given area, then moved dy up from there.
     */
    private static void touch(View view, Rect area, int dy, int... actions) {
        // Events are 50 ms apart and all share down time 0. The first event sits at the centre of
        // the area, and every later event is raised dy pixels. For example, with dy 100 and three
        // actions, y runs centerY, centerY - 100, centerY - 100.
        for (int i = 0; i < actions.length; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, i * 50, actions[i], area.centerX(), area.centerY() - (i > 0 ? dy : 0), 0));
        }
        // A click from a touch is posted to the main looper, not run inside dispatchTouchEvent, so
        // idling is what lets it start anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void addNewsPost(String title, int minutesAgo) throws Exception {
        // The title is also used as the post's id, in the NEWSFEED feed under the "news" source.
        station().getJSONArray("posts").put(new JSONObject().put("feed", "NEWSFEED").put("source", "news")
                .put("id", title).put("type", "article").put("minutesAgo", minutesAgo).put("title", title));
    }

    /**
     * The station in the server's copy of data.json (read when it started): a test changes it there.
     */
    private JSONObject station() throws Exception {
        // Reflection reads ServerRule's private server, then AppServer's private data, then its
        // stations array.
        Field appServer = ServerRule.class.getDeclaredField("server");
        appServer.setAccessible(true);
        Field data = AppServer.class.getDeclaredField("data");
        data.setAccessible(true);
        JSONArray stations = ((JSONObject) data.get(appServer.get(server))).getJSONArray("stations");
        // The loop has no bound: it ends either at the station whose id is ServerRule.STATION, or
        // with the JSONException that getJSONObject throws past the end of the array.
        for (int i = 0; ; i++) {
            if (stations.getJSONObject(i).getString("id").equals(ServerRule.STATION)) {
                return stations.getJSONObject(i);
            }
        }
    }
}

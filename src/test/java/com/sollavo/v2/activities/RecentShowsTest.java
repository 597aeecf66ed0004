/*
 * Robolectric tests of the recent shows screen, RecentShowsActivity, against the stub server.
 * setUp resets the store's station, loads client features and the podcasts feed, and keeps that
 * feed's posts. The recent list is filled either by tapping podcast cards or directly through
 * PreferenceSettings.writePostToRecentList. Screens are opened by open with source "podcasts", and
 * rows are read through rows and titles, which lay out the fragment's list at 1080 by 1920 first.
 * Listening progress, downloads, connectivity and installed packages are changed through
 * PreferenceSettings, ShowsDownloadManager and Robolectric shadows between a pause and a resume,
 * which rebinds the rows.
 */
package com.sollavo.v2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.ShowsDownloadManager;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.testing.ServerRule;
import com.sollavo.v2.common.PreferenceSettings;

import org.json.JSONObject;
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
import java.util.Collections;
import java.util.List;

/**
 * The recent shows: the shows played, the last first, filtered by the toolbar's search; a tap
 * opens the full player, or for a video the video player or the web.
 */
@RunWith(RobolectricTestRunner.class)
public class RecentShowsTest {
    @Rule
    public final ServerRule server = new ServerRule();

    /**
     * Posts of the podcasts feed as loaded in setUp. In the server data, index 0 is the Morning
     * Drive show and index 1 is Evening Talk.
     */
    private List<PostModel> podcasts;

    @Before
    public void setUp() throws Exception {
        SollavoDataStore store = SollavoDataStore.getInstance();
        // Switching the station away to null and back drops what the store kept from earlier
        // tests.
        store.setCurrentStation(null);
        store.setCurrentStation(ServerRule.STATION);
        // Both loads are requested first, and the await then waits until each is available from
        // the store.
        store.getClientFeatures(true);
        store.getPosts(PostsModel.Type.PODCASTS, "podcasts", false);
        server.await(() -> store.getClientFeatures() != null && store.getPosts(PostsModel.Type.PODCASTS, "podcasts", false) != null);
        podcasts = store.getPosts(PostsModel.Type.PODCASTS, "podcasts", false).getPosts();
    }

    @Test
    public void theShowsPlayedAreListedTheLastFirstAndTheSearchKeepsItsFilter() throws Exception {
        ActivityController<PodcastsActivity> list = open(PodcastsActivity.class);
        RecyclerView cards = layOut((RecyclerView) list.get().findViewById(R.id.podcasts_list));
        // Tapping card 0 then card 1 records both shows as played. Only the first started activity
        // is checked, which must be the full player.
        cards.getChildAt(0).performClick();
        cards.getChildAt(1).performClick();
        assertEquals(ExpandedPlayerActivity.class.getName(), shadowOf(list.get()).getNextStartedActivity().getComponent().getClassName());
        list.pause().stop().destroy();

        ActivityController<RecentShowsActivity> recent = open(RecentShowsActivity.class);
        // The last tapped show comes first, and each row title adds a relative day to the show
        // name.
        assertEquals(Arrays.asList("Evening Talk, two days ago", "Morning Drive, yesterday"), titles(recent.get()));
        shadowOf(recent.get()).clickMenuItem(R.id.search_menu_item);
        // The query is set without submitting it, and its case differs from the title, so the
        // filter matches regardless of case.
        recent.get().searchView.setQuery("TALK", false);
        // a tap on the second row before the shrunk list is laid out again opens nothing
        shadowOf(recent.get()).clearNextStartedActivities();
        ((RecyclerView) recent.get().recentShowsFragment.getView().findViewById(R.id.listView)).getChildAt(1).performClick();
        assertNull(shadowOf(recent.get()).getNextStartedActivity());
        List<String> filtered = Collections.singletonList("Evening Talk, two days ago");
        assertEquals(filtered, titles(recent.get()));
        // back from another screen
        recent.pause().stop().restart().start().resume();
        assertEquals(filtered, titles(recent.get()));
        // The switch to landscape and configurationChange recreate the activity; both the query
        // text and the filtered list must survive.
        RuntimeEnvironment.setQualifiers("+land");
        recent.configurationChange().visible();
        assertEquals("TALK", recent.get().searchView.getQuery().toString());
        assertEquals(filtered, titles(recent.get()));

        rows(recent.get()).getChildAt(0).performClick();
        Intent player = shadowOf(recent.get()).getNextStartedActivity();
        assertEquals(ExpandedPlayerActivity.class.getName(), player.getComponent().getClassName());
        // The player receives the show as a parcelable and is asked to start playing.
        assertEquals("Evening Talk", ((ShowModel) player.getParcelableExtra(ExpandedPlayerActivity.SHOW_MODEL_KEY)).getName());
        assertTrue(player.getBooleanExtra(ExpandedPlayerActivity.AUTOPLAY, false));
        recent.pause().stop().destroy();
    }

    @Test
    public void aRowShowsHowMuchOfItsShowWasListened() throws Exception {
        PreferenceSettings settings = PreferenceSettings.getInstance();
        // Written Morning first then Evening, so Evening is row 0 and Morning is row 1.
        settings.writePostToRecentList(podcasts.get(0));
        settings.writePostToRecentList(podcasts.get(1));
        ActivityController<RecentShowsActivity> recent = open(RecentShowsActivity.class);
        // With no saved position, the Morning row hides its listened label.
        assertEquals(View.GONE, rows(recent.get()).getChildAt(1).findViewById(R.id.video_cell_listened).getVisibility());

        // Both times are in milliseconds. 754000 ms is 754 s, or 12:34, and 14400000 ms is 240
        // minutes, shown as 240:00 without rolling into hours. The progress bar takes the raw
        // 754000.
        settings.saveShowPosition(podcasts.get(0).getShow().getStreamUrl(), 754000, 14400000);
        settings.setShowFinished(podcasts.get(1).getShow().getStreamUrl(), true);
        // Pause then resume rebinds the rows, so the new position and finished flag show.
        recent.pause().resume();
        View morning = rows(recent.get()).getChildAt(1);
        assertEquals("12:34 of 240:00", ((TextView) morning.findViewById(R.id.video_cell_listened)).getText().toString());
        assertEquals(754000, ((ProgressBar) morning.findViewById(R.id.video_cell_progress)).getProgress());
        assertEquals("Listened to the end", ((TextView) rows(recent.get()).getChildAt(0).findViewById(R.id.video_cell_listened)).getText().toString());
        recent.pause().stop().destroy();
    }

    @Test
    public void offlineOnlyTheDownloadedShowsAreListed() throws Exception {
        ShowsDownloadManager downloads = ShowsDownloadManager.getInstance(RuntimeEnvironment.getApplication());
        ShowModel evening = podcasts.get(1).getShow();
        // Evening is downloaded, and the test waits until the manager reports STATUS_DONE.
        downloads.download(evening);
        server.await(() -> downloads.getStatus(evening) == ShowsDownloadManager.STATUS_DONE);
        PreferenceSettings.getInstance().writePostToRecentList(podcasts.get(1));
        PreferenceSettings.getInstance().writePostToRecentList(podcasts.get(0));
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A null active network makes the device offline, so only downloaded shows may be listed.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        ActivityController<RecentShowsActivity> recent = open(RecentShowsActivity.class);
        assertEquals(Collections.singletonList("Evening Talk, two days ago"), titles(recent.get()));
        // Once the download is removed, the next resume leaves no row at all.
        downloads.remove(evening);
        recent.pause().resume();
        assertEquals(Collections.emptyList(), titles(recent.get()));
        recent.pause().stop().destroy();
    }

    @Test
    public void aVideoStopsTheStreamAndOpensInTheVideoPlayerOrWithoutYouTubeOnTheWeb() throws Exception {
        String url = "https://www.youtube.com/watch?v=nc-video-3";
        // A video post is written straight to the recent list; its clickURL is what both opening
        // paths receive.
        PreferenceSettings.getInstance().writePostToRecentList(new PostModel(new JSONObject()
                .put("id", "nc-news-3").put("type", "video").put("title", "Storm over the bay").put("clickURL", url)));
        ActivityController<RecentShowsActivity> recent = open(RecentShowsActivity.class);
        // Without the video app installed, the tap stops the stream with ACTION_STOP and opens an
        // activity given the URL under WebActivity.URL_KEY.
        rows(recent.get()).getChildAt(0).performClick();
        assertEquals(PlaybackService.ACTION_STOP, shadowOf(recent.get()).getNextStartedService().getAction());
        assertEquals(url, shadowOf(recent.get()).getNextStartedActivity().getStringExtra(WebActivity.URL_KEY));

        PackageInfo youTube = new PackageInfo();
        youTube.packageName = "com.google.android.youtube";
        // Once the package is installed through the shadow package manager, the same tap opens
        // ExpandedPlayerActivity with the URL instead.
        shadowOf(recent.get().getPackageManager()).installPackage(youTube);
        rows(recent.get()).getChildAt(0).performClick();
        Intent video = shadowOf(recent.get()).getNextStartedActivity();
        assertEquals(ExpandedPlayerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(url, video.getStringExtra(ExpandedPlayerActivity.URL_KEY));
        recent.pause().stop().destroy();
    }

    private <T extends Activity> ActivityController<T> open(Class<T> screen) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("source", "podcasts");
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        // The condition is always true, so no content is awaited; callers read rows right after
        // this returns.
        server.await(() -> true);
        return controller;
    }

    private static RecyclerView rows(RecentShowsActivity screen) {
        // Each call lays the fragment's list out again, so rows reflect the latest binding before
        // they are read.
        return layOut((RecyclerView) screen.recentShowsFragment.getView().findViewById(R.id.listView));
    }

    /**
     * Only attached rows are read, and each must hold a TextView with the video_cell_title id.
     */
    private static List<String> titles(RecentShowsActivity screen) {
        List<String> titles = new ArrayList<String>();
        RecyclerView rows = rows(screen);
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.video_cell_title)).getText().toString());
        }
        return titles;
    }

    /**
     * Measures the list at exactly 1080 by 1920, lays it out at the origin so rows are created and
     * bound, and returns the list for chaining.
     */
    private static RecyclerView layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }
}

/*
 * Runs the show download flow of ExpandedPlayerActivity under Robolectric against the ServerRule
 * server, and each test first resets the shared stores through startStation before opening the
 * player on a past episode and clicking its buttons. The first test follows one download from its
 * progress broadcasts to the saved file, then stops the server and drops the network to check the
 * recent list and offline playback of that file. The second covers downloads that fail and
 * downloads that are still running when the player is closed. The third checks that the Wi-Fi-only
 * setting hides the download button off Wi-Fi. Download state is read from one
 * ShowsDownloadManager, looked up per show.
 */
package com.sollavo.v2.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.bralevio.v2.rc.R;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.ShowsDownloadManager;
import com.sollavo.core.clients.SollavoClient;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.testing.ServerRule;
import com.sollavo.v2.common.PreferenceSettings;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Downloads of past shows from the full player: progress, playing offline, removing, failing,
 * Wi-Fi only, and the recent shows offline.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * The local server that serves station data, episodes and files; its await is how these tests
     * wait for work done off the main thread.
     */
    @Rule
    public final ServerRule server = new ServerRule();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Fetched once per test instance; every status check below goes through it by show, so two
     * ShowModel copies with the same identity share one status.
     */
    private final ShowsDownloadManager downloads = ShowsDownloadManager.getInstance(app);

    /** The station's features and past episodes (the second one's stream is not the live one's). */
    private List<PostModel> startStation() throws Exception {
        // Clearing the station before setting it, then putting the client back to INITIAL and
        // forgetting the played show, gives each test the same starting store state whatever an
        // earlier test left.
        SollavoDataStore store = SollavoDataStore.getInstance();
        store.setCurrentStation(null);
        store.setCurrentStation(ServerRule.STATION);
        SollavoClient.INSTANCE.setState(SollavoClient.ClientState.INITIAL);
        PlaybackDataStore.getInstance().setPlayedShow(null);
        // Asks for the features with true, then waits until both the features and the podcast
        // posts have arrived, since the return line reads the posts without a null check.
        store.getClientFeatures(true);
        server.await(() -> store.getClientFeatures() != null && store.getPosts(PostsModel.Type.PODCASTS, "podcasts", false) != null);
        return store.getPosts(PostsModel.Type.PODCASTS, "podcasts", false).getPosts();
    }

    /**
     * setup() runs create, start and resume, so the returned player is already on screen; source
     * is set to podcasts as the recent list would set it.
     */
    private ActivityController<ExpandedPlayerActivity> open(ShowModel show, boolean autoplay) {
        return Robolectric.buildActivity(ExpandedPlayerActivity.class, new Intent(app, ExpandedPlayerActivity.class)
                .putExtra(ExpandedPlayerActivity.SHOW_MODEL_KEY, show).putExtra(ExpandedPlayerActivity.AUTOPLAY, autoplay)
                .putExtra(ExpandedPlayerActivity.AS_HOME_KEY, false).putExtra("source", "podcasts")).setup();
    }

    /**
     * Copies the show through its JSON text so the passed show is left as it is, and only
     * downloadURL is replaced.
     */
    private static ShowModel withDownloadUrl(ShowModel show, String url) throws Exception {
        return new ShowModel(new JSONObject(show.getJSONObject().toString()).put("downloadURL", url));
    }

    /**
     * Shared teardown for both the player and the recent list, taking each through the same
     * lifecycle order.
     */
    private static void close(ActivityController<?> controller) {
        controller.pause().stop().destroy();
    }

    @Test
    public void aPastShowDownloadsWithItsProgressPlaysFromItsFileOfflineAndIsRemoved() throws Exception {
        List<PostModel> posts = startStation();
        ShowModel past = posts.get(1).getShow();
        ActivityController<ExpandedPlayerActivity> controller = open(past, false);
        ExpandedPlayerActivity player = controller.get();
        DonutProgress progress = (DonutProgress) player.findViewById(R.id.content_loading);
        // One entry per DOWNLOAD_STATUS_CHANGED broadcast: the ring's progress while it is
        // visible, or -1 once it is hidden, for example [0, 37, 100, -1].
        List<Integer> shown = new ArrayList<Integer>();
        BroadcastReceiver watcher = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(progress.getVisibility() == View.VISIBLE ? progress.getProgress() : -1);
            }
        };
        // Registered before the click so that the first broadcast, with progress 0, is recorded.
        app.registerReceiver(watcher, new IntentFilter(ShowsDownloadManager.DOWNLOAD_STATUS_CHANGED));
        player.findViewById(R.id.download_button).performClick();
        // Waiting on the status alone is not enough, because the -1 entry is the broadcast after
        // which the ring is hidden; both conditions are needed before the assertions run.
        server.await(() -> downloads.getStatus(past) == ShowsDownloadManager.STATUS_DONE && shown.contains(-1));
        app.unregisterReceiver(watcher);
        // the ring rises to 100 % while running, then gives way to the tick and the remove button
        assertEquals(0, (int) shown.get(0));
        // indexOf finds the first 100, so 100 may appear only once it is second to last; with [0,
        // 37, 100, -1] that is index 2 = 4 - 2, while a list that hid the ring without reaching
        // 100 fails.
        assertTrue(shown.toString(), shown.get(1) > 0 && shown.get(1) < 100 && shown.indexOf(100) == shown.size() - 2);
        assertEquals(View.VISIBLE, player.findViewById(R.id.downloaded_indicator).getVisibility());
        // The tick is checked right away, but the remove button is only checked after three
        // seconds of main looper time have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, player.findViewById(R.id.remove_downloaded_button).getVisibility());
        File file = new File(downloads.getLocalURI(past));
        // The saved file must match, byte for byte, a fresh fetch of the download URL while the
        // server still runs.
        assertArrayEquals(new OkHttpClient().newCall(new Request.Builder().url(past.getDownloadURL()).build()).execute().body().bytes(),
                Files.readAllBytes(file.toPath()));
        // The show's image is stored too, keyed by its stream URL, so the offline screens can show
        // it.
        assertNotNull(PreferenceSettings.getInstance().readShowBitmap(past.getStreamUrl(), false));
        close(controller);

        // offline the recent shows are the downloaded ones, a tap on play plays the file, removing stops it
        PreferenceSettings.getInstance().writePostToRecentList(posts.get(0));
        PreferenceSettings.getInstance().writePostToRecentList(posts.get(1));
        // With the server stopped and no active network, whatever the recent list shows must come
        // from local data.
        server.stop();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ActivityController<RecentShowsActivity> recent = Robolectric.buildActivity(RecentShowsActivity.class,
                new Intent(app, RecentShowsActivity.class).putExtra("source", "podcasts")).setup();
        List<String> texts = StartTest.visibleTexts(recent.get());
        assertTrue(texts.toString(), texts.contains(posts.get(1).getTitle()) && !texts.contains(posts.get(0).getTitle()));
        close(recent);
        // getNextStartedService removes each queued intent, so this empties the queue and the next
        // service intent seen is the one from the play click.
        while (shadowOf(app).getNextStartedService() != null) {
        }
        controller = open(past, false);
        PlaybackDataStore.getInstance().setPlayedShow(past); // the show last played, not playing now
        controller.get().findViewById(R.id.mini_player_play).performClick();
        server.await(() -> shadowOf(app).peekNextStartedService() != null);
        Intent play = shadowOf(app).getNextStartedService();
        // The play intent carries the local file path as its stream, not the remote URL.
        assertEquals(file.getPath(), play.getStringExtra(PlaybackService.STREAM_URL_KEY));
        // The shadow player needs media info for this data source before it can prepare it: a
        // 60000 ms duration and a 10 ms preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 10));
        String arch = System.setProperty("os.arch", "arm"); // as on ARM: a file plays on MediaPlayer
        ServiceController<PlaybackService> service = Robolectric.buildService(PlaybackService.class, play).create().startCommand(0, 0);
        try {
            // One second of main looper time covers the 10 ms preparation, so the service is
            // playing before the remove click.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue(service.get().isPlaying());
            // Removing while the file plays deletes it, brings back the download button and queues
            // a service intent; that intent is delivered by hand below with start id 1, and
            // playback then stops.
            controller.get().findViewById(R.id.remove_downloaded_button).performClick();
            assertFalse(file.exists());
            assertEquals(View.VISIBLE, controller.get().findViewById(R.id.download_button).getVisibility());
            service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
            assertFalse(service.get().isPlaying());
        } finally {
            // setProperty returned the earlier os.arch, which is put back here so later tests see
            // the usual value.
            System.setProperty("os.arch", arch);
            close(controller);
            service.destroy();
        }
    }

    @Test
    public void aFailingDownloadEndsFailedAndAnUnfinishedOneIsRemovedWhenThePlayerCloses() throws Exception {
        ShowModel past = startStation().get(1).getShow();
        // Only the path changes, which draws the HTTP 404 asserted in the toast below.
        ShowModel gone = withDownloadUrl(past, past.getDownloadURL().replace("live", "gone"));
        ActivityController<ExpandedPlayerActivity> controller = open(gone, false);
        controller.get().findViewById(R.id.download_button).performClick();
        // the failed status is kept before its broadcast, whose toast the main looper shows
        server.await(() -> downloads.getStatus(gone) == ShowsDownloadManager.STATUS_FAILED && ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Download failed: HTTP 404", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.download_button).getVisibility());
        close(controller);
        // A download URL that is no URL at all also ends in STATUS_FAILED, started on the manager
        // directly with no player open.
        ShowModel malformed = withDownloadUrl(past, "no address");
        downloads.download(malformed);
        server.await(() -> downloads.getStatus(malformed) == ShowsDownloadManager.STATUS_FAILED);

        // a server that never answers: downloads run until the player closes, the one it shows and one it doesn't
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            ShowModel slow = withDownloadUrl(past, "http://127.0.0.1:" + silent.getLocalPort() + "/show.aac");
            // The same show under another id, tracked as a separate download that the open player
            // does not show.
            ShowModel other = new ShowModel(new JSONObject(slow.getJSONObject().toString()).put("id", "other"));
            controller = open(slow, false);
            controller.get().findViewById(R.id.download_button).performClick();
            downloads.download(other);
            // The download is still running after the player is stopped and restarted, so hiding
            // the player does not cancel it.
            assertEquals(ShowsDownloadManager.STATUS_RUNNING, downloads.getStatus(slow));
            controller.pause().stop().restart().start().resume(); // the player hidden and back
            assertEquals(ShowsDownloadManager.STATUS_RUNNING, downloads.getStatus(slow));
            // Closing asks for confirmation first; the positive button confirms it, and idling
            // lets the player finish.
            controller.get().closeExpandedPlayer();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(controller.get().isFinishing());
            close(controller);
            // Both downloads, including the one the player never showed, go back to STATUS_NONE
            // rather than STATUS_FAILED.
            assertEquals(ShowsDownloadManager.STATUS_NONE, downloads.getStatus(slow));
            assertEquals(ShowsDownloadManager.STATUS_NONE, downloads.getStatus(other));
        }
        // No file, complete or partial, is left in the shows folder after the failed and cancelled
        // downloads.
        assertEquals(0, new File(app.getFilesDir(), "shows").list().length);
    }

    @Test
    public void withTheWifiOnlySettingTheButtonIsOfferedOnWifiOnly() throws Exception {
        ShowModel past = startStation().get(1).getShow();
        // commit() writes synchronously, so the player created next already reads the Wi-Fi-only
        // setting.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("downloadViaWifi", true).commit();
        ActivityController<ExpandedPlayerActivity> controller = open(past, false);
        // The button is hidden by a zero width rather than by its visibility, here with the
        // shadow's default network, not the Wi-Fi one added below.
        assertEquals(0, controller.get().findViewById(R.id.download_button).getLayoutParams().width);
        close(controller);

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Maps the first existing network handle to a connected Wi-Fi info and makes that info the
        // active one, so the next player sees Wi-Fi.
        shadowOf(connectivity).addNetwork(connectivity.getAllNetworks()[0], wifi);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        controller = open(past, false);
        assertTrue(controller.get().findViewById(R.id.download_button).getLayoutParams().width > 0);
        close(controller);
    }
}

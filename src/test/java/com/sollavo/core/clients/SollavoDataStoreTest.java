/*
 * Robolectric tests that run SollavoDataStore and SollavoClient against a local ServerRule server.
 * The test class registers itself as both models listener and client state listener. Each callback
 * appends to heard: the notification name, "failed" plus the name, or the state name. Fetched
 * models also go to models in arrival order. Each test triggers a load, waits with server.await
 * until heard shows the expected event, then checks what the store caches. setUp selects the
 * server's first station before every test.
 */
package com.sollavo.core.clients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.utils.DateHelper;
import com.sollavo.testing.ServerRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SollavoDataStoreTest implements DataStore.ModelsListener, SollavoClient.StateListener {
    @Rule
    public final ServerRule server = new ServerRule();

    /**
     * The store is a shared singleton, as is SollavoClient.INSTANCE, so state set in one test
     * remains for the next.
     */
    private final SollavoDataStore store = SollavoDataStore.getInstance();
    private final List<String> heard = new ArrayList<String>();
    private final List<Object> models = new ArrayList<Object>();

    @Override
    public void onModelFetched(String notificationName, Object model) {
        heard.add(notificationName);
        models.add(model);
    }

    @Override
    public void onModelFetchFailed(String notificationName, Throwable throwable) {
        heard.add("failed " + notificationName);
    }

    @Override
    public void stateChanged(SollavoClient client) {
        heard.add(client.getState().name());
    }

    @Before
    public void setUp() {
        store.setCurrentStation(ServerRule.STATION);
    }

    @Test
    public void aStationsClientFeaturesLoadThroughTheClient() throws Exception {
        store.registerListener(this, "CLIENT_FEATURES_NOTIFICATION");
        // The client is shared, so its state is reset to INITIAL before each start.
        SollavoClient.INSTANCE.setState(SollavoClient.ClientState.INITIAL);
        SollavoClient.INSTANCE.start(this, true);
        // LOADED is added by stateChanged when the client reaches that state.
        server.await(() -> heard.contains("LOADED"));

        assertTrue(heard.contains("CLIENT_FEATURES_NOTIFICATION"));
        ClientFeaturesModel features = store.getClientFeatures();
        // assertSame checks that the notification delivered the very object the store now returns.
        assertSame(features, models.get(heard.indexOf("CLIENT_FEATURES_NOTIFICATION")));
        // The three feature getters return one and the same object.
        assertSame(features, store.getPageFeatures());
        assertSame(features, store.getFeaturesModel());
        assertEquals("Coast news", features.getPageModel(PageModel.Type.ACTIVITY).getTitle(RuntimeEnvironment.getApplication()));
        assertTrue(features.shouldWaitForPreRoll());
        assertEquals("North Coast FM", store.getCurrentStationName());
        assertNotNull(store.getClientModel(false).getClientId());

        // the second station, switched to as browse does
        heard.clear();
        store.setCurrentStation(ServerRule.SECOND_STATION);
        SollavoClient.INSTANCE.setState(SollavoClient.ClientState.INITIAL);
        SollavoClient.INSTANCE.start(this, true);
        server.await(() -> heard.contains("LOADED"));
        assertNotNull(store.getClientFeatures().getPageModel(PageModel.Type.FULLPLAYERHOME));
        assertEquals("Valley Jazz", store.getCurrentStationName());
        store.unregisterListener(this, "CLIENT_FEATURES_NOTIFICATION");
    }

    @Test
    public void theClientFailsWithoutItsServer() throws Exception {
        // With the server stopped, the first event heard must be the ERROR state, before any
        // notification.
        server.stop();
        SollavoClient.INSTANCE.setState(SollavoClient.ClientState.INITIAL);
        SollavoClient.INSTANCE.start(this, true);
        server.await(() -> !heard.isEmpty());
        assertEquals("ERROR", heard.get(0));
    }

    @Test
    public void postsComeByTypeNewestFirst() throws Exception {
        // Each notification name is the type's prefix with the key appended, so the two lists are
        // heard separately.
        store.registerListener(this, "NEWSFEED_POSTS_NOTIFICATIONnews");
        store.registerListener(this, "PODCASTS_POSTS_NOTIFICATIONpodcasts");
        // Both fetches are started before waiting, and the test waits until both names are heard.
        store.getPosts(PostsModel.Type.NEWSFEED, "news", true);
        store.getPosts(PostsModel.Type.PODCASTS, "podcasts", true);
        server.await(() -> heard.size() == 2);

        // After the notifications, the call with false returns the instance that was delivered.
        PostsModel news = store.getPosts(PostsModel.Type.NEWSFEED, "news", false);
        assertSame(news, models.get(heard.indexOf("NEWSFEED_POSTS_NOTIFICATIONnews")));
        assertEquals(3, news.getPosts().size());
        assertEquals("Coast road open again", news.getPosts().get(0).getTitle());
        assertEquals(PostModel.Type.VIDEO, news.getPosts().get(1).getType());
        PostModel podcast = store.getPosts(PostsModel.Type.PODCASTS, "podcasts", false).getPosts().get(0);
        assertEquals(PostModel.Type.SHOW, podcast.getType());
        // The podcast show is past, unlike the current show tested below, which is ONGOING and
        // live.
        assertEquals(DateHelper.Tense.PAST, podcast.getShow().getTense());
    }

    @Test
    public void theCurrentShowIsTheOneOnAir() throws Exception {
        store.registerListener(this, "CURRENT_SHOW_NOTIFICATION");
        // The first call starts the fetch; once the notification arrives, the second call returns
        // the same show.
        store.getCurrentShow();
        server.await(() -> !heard.isEmpty());

        ShowModel show = store.getCurrentShow();
        assertSame(show, models.get(0));
        assertEquals(DateHelper.Tense.ONGOING, show.getTense());
        assertTrue(show.isLive());
        assertTrue(show.getStreamUrl().endsWith("/audio/live.mp3"));
        assertFalse(show.getName().isEmpty());
    }
}

/*
 * Checks that ClientFeaturesModel answers for whichever station the process-wide SollavoDataStore
 * names as current, reading that at each call rather than when the model is built. setUp builds
 * the model once from an inline JSON with two stations and resets the current station to s1. The
 * tests then switch the station mid-test and check the pages, page lookups, feature flags and page
 * titles seen for s1, s2 and the absent s3.
 */
package com.sollavo.core.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sollavo.core.clients.SollavoDataStore;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PageFeaturesTest {
    /**
     * Built once per test, but its answers depend on the store's current station at call time, so
     * switching stations below needs no rebuild.
     */
    private ClientFeaturesModel features;

    @Before
    public void setUp() throws JSONException {
        // org.json accepts the single quotes. s1 lists four pages: two recentshows that differ
        // only by source, one unknown type, and favorites with params. s2 lists only reminders.
        features = new ClientFeaturesModel(new JSONObject("{'stationInfo':{"
                + "'s1':{'stationName':'One','sideMenu':{'pages':["
                + "{'type':'recentshows','source':'a','title':'Listen again A'},"
                + "{'type':'recentshows','source':'b'},"
                + "{'type':'no_such_page'},"
                + "{'type':'favorites','params':{'shows':true,'songs':false}}]}},"
                + "'s2':{'stationName':'Two','sideMenu':{'pages':[{'type':'reminders'}]}}}}"));
        // The current station lives in a singleton that outlives each test, so it is reset here; a
        // station left as s2 or s3 by an earlier test would otherwise leak in.
        SollavoDataStore.getInstance().setCurrentStation("s1");
    }

    @Test
    public void pagesAreTheCurrentStations() {
        // Four entries but three pages: the test expects the unknown 'no_such_page' entry to be
        // dropped.
        assertEquals(3, features.getPagesModel().getPages().size());
        // Without a source any recentshows page may match; only the type is checked, not which of
        // the two.
        assertEquals(PageModel.Type.RECENTSHOWS, features.getPageModel(PageModel.Type.RECENTSHOWS).getType());
        assertEquals("b", features.getPageModel(PageModel.Type.RECENTSHOWS, "b").getSource());
        // A source that matches no page gives null, not the first page of that type.
        assertNull(features.getPageModel(PageModel.Type.RECENTSHOWS, "c"));
        assertFalse(features.isRemindersEnabled());

        SollavoDataStore.getInstance().setCurrentStation("s2");
        assertTrue(features.isRemindersEnabled());

        // s3 is not under stationInfo, so both lookups are expected to return null rather than
        // throw.
        SollavoDataStore.getInstance().setCurrentStation("s3");
        assertNull(features.getPagesModel());
        assertNull(features.getPageModel(PageModel.Type.REMINDERS));
    }

    @Test
    public void favoritesFollowTheirPageParams() {
        // These follow the favorites page's params: shows true, songs false.
        assertTrue(features.isFavoriteShowsEnabled());
        assertFalse(features.isFavoriteSongsEnabled());

        SollavoDataStore.getInstance().setCurrentStation("s2");
        // s2 has no favorites page at all, so favorite shows read as off.
        assertFalse(features.isFavoriteShowsEnabled());
    }

    @Test
    public void aPageWithoutTitleShowsItsTypesCaption() {
        PagesModel pages = features.getPagesModel();
        assertEquals("Listen again A", pages.getPage(PageModel.Type.RECENTSHOWS, "a").getTitle(RuntimeEnvironment.getApplication()));
        // Page b has no title, so the title comes from the type's caption in resources; this is
        // why getTitle takes a Context.
        assertEquals("Listen again", pages.getPage(PageModel.Type.RECENTSHOWS, "b").getTitle(RuntimeEnvironment.getApplication()));
    }
}

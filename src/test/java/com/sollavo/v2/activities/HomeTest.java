/*
 * Robolectric tests of the home screen, TabsBaseActivity, and of its HomeAdapter. Each activity
 * test builds the screen with a controller, drives it through shadows (started intents, menu
 * clicks, main looper time) and tears it down through pause, stop and destroy. The drawer and
 * coach mark tests depend on state that outlives one activity: the SollavoDataStore singleton's
 * current station, and whatever records that a tip was dismissed. The adapter tests put
 * HomeAdapter in a bare RecyclerView and call layOut so that its rows are bound and attached
 * before they are checked or clicked.
 */
package com.sollavo.v2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.FeedModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.TileModel;
import com.sollavo.testing.ServerRule;
import com.sollavo.v2.adapter.HomeAdapter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void homeOpensThePageItIsAskedFor() {
        // The PAGE_TO_OPEN_KEY extra asks home to open a page straight away; the value "record" is
        // expected to start RecordVoiceActivity during setup.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TabsBaseActivity.class)
                .putExtra(TabsBaseActivity.PAGE_TO_OPEN_KEY, "record");
        ActivityController<TabsBaseActivity> controller = Robolectric.buildActivity(TabsBaseActivity.class, intent).setup();
        TabsBaseActivity home = controller.get();

        // getNextStartedActivity returns the first intent the activity started; if home started
        // nothing it returns null, and the next line throws.
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(RecordVoiceActivity.class.getName(), opened.getComponent().getClassName());
        // The mini player is expected to stay visible on home even though another page was opened
        // over it.
        assertEquals(View.VISIBLE, home.getMiniPlayerView().getVisibility());
        // Tears down in lifecycle order so the activity does not stay alive into later tests.
        controller.pause().stop().destroy();
    }

    @Test
    public void theDrawerOpensWithoutTheStationsInfo() {
        // With the current station set to "0", the drawer is expected to show no station rows; the
        // singleton is reset at the end of the test.
        SollavoDataStore.getInstance().setCurrentStation("0");
        ActivityController<TabsBaseActivity> controller = Robolectric.buildActivity(TabsBaseActivity.class).setup();
        // The home menu item, android.R.id.home, opens the drawer.
        shadowOf(controller.get()).clickMenuItem(android.R.id.home);
        RecyclerView drawer = (RecyclerView) controller.get().findViewById(R.id.drawer_list);
        // An explicit measure and layout at 480 by 800 makes the RecyclerView bind and attach its
        // rows, so getChildCount counts them.
        drawer.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        drawer.layout(0, 0, 480, 800);

        // One child, which must hold the header title, means only the header was bound and no
        // station rows.
        assertEquals(1, drawer.getChildCount());
        assertNotNull(drawer.getChildAt(0).findViewById(R.id.drawer_header_title));
        controller.pause().stop().destroy();
        // Puts the shared store back on the server rule's station, because later tests read the
        // same singleton.
        SollavoDataStore.getInstance().setCurrentStation(ServerRule.STATION);
    }

    @Test
    public void theCoachMarksShowOnce() {
        ActivityController<TabsBaseActivity> controller = Robolectric.buildActivity(TabsBaseActivity.class).setup();
        // Both tips are read from resources, so the checks follow the app's strings.
        String menuTip = controller.get().getString(R.string.tutorial_home_menu);
        String playerTip = controller.get().getString(R.string.tutorial_home_player);
        // The loop expects the menu tip first and the player tip only after the menu tip is
        // dismissed. Before each check it advances the main looper by one second so that delayed
        // work can run.
        for (String tip : new String[]{menuTip, playerTip}) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue(StartTest.visibleTexts(controller.get()).contains(tip));
            ArrayList<View> dismiss = new ArrayList<View>();
            controller.get().getWindow().getDecorView().findViewsWithText(dismiss, "GOT IT", View.FIND_VIEWS_WITH_TEXT);
            // get(0) throws if no view with the dismiss text exists, which fails the test as
            // clearly as a failed assertion would.
            dismiss.get(0).performClick();
        }
        controller.pause().stop().destroy();

        // A second, fresh activity is built after the first is destroyed. Neither tip may come
        // back, so the dismissed state must outlive the activity.
        controller = Robolectric.buildActivity(TabsBaseActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<String> texts = StartTest.visibleTexts(controller.get());
        assertFalse(texts.contains(menuTip) || texts.contains(playerTip));
        controller.pause().stop().destroy();
    }

    @Test
    public void tappingTheShowHeroReportsTheShow() throws Exception {
        // A one-element array lets the anonymous listener hand the tapped show back, because a
        // local captured by an inner class must be effectively final.
        final ShowModel[] tapped = new ShowModel[1];
        HomeAdapter adapter = new HomeAdapter(RuntimeEnvironment.getApplication());
        adapter.setOnItemClickListener(new HomeAdapter.OnItemClickListener() {
            @Override
            public void onTileClick(TileModel tile, int position, View v) {
            }

            @Override
            public void onHeroClick(ShowModel show, View v) {
                tapped[0] = show;
            }
        });
        // With the hero type SHOW and a current show, the first row is expected to be the show
        // hero.
        ShowModel show = new ShowModel(new JSONObject().put("id", "show1").put("name", "Morning"));
        adapter.setHeroType(FeedModel.HeroType.SHOW);
        adapter.setCurrentShow(show);
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        list.setLayoutManager(new LinearLayoutManager(RuntimeEnvironment.getApplication()));
        list.setAdapter(adapter);
        // assertSame requires that onHeroClick receives the very instance passed to
        // setCurrentShow, not an equal copy.
        layOut(list).getChildAt(0).performClick();

        assertSame(show, tapped[0]);
    }

    @Test
    public void aTileThatShowedNoImageShowsTheImageOfTheTileItIsReusedFor() throws Exception {
        // The two page_link tiles differ only in image: plain has no imageUrl, and pictured has a
        // URL and a 96 by 96 thumbnail size.
        TileModel plain = new TileModel(new JSONObject().put("type", "page_link").put("title", "Plain"));
        TileModel pictured = new TileModel(new JSONObject().put("type", "page_link").put("title", "Pictured")
                .put("imageUrl", "https://northcoast.example/tile.png").put("thumbnailWidth", 96).put("thumbnailHeight", 96));
        HomeAdapter adapter = new HomeAdapter(RuntimeEnvironment.getApplication());
        adapter.setFeed(Arrays.asList(plain, pictured));
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        list.setLayoutManager(new LinearLayoutManager(RuntimeEnvironment.getApplication()));
        list.setAdapter(adapter);
        View first = layOut(list).getChildAt(0);
        // Bound to the plain tile, the row hides its image view.
        assertEquals(View.GONE, first.findViewById(R.id.home_tile_image).getVisibility());

        // Swapping the order rebinds position 0 to the pictured tile. The assertSame confirms that
        // RecyclerView reused the same row view, so the next check catches a holder that keeps
        // GONE from its previous bind.
        adapter.setFeed(Arrays.asList(pictured, plain));
        assertSame(first, layOut(list).getChildAt(0));
        assertEquals(View.VISIBLE, first.findViewById(R.id.home_tile_image).getVisibility());
    }

    /**
     * Measures the list at exactly 480 by 800, lays it out at the origin so rows are created and
     * bound, and returns the same list so callers can chain getChildAt.
     */
    private static RecyclerView layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }
}

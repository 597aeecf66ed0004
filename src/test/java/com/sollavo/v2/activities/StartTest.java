/*
 * Starts the launcher, takes the activity it started and builds that as the home, then waits on
 * ServerRule until the station's name appears and checks for a news caption. The visibleTexts
 * helper, shared with the other screen tests, flattens an activity's visible text into a list by
 * walking its view tree from the decor view.
 */
package com.sollavo.v2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollavo.testing.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start as a user sees it: the launcher loads the station's configuration from the
 * server replacement and opens the station's home. README's start command runs this and prints
 * what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public final ServerRule server = new ServerRule();

    @Test
    public void theLauncherOpensTheStationsHome() throws Exception {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // Polls because the launcher starts the home asynchronously, after its load from the
        // server.
        server.await(() -> shadowOf(splash.get()).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(TabsBaseActivity.class.getName(), next.getComponent().getClassName());

        ActivityController<TabsBaseActivity> home = Robolectric.buildActivity(TabsBaseActivity.class, next).setup();
        server.await(() -> visibleTexts(home.get()).contains("North Coast FM"));
        List<String> texts = visibleTexts(home.get());
        System.out.println("The screen (" + home.get().getClass().getSimpleName() + ") shows: " + texts);
        assertTrue(texts.contains("Coast news"));
        home.pause().stop().destroy();
    }

    /**
     * Returns texts in depth-first view order; TextView subclasses such as buttons and edit fields
     * are included.
     */
    static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that isn't VISIBLE ends the walk for its whole subtree, so texts inside hidden
        // containers are left out.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped, so blank labels add nothing to the list.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}

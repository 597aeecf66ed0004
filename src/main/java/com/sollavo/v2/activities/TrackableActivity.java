package com.sollavo.v2.activities;

import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.bralevio.v2.rc.R;
import com.sollavo.core.utils.Logger;

/**
 * Base of the app's screens: the screen's layout goes into the content of the shared base layout
 * (R.layout.base_activity: toolbar, content, error container, mini player, drawer), under the
 * toolbar. During setContentView the base sets up its views (setupBaseViews), gives the toolbar
 * the title of getToolbarTitle() and then calls onContentViewSet(), where a screen sets its own
 * title. Here the drawer stays locked and the mini player hidden; the home button goes back.
 */
public class TrackableActivity extends AppCompatActivity {
    private Toolbar toolbar;

    @Override
    public void setContentView(int layoutResID) {
        // Every screen gets the shared base layout first, and its own layout goes inside
        // content_frame. Without this, the toolbar, drawer and mini player that setupBaseViews
        // looks up would not exist.
        super.setContentView(R.layout.base_activity);
        ViewGroup content = (ViewGroup) findViewById(R.id.content_frame);
        getLayoutInflater().inflate(layoutResID, content, true);
        // The order matters. The support action bar exists only after setupBaseViews, so the title
        // is set after it. onContentViewSet runs last so a screen's own title replaces the default
        // one.
        setupBaseViews();
        setToolbarTitle(getToolbarTitle());
        onContentViewSet();
    }

    /**
     * Sets up the base layout's views: the toolbar here, more in the subclasses.
     */
    protected void setupBaseViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The up arrow is shown, and tapping it is handled in onOptionsItemSelected.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        int navigationResId = getNavigationResId();
        // 0 leaves the default up arrow set just above.
        if (navigationResId != 0) {
            toolbar.setNavigationIcon(navigationResId);
        }
        ((DrawerLayout) findViewById(R.id.drawer_layout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        findViewById(R.id.mini_player).setVisibility(View.GONE);
    }

    /**
     * Called once the layout is set and the toolbar exists.
     */
    protected void onContentViewSet() {
    }

    /**
     * The toolbar's title while the layout is set; null for none.
     */
    protected String getToolbarTitle() {
        return null;
    }

    protected void setToolbarTitle(String title) {
        if (getSupportActionBar() != null) {
            // A null title is shown as an empty one.
            getSupportActionBar().setTitle(title != null ? title : "");
        }
    }

    protected Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * The toolbar's navigation icon; 0 keeps the up arrow.
     */
    protected int getNavigationResId() {
        return 0;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.logD("Screen shown: " + getClass().getSimpleName());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button acts like Back, so a screen's onBackPressed (such as a web page's
        // history) applies to it as well.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

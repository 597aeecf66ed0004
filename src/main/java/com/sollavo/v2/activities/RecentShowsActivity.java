/*
 * Hosts RecentShowsFragment under the player UI and wires the toolbar search box to it, passing
 * each changed or submitted query to the fragment's searchProcessing. The search text is saved
 * across recreation and applied again when the options menu is rebuilt. The toolbar title comes
 * from the client-features page model, and the data-store and playback callbacks do nothing here.
 */
package com.sollavo.v2.activities;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.fragments.RecentShowsFragment;
import com.bralevio.v2.rc.R;

public class RecentShowsActivity extends PlayerBaseActivity {

    private static final String QUERY_KEY = "query";
    RecentShowsFragment recentShowsFragment;
    SearchView searchView;
    private MenuItem tabSearchItem;
    // the query of the search view before the screen was made again (a rotation)
    private CharSequence savedQuery;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_recent_shows);
        // The query is only held here because the search view does not exist until
        // onCreateOptionsMenu runs.
        savedQuery = savedInstanceState != null ? savedInstanceState.getCharSequence(QUERY_KEY) : null;

        recentShowsFragment = new RecentShowsFragment();
        // A new fragment replaces any restored one on each creation; commitAllowingStateLoss
        // avoids the exception a plain commit throws once state has been saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.recent_shows_fragment, recentShowsFragment).commitAllowingStateLoss();
    }

    @Override
    protected void onContentViewSet() {
        super.onContentViewSet();
        setToolbarTitle(getToolbarTitle());
    }

    protected String getToolbarTitle() {
        try {
            // A null anywhere in this chain, such as no client features or no page model, is
            // caught and gives an empty title.
            return SollavoDataStore.getInstance().getClientFeatures().getPageModel(PageModel.Type.RECENTSHOWS,getPageSourceValue()).getTitle(this);
        } catch (NullPointerException error) {
            Logger.logE("DrawerBaseActivity: getToolbarTitle - null pointer exception");
        }
        return "";
    }

    @Override
    protected boolean shouldInflateMenu() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);

        if (shouldInflateMenu()) {

            // Hides the share, favorites, contact and station info items of the inflated menu.
            menu.findItem(R.id.action_share).setVisible(false);
            menu.findItem(R.id.action_add_station_to_favorites).setVisible(false);
            menu.findItem(R.id.action_contact_us).setVisible(false);
            menu.findItem(R.id.action_station_info).setVisible(false);



            final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            tabSearchItem = menu.findItem(R.id.search_menu_item);
            searchView = (SearchView) tabSearchItem.getActionView();
            // The fragment receives the view before any saved query is put back into it.
            recentShowsFragment.setParentSearchView(searchView);
            final SearchableInfo searchableInfo = searchManager.getSearchableInfo(getComponentName());

            // getSearchableInfo returns null when the activity has no searchable configuration,
            // and the view is then left without one.
            if(searchableInfo != null){
                searchView.setSearchableInfo(searchableInfo);
            }
            searchView.setIconifiedByDefault(false);
            String hintSearch = getResources().getString(R.string.search_hint);
            // The hint is passed through LocaleUtils, and a right-to-left locale also aligns the
            // text to the right.
            hintSearch = LocaleUtils.getInstance().getString(hintSearch);
            searchView.setQueryHint(hintSearch);
            if(LocaleUtils.getInstance().isRtlLocale()){
                searchView.setGravity(Gravity.RIGHT);
            }
            // Typing and submitting both filter the fragment; returning false leaves the
            // SearchView's default handling in place.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener(){
                @Override
                public boolean onQueryTextSubmit(final String query) {
                    recentShowsFragment.searchProcessing(query);
                    return false;
                }
                @Override
                public boolean onQueryTextChange(final String newText) {
                    recentShowsFragment.searchProcessing(newText);
                    return false;
                }
            });
            // This runs after the listener is set, so the text change from setQuery also filters
            // the fragment. The saved query is then cleared so a later menu rebuild does not apply
            // it again.
            if (!TextUtils.isEmpty(savedQuery)) {
                tabSearchItem.expandActionView();
                searchView.setQuery(savedQuery, false);
                savedQuery = null;
            }
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // searchView exists only after the menu was built; otherwise no query is saved and
        // onCreate reads null.
        if (searchView != null) {
            outState.putCharSequence(QUERY_KEY, searchView.getQuery());
        }
    }

    @Override
    protected int getNavigationResId() {
        return 0;
    }

    @Override
    protected void onPlaybackStateChanged(PlaybackService.PlaybackState playbackState) {

    }

    @Override
    protected void refreshPage(ShowModel show, SongModel song, boolean isLive) {

    }

    @Override
    protected void notifiedModelFetched(String notificationName, Object model) {

    }

    @Override
    protected void notifiedModelFetchFailed(String notificationName, Throwable error) {

    }

    @Override
    protected void retryMainModelRequest() {

    }

}

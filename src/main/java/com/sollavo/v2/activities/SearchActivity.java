/*
 * Takes a typed query and, on the keyboard's search or enter action, opens the browse screen in
 * search mode with the query as both its id and its list title, then closes itself. A page-to-open
 * extra received from the caller is passed on unchanged to the browse screen. The retry hook runs
 * the same search again with the field's current text. The data-store and playback callbacks are
 * empty because this screen loads nothing itself.
 */
package com.sollavo.v2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.bralevio.v2.rc.R;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.utils.LocaleUtils;

/**
 * Station search: the query typed is handed to the browse screen as the list to show (marked as
 * a search result), with the page still to open after a station is picked.
 */
public class SearchActivity extends DrawerBaseActivity {
    /**
     * Same string value as TabsBaseActivity.PAGE_TO_OPEN_KEY, so the extra keeps one name across
     * screens; the two constants must stay equal.
     */
    private static final String PAGE_TO_OPEN_KEY = "com.bralevio.TabsBaseActivity.PAGE_TO_OPEN";

    private EditText queryField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_activity);
        queryField = (EditText) findViewById(R.id.search_query);
        queryField.setHint(LocaleUtils.getInstance().getString(R.string.search_hint));
        queryField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_NULL is the action id sent for the enter key, so both a search action and
                // enter start the search.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
                    search(v.getText().toString().trim());
                    // Returning true consumes the action so the editor's default handling does not
                    // also run.
                    return true;
                }
                return false;
            }
        });
    }

    private void search(String query) {
        // Empty input (callers trim it first, so blank input too) starts nothing and the screen
        // stays open.
        if (TextUtils.isEmpty(query)) {
            return;
        }
        Intent intent = new Intent(this, BrowseActivity.class)
                .putExtra(BrowseActivity.SEARCH_ACTIVITY, true)
                .putExtra(BrowseActivity.MAIN_BROWSE_ACTIVITY, false)
                .putExtra("genericID", query)
                .putExtra("list_title", query);
        // Forwarded only when non-empty, so an absent page leaves the extra unset.
        String pageToOpen = getIntent().getStringExtra(PAGE_TO_OPEN_KEY);
        if (!TextUtils.isEmpty(pageToOpen)) {
            intent.putExtra(PAGE_TO_OPEN_KEY, pageToOpen);
        }
        startActivity(intent);
        // Finishing removes the search screen, so Back from the results does not return here.
        finish();
    }

    @Override
    protected String getToolbarTitle() {
        return LocaleUtils.getInstance().getString(R.string.search_title);
    }

    @Override
    protected int getNavigationResId() {
        return 0;
    }

    @Override
    protected boolean shouldInflateMenu() {
        return false;
    }

    @Override
    protected PageModel.Type getDrawerItemType() {
        return PageModel.Type.BROWSE;
    }

    @Override
    protected void refreshPage(ShowModel show, SongModel song, boolean isLive) {
    }

    @Override
    protected void onPlaybackStateChanged(PlaybackService.PlaybackState playbackState) {
    }

    @Override
    protected void notifiedModelFetched(String notificationName, Object model) {
    }

    @Override
    protected void notifiedModelFetchFailed(String notificationName, Throwable error) {
    }

    @Override
    protected void retryMainModelRequest() {
        // Retry repeats the search with the field's current, trimmed text; an empty field does
        // nothing.
        search(queryField.getText().toString().trim());
    }
}

package com.sollavo.v2.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bralevio.v2.rc.R;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;

/**
 * A page shown inside a player screen: it makes its view (onViewCreate), then binds it
 * (setupCreatedView), and hears the host's data-store and now-playing news.
 */
public abstract class BaseFragment extends Fragment {

    public abstract View onViewCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public abstract void setupCreatedView(View view, Bundle savedInstanceState);

    public abstract void setParentSearchView(SearchView searchView);

    public abstract void refreshPage(ShowModel show, SongModel song, boolean isFromVideo);

    public abstract void searchProcessing(String search);

    protected abstract void retryMainModelRequest();

    public abstract void notifiedModelFetched(String notificationName, Object model);

    public abstract void notifiedModelFetchFailed(String notificationName, Throwable error);

    /**
     * Binding runs before the view is returned, so inside setupCreatedView getView() does not
     * return this view yet and the passed view must be used.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = onViewCreate(inflater, container, savedInstanceState);
        setupCreatedView(view, savedInstanceState);
        return view;
    }

    /**
     * null unless a subclass overrides it.
     */
    public PageModel.Type getDrawerItemType() {
        return null;
    }

    /**
     * Hides the host screen's error container (of the base layout).
     */
    protected void hideErrorContainer() {
        // getActivity() is null while the fragment is detached; then nothing is hidden.
        View error = getActivity() != null ? getActivity().findViewById(R.id.error_container) : null;
        if (error != null) {
            error.setVisibility(View.GONE);
        }
    }

    /**
     * The page source the host screen was opened with (its "source" extra).
     */
    protected String getPageSourceValue() {
        // null when detached, or when the screen's intent carries no "source" extra.
        return getActivity() != null ? getActivity().getIntent().getStringExtra("source") : null;
    }
}

/*
 * Shows the recently opened posts stored in PreferenceSettings as a single swipe-to-refresh list
 * inside a ViewPager, filterable by the parent screen's search query. setupCreatedView builds
 * MyPagerAdapter, which creates its one TimedVideosListAdapter page up front. onResume and
 * pull-to-refresh call setVideos, which fills the shared _videos list (only posts with downloaded
 * shows when offline) and pushes it to each page through the Updatable interface. A search
 * replaces each page's displayed list with a filtered copy of _videos. Tapping a row opens the
 * post in a player or web screen, depending on its type.
 */
package com.sollavo.v2.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeIntents;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.ShowsDownloadManager;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.ConnectionListener;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.activities.ExpandedPlayerActivity;
import com.sollavo.v2.activities.PlayerBaseActivity;
import com.sollavo.v2.activities.WebActivity;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.view.VideoCellView;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.List;

public class RecentShowsFragment extends BaseFragment {
    private static final String NON_ALPHABET_PREFIX_REGEX = "^[^a-zA-Z\u05d0-\u05ea]+";
    protected MyPagerAdapter mPagerAdapter;
    ViewPager viewPager;
    SearchView searchView;
    /**
     * Posts currently on offer. Each list adapter reads this on update and filters it on search.
     */
    private List<PostModel> _videos;
    private View mProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onViewCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.videos_fragment, container, false);
    }

    @Override
    public void setupCreatedView(View view, Bundle savedInstanceState) {
        viewPager = (ViewPager) view.findViewById(R.id.pager);
        // The pager adapter builds its page views in its constructor, so it must exist before
        // setVideos or a search reaches it.
        mPagerAdapter = new MyPagerAdapter(viewPager);
        viewPager.setAdapter(mPagerAdapter);
        mProgressBar = view.findViewById(R.id.loadingProgressBar);
    }

    @Override
    public void setParentSearchView(SearchView searchView) {
        // Kept so setVideos can reapply a query typed before the list was reloaded.
        this.searchView = searchView;
    }

    @Override
    public void refreshPage(ShowModel show, SongModel song, boolean isFromVideo) {

    }

    /**
     * Rebuilds _videos from the stored recent posts, then refreshes the page adapters and clears
     * the loading and pull-to-refresh indicators.
     */
    private void setVideos() {
        Logger.logD("RecentShowsFragment SetVideos");
        // Offline, the existing list object is cleared and refilled with only those posts whose
        // show download status is STATUS_DONE.
        if (!ConnectionListener.getInstance(getContext()).checkConnection()) {
            // offline: keep only posts whose show has been downloaded
            List<PostModel> tempList = PreferenceSettings.getInstance().getRecentPosts();
            if (_videos == null)
                _videos = new ArrayList<>();
            else
                _videos.clear();
            for (PostModel post : tempList) {
                ShowsDownloadManager manager = ShowsDownloadManager.getInstance(getContext());
                if (manager.getStatus(post.getShow()) == ShowsDownloadManager.STATUS_DONE) {
                    _videos.add(post);
                }
            }
        } else {
            // Online, the stored list is used as returned, with no download check.
            _videos = PreferenceSettings.getInstance().getRecentPosts();
        }
        // An empty list is shown too (offline with no downloaded show), so no item stays on screen
        // that the list no longer holds; the spinner and refresh state are cleared in every case.
        if (_videos != null) {
            mPagerAdapter.update();
            // An active query is reapplied after update, because update gives each adapter the
            // unfiltered _videos.
            if (isAdded() && getActivity() != null && searchView != null && !TextUtils.isEmpty(searchView.getQuery().toString())) {
                mPagerAdapter.showSearch(searchView.getQuery().toString());
            }
            hideErrorContainer();
            mProgressBar.setVisibility(View.GONE);
        }
        mProgressBar.setVisibility(View.GONE);
        mPagerAdapter.setRefreshing(false);
    }

    @Override
    public void searchProcessing(String search) {
        doSearch(search);
    }

    protected void doSearch(String query) {
        // Null until setupCreatedView has run; a search arriving before then is dropped.
        if (mPagerAdapter != null)
            mPagerAdapter.showSearch(query);
    }

    @Override
    protected void retryMainModelRequest() {

    }

    @Override
    public void notifiedModelFetched(String notificationName, Object model) {

    }

    @Override
    public void notifiedModelFetchFailed(String notificationName, Throwable error) {

    }

    @Override
    public PageModel.Type getDrawerItemType() {
        return PageModel.Type.RECENTSHOWS;
    }

    @Override
    public void onResume() {
        Logger.logD("RecentShowsFragment onResume");
        super.onResume();
        // Reloading on every resume picks up any change in the stored recent posts or in
        // connectivity since the fragment was last shown.
        setVideos();
        AnalyticsHelper.reportClosePost();


    }

    protected void onPostClicked(final PostModel post, final View view) {
        // Video posts stop the playback service first. The click URL then opens in the expanded
        // player if the YouTube app is installed, or in a web screen if not.
        if (post.getType() == PostModel.Type.VIDEO) {
            PlaybackServiceHelper.stop(getActivity().getApplicationContext());
            if (YouTubeIntents.isYouTubeInstalled(getActivity())) {

                Intent i = ExpandedPlayerActivity.getVideoIntent(getActivity(), post.getClickURL(), post.getTitle(), post.getSummary(), false, false, false);
                ((PlayerBaseActivity) getActivity()).startActivity(i, null, true, false, false);

            } else {
                Intent i = WebActivity.getWebActivityIntent(getActivity(), post.getClickURL(), null, false, false, false);
                ((PlayerBaseActivity) getActivity()).startActivity(i, null, true, false, false);
            }

        } else {
            // Other posts open their show in the expanded player with autoplay on. The page source
            // value goes in the intent and is also stored as the last selected source.
            Intent intent = new Intent(getActivity(), ExpandedPlayerActivity.class);
            intent.putExtra("com.sollavo.activities.expanded.AUTOPLAY", true);
            intent.putExtra("com.sollavo.activities.expanded.FROMDEEPLINK", false);
            intent.putExtra("com.sollavo.activities.expanded.CAN_BE_USED_AS_HOME", false);
            intent.putExtra("com.sollavo.activities.expanded.SHOW_MODEL_KEY", post.getShow());
            intent.putExtra("continuousPlay", post.isContinuousPlay());
            intent.putExtra("source", getPageSourceValue());
            PreferenceSettings.getInstance().setLastSelectedSources(getPageSourceValue());
            ((PlayerBaseActivity) getActivity()).startActivity(intent, null, true, false, false);
            // Called after startActivity so the new screen enters with push_up while this one
            // stays put with hold.
            getActivity().overridePendingTransition(R.anim.push_up, R.anim.hold);
        }
    }

    /**
     * Contract between the pager and each list adapter: onUpdated reloads from _videos, and
     * onSearchShow filters it.
     */
    protected interface Updatable {
        void onUpdated();

        void onSearchShow(final String filter);
    }

    private class MyPagerAdapter extends PagerAdapter implements SwipeRefreshLayout.OnRefreshListener {
        /**
         * Every slot must hold an Item before update, showSearch or setRefreshing run, since they
         * dereference each entry; the constructor fills slot 0.
         */
        final Item[] items = new Item[1];
        RecyclerView listView;
        /**
         * The list adapter added last; with one page, it is the only one.
         */
        RecyclerView.Adapter<TimedVideosListAdapter.TimedVideosHolder> adapter;

        public MyPagerAdapter(ViewPager viewPager) {
            Context context = viewPager.getContext();
            CharSequence recentlySortingTitle = LocaleUtils.getInstance().getString(getString(R.string.videos_timed_sort));
            addList(viewPager, 0, recentlySortingTitle, new TimedVideosListAdapter(context));
        }

        /**
         * Builds the page view eagerly and stores it in items[id]. The given adapter must also
         * implement Updatable, or the cast when building the Item throws.
         */
        private void addList(final ViewPager viewPager, int id, final CharSequence title, final RecyclerView.Adapter<TimedVideosListAdapter.TimedVideosHolder> timedVideosHolderAdapter) {

            final LayoutInflater inflater = LayoutInflater.from(viewPager.getContext());
            final View view = inflater.inflate(R.layout.video_list, viewPager, false);
            listView = (RecyclerView) view.findViewById(R.id.listView);
            listView.setLayoutManager(new LinearLayoutManager(viewPager.getContext()));
            listView.setAdapter(timedVideosHolderAdapter);
            final TextView emptyView = (TextView) view.findViewById(R.id.emptyView);
            adapter = timedVideosHolderAdapter;
            final SwipeRefreshLayout swipeToRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeToRefresh);
            swipeToRefresh.setColorSchemeColors(ContextCompat.getColor(RecentShowsFragment.this.getContext(), R.color.accent));
            // Pull-to-refresh on any page calls this pager adapter's onRefresh.
            swipeToRefresh.setOnRefreshListener(this);
            items[id] = new Item(swipeToRefresh, (Updatable) timedVideosHolderAdapter, title);
        }

        public void update() {
            for (Item item : items) {
                item.adapter.onUpdated();
            }
        }

        void showSearch(final String query) {
            for (Item item : items) {
                item.adapter.onSearchShow(query);
            }
        }

        void setRefreshing(boolean isRefreshing) {
            for (Item item : items) {
                item.view.setRefreshing(isRefreshing);
            }
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so an identity comparison is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Page views are created once in addList and kept in items, so here they are only
            // attached and detached, never rebuilt.
            final View itemView = items[position].view;
            container.addView(itemView);
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return items[position].title;
        }

        @Override
        public void onRefresh() {
            // Reloads only when client features and a page model for this page exist; otherwise
            // the spinner is just cleared.
            if (SollavoDataStore.getInstance().getClientFeatures() != null) {
                // A reload needs a RECENTSHOWS page model; setVideos then clears the spinner
                // itself.
                PageModel pageModel = SollavoDataStore.getInstance().getClientFeatures().getPageModel(getDrawerItemType());
                if (pageModel != null) {
                    setVideos();
                } else {
                    setRefreshing(false);
                }
            } else {
                setRefreshing(false);
            }
        }

        private class Item {
            SwipeRefreshLayout view;
            Updatable adapter;
            CharSequence title;

            public Item(final SwipeRefreshLayout view, final Updatable adapter, final CharSequence title) {
                this.view = view;
                this.adapter = adapter;
                this.title = title;
            }
        }
    }

    private class TimedVideosListAdapter extends RecyclerView.Adapter<TimedVideosListAdapter.TimedVideosHolder> implements Updatable {
        /**
         * Rows shown: either _videos itself or a filtered copy from onSearchShow. It is null until
         * the first update, and until then the adapter reports zero items.
         */
        private List<PostModel> _sortedVideos;
        private Context _context;

        public TimedVideosListAdapter(Context context) {

            _context = context;
        }

        @Override
        public TimedVideosHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Rows are VideoCellView instances created in code rather than inflated, and the view
            // type is ignored.
            return new TimedVideosHolder(getView());
        }

        @Override
        public void onBindViewHolder(TimedVideosHolder holder, int position) {
            holder.onBind(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            return _sortedVideos != null ? _sortedVideos.size() : 0;
        }

        public View getView() {
            return new VideoCellView(_context);
        }

        void setVideos(List<PostModel> videos) {
            // A null list is ignored, leaving the previous rows in place.
            if (videos != null)
                _sortedVideos = videos;
        }

        @Override
        public void onUpdated() {
            // Drops any filter: the full _videos list is shown until the next onSearchShow.
            setVideos(_videos);
            notifyDataSetChanged();
        }

        public void onSearchShow(final String query) {
            Logger.logD("V adapter onSearchShow");
            if (_videos != null) {
                List<PostModel> videos = _videos;
                if (videos != null) {
                    List<PostModel> _filteredVideos = new ArrayList<>();
                    String filter = query;
                    // An empty query shows _videos itself rather than a copy.
                    if (!TextUtils.isEmpty(filter)) {
                        for (PostModel post : videos) {
                            // Matching is a case-insensitive substring test against the title
                            // after its leading non-letter run is stripped. For example, the query
                            // "show" matches "12. Morning Show" through "morning show". Titles
                            // shorter than the query are skipped.
                            String rightTitle = post.getTitle().replaceFirst(NON_ALPHABET_PREFIX_REGEX, "");
                            try {
                                if (rightTitle.length() >= filter.length()) {
                                    if (rightTitle.toLowerCase().contains(filter.toLowerCase())) {
                                        _filteredVideos.add(post);
                                    }
                                }
                            } catch (Exception e) {
                                // A failure while comparing one post is printed, and the loop goes
                                // on with the next post.
                                e.printStackTrace();
                            }

                        }
                    } else {
                        _filteredVideos = videos;
                    }

                    _sortedVideos = _filteredVideos;
                    notifyDataSetChanged();
                }
            }
        }

        public class TimedVideosHolder extends RecyclerView.ViewHolder {
            View itemView;
            /**
             * Position last bound, used by a click when the adapter position is unavailable.
             */
            int position;

            public TimedVideosHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition is negative while a layout is pending, so the last
                        // bound position is used instead.
                        int position = getAdapterPosition();
                        if (position < 0)
                            position = TimedVideosHolder.this.position;
                        // A stale position past the end of a list that shrank opens nothing.
                        if (position < _sortedVideos.size()) {
                            PostModel post = _sortedVideos.get(position);
                            // Analytics gets the post type and the row index within the displayed,
                            // possibly filtered, list.
                            AnalyticsHelper.reportOpenPostWithType(post.getType(), position);
                            onPostClicked(post, v);
                        }
                    }
                });
            }

            /**
             * Records the position for the click fallback. Listened progress is applied only to
             * posts that have a show, and configure fills the rest of the cell.
             */
            public void onBind(int position) {
                PostModel post = _sortedVideos.get(position);
                this.position = position;
                if (post.getShow() != null) {
                    (((VideoCellView) itemView)).showListenedProgress(true, post.getShow());
                }
                (((VideoCellView) itemView)).configure(post);
            }
        }
    }
}

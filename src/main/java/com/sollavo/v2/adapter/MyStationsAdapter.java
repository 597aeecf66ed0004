/*
 * Builds a ViewPager's pages from the stored favorite and recent stations: one page per non-empty
 * list, favorites first. Each page is a list view inflated once in the constructor, backed by a
 * BrowseListAdapterV2 and wired to the shared click listener. instantiateItem and destroyItem only
 * attach and detach those stored views. In RTL locales the page order is reversed, and
 * getCorrectItem reports which page to open first.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.sollavo.core.models.Model;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.common.PreferenceSettings;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.Collections;

public class MyStationsAdapter extends PagerAdapter {

    Context context;
    ArrayList<Item> items = new ArrayList<>();

    // page to show first; with an RTL locale the pages are reversed
    int correctItem;
    public int getCorrectItem() {
        return correctItem;
    }

    AdapterView.OnItemClickListener listener;

    public MyStationsAdapter(Context ctx, AdapterView.OnItemClickListener listener) {
        this.context = ctx;
        this.listener = listener;

        // RECENT
        ArrayList<Model> recentStations = new ArrayList<>(PreferenceSettings.getInstance().readRecentList());
        // FAVORITE
        ArrayList<Model> favoritesStations = new ArrayList<>(PreferenceSettings.getInstance().getStationsFromFavorites());
        // Both lists are copied before use, and an empty list adds no page, so the pager can hold
        // zero, one or two pages.
        if (favoritesStations.size() > 0) {
            adapter = new BrowseListAdapterV2(context, favoritesStations, R.layout.browse_stations_item);
            String caption = LocaleUtils.getInstance().getString(R.string.menu_title_favorites);
            items.add(generateItem(adapter, caption));
        }
        if (recentStations.size() > 0) {
            adapter = new BrowseListAdapterV2(context, recentStations, R.layout.browse_stations_item);
            String recentCaption = LocaleUtils.getInstance().getString(R.string.my_station_recent_page);

            items.add(generateItem(adapter, recentCaption));
        }
        correctItem = 0;
        // Example: with favorites and recent both present, the order becomes [recent, favorites]
        // and correctItem is 1, so the favorites page still opens first. With a single page it
        // stays 0.
        if (LocaleUtils.getInstance().isRtlLocale()) {
            Collections.reverse(items);
            if (items.size() == 2) {
                correctItem = 1;
            }
        }
    }

    private Item generateItem(BaseAdapter adapter, String title) {
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent because the pager attaches the view later in instantiateItem.
        View contentView = inflater.inflate(R.layout.favorites_list_activity, null, false);
        ListView favoritesList = (ListView) contentView.findViewById(R.id.listView);
        favoritesList.setAdapter(adapter);
        favoritesList.setOnItemClickListener(listener);
        return new Item(contentView, title, adapter);
    }

    /**
     * Holds the most recently built list adapter, which is the recent list's adapter when both
     * pages exist.
     */
    BrowseListAdapterV2 adapter;

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key object, so an identity check
        // matches them.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View v = items.get(position).view;
        container.addView(v);
        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        // This only detaches the view; it stays in items and is re-added the next time the page is
        // instantiated.
        container.removeView((View) view);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return items.get(position).title;
    }


    private class Item {

        View view;
        String title;
        BaseAdapter adapter;

        Item(View view, String title, BaseAdapter adapter) {
            this.view = view;
            this.title = title;
            this.adapter = adapter;
        }
    }
}

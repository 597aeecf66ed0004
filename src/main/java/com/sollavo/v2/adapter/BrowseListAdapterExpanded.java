/*
 * Builds a list of browse rows, each with a title, and for the recent and favorite-stations pages
 * it adds a horizontal strip of up to ten station cards. getView fills a row from the model at its
 * position. A PageModel gets its localized title and, by type, a nested InnerStationsList fed from
 * PreferenceSettings; any other model is cast to ListModel for its text. Taps go to the
 * onClickListener fixed at construction: the view-all label passes itself with its row's model as
 * tag, and each station card passes the ListStationModel it last bound.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.sollavo.core.models.ListModel;
import com.sollavo.core.models.ListStationModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageModel;
import com.sollavo.v2.common.PreferenceSettings;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter class for browse list fragment
 * items are marked as tags
 */
public class BrowseListAdapterExpanded extends BaseAdapter {

    /**
     * The caller's list is kept by reference, not copied, so changes the caller makes show up on
     * the next getCount or getView once the adapter is notified.
     */
    private List<Model> browsedModels;

    private LayoutInflater inflater;
    private Context context;
    private int resource;

    /**
     * Holds the row last built by getView; it is reassigned on every call, so its value only means
     * something during one call.
     */
    View view;
    /**
     * Shared by the view-all handler of every row and by every StationHolder; when null, all taps
     * are ignored.
     */
    onClickListener listener;

    public BrowseListAdapterExpanded(Context context, List<Model> objects, int layoutRes) {
        this(context, objects, layoutRes, null);
    }

    /**
     * With the three-argument constructor the listener is null, and the click handlers do nothing.
     */
    public BrowseListAdapterExpanded(Context context, List<Model> objects, int layoutRes, onClickListener listener) {
        browsedModels = objects;
        this.context = context;
        resource = layoutRes;
        this.listener = listener;

        // Taken once from the context and reused for each row that has to be inflated in getView.
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @SuppressWarnings("unused")
    public void clear() {
    }

    @Override
    public int getCount() {
        return browsedModels.size();
    }

    @Override
    public Object getItem(int i) {
        return browsedModels.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are just positions, so an item's id changes when items before it are added or
        // removed.
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        view = convertView;
        // A recycled row keeps the children and state of the row it showed before, which is why
        // the layout manager, adapter, text, color, tag and click listener are all set again
        // below.
        if (convertView == null) {
            view = inflater.inflate(resource, parent, false);
        }

        Model model = browsedModels.get(position);
        TextView browseText = (TextView) view.findViewById(R.id.browseTextView);

        TextView viewAllStations = (TextView) view.findViewById(R.id.view_all_stations);

        // A new horizontal layout manager is made on each bind and replaces whatever a recycled
        // row carried.
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, OrientationHelper.HORIZONTAL, false);
        RecyclerView stationsScroll = (RecyclerView) view.findViewById(R.id.horizontalStationsList);
        stationsScroll.setLayoutManager(layoutManager);
        // Only the recent and my stations rows below get stations; a recycled row drops its own.
        stationsScroll.setAdapter(null);

        if (model instanceof PageModel) {
            PageModel pageModel = (PageModel) model;
            browseText.setText(pageModel.getTitle(context));
            browseText.setTextColor(ContextCompat.getColorStateList(context, R.color.browse_selector));

            switch (pageModel.getType()) {
                case RECENT:
                    // The strip gets a copy of the stored recent list; e.g. 15 recent stations are
                    // copied, but getItemCount shows only the first 10.
                    InnerStationsList stationsList = new InnerStationsList(PreferenceSettings.getInstance().readRecentList(), listener);
                    stationsScroll.setAdapter(stationsList);
                    break;
                case MY_STATIONS:
                    InnerStationsList favoriteStationsList = new InnerStationsList(PreferenceSettings.getInstance().getStationsFromFavorites(), listener);
                    stationsScroll.setAdapter(favoriteStationsList);
                    break;
                default:
                    break;
            }
        } else {
            // Every model that is not a PageModel must be a ListModel, or this cast throws
            // ClassCastException.
            ListModel listModel = (ListModel) model;
            browseText.setText(listModel.getText());
            browseText.setTextColor(ContextCompat.getColorStateList(context, R.color.browse_selector));
        }

        // The tag is reset on each bind so a recycled label carries its current row's model, which
        // the listener can read back with getTag.
        viewAllStations.setTag(model);
        viewAllStations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAllClickListener(v);
                }
            }
        });

        return view;
    }

    private class InnerStationsList extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public List<Model> stationsModels;
        private onClickListener clickListener;

        public InnerStationsList(List<Model> models, onClickListener listener) {
            // The models are copied, so later changes to the list in PreferenceSettings do not
            // change a strip that is already on screen.
            this.stationsModels = new ArrayList<>(models);
            clickListener = listener;
        }

        @Override
        public StationHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.browse_scroll_item, parent, false);
            return new StationHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            StationHolder holder = (StationHolder) viewHolder;
            Model model = stationsModels.get(position);
            holder.bind(model);
        }

        @Override
        public int getItemCount() {
            // Caps the strip at ten cards: sizes 0 to 10 are shown as they are, and 11 or more
            // show 10; e.g. 15 stations give 10, and the last 5 are never bound.
            return stationsModels.size() < 11 ? stationsModels.size() : 10;
        }
    }

    /**
     * The card's click listener is set once in the constructor and reads stationItem at tap time,
     * so it reports whichever station the holder bound most recently.
     */
    private class StationHolder extends RecyclerView.ViewHolder {

        SimpleDraweeView stationLogo;
        TextView stationName;
        ListStationModel stationItem;

        public StationHolder(View itemView) {
            super(itemView);
            stationLogo = (SimpleDraweeView) itemView.findViewById(R.id.browseImageView);
            stationName = (TextView) itemView.findViewById(R.id.browseTextView);

            itemView.findViewById(R.id.station_info_container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onStationClickListener(stationItem);
                    }
                }
            });
        }

        public void bind(Model model) {
            // A model that is not a ListStationModel leaves the card, and any stationItem from an
            // earlier bind, unchanged.
            if (model instanceof ListStationModel) {
                stationItem = (ListStationModel) model;
                stationName.setText(stationItem.getName());

                // The logo URL becomes a Fresco request resized to about 100 by 100 pixels, and
                // setOldController lets Fresco reuse the view's current controller across rebinds.
                Uri imageUri = Uri.parse(stationItem.getStationLogo());
                ImageRequest imageRequest = ImageRequestBuilder
                        .newBuilderWithSource(imageUri)
                        .setResizeOptions(new ResizeOptions(100, 100))
                        .build();
                DraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setOldController(stationLogo.getController())
                        .setImageRequest(imageRequest)
                        .build();
                // The same placeholder drawable is shown while loading and on failure; a new
                // hierarchy is built on every bind.
                GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(context.getResources())
                        .setFailureImage(R.drawable.album_cover_placeholder)
                        .setPlaceholderImage(R.drawable.album_cover_placeholder)
                        .build();
                stationLogo.setHierarchy(hierarchy);
                stationLogo.setController(controller);
            }
        }

    }

    /**
     * onAllClickListener receives the tapped view-all label, whose tag holds the row's model;
     * onStationClickListener receives the station of the tapped card.
     */
    public interface onClickListener {

        void onAllClickListener(View v);

        void onStationClickListener(Model model);
    }
}

/*
 * Backs a station chooser list: each row is inflated from the layout set through setContentView
 * and filled from its station map's "StationName" text and "StationLogo" image. Each row is also
 * tagged with its position. Row clicks come back to this adapter, which reads the tag and passes
 * the position to the StationSelectedListener given at construction. setContentView has to run
 * before the first row is built, because that is the only place resourceId is set.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.utils.LocaleUtils;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * Adapter for station chooser dialog.
 */
public class TopSheetAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Stations
     */
    ArrayList<Map<String, Object>> stations;

    /**
     * Layout resource id
     */
    int resourceId;

    /**
     * Layout inflater
     */
    LayoutInflater inflater;

    /**
     * Station selected listener
     */
    StationSelectedListener listener;

    /**
     * Context
     */
    Context context;

    /**
     * @param context  The context.
     * @param stations Stations collection.
     * @param listener Station selected listener
     */
    public TopSheetAdapter(Context context, ArrayList<Map<String, Object>> stations, StationSelectedListener listener) {
        this.stations = stations;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listener = listener;
        this.context = context;
    }

    /**
     * @param id Resource id.
     */
    public void setContentView(int id) {
        // Read by getView's inflate call; the field stays 0 until this runs.
        resourceId = id;
    }

    @Override
    public int getCount() {
        return stations.size();
    }

    @Override
    public Map<String, Object> getItem(int position) {
        return stations.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item ids are plain list positions, so an id names a different station if the shared list
        // is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        // A recycled row keeps whatever the previous station set on it, so every view property
        // below is set again for each position rather than only after inflating.
        if (convertView != null){
            view = convertView;
        } else {
            view = inflater.inflate(resourceId, parent, false);
        }

        TextView stationName = (TextView) view.findViewById(R.id.station_menu_item);

        // Text alignment follows the current locale direction: END in right-to-left locales, START
        // otherwise.
        if (LocaleUtils.getInstance().isRtlLocale()){
            stationName.setGravity(Gravity.END);
        } else {
            stationName.setGravity(Gravity.START);
        }

        SimpleDraweeView logo = (SimpleDraweeView) view.findViewById(R.id.station_image_item);
        View stationChooserDivider = view.findViewById(R.id.stationChooserDivider);

        boolean showStationDividers = AppConfigDataStore.getInstance().getAppletID().equals("GALATZ");

        // The divider is visible only for the row at position 1, and only when the applet ID
        // equals the fixed value above. Every other row, recycled ones included, gets GONE.
        stationChooserDivider.setVisibility(position == 1 ? (showStationDividers ? View.VISIBLE : View.GONE) : View.GONE);
        stationName.setText((String) stations.get(position).get("StationName"));

        Uri uri = Uri.parse((String) stations.get(position).get("StationLogo"));

        // Fresco's resize option decodes the logo at 39 by 39 pixels rather than at the source
        // image's full size.
        int logoSize = 39;

        ImageRequest request = ImageRequestBuilder
                .newBuilderWithSource(uri)
                .setResizeOptions(new ResizeOptions(logoSize, logoSize))
                .build();
        // Passing the row's current controller lets Fresco reuse it for a recycled row rather than
        // building a fresh one on each bind.
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setOldController(logo.getController())
                .setImageRequest(request)
                .build();

        logo.setController(controller);

        // The tag carries the position to onClick, which unboxes it to pick the station. Every row
        // shares this adapter as its click listener.
        view.setTag(position);
        view.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        // With no listener set, a click is ignored.
        if (listener != null) listener.onStationSelected((int) v.getTag());
    }

    /**
     * Callback that receives the zero-based index, in the stations list, of the tapped row.
     */
    public interface StationSelectedListener {
        void onStationSelected(int stationNum);
    }
}

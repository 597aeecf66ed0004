/*
 * Renders one plain list row per browse model and picks the row's look by the model's class. A
 * ListStationModel shows the name, a Fresco-loaded logo and a checker that is selected when the
 * station has a WLS value. A PageModel shows its title, an icon and a count read from
 * PreferenceSettings. Any other model is treated as a ListModel with an optional drawable looked
 * up by name and an optional children count. Each row view is tagged with its model, and
 * setItemResource changes the layout used for newly inflated rows.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.common.PreferenceSettings;
import com.bralevio.v2.rc.R;

import java.util.List;

/**
 * Adapter class for browse list fragment
 * items are marked as tags
 */
public class BrowseListAdapterV2 extends BaseAdapter {

    /**
     * Kept by reference, so the caller's later changes appear once the adapter is notified.
     */
    private List<Model> browsedModels;

    private LayoutInflater inflater;
    private Context context;
    private int resource;

    /**
     * Holds the row last built; every getView overwrites it.
     */
    View view;

    public BrowseListAdapterV2(Context context, List<Model> objects, int layoutRes) {
        browsedModels = objects;
        this.context = context;
        resource = layoutRes;

        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @SuppressWarnings("unused")
    public void clear() {
    }

    /**
     * Only rows inflated after this call use the new layout; convertViews already built from the
     * old layout are still passed back and reused as they are.
     */
    public void setItemResource(int layoutRes) {
        resource = layoutRes;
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
        return i;
    }

    /**
     * Each branch sets only some of the properties (text color, selection), so a recycled row can
     * carry values left by a different kind of model.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        view = convertView;
        if (convertView == null) {
            view = inflater.inflate(resource, parent, false);
        }

        Model model = browsedModels.get(position);
        TextView browseText = (TextView) view.findViewById(R.id.browseTextView);
        // Gravity is set again on each bind from the current locale: right for RTL, left
        // otherwise, and vertically centered in both cases.
        browseText.setGravity((LocaleUtils.getInstance().isRtlLocale() ? Gravity.RIGHT : Gravity.LEFT)
                | Gravity.CENTER_VERTICAL);
        SimpleDraweeView browseImage = (SimpleDraweeView) view.findViewById(R.id.browseImageView);

        ImageView ourAppImageChecker = (ImageView) view.findViewById(R.id.our_app_checker);
        if (model instanceof ListStationModel) {
            ListStationModel stationItem = (ListStationModel) model;
            // Selected only for a non-empty WLS value; e.g. null or "" gives unselected, and any
            // other string gives selected.
            if (stationItem.getStationWLS() == null || stationItem.getStationWLS().equals(""))
                ourAppImageChecker.setSelected(false);
            else
                ourAppImageChecker.setSelected(true);

            ourAppImageChecker.setVisibility(View.VISIBLE);
            browseImage.setVisibility(View.VISIBLE);
            // Station rows hide the count that a page or list row may have left visible on a
            // recycled view.
            view.findViewById(R.id.children_count).setVisibility(View.GONE);
            browseText.setText(stationItem.getName());

            Uri imageUri = Uri.parse(stationItem.getStationLogo());
            ImageRequest imageRequest = ImageRequestBuilder
                    .newBuilderWithSource(imageUri)
                    .setResizeOptions(new ResizeOptions(100, 100))
                    .build();
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setOldController(browseImage.getController())
                    .setImageRequest(imageRequest)
                    .build();
            GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(context.getResources())
                    .setFailureImage(R.drawable.album_cover_placeholder)
                    .setPlaceholderImage(R.drawable.album_cover_placeholder)
                    .build();
            browseImage.setHierarchy(hierarchy);
            browseImage.setController(controller);
        } else if (model instanceof PageModel) {
            ourAppImageChecker.setVisibility(View.GONE);
            PageModel pageModel = (PageModel) model;
            browseText.setText(pageModel.getTitle(context));
            browseText.setTextColor(ContextCompat.getColorStateList(context, R.color.browse_selector));
            int drawable = 0;
            TextView childrenCount = (TextView) view.findViewById(R.id.children_count);
            childrenCount.setVisibility(View.VISIBLE);
            browseImage.setVisibility(View.VISIBLE);

            switch (pageModel.getType()) {
                case RECENT:
                    drawable = R.drawable.ic_browse_recent;

                    // The count is the size of the stored list read at bind time; e.g. 7 recent
                    // stations show "7".
                    childrenCount.setText(String.valueOf(PreferenceSettings.getInstance().readRecentList().size()));
                    break;
                case MY_STATIONS:
                    drawable = R.drawable.ic_browse_favorites;
                    childrenCount.setText(String.valueOf(PreferenceSettings.getInstance().getStationsFromFavorites().size()));
                    break;
                default:
                    break;
            }

            browseImage.setImageDrawable(ContextCompat.getDrawable(context, drawable));
        } else {
            ourAppImageChecker.setVisibility(View.GONE);
            ListModel listModel = (ListModel) model;
            browseText.setText(listModel.getText());
            browseText.setTextColor(ContextCompat.getColorStateList(context, R.color.browse_selector));
            // A null or empty image name hides the image; otherwise the name is resolved to a
            // drawable id by getDrawableResource.
            if (!TextUtils.isEmpty(listModel.getImageSource())) {
                browseImage.setVisibility(View.VISIBLE);

                browseImage.setImageResource(getDrawableResource(listModel.getImageSource()));

            } else {
                browseImage.setVisibility(View.GONE);
            }

            TextView childrenCount = (TextView) view.findViewById(R.id.children_count);
            // The children count is shown as the given string; null hides the view.
            if (listModel.getChildrenCount() != null) {
                childrenCount.setText(listModel.getChildrenCount());
                childrenCount.setVisibility(View.VISIBLE);
            } else
                childrenCount.setVisibility(View.GONE);
        }

        // The tag exposes the bound model to whatever reads the row view, such as an item click
        // handler.
        view.setTag(model);

        return view;
    }

    /**
     * Looks up a drawable by its resource name in the app's own package; Resources.getIdentifier
     * returns 0 when no drawable has that name.
     */
    private int getDrawableResource(String imageSource) {
        Resources res = context.getResources();

        return res.getIdentifier(imageSource, "drawable", context.getPackageName());
    }


}

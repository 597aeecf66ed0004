/*
 * Feeds a RecyclerView drawer with a header row at position 0, followed by one row per PageModel,
 * so adapter positions are page indexes shifted by one. The header shows the current station name
 * and logo from the data stores. Each page row shows its caption with the type's icon, plus a
 * chevron on the opposite side for every type except EXIT, mirrored for right-to-left locales.
 * mSelected picks the page row drawn as selected. Taps on a page row or on the header image report
 * a page index to the OnPageSelectedListener, and the header maps to page 0.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.v2.utils.ImageUtils;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Drawer menu adapter: a station header followed by one item per app page
 */
public class DrawerMenuAdapter2 extends RecyclerView.Adapter<DrawerMenuAdapter2.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_PAGE = 1;

    /**
     * The adapter holds its own copy of the pages; a null list leaves only the header.
     */
    private final List<PageModel> mPages = new ArrayList<>();
    /**
     * This is a page index, not an adapter position; it is set only in the constructor.
     */
    private int mSelected;

    private OnPageSelectedListener mListener;

    public DrawerMenuAdapter2(List<PageModel> pages, int selected, OnPageSelectedListener listener) {
        if (pages != null) {
            mPages.addAll(pages);
        }

        mSelected = selected;
        mListener = listener;
    }

    /**
     * Returns the internal list itself, so changes made through it alter what gets bound, and the
     * adapter must be notified for them to show.
     */
    public List<PageModel> getPages() {
        return mPages;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder;

        if (viewType == TYPE_HEADER) {
            // The header layout is chosen by locale direction when the holder is created, so a
            // locale change only affects headers created afterwards.
            int id = LocaleUtils.getInstance().isRtlLocale() ? R.layout.drawer_header_rtl : R.layout.drawer_header;
            View v = LayoutInflater.from(parent.getContext()).inflate(id, parent, false);
            holder = new ViewHolder(v, viewType);
        } else {
            Resources res = parent.getResources();
            TextView tv = new TextView(parent.getContext());

            final int s = res.getDimensionPixelSize(R.dimen.view_padding_medium);
            tv.setPadding(res.getDimensionPixelSize(R.dimen.view_padding_large), s, s, s);

            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tv.setLayoutParams(lp);

            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.title_textSize));
            tv.setCompoundDrawablePadding(res.getDimensionPixelSize(R.dimen.view_padding_large));
            tv.setTextColor(ContextCompat.getColorStateList(parent.getContext(), R.color.drawer_selector));
            tv.setBackgroundResource(R.drawable.drawer_item_bg);
            tv.setMinHeight(res.getDimensionPixelSize(R.dimen.drawer_item_minHeight));
            tv.setTypeface(Typeface.DEFAULT_BOLD);
            tv.setGravity((LocaleUtils.getInstance().isRtlLocale() ? Gravity.RIGHT : Gravity.LEFT)
                    | Gravity.CENTER_VERTICAL);

            // Page rows are inflated from drawer_item; the ViewHolder treats the whole item view
            // as the title TextView.
            holder = new ViewHolder(createCustomView(parent), viewType);
        }

        return holder;
    }

    private TextView createCustomView(ViewGroup parent) {
        // The inflater comes from the application context rather than the parent's, so inflated
        // views take the application's theme; the layout's root must be a TextView because of the
        // cast.
        LayoutInflater layoutInflater = (LayoutInflater) SollavoApplication.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return (TextView) layoutInflater.inflate(R.layout.drawer_item, parent, false);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_PAGE) {
            // Skips the header: adapter position 3 becomes page index 2, which is then compared
            // with mSelected and read from mPages.
            position--;
            holder.tvTitle.setSelected(position == mSelected);

            PageModel model = mPages.get(position);
            holder.tvTitle.setText(model.getCaption(holder.itemView.getContext()));

            int drawableLeft = 0, drawableRight = 0;
            // EXIT rows keep 0 on both sides, and 0 means no chevron drawable.
            if (model.getType() != PageModel.Type.EXIT) {
                drawableLeft = R.drawable.ic_drawer_chevron;
                drawableRight = R.drawable.ic_drawer_chevron_rotate;
            }

            // In RTL the icon goes on the right and ic_drawer_chevron on the left; otherwise the
            // icon goes on the left and ic_drawer_chevron_rotate on the right.
            if (LocaleUtils.getInstance().isRtlLocale()) {
                holder.tvTitle.setCompoundDrawablesWithIntrinsicBounds(
                        drawableLeft,
                        0,
                        model.getType().getIconResId(),
                        0
                );
            } else {
                holder.tvTitle.setCompoundDrawablesWithIntrinsicBounds(
                        model.getType().getIconResId(),
                        0,
                        drawableRight,
                        0
                );
            }
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the header; e.g. 5 pages give 6 rows.
        return mPages.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_HEADER : TYPE_PAGE;
    }

    public interface OnPageSelectedListener {
        void onPageSelected(int page);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView tvTitle;

        /**
         * The header's title and logo are set only here at creation, not in onBindViewHolder, so
         * they keep the station values read when the holder was made.
         */
        public ViewHolder(View itemView, int viewType) {
            super(itemView);

            if (viewType == TYPE_PAGE) {
                tvTitle = (TextView) itemView;
                tvTitle.setOnClickListener(this);
            } else {
                TextView subtitle = (TextView) itemView.findViewById(R.id.drawer_header_subtitle);
                subtitle.setVisibility(View.GONE);

                tvTitle = (TextView) itemView.findViewById(R.id.drawer_header_title);
                tvTitle.setText(SollavoDataStore.getInstance().getCurrentStationName());

                ImageView img = (ImageView) itemView.findViewById(R.id.drawer_header_img);
                img.setImageURI(ImageUtils.generateLocalUri(AppConfigDataStore.getInstance().getStationLogoUrl()));
                itemView.findViewById(R.id.drawer_header_img).setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                // Removes the header offset; the header at position 0 gives -1, which is reported
                // as page 0, so tapping the logo selects the first page.
                int position = getAdapterPosition() - 1;
                mListener.onPageSelected(position == -1 ? 0 : position);
            }
        }
    }
}

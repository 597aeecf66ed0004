/*
 * Backs a drop-down list of speed labels from a fixed array, drawing the row at the selected
 * position in accent colors and every other row black on white.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bralevio.v2.rc.R;

/**
 * For showing custom drop down speed list. Makes active color if needed.
 */
public class SpeedListAdapter<T> extends BaseAdapter {
    private LayoutInflater inflater;
    private Context ctx;
    private int resourceId;
    /**
     * Defaults to 0, so the first row is highlighted until setSelectedPosition is called. That
     * setter does not notify the list, so rows already drawn keep their colors until they are
     * redrawn.
     */
    private int selectedPosition;
    private T[] data;

    public SpeedListAdapter (@NonNull Context context, int resource, @NonNull T[] objects) {
        this.data = objects;
        this.resourceId = resource;
        this.ctx = context;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    @Override
    public int getCount() {
        return data.length;
    }

    @Override
    public T getItem(int position) {
        return data[position];
    }

    @Override
    public long getItemId(int position) {
        // The item id is simply the position.
        return position;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Every call inflates a new row whose root must be a TextView. Each element is cast to
        // String, so T must be String at runtime.
        TextView v = (TextView)inflater.inflate(resourceId, parent, false);
        v.setText((String)data[position]);

        // Both colors are set in each branch, so a row's look depends only on its position.
        if (position == selectedPosition) {
            v.setTextColor(ContextCompat.getColor(ctx, R.color.accent));
            v.setBackgroundColor(ContextCompat.getColor(ctx, R.color.drawer_bg_selected));
        }
        else{
            v.setTextColor(Color.BLACK);
            v.setBackgroundColor(Color.WHITE);
        }

        return v;
    }
}

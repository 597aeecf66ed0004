/*
 * Stand-in (stubs/) of admobadapter's ViewWrapper: the ViewHolder of RecyclerViewAdapterBase, a
 * holder around one item view.
 */
package com.clockbyte.admobadapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ViewWrapper<V extends View> extends RecyclerView.ViewHolder {

    public ViewWrapper(V itemView) {
        super(itemView);
    }
}

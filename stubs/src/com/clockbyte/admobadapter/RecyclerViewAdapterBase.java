/*
 * Stand-in (stubs/) of admobadapter's RecyclerViewAdapterBase: a RecyclerView adapter whose
 * subclass makes item views (onCreateItemView) and binds them (onBindViewHolder); each view is held
 * in a ViewWrapper.
 */
package com.clockbyte.admobadapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public abstract class RecyclerViewAdapterBase<T, V extends View> extends RecyclerView.Adapter<ViewWrapper<V>> {

    protected abstract V onCreateItemView(ViewGroup parent, int viewType);

    public abstract T getItem(int position);

    @Override
    public abstract int getItemCount();

    @Override
    public ViewWrapper<V> onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewWrapper<V>(onCreateItemView(parent, viewType));
    }
}

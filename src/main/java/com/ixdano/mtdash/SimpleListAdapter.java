/*
 * Adapts an array of items to a ListView, leaving row rendering to subclasses through
 * createControlForObject, which getView calls with the item at each row's position.
 */
package com.ixdano.mtdash;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class SimpleListAdapter<T> extends BaseAdapter {
    private T[] items;

    public abstract View createControlForObject(T item, View convertView, ViewGroup parent);

    public SimpleListAdapter(T[] items)
    {
        this.items = items;
    }

    public SimpleListAdapter(ArrayList<T> list)
    {
        //noinspection unchecked
        this.items = (T[]) list.toArray();
    }

    public T[] getItems() {
        // Returns a copy so callers cannot change the adapter's array; setItems, by contrast,
        // keeps the passed array itself and refreshes attached views.
        return Arrays.copyOf(items, items.length);
    }

    public void setItems(T[] items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int i) {
        return items[i];
    }

    @Override
    public long getItemId(int i) {
        // Row ids are simply the positions.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        return createControlForObject(items[i], convertView, parent);
    }
}

/*
 * Lists saved orders by order_name in bold text with a configurable color, black unless one is
 * given. Each row has a delete button that reports its position through FavOrderCallbacks.
 * changeItems swaps in a new array and notifies the list so it rebuilds its rows.
 */
package com.dalronex.android.lineskip.model;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalronex.android.lineskip.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavOrderListAdapter extends BaseAdapter {
    Context context;
    JSONArray rowItem;
    /**
     * May be null, in which case delete clicks do nothing.
     */
    FavOrderCallbacks mCallbacks;
    int color;

    public FavOrderListAdapter(Context context, JSONArray rowItem, FavOrderCallbacks mCallbacks, int color) {
        this.context = context;
        this.rowItem = rowItem;
        this.mCallbacks = mCallbacks;
        this.color = color;
    }

    public FavOrderListAdapter(Context context, JSONArray rowItem, FavOrderCallbacks mCallbacks) {
        this.context = context;
        this.rowItem = rowItem;
        this.mCallbacks = mCallbacks;
        this.color = Color.BLACK;
    }

    public void changeItems(JSONArray rowItem) {
        this.rowItem = rowItem;
        // Without this notification the list would keep its old row count and stale rows after the
        // array is replaced.
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (rowItem == null)
            return 0;
        else
            return rowItem.length();
    }

    @Override
    public JSONObject getItem(int i) {
        JSONObject item = null;
        try {
            item = rowItem.getJSONObject(i);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return item;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @SuppressLint("InflateParams")
    public View getView(final int position, View view, ViewGroup viewGroup) {
        View v = view;
        if (v == null) {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            v = mInflater.inflate(R.layout.list_item_fav_order, null);
        }
        TextView name = v.findViewById(R.id.fav_order_name);
        ImageButton delete = v.findViewById(R.id.fav_order_delete);
        // Reattached on every call so a recycled row reports the position it now shows.
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallbacks != null)
                    mCallbacks.onOrderDelete(position);
            }
        });
        try {
            name.setText(this.getItem(position).getString("order_name"));
            // Color and bold typeface are set on each call, so recycled rows always match this
            // adapter's style.
            name.setTextColor(color);
            name.setTypeface(null, Typeface.BOLD);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return v;
    }

    /**
     * The owner handles removal of the order at the given position; the adapter does not change
     * its own array, so the owner can pass the updated array back through changeItems.
     */
    public interface FavOrderCallbacks {
        void onOrderDelete(int position);
    }

}

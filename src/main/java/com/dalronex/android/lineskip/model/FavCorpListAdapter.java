/*
 * Shows favorite addresses from rowItem as rows of white text, each with a delete button that
 * passes the row position to the owning fragment's deleteFav, so the fragment passed in must be a
 * HomeFragment. A null array yields an empty list.
 */
package com.dalronex.android.lineskip.model;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalronex.android.lineskip.HomeFragment;
import com.dalronex.android.lineskip.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavCorpListAdapter extends BaseAdapter {
    Context context;
    JSONArray rowItem;
    Fragment fragment;

    public FavCorpListAdapter(Context context, JSONArray rowItem, Fragment fragment) {
        this.context = context;
        this.rowItem = rowItem;
        this.fragment = fragment;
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
            // Inflated only when there is nothing to recycle; the text, color and listener below
            // are set again on each call.
            v = mInflater.inflate(R.layout.list_item_fav_order, null);
        }
        TextView name = v.findViewById(R.id.fav_order_name);
        ImageButton delete = v.findViewById(R.id.fav_order_delete);
        try {
            // Each row reads its entry's address field; on a JSON error the row keeps whatever
            // text it showed before.
            name.setText(this.getItem(position).getString("address"));
            name.setTextColor(Color.WHITE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reattached on every call so a recycled row deletes the position it now shows.
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeFragment) fragment).deleteFav(position);
            }
        });
        return v;
    }
}

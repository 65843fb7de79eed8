/*
 * Builds rows for a favorites list whose text comes from one of two fields, chosen by the shared
 * Parameters singleton. When Parameters' places holds more than one entry, each row shows its
 * address and hides the image; otherwise it shows order_name. A null array yields an empty list.
 */
package com.dalronex.android.lineskip.model;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalronex.android.lineskip.R;
import com.dalronex.android.lineskip.util.Parameters;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavListAdapter extends BaseAdapter {
    Context context;
    JSONArray rowItem;

    public FavListAdapter(Context context, JSONArray rowItem) {
        this.context = context;
        this.rowItem = rowItem;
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
    public View getView(int i, View view, ViewGroup viewGroup) {
        View v = view;
        // Checked for every row on every call, so a change to places affects the rows drawn after
        // it.
        if (Parameters.getInstance().places.length() > 1) {
            if (v == null) {
                LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                v = mInflater.inflate(R.layout.list_item_fav, null);
            }
            TextView name = v.findViewById(R.id.fav_name);
            ImageView image = v.findViewById(R.id.fav_image);
            try {
                name.setText(this.getItem(i).getString("address"));
                // The image is hidden only in the address case; in the order-name case it keeps
                // the visibility from the layout or from a recycled row's earlier use.
                image.setVisibility(View.INVISIBLE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            if (v == null) {
                LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                v = mInflater.inflate(R.layout.list_item_fav, null);
            }
            TextView name = v.findViewById(R.id.fav_name);
            try {
                // On a JSON error the row keeps whatever text it showed before.
                name.setText(this.getItem(i).getString("order_name"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return v;
    }
}

/*
 * Lists the user's saved addresses for choosing a default, with a fixed "Account Location" row
 * always at position 0 and entry i of rowItem at position i+1. defaultLocation marks the chosen
 * row: 0 marks the account row, and any other value marks the address whose user_address_id equals
 * it. The delete button is hidden on every row.
 */
package com.dalronex.android.lineskip.model;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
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

public class DefaultLocationListAdapter extends BaseAdapter {
    Context context;
    JSONArray rowItem;
    int defaultLocation;

    public DefaultLocationListAdapter(Context context, JSONArray rowItem, int defaultLocation) {
        this.context = context;
        this.rowItem = rowItem;
        this.defaultLocation = defaultLocation;
    }

    @Override
    public int getCount() {
        // The account row is counted even when no array is given, so a null rowItem still yields
        // one row.
        if (rowItem == null)
            return 1;
        else
            return rowItem.length() + 1;
    }

    @Override
    public JSONObject getItem(int i) {
        try {
            // Shifted by one because position 0 is the account row; position 1 reads index 0.
            return rowItem.getJSONObject(i - 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @SuppressLint("InflateParams")
    public View getView(int position, View view, ViewGroup viewGroup) {
        View v = view;
        // Each call inflates a new row instead of reusing the recycled view passed in.
        if (position == 0) {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            v = mInflater.inflate(R.layout.list_item_location, null);
            TextView name = v.findViewById(R.id.location_name), default_marker = v.findViewById(R.id.location_default);
            ImageButton delete = v.findViewById(R.id.location_delete);
            name.setText("Account Location");
            if (defaultLocation == 0) default_marker.setVisibility(View.VISIBLE);
            else default_marker.setVisibility(View.INVISIBLE);
            delete.setVisibility(View.INVISIBLE);
        } else if (position <= rowItem.length()) {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            v = mInflater.inflate(R.layout.list_item_location, null);
            TextView name = v.findViewById(R.id.location_name), default_marker = v.findViewById(R.id.location_default);
            ImageButton delete = v.findViewById(R.id.location_delete);
            delete.setVisibility(View.INVISIBLE);
            try {
                JSONObject location = this.getItem(position);
                name.setText(location.getString("address_name"));
                // Example: a defaultLocation of 7 marks only the address whose user_address_id is
                // 7; a value of 0 marks none of these rows.
                if (defaultLocation == location.getInt("user_address_id"))
                    default_marker.setVisibility(View.VISIBLE);
                else
                    default_marker.setVisibility(View.INVISIBLE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return v;
    }
}

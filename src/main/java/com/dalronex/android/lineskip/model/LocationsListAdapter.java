/*
 * Builds the rows of a location picker from a JSON array of saved addresses. The rows are framed
 * by a fixed account-location row at position 0 and an add-new row after the last address. Row
 * positions are one ahead of array indexes, so getItem and the delete handler both subtract one.
 * The id in defaultLocation decides which row shows its default marker, with 0 standing for the
 * account row. Delete clicks go to the fragment, which is cast to LocationsFragment when clicked.
 */
package com.dalronex.android.lineskip.model;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalronex.android.lineskip.LocationsFragment;
import com.dalronex.android.lineskip.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationsListAdapter extends BaseAdapter {
    Context context;
    JSONArray rowItem;
    /**
     * Compared with each address's user_address_id; the value 0 selects the account row instead.
     */
    int defaultLocation;
    Fragment locationFragment;

    public LocationsListAdapter(Context context, JSONArray item, int defaultLocation, Fragment fragment) {
        this.context = context;
        this.rowItem = item;
        this.defaultLocation = defaultLocation;
        this.locationFragment = fragment;
    }

    // One extra row for the account location at the top and one for "Add New Location" at the bottom.
    @Override
    public int getCount() {
        if (rowItem == null)
            return 2;
        else
            return (rowItem.length() + 2);
    }

    @Override
    public JSONObject getItem(int position) {
        JSONObject obj = null;
        try {
            // Position 1 maps to array index 0. Position 0 has no array entry, so the lookup
            // throws and null is returned after logging.
            obj = rowItem.getJSONObject(position - 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v;
        // Every branch inflates a fresh row and ignores convertView, so no row is ever recycled.
        if (position == 0) {
            v = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item_location, null);
            TextView nameView, defaultView;
            ImageButton deleteButton;

            nameView = v.findViewById(R.id.location_name);
            defaultView = v.findViewById(R.id.location_default);
            deleteButton = v.findViewById(R.id.location_delete);

            nameView.setText("Account Location");
            if (this.defaultLocation == 0)
                defaultView.setVisibility(View.VISIBLE);
            else
                defaultView.setVisibility(View.INVISIBLE);

            // The account row has no delete action, so its button is hidden.
            deleteButton.setVisibility(View.INVISIBLE);
        }
        else {
            // With 3 addresses, positions 1 to 3 are address rows and position 4, the last of the
            // 5 counted, falls to the add-new branch.
            if (rowItem != null && position <= rowItem.length()) {
                v = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item_location, null);
                TextView nameView, defaultView;
                ImageButton deleteButton;

                nameView = v.findViewById(R.id.location_name);
                defaultView = v.findViewById(R.id.location_default);
                deleteButton = v.findViewById(R.id.location_delete);
                // The listener captures position and subtracts one, so the fragment receives the
                // array index of this address, not the row position.
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((LocationsFragment) locationFragment).deleteLocationAt(position -1);
                    }
                });

                try {
                    JSONObject obj = getItem(position);
                    nameView.setText(obj.getString("address_name") );

                    if (this.defaultLocation == obj.getInt("user_address_id"))
                        defaultView.setVisibility(View.VISIBLE);
                    else
                        defaultView.setVisibility(View.INVISIBLE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else {
                // Also reached at position 1 when the array is null, where getCount allows only
                // that one extra row.
                v = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item_location, null);
                TextView nameView;
                ImageButton deleteButton;

                nameView = v.findViewById(R.id.location_name);
                deleteButton = v.findViewById(R.id.location_delete);

                nameView.setText("Add New Location");
                // Only the add-new row resets typeface and colour; its default marker is left as
                // the layout inflates it.
                nameView.setTypeface(Typeface.DEFAULT);
                nameView.setTextColor(Color.parseColor("#0e3939"));
                deleteButton.setVisibility(View.INVISIBLE);
            }
        }

        return v;
    }
}

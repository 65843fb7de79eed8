/*
 * Turns a JSON array of rewards into list rows, each showing a reward's point cost, an optional
 * attribute name and the food name. Each row is coloured by whether the point balance given at
 * construction covers that cost. getCount and getItem read the array directly. getView reuses a
 * recycled row when one is passed in and inflates a new one only otherwise.
 */
package com.dalronex.android.lineskip.model;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalronex.android.lineskip.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemRewardsDetailListAdapter extends BaseAdapter {
    Context context;
    JSONArray rowItem;
    /**
     * Balance compared against each reward's "points" value; a reward counts as affordable when
     * its cost is less than or equal to this number.
     */
    int points;

    public ItemRewardsDetailListAdapter(Context context, JSONArray items, int points) {
        this.context = context;
        this.rowItem = items;
        this.points = points;
    }

    @Override
    public int getCount() {
        // A null array gives an empty list instead of failing.
        if (rowItem == null)
            return 0;
        else
            return rowItem.length();
    }

    @Override
    public JSONObject getItem(int position) {
        JSONObject obj = null;
        try {
            // When the position holds no JSON object, the exception is only logged and null is
            // returned.
            obj = rowItem.getJSONObject(position);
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

        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.list_item_item_rewards_detail, null);
        }

        TextView reward_text = convertView.findViewById(R.id.item_rewards_name);

        try {
            JSONObject obj = getItem(position);

            // Example: points 50, attribute_name "Large" and food_name "Fries" give "50 pts Large
            // Fries"; without attribute_name both spaces remain, giving "50 pts  Fries".
            String reward_desc = obj.getString("points") + " pts " +
                    (obj.has("attribute_name") ? obj.getString("attribute_name") : "") +
                    " " + obj.getString("food_name");
            reward_text.setText(reward_desc);

            // Rewards the user can afford are highlighted, the rest are greyed out.
            if (obj.getInt("points") <= this.points)
                reward_text.setTextColor(Color.parseColor("#0e3939"));
            else
                reward_text.setTextColor(Color.LTGRAY);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return convertView;
    }
}

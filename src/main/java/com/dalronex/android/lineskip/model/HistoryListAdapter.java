/*
 * Lists past orders, one row per JSON object, followed by a final "load more" row. Each order row
 * shows rescorporation_name, payment_method, total_price and the part of order_date before the
 * first space. The public hasNext flag, set from outside, only changes the colour of the last
 * row's text: dark teal when true, light gray when false. Rows are inflated anew on every call.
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

public class HistoryListAdapter extends BaseAdapter {
    Context context;
    JSONArray rowItem;
    /**
     * Read each time the last row is built, so a change shows only once that row is redrawn.
     */
    public boolean hasNext;

    public HistoryListAdapter(Context context, JSONArray rowItem) {
        this.context = context;
        this.rowItem = rowItem;
    }

    // One extra row for the "load more" item
    @Override
    public int getCount() {
        // Five orders give 6 rows, with the load-more row at position 5. A null array gives only
        // that row.
        return rowItem==null?1:rowItem.length() + 1;
    }

    @Override
    public JSONObject getItem(int position) {
        try {
            return rowItem.getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View convertViewRet = null;

        if(rowItem != null && position < rowItem.length()) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertViewRet = infalInflater.inflate(R.layout.list_item_history,
                    null);
            TextView nameView = convertViewRet.findViewById(R.id.history_name);
            TextView paymentView = convertViewRet.findViewById(R.id.history_payment);
            TextView totalView = convertViewRet.findViewById(R.id.history_total);
            TextView dateView = convertViewRet.findViewById(R.id.history_date);

            try {
                JSONObject current = getItem(position);
                nameView.setText(current.getString("rescorporation_name"));
                paymentView.setText(current.getString("payment_method"));
                totalView.setText(current.getString("total_price"));
                // Keeps the text before the first space, so a date and time separated by a space
                // show only the date. A value without a space is shown whole.
                dateView.setText(current.getString("order_date").split(" ")[0]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertViewRet = infalInflater.inflate(R.layout.list_item_load_more,
                    null);
            TextView loadView = convertViewRet.findViewById(R.id.history_load);
            if(hasNext){
                loadView.setTextColor(Color.parseColor("#0e3939"));
            } else {
                loadView.setTextColor(Color.LTGRAY);
            }
        }

        return convertViewRet;
    }
}

package com.dalronex.android.lineskip.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalronex.android.lineskip.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a JSON array of holiday entries as a list, one row per object displaying its "date" text,
 * and reuses recycled rows.
 */
public class HolidayHoursListAdapter extends BaseAdapter {
    Context context;
    JSONArray rowItem;

    public HolidayHoursListAdapter(Context context, JSONArray rowItem) {
        this.context = context;
        this.rowItem = rowItem;
    }

    @Override
    public int getCount() {
        // A null array gives zero rows, so getView is never asked for a position in it.
        return rowItem==null?0:rowItem.length();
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
        View convertViewRet = convertView;

        // The layout is inflated only when no recycled row is offered. The text is rewritten on
        // every call so that a reused row shows the current entry.
        if(convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertViewRet = infalInflater.inflate(R.layout.list_item_holiday_hour,
                    null);
        }

        TextView dateView = convertViewRet.findViewById(R.id.holiday_hour_text);

        try {
            JSONObject current = getItem(position);
            // If "date" is missing, the exception is logged and the text view is left as it was.
            dateView.setText(current.getString("date"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return convertViewRet;
    }
}

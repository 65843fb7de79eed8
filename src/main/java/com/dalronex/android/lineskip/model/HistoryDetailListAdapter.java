/*
 * Lists the items of one past order, followed by a single summary row with subtotal, tax, total
 * and any item discount. Item rows show name, quantity and total_price to two decimals. The
 * summary row is the last position, or the only one when the array is null. Tax and total arrive
 * as strings, are shown as given, and are parsed as floats to derive the subtotal. A new view is
 * inflated on every call, and convertView is not reused.
 */
package com.dalronex.android.lineskip.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalronex.android.lineskip.R;
import com.dalronex.android.lineskip.util.OrderHelper;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryDetailListAdapter extends BaseAdapter {
    Context context;
    JSONArray rowItem;
    /**
     * Both total and tax must parse with Float.parseFloat when the summary row is built; a
     * NumberFormatException is not caught.
     */
    String total;
    String tax;

    public HistoryDetailListAdapter(Context context, JSONArray rowItem, String total, String tax) {
        this.context = context;
        this.rowItem = rowItem;
        this.total = total;
        this.tax = tax;
    }

    // One extra row for the price summary
    @Override
    public int getCount() {
        // Three items give 4 rows: positions 0 to 2 are items and position 3 is the summary. A
        // null array gives just the summary row.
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

        // Any position at or past the array length, or any position at all when the array is null,
        // becomes the summary row.
        if(rowItem != null && position < rowItem.length()) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertViewRet = infalInflater.inflate(R.layout.list_item_history_detail,
                    null);
            TextView nameView = convertViewRet.findViewById(R.id.history_detail_name);
            TextView qtyView = convertViewRet.findViewById(R.id.history_detail_qty);
            TextView priceView = convertViewRet.findViewById(R.id.history_detail_price);

            try {
                JSONObject current = getItem(position);
                nameView.setText(current.getString("name"));
                // Locale.US keeps "." as the decimal separator, so 7.5 is shown as "7.50".
                priceView.setText(String.format(Locale.US, "%.2f", current.getDouble("total_price")));
                qtyView.setText(current.getString("quantity"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertViewRet = infalInflater.inflate(R.layout.list_item_order_price,
                    null);

            TextView subView = convertViewRet.findViewById(R.id.history_detail_sub);
            TextView taxView = convertViewRet.findViewById(R.id.history_detail_tax);
            TextView totalView = convertViewRet.findViewById(R.id.history_detail_total);
            TextView discountPreView = convertViewRet.findViewById(R.id.history_detail_discount_pre);
            TextView discountView = convertViewRet.findViewById(R.id.history_detail_discount);

            // For total "10.80" and tax "0.80", the subtotal is 10.0, shown as "10.00".
            float subtotal = Float.parseFloat(total) - Float.parseFloat(tax);
            // A count of 1 means the array is null or empty. No discount is computed then, and the
            // discount views keep their layout state.
            if(getCount() == 1){
                subView.setText(String.format(Locale.US, "%.2f", subtotal));
                taxView.setText(tax);
                totalView.setText(total);
            } else {
                subView.setText(String.format(Locale.US, "%.2f", subtotal));
                taxView.setText(tax);
                totalView.setText(total);
                float discount = OrderHelper.getTotalDiscountsOfItems(rowItem);
                // Only a positive discount, as returned by OrderHelper for these items, is shown.
                // Otherwise both discount views are hidden but still keep their space.
                if(discount > 0 ) {
                    discountView.setText(String.format(Locale.US, "%.2f", discount));
                    discountPreView.setVisibility(View.VISIBLE);
                    discountView.setVisibility(View.VISIBLE);
                } else {
                    discountPreView.setVisibility(View.INVISIBLE);
                    discountView.setVisibility(View.INVISIBLE);
                }
            }
        }

        return convertViewRet;
    }
}

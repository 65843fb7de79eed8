/*
 * Adapts a JSON array of cart entries to a list. There is one row per entry, plus a trailing "Add
 * Additional Items" row when fromFav is set. Entries whose id is 1 become empty Space rows. In
 * edit mode each row carries a checkbox whose state is read from and written to the hosting
 * CartActivity. Otherwise the plus and minus buttons change an entry's quantity and total_price in
 * place, redraw the list and ask the CartActivity to update the cart, so the context must be a
 * CartActivity.
 */
package com.dalronex.android.lineskip.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import com.dalronex.android.lineskip.CartActivity;
import com.dalronex.android.lineskip.R;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartListAdapter extends BaseAdapter {
    Context context;
    /**
     * Cart entries, read by getView through id, name, quantity and total_price; the quantity
     * buttons change these objects in place, so the caller's array sees the new values.
     */
    JSONArray rowItem;
    /**
     * When true, rows get the checkbox layout and the quantity buttons do nothing.
     */
    boolean edit;
    /**
     * Adds one row past the last entry; getItem returns null for it and getView draws it as the
     * add-more row.
     */
    boolean fromFav;

    public CartListAdapter(Context context,
                           JSONArray rowItem, boolean edit, boolean fromFav) {
        this.context = context;
        this.rowItem = rowItem;
        this.edit = edit;
        this.fromFav = fromFav;
    }

    @Override
    public int getCount() {
        // Example: three entries give 3 rows normally and 4 when fromFav is set.
        if (!fromFav)
            return rowItem.length();
        else
            return rowItem.length() + 1;
    }

    @Override
    public JSONObject getItem(int position) {
        try {
            // Positions at or past the array length, such as the extra fromFav row, fall through
            // to null, as does an entry that is not a JSON object.
            if (position < rowItem.length())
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

    /* private view holder class */
    private class ViewHolder {
        TextView txtTitle;
        TextView txtContent;
        TextView txtQuantity;
        ImageButton add;
        ImageButton minus;
        ImageView customizable;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final ViewHolder holder;
        View content = null;
        // Only the extra fromFav row reaches a position past the entries; it skips this block and
        // is built at the end.
        if (position < rowItem.length()) {
            final JSONObject item = getItem(position);
            try {
                // The Space is returned before any holder work, so these rows get no text or
                // buttons.
                if (item.getInt("id") == 1) // empty
                    return new Space(context);
                if (edit && item.getInt("id") != 1) {
                    LayoutInflater mInflater = (LayoutInflater) context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // A new row is inflated on every call, so a passed-in convertView is replaced
                    // rather than reused.
                    convertView = mInflater.inflate(R.layout.list_item_edit_cart, null);
                    final CheckBox selected = convertView.findViewById(R.id.cart_selected);
                    // A row inflated again, or by a new adapter, shows its box as the activity holds it.
                    selected.setChecked(((CartActivity) context).isItemSelected(position));
                    selected.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((CartActivity) context).editItemSelected(position, selected.isChecked());
                        }
                    });
                }
                else {
                    LayoutInflater mInflater = (LayoutInflater) context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = mInflater.inflate(R.layout.list_item_cart, null);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The holder is filled fresh for each inflated row and never stored as a tag; it only
            // groups the views for the code below.
            holder = new ViewHolder();
            holder.txtTitle = convertView.findViewById(R.id.cart_item);
            holder.txtContent = convertView.findViewById(R.id.cart_item_price);
            holder.add = convertView.findViewById(R.id.cart_item_add);
            holder.minus = convertView.findViewById(R.id.cart_item_minus);
            holder.txtQuantity = convertView.findViewById(R.id.cart_item_quantity);
            holder.customizable = convertView.findViewById(R.id.imageView5);
            try {
                if (item.getInt("id") == 1) {
                    holder.txtQuantity.setVisibility(View.INVISIBLE);
                    holder.add.setVisibility(View.INVISIBLE);
                    holder.minus.setVisibility(View.INVISIBLE);
                    // The customizable image is looked up by id and may be absent from the
                    // inflated layout, hence the null checks.
                    if (holder.customizable != null)
                        holder.customizable.setVisibility(View.INVISIBLE);
                }
                else {
                    holder.txtQuantity.setVisibility(View.VISIBLE);
                    holder.add.setVisibility(View.VISIBLE);
                    holder.minus.setVisibility(View.VISIBLE);
                    if (holder.customizable != null)
                        holder.customizable.setVisibility(View.VISIBLE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            holder.add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                    // Quantity changes apply only outside edit mode.
                    if (!edit && item.getInt("id") != 1) {
                        int quantity = item.getInt("quantity");
                        float price = Float.parseFloat(item.getString("total_price"));
                        // The unit price is derived from the stored total, so quantity must be at
                        // least 1; example: quantity 2 with total 7.0 gives 3.5 per unit.
                        float base_price = price / quantity;
                        // Caps quantity at 100: 99 becomes 100, while 100 stays 100 and the total
                        // is recomputed unchanged.
                        if (quantity <= 99) {
                            quantity++;
                        }
                        price = base_price * quantity;
                        // Both values are stored as strings, and Float.toString gives forms like
                        // 10.5 rather than two decimals; example: 3 units at 3.5 store 3 and 10.5.
                        item.put("quantity", Integer.toString(quantity));
                        item.put("total_price", Float.toString(price));
                        // The list redraws first, then the activity is told the cart changed.
                        notifyDataSetChanged();
                        ((CartActivity)context).updateCart();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            holder.minus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                    if (!edit && item.getInt("id") != 1) {
                        int quantity = item.getInt("quantity");
                        float price = Float.parseFloat(item.getString("total_price"));
                        float base_price = price / quantity;
                        // Floors quantity at 1, so an entry is never removed here; example:
                        // quantity 3 with total 10.5 becomes 2 and 7.0.
                        if (quantity >= 2) {
                            quantity--;
                        }
                        price = base_price * quantity;
                        item.put("quantity", Integer.toString(quantity));
                        item.put("total_price", Float.toString(price));
                        notifyDataSetChanged();
                        ((CartActivity)context).updateCart();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            try {
                holder.txtTitle.setText(item.getString("name"));
                // Prices show with a dollar sign and two decimals in US format; example: 10.5
                // shows as $10.50.
                holder.txtContent.setText("$" + String.format(Locale.US, "%.2f", Float.parseFloat(item.getString("total_price"))));
                holder.txtQuantity.setText(item.getString("quantity"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }
        // The extra fromFav row uses the load-more layout with its text replaced.
        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        content = mInflater.inflate(R.layout.list_item_load_more, null);
        TextView txt = content.findViewById(R.id.history_load);
        txt.setText("Add Additional Items");
        return content;
    }
}

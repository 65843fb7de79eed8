/*
 * Builds the rows of a coupon list that shows two JSON arrays back to back: first the coupons in
 * rowItem, then the point rewards in itemRewards. A position below rowItem.length() is a coupon,
 * and any later position is the reward at position minus that length. Each row looks up how many
 * of its entry are already applied in usedRewards, keyed by RewardsHelper.getKeyOfReward, and
 * shows what remains. Checkbox and plus/minus clicks are passed with the row position to the
 * hosting CouponActivity, which the context must be. The three inredeem values decide, in edit
 * mode only, whether the add button stays usable.
 */
package com.dalronex.android.lineskip.model;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalronex.android.lineskip.CouponActivity;
import com.dalronex.android.lineskip.R;
import com.dalronex.android.lineskip.util.RewardsHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponListAdapter extends BaseAdapter {
    Context context;
    JSONArray rowItem, itemRewards;
    JSONArray cartItems;
    JSONObject usedRewards;
    boolean edit;
    float inredeem_price;
    int inredeem_quantity, inredeem_points;

    public CouponListAdapter(Context context, JSONArray rowItem, JSONArray itemRewards, JSONArray cartItems, final JSONObject usedRewards, boolean edit, float inredeem_price, int inredeem_quantity, int inredeem_points) {
        this.context = context;
        this.rowItem = rowItem;
        this.itemRewards = itemRewards;
        // A null reward array is replaced by an empty one so getCount and getItem can call
        // length() on it; rowItem gets no such default and must be non-null.
        if (this.itemRewards == null)
            this.itemRewards = new JSONArray();
        this.usedRewards = usedRewards;
        this.cartItems = cartItems;
        // With edit false, getView hides the checkbox, quantity and both buttons, so rows are read
        // only.
        this.edit = edit;
        this.inredeem_price = inredeem_price;
        this.inredeem_quantity = inredeem_quantity;
        this.inredeem_points = inredeem_points;
    }

    @Override
    public int getCount() {
        // For example, 2 coupons and 3 rewards give 5 rows: positions 0-1 are coupons and 2-4 are
        // rewards.
        return this.rowItem.length() + this.itemRewards.length();
    }

    @Override
    public JSONObject getItem(int i) {
        try {
            if (i < rowItem.length())
                return rowItem.getJSONObject(i);
            else if (i < rowItem.length() + itemRewards.length())
                return itemRewards.getJSONObject(i - rowItem.length());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached for a position at or past getCount, or when the entry is not a JSON object.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @SuppressLint({"InflateParams", "DefaultLocale"})
    public View getView(final int position, View view, ViewGroup viewGroup) {
        View v = view;
        final JSONObject item = getItem(position);
        if (v == null) {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            // A row is inflated only when there is nothing to recycle, so the listeners below are
            // attached again on every call and a reused row reports this position, not the one it
            // was first built for.
            v = mInflater.inflate(R.layout.list_item_coupon, null);
        }
        final CheckBox selected = v.findViewById(R.id.coupon_selected);
        selected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CouponActivity) context).itemSelected(position, !selected.isChecked());
            }
        });
        TextView itemName = v.findViewById(R.id.coupon_item);
        final TextView quantity = v.findViewById(R.id.coupon_item_quantity);
        ImageButton add = v.findViewById(R.id.coupon_item_add), minus = v.findViewById(R.id.coupon_item_minus);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CouponActivity) context).addQuantity(position);
            }
        });
        minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CouponActivity) context).minusQuantity(position);
            }
        });

        if (!this.edit) {
            add.setVisibility(View.GONE);
            minus.setVisibility(View.GONE);
            quantity.setVisibility(View.GONE);
            selected.setVisibility(View.GONE);
        }

        JSONObject usedReward = null;
        int usedQuantity = 0;
        try {
            // When the key is absent, usedReward stays null and usedQuantity stays 0, so the row
            // shows the full quantity unchecked.
            if (usedRewards.has(RewardsHelper.getKeyOfReward(item))) {
                usedReward = usedRewards.getJSONObject(RewardsHelper.getKeyOfReward(item));
                usedQuantity = usedReward.getInt("quantity");
            }
            if (position < rowItem.length()) {
                // Example: quantity 3, 1 used and reward_amount "5" give "2 $5 Coupon(s)"; any
                // nonzero free_item gets the free item text instead.
                if (item.getInt("free_item") == 0)
                    itemName.setText(item.getInt("quantity") - usedQuantity + " $" + item.getString("reward_amount") + " Coupon(s)");
                else
                    itemName.setText(item.getInt("quantity") - usedQuantity + " Free Item(s)");
                if (usedReward != null) {
                    quantity.setText(Integer.toString(usedQuantity));
                    selected.setChecked(true);
                } else {
                    quantity.setText("0");
                    selected.setChecked(false);
                }
                // In edit mode, free_item 0 needs inredeem_price > 0, and free_item 1 needs
                // inredeem_quantity > 0. Any other free_item value always shows the add button.
                if (this.edit && (this.inredeem_price > 0 || item.getInt("free_item") != 0) && (this.inredeem_quantity > 0 || item.getInt("free_item") != 1))
                    add.setVisibility(View.VISIBLE);
                else if (this.edit)
                    add.setVisibility(View.INVISIBLE);
            } else {
                if (item.has("attribute_id")) {
                    // For a reward that carries an attribute_id, the applied entry counts only if
                    // its own attribute_id matches; a missing id, the string "null" or a different
                    // id drops it, so the row shows 0 and unchecked.
                    if (usedReward == null || !usedReward.has("attribute_id") || usedReward.getString("attribute_id").equals("null") || item.getInt("attribute_id") != usedReward.getInt("attribute_id"))
                        usedReward = null;
                }
                // When attribute_name is missing, the label starts with a single space before
                // food_name.
                itemName.setText((item.has("attribute_name") ? item.getString("attribute_name") : "") + " " + item.getString("food_name") + " " + item.getString("points") + " pts");
                if (usedReward != null) {
                    quantity.setText(Integer.toString(usedQuantity));
                    selected.setChecked(true);
                } else {
                    quantity.setText("0");
                    selected.setChecked(false);
                }
                JSONObject foundItem = RewardsHelper.findItemByReward(item, cartItems);
                int cartQuantity = foundItem == null ? 0 : foundItem.getInt("quantity");
                // Example: with 40 points left, a 50-point reward hides add; a 30-point reward
                // with 2 in the cart and 2 already used also hides it, because every cart copy is
                // redeemed; with no used entry the cart count is not checked.
                if (this.edit && this.inredeem_points >= item.getInt("points") && (usedReward == null || cartQuantity > usedReward.getInt("quantity")))
                    add.setVisibility(View.VISIBLE);
                else if (this.edit)
                    add.setVisibility(View.INVISIBLE);
            }
        } catch (JSONException e) {
            // A JSON error stops the setup partway, and the row keeps whatever text and state were
            // set before it.
            e.printStackTrace();
        }
        return v;
    }
}

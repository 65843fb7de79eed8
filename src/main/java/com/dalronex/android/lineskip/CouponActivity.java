package com.dalronex.android.lineskip;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dalronex.android.lineskip.model.CouponListAdapter;
import com.dalronex.android.lineskip.util.DatabaseHandling;
import com.dalronex.android.lineskip.util.OrderHelper;
import com.dalronex.android.lineskip.util.Parameters;
import com.dalronex.android.lineskip.util.RewardsHelper;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Picks the rewards to redeem on this store's cart (opened by MakePaymentActivity with "used"):
 * the user's coupons and the item rewards bought with points, from fetch_rewards. Apply returns
 * result 2 with "used": keys of RewardsHelper.getKeyOfReward, coupons as {free_item, amount,
 * quantity} and item rewards as {food_id, attribute_id, points, quantity}, as
 * RewardsHelper.redeemRewards reads them.
 */
public class CouponActivity extends AppCompatActivity implements DatabaseHandling.DataResponseCallbacks {
    private ListView list;
    private TextView pointsLbl;
    private JSONArray coupons = new JSONArray(), itemRewards = new JSONArray(), items;
    private JSONObject used;
    private int points, pointsLeft, quantityLeft;
    private float priceLeft;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon);
        list = findViewById(R.id.coupon_list);
        pointsLbl = findViewById(R.id.coupon_points);
        items = Parameters.getInstance().cartItems.optJSONArray(Integer.toString(Parameters.getInstance().store_id));
        if (items == null)
            items = new JSONArray();
        try {
            used = new JSONObject(getIntent().getStringExtra("used"));
        } catch (JSONException e) {
            used = new JSONObject();
        }
        ((Button) findViewById(R.id.coupon_apply)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent result = new Intent();
                result.putExtra("used", used.toString());
                setResult(2, result);
                finish();
            }
        });
        new DatabaseHandling(this).execute(Parameters.getInstance().url + "?tag=fetch_rewards&user_id=" + Parameters.getInstance().user_id
                + "&restaurant_id=" + Parameters.getInstance().store_id);
    }

    @Override
    public void doWithData(JSONObject data) throws JSONException {
        if (data.getString("tag").equals("fetch_rewards") && data.getInt("success") == 1) {
            coupons = data.getJSONArray("coupons");
            itemRewards = data.getJSONArray("item_rewards");
            points = data.getInt("points");
            refresh();
        }
    }

    /**
     * Works out what is left to redeem with the rewards used so far (the price and units of the
     * redeemable items, and the points) and shows the list again.
     */
    private void refresh() {
        priceLeft = 0;
        quantityLeft = 0;
        pointsLeft = points;
        try {
            JSONArray redeemed = new JSONArray(items.toString());
            RewardsHelper.redeemRewards(used, redeemed);
            for (int i = 0; i < redeemed.length(); i++) {
                JSONObject item = redeemed.getJSONObject(i);
                if (item.getInt("in_redeem") == 1) {
                    priceLeft += OrderHelper.getTotalPriceOfItem(item);
                    quantityLeft += item.getInt("quantity") - item.optInt("redeem");
                }
            }
            for (Iterator<String> keys = used.keys(); keys.hasNext(); ) {
                JSONObject reward = used.getJSONObject(keys.next());
                pointsLeft -= reward.optInt("points") * reward.getInt("quantity");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        pointsLbl.setText(pointsLeft + " point(s) available");
        list.setAdapter(new CouponListAdapter(this, coupons, itemRewards, items, used, true, priceLeft, quantityLeft, pointsLeft));
    }

    private JSONObject reward(int position) throws JSONException {
        return position < coupons.length() ? coupons.getJSONObject(position) : itemRewards.getJSONObject(position - coupons.length());
    }

    private int usedQuantity(JSONObject reward) throws JSONException {
        String key = RewardsHelper.getKeyOfReward(reward);
        return used.has(key) ? used.getJSONObject(key).getInt("quantity") : 0;
    }

    /**
     * A coupon needs one left and something left to pay (a free item a unit); an item reward needs
     * the points and one more of that item in the cart than already redeemed.
     */
    private boolean canAdd(int position) throws JSONException {
        JSONObject reward = reward(position);
        int quantity = usedQuantity(reward);
        if (position < coupons.length())
            return quantity < reward.getInt("quantity") && (reward.getInt("free_item") == 0 ? priceLeft > 0 : quantityLeft > 0);
        JSONObject item = RewardsHelper.findItemByReward(reward, items);
        return pointsLeft >= reward.getInt("points") && item != null && item.getInt("quantity") > quantity;
    }

    private void setQuantity(int position, int quantity) throws JSONException {
        JSONObject reward = reward(position);
        String key = RewardsHelper.getKeyOfReward(reward);
        if (quantity <= 0) {
            used.remove(key);
        } else if (position < coupons.length()) {
            used.put(key, new JSONObject().put("free_item", reward.getInt("free_item")).put("amount", reward.getString("reward_amount")).put("quantity", quantity));
        } else {
            JSONObject entry = new JSONObject().put("food_id", reward.getString("food_id")).put("points", reward.getInt("points")).put("quantity", quantity);
            if (reward.has("attribute_id"))
                entry.put("attribute_id", reward.getString("attribute_id"));
            used.put(key, entry);
        }
        refresh();
    }

    /**
     * wasChecked is the box's state before the tap: a checked reward is dropped, an unchecked one
     * is used once if it can be.
     */
    public void itemSelected(int position, boolean wasChecked) {
        try {
            if (wasChecked)
                setQuantity(position, 0);
            else if (canAdd(position))
                setQuantity(position, 1);
            else
                refresh();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addQuantity(int position) {
        try {
            if (canAdd(position))
                setQuantity(position, usedQuantity(reward(position)) + 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void minusQuantity(int position) {
        try {
            setQuantity(position, usedQuantity(reward(position)) - 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

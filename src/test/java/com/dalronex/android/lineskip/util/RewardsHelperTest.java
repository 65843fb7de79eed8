package com.dalronex.android.lineskip.util;

import static org.junit.Assert.assertEquals;

import com.dalronex.android.lineskip.Backend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rewards as the payment screen redeems them and the reward screens list them, on the stand-in's cafe menu. */
@RunWith(RobolectricTestRunner.class)
public class RewardsHelperTest {
    @Rule
    public Backend backend = new Backend();

    @Before
    public void menu() throws Exception {
        // Cookies at alternating 20 and 30 points: many redeemable entries with equal points.
        JSONArray treats = backend.server.state().getJSONObject("menus").getJSONArray("cafe");
        JSONArray foods = treats.getJSONObject(treats.length() - 1).getJSONArray("foods");
        for (int i = 0; i < 64; i++)
            foods.put(new JSONObject(foods.getJSONObject(0).toString()).put("food_id", 1400 + i).put("redeem_points", 20 + i % 2 * 10));
        Parameters p = Parameters.getInstance();
        new DatabaseHandling(data -> p.menu = data.getJSONArray("menu")).execute(p.url + "?tag=get_res_menu&restaurant_id=101");
        Backend.idleUntil(() -> p.menu != null);
    }

    @Test
    public void creditAfterAFoodRewardCoversOnlyWhatIsLeft() throws Exception {
        // Two small lattes (7.00): one bought with points, then a $5 coupon.
        JSONArray items = Backend.cartItems(1201, 2);
        JSONObject used = new JSONObject(
                "{fo_1201a_41: {food_id: '1201', attribute_id: '41', points: 50, quantity: 1}, re_31: {free_item: 0, amount: '5.00', quantity: 1}}");
        Parameters.getInstance().delivery_fee = 2.99f;
        RewardsHelper.redeemRewards(used, items);
        assertEquals("2", items.getJSONObject(0).getString("redeem"));
        assertEquals(7.00f, Float.parseFloat(items.getJSONObject(0).getString("redeem_price")), 0.001f);
        // What the coupon has left comes off the delivery fee.
        assertEquals(1.49f, Parameters.getInstance().delivery_charge, 0.001f);
    }

    @Test
    public void nextRewardWithManyEqualPoints() throws Exception {
        assertEquals(30, RewardsHelper.getNextReward(25).getInt("points"));
    }
}

/*
 * Tests DiscountHelper.redeemPromo on cart items built by Backend.cartItems. The @Before step
 * fetches restaurant 101's menu through DatabaseHandling and waits until Parameters.menu is set,
 * so each test runs with it. redeemPromo's return value tells whether the promo was applied, and a
 * success writes item_discount onto the item.
 */
package com.dalronex.android.lineskip.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalronex.android.lineskip.Backend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Promos as the cart redeems them (CartActivity.updatePromo), on the stand-in's cafe menu. */
@RunWith(RobolectricTestRunner.class)
public class DiscountHelperTest {
    @Rule
    public Backend backend = new Backend();

    @Before
    public void menu() {
        Parameters p = Parameters.getInstance();
        // The callback stores the reply's menu array in the shared Parameters instance.
        new DatabaseHandling(data -> p.menu = data.getJSONArray("menu")).execute(p.url + "?tag=get_res_menu&restaurant_id=101");
        Backend.idleUntil(() -> p.menu != null);
    }

    @Test
    public void freeItemWithAttributeIsFoundPastAGroupWithoutSelections() throws Exception {
        JSONArray items = Backend.cartItems(1201, 2);
        JSONObject checked = items.getJSONObject(0).getJSONObject("checked");
        // The size group (holding the small latte's "at41") comes after a group with no "s".
        JSONObject size = (JSONObject) checked.remove("ac4");
        checked.getJSONObject("fc6").remove("s");
        checked.put("ac4", size);
        JSONObject promo = new JSONObject().put("promo_id", 60).put("type", 2)
                .put("food", new JSONArray().put(new JSONObject().put("food_id", "1201").put("attribute_id", "41")));
        assertTrue(DiscountHelper.redeemPromo(promo, items));
        // 3.50 is one of the two lattes (7.00 for both), the single item made free.
        assertEquals("3.50", items.getJSONObject(0).getString("item_discount"));
    }

    @Test
    public void promoWithoutItsFoodsIsNotRedeemed() throws Exception {
        JSONArray items = Backend.cartItems(1301, 1);
        // The promo has no "food" array at all, and redeemPromo must answer false rather than
        // throw.
        assertFalse(DiscountHelper.redeemPromo(new JSONObject().put("promo_id", 61).put("type", 2), items));
    }
}

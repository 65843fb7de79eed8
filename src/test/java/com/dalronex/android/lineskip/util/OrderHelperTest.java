/*
 * Tests FavOrderHelper.checkOfferd, which reprices cart items against the offered menu. Two
 * DatabaseHandling requests load restaurant 101's full menu and its offered menu into Parameters,
 * and the test waits for both before building the cart. Both items get avocado, and only the first
 * gets whole-wheat bread, so the rule applies to that item alone.
 */
package com.dalronex.android.lineskip.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalronex.android.lineskip.Backend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A favourite order repriced against the store's offered menu, as Home's reorder does. */
@RunWith(RobolectricTestRunner.class)
public class OrderHelperTest {
    @Rule
    public Backend backend = new Backend();

    @Test
    public void aRuleRepricesOnlyTheItemThatTriggersIt() throws Exception {
        Parameters p = Parameters.getInstance();
        new DatabaseHandling(data -> p.menu = data.getJSONArray("menu")).execute(p.url + "?tag=get_res_menu&restaurant_id=101");
        // Unlike the menu request, this reply goes through getOffered before it is stored.
        new DatabaseHandling(data -> p.offered = FavOrderHelper.getOffered(data.getJSONArray("menu"))).execute(p.url + "?tag=menu&restaurant_id=101");
        // The two replies may come back in either order, so both fields are awaited.
        Backend.idleUntil(() -> p.menu != null && p.offered != null);
        // Two egg sandwiches with avocado; on whole wheat the rule prices avocado at 1.25, on the white roll it stays 2.00.
        JSONArray items = Backend.cartItems(1001, 1, 1001, 1);
        // Android's org.json accepts unquoted keys and single-quoted values, as used here.
        JSONObject avocado = new JSONObject("{name: 'Avocado', quantity: '1', price: '2.00', show: '1', part: '0', lne: 'n', base_price: '0'}");
        for (int i = 0; i < 2; i++)
            items.getJSONObject(i).getJSONObject("checked").getJSONObject("fc2").getJSONObject("s").put("fx23", new JSONObject(avocado.toString()));
        JSONObject bread = items.getJSONObject(0).getJSONObject("checked").getJSONObject("ac1");
        bread.put("s", new JSONObject().put("at12", new JSONObject(avocado.toString()).put("name", "Whole Wheat").put("price", "0.00")));
        assertTrue(new FavOrderHelper(RuntimeEnvironment.getApplication()).checkOfferd(items));
        // The totals differ by 0.75, the gap between avocado at 2.00 and at 1.25: 6.75 on whole
        // wheat, 7.50 on the white roll.
        assertEquals("6.75", items.getJSONObject(0).getString("total_price"));
        assertEquals("7.50", items.getJSONObject(1).getString("total_price"));
    }
}

/*
 * Checks that a cart row selected in CartActivity's edit mode stays checked when a refresh builds
 * a new adapter and the row is drawn again. The next tap must then clear the selection, so delete
 * removes nothing. Store 101 is entered and its cart seeded in Parameters with two items before
 * the activity starts.
 */
package com.dalronex.android.lineskip.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.dalronex.android.lineskip.Backend;
import com.dalronex.android.lineskip.CartActivity;
import com.dalronex.android.lineskip.FoodCategoryActivityTest;
import com.dalronex.android.lineskip.R;
import com.dalronex.android.lineskip.util.Parameters;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CartListAdapterTest {
    @Rule
    public Backend backend = new Backend();

    @Test
    public void anEditRowDrawnAgainAfterARefreshKeepsItsCheckAndTheNextTapUnchecks() throws Exception {
        FoodCategoryActivityTest.enterStore(backend, 101);
        // Cart items are keyed by the store id as a string, the same "101" key read back below.
        Parameters.getInstance().cartItems.put("101", Backend.cartItems(1002, 1, 1301, 1)); // Oatmeal, Cookie
        CartActivity cart = Robolectric.buildActivity(CartActivity.class).setup().get();
        // The row count is taken before editing so the last assertion can show that delete removed
        // nothing.
        int rows = Parameters.getInstance().cartItems.getJSONArray("101").length();
        assertTrue(shadowOf(cart).clickMenuItem(R.id.action_edit));
        ListView list = (ListView) cart.findViewById(R.id.cart_list);
        // The first tap selects row 0 in edit mode.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        cart.updateCart(); // a refresh, as when an order type is chosen, builds a new adapter
        View again = list.getAdapter().getView(0, null, list); // as after scrolling back to it
        // A freshly drawn view must show the check, so the selection is kept apart from the old
        // adapter's views.
        assertTrue(((CheckBox) again.findViewById(R.id.cart_selected)).isChecked());
        // This second tap must uncheck row 0, so delete then finds nothing selected and the count
        // stays the same.
        list.performItemClick(again, 0, 0);
        shadowOf(cart).clickMenuItem(R.id.action_delete);
        assertEquals(rows, Parameters.getInstance().cartItems.getJSONArray("101").length());
    }
}

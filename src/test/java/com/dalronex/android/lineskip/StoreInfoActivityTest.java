/*
 * Opens StoreInfoActivity the way a user reaches it, from a favourite on MainActivity's Home, then
 * checks the store's details and the Order button. fromHomeFavorite is shared with other tests. It
 * follows whichever Home layout Parameters.singleLocation selects and returns the activity built
 * from the intent Home started. The Order test removes the cafe menu from the server state to
 * force the failure path, then restores it and expects FoodCategoryActivity with the menu copied
 * into Parameters. The second test sets corporation_id 2 in the backend settings and expects the
 * favourite-orders view instead of the favourite mark.
 */
package com.dalronex.android.lineskip;

import static com.dalronex.android.lineskip.StoreSelectActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.dalronex.android.lineskip.util.Parameters;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StoreInfoActivityTest {
    @Rule
    public Backend backend = new Backend();

    /** Starts the program, logged in as user 1, and taps the first row of Home's favourites. */
    static StoreInfoActivity fromHomeFavorite(int row) {
        Parameters.getInstance().user_id = 1;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Backend.idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
        View home = main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        // Home shows its favourites in a different list in each layout, so the list to wait on
        // depends on singleLocation.
        ListView favorites = home.findViewById(Parameters.getInstance().singleLocation ? R.id.fav_order_list_single : R.id.fav_corp_list);
        Backend.idleUntil(() -> favorites.getAdapter() != null && favorites.getAdapter().getCount() > 0);
        // Intents Home started while loading are dropped, so the next intent read is the one from
        // this tap.
        shadowOf(main).clearNextStartedActivities();
        // In the single-location layout the row argument is not used; the choose-location button
        // opens the one store.
        if (Parameters.getInstance().singleLocation)
            home.findViewById(R.id.single_home_choose_location).performClick();
        else
            favorites.performItemClick(null, row, row);
        Intent info = shadowOf(main).getNextStartedActivity();
        assertEquals(StoreInfoActivity.class.getName(), info.getComponent().getClassName());
        // The captured intent is only recorded, so StoreInfoActivity is built from it here.
        return Robolectric.buildActivity(StoreInfoActivity.class, info).setup().get();
    }

    @Test
    public void showsTheStoreAndStartsAnOrderIntoTheMenu() throws Exception {
        StoreInfoActivity activity = fromHomeFavorite(0);
        assertEquals("Lineskip Cafe Downtown", text(activity, R.id.store_info_name));
        assertEquals("$$", text(activity, R.id.store_info_price));
        assertEquals("Pickup, Curbside, Delivery, Dine-in", text(activity, R.id.store_info_order_types));
        assertEquals("Mon Tue Wed Thu Fri Sat Sun 0:00 - 24:00", text(activity, R.id.store_info_hours));
        ListView holidays = activity.findViewById(R.id.store_info_holiday_list);
        assertEquals("12/24/2030 ~ 12/25/2030", ((JSONObject) holidays.getAdapter().getItem(0)).getString("date"));
        // Opened from the favourite stores: marked as a favourite.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.store_info_favorite).getVisibility());

        // No menu to be had: an alert, and the order can be tried again.
        JSONArray cafe = (JSONArray) backend.server.state().getJSONObject("menus").remove("cafe");
        View order = activity.findViewById(R.id.store_info_order);
        order.performClick();
        // The button is disabled while the menu request runs and enabled again when it ends, so
        // its state marks completion.
        Backend.idleUntil(() -> order.isEnabled());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("Menu", shadowOf(alert).getTitle().toString());
        // A failed menu request starts no activity.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        backend.server.state().getJSONObject("menus").put("cafe", cafe);
        order.performClick();
        // peekNextStartedActivity leaves the intent queued for the getNextStartedActivity call
        // below.
        Backend.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(FoodCategoryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        JSONArray menu = Parameters.getInstance().menu;
        // Parameters.menu must hold the server's cafe menu: same length and same first category.
        assertEquals(cafe.length(), menu.length());
        assertEquals(cafe.getJSONObject(0).getString("category_name"), menu.getJSONObject(0).getString("category_name"));
    }

    @Test
    public void listsTheSingleStoresFavoriteOrders() throws Exception {
        backend.settings("corporation_id", 2);
        StoreInfoActivity activity = fromHomeFavorite(0);
        // With corporation 2 the favourite mark stays hidden and the store's favourite orders are
        // shown instead.
        assertEquals(View.GONE, activity.findViewById(R.id.store_info_favorite).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.store_info_fav_view).getVisibility());
        ListView orders = activity.findViewById(R.id.store_info_fav_list);
        // Exactly one favourite order is listed for this store.
        assertEquals(1, orders.getAdapter().getCount());
        assertEquals("Friday Pizza", ((JSONObject) orders.getAdapter().getItem(0)).getString("order_name"));
    }
}

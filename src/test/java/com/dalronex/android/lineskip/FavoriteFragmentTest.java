/*
 * Exercises the drawer's Favorites section and the screens behind it against the Backend rule's
 * server. openSection starts MainActivity as user 1 and opens a drawer entry, and each test then
 * builds the next screen from the intent the previous one started. The static helpers inflate rows
 * straight from the adapters and are open to other tests in the package. By default favourites are
 * restaurants that open a detail screen of saved orders; with corporation 2 they are orders that
 * open their contents. Order history pages through orders with a load-more row at the end.
 */
package com.dalronex.android.lineskip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalronex.android.lineskip.util.Parameters;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FavoriteFragmentTest {
    /**
     * Holds the server whose users, orders and favourites the tests read and change.
     */
    @Rule
    public Backend backend = new Backend();

    /** Logs user 1 in, starts MainActivity and opens the drawer section at position. */
    static ActivityController<MainActivity> openSection(int position) {
        Parameters.getInstance().user_id = 1;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Home finishes loading before the drawer is clicked.
        Backend.homeSettled(activity);
        ((ListView) activity.findViewById(R.id.navigation_drawer)).performItemClick(null, position, position);
        // Done once the container holds a fragment other than HomeFragment, meaning the chosen
        // section has replaced home.
        Backend.idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) != null
                && !(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment));
        return controller;
    }

    static String text(ListView list, int position, int id) {
        // Inflates a fresh row for the position rather than reading a laid-out child, so rows need
        // not be on screen.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    static void click(ListView list, int position) {
        // Passes the freshly built row as the clicked view, for listeners that read its children.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void favouriteRestaurantsOpenDetailWithOrdersDeleteAndShop() throws Exception {
        MainActivity main = openSection(2).get();
        ListView favorites = (ListView) main.findViewById(android.R.id.list);
        Backend.idleUntil(() -> favorites.getAdapter() != null);
        assertEquals("Favorites", main.getSupportActionBar().getTitle());
        // User 1 has two favourite restaurants, and each row's name field shows the store address.
        assertEquals(2, favorites.getAdapter().getCount());
        assertEquals("120 SW Main St, Portland, OR 97204", text(favorites, 0, R.id.fav_name));

        click(favorites, 0);
        // The detail screen is started for result, so it is taken from the for-result queue.
        Intent toDetail = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(FavoriteDetailActivity.class.getName(), toDetail.getComponent().getClassName());
        FavoriteDetailActivity detail = Robolectric.buildActivity(FavoriteDetailActivity.class, toDetail).setup().get();
        ListView orders = (ListView) detail.findViewById(R.id.fav_order_list);
        Backend.idleUntil(() -> orders.getAdapter() != null);
        assertEquals(1, orders.getAdapter().getCount());
        assertEquals("My Usual", text(orders, 0, R.id.fav_order_name));

        click(orders, 0);
        Intent toContent = shadowOf(detail).getNextStartedActivity();
        assertEquals(OrderContentActivity.class.getName(), toContent.getComponent().getClassName());
        assertEquals("order-1", toContent.getStringExtra("order_contents"));

        // Delete: "No" keeps the order, "Yes" removes it here and in the backend.
        orders.getAdapter().getView(0, null, orders).findViewById(R.id.fav_order_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        orders.getAdapter().getView(0, null, orders).findViewById(R.id.fav_order_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Backend.idleUntil(() -> orders.getAdapter().getCount() == 0);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.fav_order_list_empty).getVisibility());
        // One favourite order remains in the user's favourites on the server after the delete.
        assertEquals(1, backend.server.user(1).getJSONArray("favorite_orders").length());

        detail.findViewById(R.id.fav_history).performClick();
        // History opens for the same restaurant, identified by its address as corp_name.
        assertEquals("120 SW Main St, Portland, OR 97204", shadowOf(detail).getNextStartedActivity().getStringExtra("corp_name"));

        // Shop loads the store into Parameters, finishes the detail screen and opens
        // StoreInfoActivity with the store phone.
        detail.findViewById(R.id.fav_shop).performClick();
        Intent toStore = shadowOf(detail).getNextStartedActivity();
        assertEquals(StoreInfoActivity.class.getName(), toStore.getComponent().getClassName());
        assertEquals("(503) 555-0110", toStore.getStringExtra("phone"));
        assertTrue(detail.isFinishing());
        assertEquals(101, Parameters.getInstance().store_id);
        assertEquals("Lineskip Cafe Downtown", Parameters.getInstance().store_name);
        assertEquals(1, Parameters.getInstance().curbside);
    }

    @Test
    public void singleStoreFavouritesAreOrdersThatOpenTheirContents() {
        // With corporation 2 in the settings, the favourites listed are saved orders instead of
        // restaurants.
        backend.settings("corporation_id", 2);
        MainActivity main = openSection(2).get();
        ListView favorites = (ListView) main.findViewById(android.R.id.list);
        Backend.idleUntil(() -> favorites.getAdapter() != null);
        assertEquals(1, favorites.getAdapter().getCount());
        assertEquals("Friday Pizza", text(favorites, 0, R.id.fav_name));

        click(favorites, 0);
        // Here a row opens OrderContentActivity directly, with no detail screen between.
        Intent toContent = shadowOf(main).getNextStartedActivity();
        assertEquals(OrderContentActivity.class.getName(), toContent.getComponent().getClassName());
        assertEquals("order-3", toContent.getStringExtra("order_contents"));
    }

    @Test
    public void historyPagesThroughMoreThanTenOrdersWithoutEmptyTextOverThem() throws Exception {
        // 20 orders at the store: two full pages, then an empty third.
        JSONArray all = backend.server.state().getJSONArray("orders");
        // Appends 19 copies of the first order, with ids 90 to 918 and contents order-90 to
        // order-918.
        for (int i = 0; i < 19; i++)
            all.put(new JSONObject(all.getJSONObject(0).toString()).put("order_id", "9" + i).put("order_contents", "order-9" + i));
        Parameters.getInstance().user_id = 1;
        FavHistoryActivity history = Robolectric.buildActivity(FavHistoryActivity.class,
                new Intent().putExtra("corp_name", "120 SW Main St, Portland, OR 97204")).setup().get();
        ListView list = (ListView) history.findViewById(R.id.history_list);
        View empty = history.findViewById(R.id.history_empty);
        // A page holds 10 orders plus the load-more row: 11 rows after the first page, 21 after
        // the second.
        Backend.idleUntil(() -> list.getAdapter().getCount() == 11);
        assertEquals("Lineskip Cafe", text(list, 0, R.id.history_name));

        // Row 10 is the load-more row, and clicking it fetches the next page.
        click(list, 10);
        Backend.idleUntil(() -> list.getAdapter().getCount() == 21);
        click(list, 20);
        // The third page comes back empty, so the count stays 21 and the empty text stays hidden
        // over the listed orders.
        Backend.idleUntil(() -> history.findViewById(R.id.history_loading).getVisibility() == View.GONE);
        assertEquals(21, list.getAdapter().getCount());
        assertEquals(View.GONE, empty.getVisibility());
        // The last page was short: the load-more row no longer loads.
        click(list, 20);
        assertEquals(View.GONE, history.findViewById(R.id.history_loading).getVisibility());

        // Row 19 is the last order row; its detail intent carries contents, price, store name, the
        // accept flag and a confirmation string.
        click(list, 19);
        Intent toDetail = shadowOf(history).getNextStartedActivity();
        assertEquals(HistoryDetailActivity.class.getName(), toDetail.getComponent().getClassName());
        assertEquals("order-1", toDetail.getStringExtra("content"));
        assertEquals("6.45", toDetail.getStringExtra("price"));
        assertEquals("Lineskip Cafe Downtown", toDetail.getStringExtra("store"));
        assertEquals(1, toDetail.getIntExtra("accept", -1));
        assertFalse(toDetail.getStringExtra("conf").isEmpty());
    }
}

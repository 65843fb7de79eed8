/*
 * Drives MainActivity's Home screen under Robolectric against a Backend rule, whose server state
 * the tests edit before and during the run. start logs in user 1 through the shared Parameters,
 * grants fine location, sets up the activity and waits until the given list has an adapter. Rows
 * are built fresh from the list adapters, and then clicks and dialog confirms act on them. Each
 * change is checked both on screen and in the users and orders stored in backend.server. Two modes
 * are covered: multi mode, with favourite stores and tracked orders, and single mode under
 * corporation_id 2, with one store's favourite orders.
 */
package com.dalronex.android.lineskip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalronex.android.lineskip.util.Parameters;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    @Rule
    public Backend backend = new Backend();

    /**
     * Set by start, which every test calls before using it.
     */
    private MainActivity activity;

    /** Logged in as user 1, Home shown once its lists have loaded. */
    private void start(int listId) {
        // The logged-in user is set straight in the shared Parameters before the activity exists.
        Parameters.getInstance().user_id = 1;
        // Fine location is granted before setup, so the activity starts with the permission
        // already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Home counts as loaded once the list view exists and has an adapter.
        Backend.idleUntil(() -> activity.findViewById(listId) != null && list(listId).getAdapter() != null);
    }

    private ListView list(int id) {
        return (ListView) activity.findViewById(id);
    }

    /** A new row view of the list, with its click listeners bound. */
    private View row(int listId, int position, int viewId) {
        // convertView is null, so each call inflates a new row and binds its listeners; clicks on
        // it go through the adapter's own code.
        return list(listId).getAdapter().getView(position, null, list(listId)).findViewById(viewId);
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the positive button posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The order placed two minutes ago and ready in ten: in prep, so listed on Home. */
    private JSONObject current(String orderId) throws Exception {
        // The times are formatted in the default time zone; Locale.US keeps the digits Latin.
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        long now = System.currentTimeMillis();
        // Returns the same stored order object, so callers can chain more puts on it.
        return order(orderId)
                .put("order_date", time.format(now - 120000)).put("ready_time", time.format(now + 600000));
    }

    /** Seed orders 1-3 stand at indexes 0-2. */
    private JSONObject order(String orderId) throws Exception {
        // parseInt turns the id into its index, so "2" reads index 1; the object returned is the
        // server's own.
        return backend.server.state().getJSONArray("orders").getJSONObject(Integer.parseInt(orderId) - 1);
    }

    private static JSONObject pizza(JSONObject state) throws Exception {
        // The first food of the first pizza category: the Cheese Pizza that the reorder depends
        // on.
        return state.getJSONObject("menus").getJSONArray("pizza").getJSONObject(0).getJSONArray("foods").getJSONObject(0);
    }

    @Test
    public void multiModeListsFavouriteStoresAndOrdersDeletesAndOpensThem() throws Exception {
        current("1");
        current("2");
        start(R.id.fav_corp_list);
        // Two favourite stores before the delete.
        assertEquals(2, list(R.id.fav_corp_list).getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_fav_view).getVisibility());
        assertEquals("120 SW Main St, Portland, OR 97204", text(row(R.id.fav_corp_list, 0, R.id.fav_order_name)));
        ListView orders = list(R.id.order_tracking_list);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_order_view).getVisibility());
        assertEquals(2, orders.getCount());
        assertEquals("Lineskip Cafe Riverside", text(row(R.id.order_tracking_list, 0, R.id.order_res_name)));
        // Row 0 is order 2 and row 1 is order 1, an order the curbside test also relies on.
        assertEquals("Declined", text(row(R.id.order_tracking_list, 0, R.id.my_order_ordered)));
        assertTrue(text(row(R.id.order_tracking_list, 1, R.id.order_ready_time)).startsWith("Est. Ready: "));

        // Delete after a confirm.
        row(R.id.fav_corp_list, 0, R.id.fav_order_delete).performClick();
        // The confirm names the store at row 0; after Yes, user 1's favorites on the server hold
        // only 102.
        assertEquals("Do you want to delete Lineskip Cafe Downtown?", message(ShadowAlertDialog.getLatestAlertDialog()));
        confirm();
        Backend.idleUntil(() -> list(R.id.fav_corp_list).getCount() == 1);
        assertEquals("[102]", backend.server.user(1).getJSONArray("favorites").toString());

        // Pull to refresh shows what the backend holds now.
        backend.server.user(1).getJSONArray("favorites").put(103);
        // SwipeRefreshLayout keeps its listener in the private mListener field, so reflection
        // reads it and onRefresh is called as a pull would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.order_swipe_refresh_layout))).onRefresh();
        Backend.idleUntil(() -> list(R.id.fav_corp_list).getCount() == 2);

        // A favourite store becomes the chosen store and opens its info.
        list(R.id.fav_corp_list).performItemClick(null, 0, 0);
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(StoreInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("true", info.getStringExtra("favStore"));
        // Opening a favourite fills the shared store id, name and postmates flag from that store.
        assertEquals(102, Parameters.getInstance().store_id);
        assertEquals("Lineskip Cafe Riverside", Parameters.getInstance().store_name);
        assertEquals(1, Parameters.getInstance().postmates);

        // The choose button searches and opens the store list.
        activity.findViewById(R.id.home_choose_location).performClick();
        // The search finishes before the store list starts, so the test waits for a started
        // activity.
        Backend.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent select = shadowOf(activity).getNextStartedActivity();
        assertEquals(StoreSelectActivity.class.getName(), select.getComponent().getClassName());
        assertEquals("all", select.getStringExtra("searchTerms"));
        // Starting a search resets the chosen store to 0, and places lists at least three stores.
        assertEquals(0, Parameters.getInstance().store_id);
        assertTrue(new JSONArray(select.getStringExtra("places")).length() >= 3);
    }

    @Test
    public void singleModeReordersAFavouriteAtTheOfferedMenusPrices() throws Exception {
        // corporation_id 2 puts Home in single mode for one store.
        backend.settings("corporation_id", 2);
        JSONObject state = backend.server.state();
        // The Cheese Pizza is marked not offered on the server, so the first reorder is refused.
        pizza(state).put("offered", 0);
        // A checkout with a convenience fee keeps its row among the order's items.
        order("3").getJSONArray("items").put(new JSONObject(
                "{id:'1',name:'Covenience Charge',quantity:'1',total_price:'0.50',base_price:'0.50',checked:{},notes:'',entrees:{},combos:{},taxes:[],in_redeem:1,in_earn:0,image:''}"));
        start(R.id.fav_order_list_single);
        // The test waits for Parameters.offered to be filled before it reads the store and tax
        // values.
        Backend.idleUntil(() -> Parameters.getInstance().offered != null);
        assertEquals("Friday Pizza", text(row(R.id.fav_order_list_single, 0, R.id.fav_order_name)));
        assertEquals(201, Parameters.getInstance().store_id);
        assertEquals("Harbor Pizza", Parameters.getInstance().store_name);
        assertEquals("3", Parameters.getInstance().taxes.getJSONObject(0).getString("tax_id"));

        // The pizza is not offered now: the reorder is refused.
        list(R.id.fav_order_list_single).performItemClick(null, 0, 0);
        Backend.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Sorry, we can not place your order, as Cheese Pizza is not offered in this store",
                message(ShadowAlertDialog.getLatestAlertDialog()));
        assertTrue(Parameters.getInstance().cartItems.isNull("201"));

        // Offered again at a new price: Home again loads the menu, and the reorder fills the cart.
        pizza(state).put("offered", 1).getJSONArray("options").getJSONObject(0).getJSONArray("selections").getJSONObject(1).put("selection_price", "16.00");
        // Clearing offered lets the next wait tell a fresh menu load from the earlier one.
        Parameters.getInstance().offered = null;
        ((ListView) activity.findViewById(R.id.navigation_drawer)).performItemClick(null, 1, 1);
        Backend.idleUntil(() -> Parameters.getInstance().offered != null && list(R.id.fav_order_list_single).getAdapter() != null);
        list(R.id.fav_order_list_single).performItemClick(null, 0, 0);
        Backend.idleUntil(() -> !Parameters.getInstance().cartItems.isNull("201"));
        JSONArray cart = Parameters.getInstance().cartItems.getJSONArray("201");
        assertEquals(1, cart.length());
        assertEquals("Cheese Pizza", cart.getJSONObject(0).getString("name"));
        // 18.00 reflects the new 16.00 selection price, not the price the favourite order was
        // saved with.
        assertEquals("18.00", cart.getJSONObject(0).getString("total_price"));
        assertEquals("9.00", cart.getJSONObject(0).getJSONArray("taxes").getJSONObject(0).getString("rate"));
        // Store 201's favourite-order record holds id 42, the order just reordered; the cart start
        // carries fromFavOrder 1.
        assertEquals(42, Parameters.getInstance().shopFavOrder.getJSONObject("201").getInt("favorite_order_id"));
        Intent cartStart = shadowOf(activity).getNextStartedActivity();
        assertEquals(CartActivity.class.getName(), cartStart.getComponent().getClassName());
        assertEquals(1, cartStart.getIntExtra("fromFavOrder", 0));

        // The choose button enters the store with its favourite orders.
        activity.findViewById(R.id.single_home_choose_location).performClick();
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(StoreInfoActivity.class.getName(), info.getComponent().getClassName());
        // The favourite orders travel as one string extra, so a contains check finds the name.
        assertTrue(info.getStringExtra("favoriteOrders").contains("Friday Pizza"));

        // A favourite order deleted after a confirm.
        row(R.id.fav_order_list_single, 0, R.id.fav_order_delete).performClick();
        assertEquals("Do you want to delete Friday Pizza?", message(ShadowAlertDialog.getLatestAlertDialog()));
        confirm();
        // Deleting Friday Pizza (id 42) empties the single list and leaves only id 41 on the
        // server.
        Backend.idleUntil(() -> list(R.id.fav_order_list_single).getCount() == 0);
        assertEquals(1, backend.server.user(1).getJSONArray("favorite_orders").length());
        assertEquals(41, backend.server.user(1).getJSONArray("favorite_orders").getJSONObject(0).getInt("favorite_order_id"));
    }

    @Test
    public void orderRowOpensHistoryDetailWithItemsTotalsAndDeclineReason() throws Exception {
        current("2");
        start(R.id.fav_corp_list);
        Backend.idleUntil(() -> list(R.id.order_tracking_list).getAdapter() != null);
        list(R.id.order_tracking_list).performItemClick(null, 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // content is "order-" plus the id; accept carries 2 for this order, whose row showed
        // Declined.
        assertEquals("order-2", intent.getStringExtra("content"));
        assertEquals(2, intent.getIntExtra("accept", 0));

        HistoryDetailActivity detail = Robolectric.buildActivity(HistoryDetailActivity.class, intent).setup().get();
        ListView items = (ListView) detail.findViewById(R.id.history_detail_list);
        // History detail fills its list after setup, so the test waits for the adapter.
        Backend.idleUntil(() -> items.getAdapter() != null);
        assertEquals("Lineskip Cafe Riverside", text(detail.findViewById(R.id.history_detail_store)));
        assertEquals("Declined: Sorry, we ran out of oat milk.", text(detail.findViewById(R.id.history_detail_reason)));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.history_detail_reason).getVisibility());
        // Two rows: the Latte and a totals row, where the total 4.60 is 0.40 above the 4.20
        // subtotal.
        assertEquals(2, items.getCount());
        View item = items.getAdapter().getView(0, null, items);
        assertEquals("Latte", text(item.findViewById(R.id.history_detail_name)));
        assertEquals("4.10", text(item.findViewById(R.id.history_detail_price)));
        View totals = items.getAdapter().getView(1, null, items);
        assertEquals("4.20", text(totals.findViewById(R.id.history_detail_sub)));
        assertEquals("4.60", text(totals.findViewById(R.id.history_detail_total)));
    }

    @Test
    public void curbsideArrivalAndADineInTipReachTheBackend() throws Exception {
        // Order 1 becomes curbside, and order 2 becomes type 0 with an adjustable tip; row 1 is
        // order 1 and row 0 is order 2.
        current("1").put("curbside", 1);
        current("2").put("order_type", 0).put("tip_adjustable", 1);
        start(R.id.fav_corp_list);
        Backend.idleUntil(() -> list(R.id.order_tracking_list).getAdapter() != null);

        row(R.id.order_tracking_list, 1, R.id.my_order_arrived).performClick();
        // The arrived button is disabled once arrival is sent; order 1 then holds
        // curbside_arrived.
        Backend.idleUntil(() -> !row(R.id.order_tracking_list, 1, R.id.my_order_arrived).isEnabled());
        assertFalse(order("1").isNull("curbside_arrived"));
        assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).startsWith("Thanks for letting us know"));

        row(R.id.order_tracking_list, 0, R.id.my_add_tip).performClick();
        // Tip starts CollectTipsActivity for result with the check id and the 4.60 due.
        ShadowActivity.IntentForResult tips = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CollectTipsActivity.class.getName(), tips.intent.getComponent().getClassName());
        assertEquals("CHK-2", tips.intent.getStringExtra("check_id"));
        assertEquals("4.60", tips.intent.getStringExtra("due"));
        // Result code 1 with a 1.00 tip and a final total of 5.60, which is 4.60 + 1.00.
        shadowOf(activity).receiveResult(tips.intent, 1,
                new Intent().putExtra("tips", "1.00").putExtra("check_id", "CHK-2").putExtra("finaltotal", "5.60"));
        // The test waits for the button to read "Thank You!"; order 2 on the server then holds the
        // tip and the new total.
        Backend.idleUntil(() -> text(row(R.id.order_tracking_list, 0, R.id.my_add_tip)).equals("Thank You!"));
        JSONObject order = order("2");
        assertEquals("1.00", order.getString("tips"));
        assertEquals("5.60", order.getString("total_price"));
        assertEquals("Tip Added - Thank You!", message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void deliveryRowTracksAndTakesATipOnlyOnceDelivered() throws Exception {
        long now = System.currentTimeMillis();
        // A tracking URL on the local test server, checked later as the data of the view intent.
        String url = "http://127.0.0.1:" + backend.server.port() + "/delivery/v1/customers/cus_riverside/deliveries/del_9";
        current("2").put("order_type", 2).put("tip_adjustable", 1)
                .put("thirdparty_delivery_id", "del_9").put("delivery_tracking_url", url);
        // The delivery was created 10 minutes ago with drop-off due in 10 (600000 ms each way), so
        // it is not yet delivered.
        JSONObject delivery = new JSONObject().put("id", "del_9").put("customer", "cus_riverside")
                .put("created", Instant.ofEpochMilli(now - 600000).toString()).put("dropoff_eta", Instant.ofEpochMilli(now + 600000).toString());
        backend.server.state().getJSONArray("deliveries").put(delivery);
        start(R.id.fav_corp_list);
        Backend.idleUntil(() -> list(R.id.order_tracking_list).getAdapter() != null);

        row(R.id.order_tracking_list, 0, R.id.my_track_order).performClick();
        // Tracking asks first; the confirm starts an ACTION_VIEW intent for the URL.
        confirm();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(url, web.getDataString());
        // Cleared so the check after the refused tip sees only new starts.
        shadowOf(activity).clearNextStartedActivities();

        row(R.id.order_tracking_list, 0, R.id.my_add_tip).performClick();
        Backend.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message(ShadowAlertDialog.getLatestAlertDialog()).startsWith("A tip cannot be added until the delivery is complete"));
        // No tip screen starts while the drop-off is still ahead.
        assertNull(shadowOf(activity).peekNextStartedActivity());

        // The same stored delivery object is changed, so the server now sees a drop-off 1 s in the
        // past and the tip screen starts.
        delivery.put("dropoff_eta", Instant.ofEpochMilli(now - 1000).toString());
        row(R.id.order_tracking_list, 0, R.id.my_add_tip).performClick();
        Backend.idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertEquals(CollectTipsActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}

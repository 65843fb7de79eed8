/*
 * Robolectric tests of the rows that Home's order-tracking list draws from the Backend rule's
 * server state. Each test first edits the first seeded order through currentOrder, then calls
 * homeOrderRow. That method starts MainActivity for user 1, waits until the list has an adapter
 * and asks it for row 0.
 */
package com.dalronex.android.lineskip.model;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.ListView;

import com.dalronex.android.lineskip.Backend;
import com.dalronex.android.lineskip.MainActivity;
import com.dalronex.android.lineskip.R;
import com.dalronex.android.lineskip.util.Parameters;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OrderTrackingListAdapterTest {
    @Rule
    public Backend backend = new Backend();

    /** Seed order 1 placed two minutes ago and ready in ten, so Home lists it alone. */
    private JSONObject currentOrder() throws Exception {
        // The US locale keeps the digits ASCII whatever the device default is.
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        long now = System.currentTimeMillis();
        // Edits the first seeded order in place and returns it, so the tests' further put and
        // remove calls land in the server state. order_date is set 120000 ms (2 minutes) back and
        // ready_time 600000 ms (10 minutes) ahead.
        return backend.server.state().getJSONArray("orders").getJSONObject(0)
                .put("order_date", time.format(now - 120000)).put("ready_time", time.format(now + 600000));
    }

    /** Home for user 1 once its orders have come: the first order's row as the list draws it anew. */
    private View homeOrderRow() {
        Parameters.getInstance().user_id = 1;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The adapter may not exist right after setup, so the test waits for both the list and its
        // adapter before reading them.
        Backend.idleUntil(() -> main.findViewById(R.id.order_tracking_list) != null
                && ((ListView) main.findViewById(R.id.order_tracking_list)).getAdapter() != null);
        ListView orders = (ListView) main.findViewById(R.id.order_tracking_list);
        // A null convertView makes the adapter build a new row rather than reuse one the list
        // already holds.
        return orders.getAdapter().getView(0, null, orders);
    }

    @Test
    public void aCurbsideArrivalSentAsNullTextCanStillBeReported() throws Exception {
        // curbside_arrived is the four-letter text "null", not JSON null; the arrived button must
        // still be enabled and have a click handler.
        currentOrder().put("curbside", 1).put("curbside_arrived", "null");
        View arrived = homeOrderRow().findViewById(R.id.my_order_arrived);
        assertTrue(arrived.isEnabled());
        assertTrue(arrived.hasOnClickListeners());
    }

    @Test
    public void anOrderMissingAKeyStillGetsARow() throws Exception {
        // With this key gone, building the row must still give a view and not throw.
        currentOrder().remove("thirdparty_delivery_id");
        assertNotNull(homeOrderRow());
    }
}

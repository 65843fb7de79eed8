/*
 * Reaches StoreSelectActivity from Home's choose button and checks where each selection leads.
 * Partner stores open StoreInfoActivity and other places open NonPartnerActivity, from both the
 * list tab and the map's info windows. The static helpers are shared with other tests: storeSelect
 * waits for the pager's two fragments, fragment finds one by class, nonPartner waits for the place
 * details, and text is also imported by StoreInfoActivityTest. Each click rewrites store fields in
 * the Parameters singleton. The tests therefore change server state before the clicks and check
 * one selection's effect before making the next.
 */
package com.dalronex.android.lineskip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalronex.android.lineskip.util.Parameters;
import com.google.android.gms.maps.SupportMapFragment;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StoreSelectActivityTest {
    @Rule
    public Backend backend = new Backend();

    /** Starts the program and taps Home's choose button (multi-store corporation 1); returns what it starts. */
    static Intent chooseStore() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Backend.idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
        // Intents started while Home loaded are dropped so that only the choose button's intent is
        // read.
        shadowOf(main).clearNextStartedActivities();
        main.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.home_choose_location).performClick();
        // The button may start StoreSelectActivity only after asynchronous work, so the test peeks
        // until an intent is queued and then takes it.
        Backend.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(StoreSelectActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    static ActivityController<StoreSelectActivity> storeSelect() {
        ActivityController<StoreSelectActivity> controller = Robolectric.buildActivity(StoreSelectActivity.class, chooseStore()).setup();
        // The map and list fragments are added asynchronously; both must exist before either is
        // used.
        Backend.idleUntil(() -> controller.get().getSupportFragmentManager().getFragments().size() == 2);
        return controller;
    }

    static <T extends Fragment> T fragment(StoreSelectActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f))
                return type.cast(f);
        // Fails the test, naming the class, when no fragment of that type is present.
        throw new AssertionError(type.getName());
    }

    /** Builds the NonPartnerActivity that was started and waits for the place's details. */
    static NonPartnerActivity nonPartner(Intent intent) {
        assertEquals(NonPartnerActivity.class.getName(), intent.getComponent().getClassName());
        NonPartnerActivity activity = Robolectric.buildActivity(NonPartnerActivity.class, intent).setup().get();
        // Loading turns GONE when the details request ends, whether it succeeded or failed; the
        // failure case is relied on later.
        Backend.idleUntil(() -> activity.findViewById(R.id.non_partner_loading).getVisibility() == View.GONE);
        return activity;
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void listRoutesPartnerToStoreInfoAndOtherPlaceToNonPartner() throws Exception {
        // Removing lead_time_delivery from store index 1 sets up the later check that a store
        // without it ends with 0, not the previous store's value.
        backend.server.state().getJSONArray("stores").getJSONObject(1).remove("lead_time_delivery");
        ActivityController<StoreSelectActivity> controller = storeSelect();
        assertEquals("MAP", controller.get().getSupportActionBar().getTabAt(0).getText());
        // Rotating re-creates the pager's fragments, which take the places again.
        controller.recreate();
        StoreSelectActivity activity = controller.get();
        // The re-created activity adds its fragments again, so the wait is repeated before reading
        // the list.
        Backend.idleUntil(() -> activity.getSupportFragmentManager().getFragments().size() == 2);
        ListView list = fragment(activity, StoreSelectActivity.StoreListFragment.class).getListView();
        // Six rows: the partner stores first, then the other places.
        assertEquals(6, list.getAdapter().getCount());

        // Partners come first, the nearest (101) at the top.
        list.performItemClick(null, 0, 0);
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(StoreInfoActivity.class.getName(), info.getComponent().getClassName());
        // Phone and types travel in the intent; types is passed exactly as "cafe ,restaurant".
        assertEquals("(503) 555-0110", info.getStringExtra("phone"));
        assertEquals("cafe ,restaurant", info.getStringExtra("types"));
        // The rest of the chosen store is copied into the Parameters singleton when the row is
        // clicked.
        Parameters params = Parameters.getInstance();
        assertEquals(101, params.store_id);
        assertEquals("Lineskip Cafe Downtown", params.store_name);
        assertEquals(1, params.curbside);
        // Store 101 has one hours entry and a delivery lead time of 45.
        assertEquals(1, params.hours.length());
        assertEquals(45, params.lead_time_delivery);
        // A partner without lead times (102) takes none from the store chosen before.
        list.performItemClick(null, 1, 1);
        assertEquals(102, params.store_id);
        // Both lead times are reset to 0 because store 102 has neither, instead of keeping store
        // 101's 45.
        assertEquals(0, params.lead_time_delivery);
        assertEquals(0, params.lead_time_pickup);

        // Then the other places: their details come from the place service.
        list.performItemClick(null, 3, 3);
        // A non-partner place has no store id, so store_id becomes 0.
        assertEquals(0, params.store_id);
        // The app's corporation stays, or Home and search would find nothing afterwards.
        assertEquals(1, params.corporation_id);
        // The name stored by the click is read before NonPartnerActivity is built, so the screen
        // can be compared with it.
        String name = params.store_name;
        NonPartnerActivity place = nonPartner(shadowOf(activity).getNextStartedActivity());
        assertEquals(name, text(place, R.id.non_partner_name));
        assertTrue(text(place, R.id.non_partner_phone).startsWith("(503) 555-01"));
        assertTrue(text(place, R.id.non_partner_website).startsWith("http://"));

        // A place the service no longer knows gets an alert.
        backend.server.state().put("places", new JSONArray());
        list.performItemClick(null, 4, 4);
        place = nonPartner(shadowOf(activity).getNextStartedActivity());
        // When the lookup fails, the phone field stays empty.
        assertEquals("", text(place, R.id.non_partner_phone));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("Place Details", shadowOf(alert).getTitle().toString());
    }

    @Test
    public void mapShowsAMarkerPerPlaceAndRoutesInfoWindowClicks() throws Exception {
        StoreSelectActivity activity = storeSelect().get();
        SupportMapFragment map = (SupportMapFragment) fragment(activity, StoreSelectActivity.MapFragment.class)
                .getChildFragmentManager().findFragmentById(R.id.map);
        ViewGroup mapView = (ViewGroup) map.getView();
        ViewGroup markers = (ViewGroup) mapView.getChildAt(0);
        // One marker view per place, six in all, the same count as the list rows.
        assertEquals(6, markers.getChildCount());

        // A tap on a partner's marker shows its info window; a tap on that opens the store.
        markers.getChildAt(1).performClick();
        // The info window is added as the map view's second child once a marker is tapped.
        View window = mapView.getChildAt(1);
        assertEquals("800 SE Water Ave, Portland, OR 97214", ((TextView) window.findViewById(R.id.snippet)).getText().toString());
        window.performClick();
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(StoreInfoActivity.class.getName(), info.getComponent().getClassName());
        // Marker 1 names the same store as list row 1, store 102, and the window tap stores it in
        // Parameters.
        assertEquals(102, Parameters.getInstance().store_id);
        assertEquals("Lineskip Cafe Riverside", Parameters.getInstance().store_name);

        // Marker 5 is a non-partner place, so its window opens NonPartnerActivity and store_id
        // becomes 0.
        markers.getChildAt(5).performClick();
        mapView.getChildAt(1).performClick();
        String name = Parameters.getInstance().store_name;
        NonPartnerActivity place = nonPartner(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, Parameters.getInstance().store_id);
        assertEquals(name, text(place, R.id.non_partner_name));
    }
}

/*
 * Covers MainActivity's saved-locations section, opened through
 * FavoriteFragmentTest.openSection(4), against user 1 held by the Backend rule. Rows come fresh
 * from the list adapter, and a row's default state is read from its location_default visibility.
 * One test adds a location through a LocationDetailActivity result and deletes one behind a
 * confirm. The other test picks a default in DefaultLocationActivity and checks the main list
 * after a pause and resume.
 */
package com.dalronex.android.lineskip;

import static com.dalronex.android.lineskip.FavoriteFragmentTest.click;
import static com.dalronex.android.lineskip.FavoriteFragmentTest.openSection;
import static com.dalronex.android.lineskip.FavoriteFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LocationsFragmentTest {
    @Rule
    public Backend backend = new Backend();

    /**
     * A row counts as default only when its marker is VISIBLE; GONE and INVISIBLE both count as
     * not default.
     */
    private static boolean isDefault(ListView list, int position) {
        return list.getAdapter().getView(position, null, list).findViewById(R.id.location_default).getVisibility() == View.VISIBLE;
    }

    @Test
    public void savedAddressesListedAddedAndDeleted() throws Exception {
        MainActivity main = openSection(4).get();
        ListView list = (ListView) main.findViewById(R.id.locations_list);
        Backend.idleUntil(() -> list.getAdapter() != null);
        assertEquals("Locations", main.getSupportActionBar().getTitle());
        // The account's own address, two saved places and a trailing Add New Location row make 4.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Account Location", text(list, 0, R.id.location_name));
        assertEquals("Work", text(list, 1, R.id.location_name));
        assertTrue(isDefault(list, 1) && !isDefault(list, 0) && !isDefault(list, 2));
        assertEquals("Add New Location", text(list, 3, R.id.location_name));

        click(list, 3);
        // The last row starts LocationDetailActivity for result with get_current 0.
        ShadowActivity.IntentForResult toDetail = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LocationDetailActivity.class.getName(), toDetail.intent.getComponent().getClassName());
        assertEquals(0, toDetail.intent.getIntExtra("get_current", -1));
        // Result code 2 with the address parts as extras, the way the detail screen returns them.
        shadowOf(main).receiveResult(toDetail.intent, 2, new Intent().putExtra("location", "5 Elm St Unit 2, Salem, OR 97301")
                .putExtra("street", "5 Elm St").putExtra("suite", "Unit 2").putExtra("city", "Salem").putExtra("state", "OR").putExtra("zip", "97301"));
        // The new address is at list index 3 but server index 2, since row 0 is the account's
        // address and is not among the saved locations.
        Backend.idleUntil(() -> list.getAdapter().getCount() == 5);
        assertEquals("5 Elm St Unit 2, Salem, OR 97301", text(list, 3, R.id.location_name));
        JSONArray saved = backend.server.user(1).getJSONArray("locations");
        assertEquals("Salem", saved.getJSONObject(2).getString("city"));
        assertEquals("5 Elm St", saved.getJSONObject(2).getString("address"));

        // Deleting the default "Work": "No" keeps it, "Yes" deletes it and the account's address becomes the default.
        list.getAdapter().getView(1, null, list).findViewById(R.id.location_delete).performClick();
        // No keeps Work; the delete button is then pressed again on a fresh row.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        list.getAdapter().getView(1, null, list).findViewById(R.id.location_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After Yes, the list drops to 4 rows and row 0, the account address, shows as the
        // default.
        Backend.idleUntil(() -> list.getAdapter().getCount() == 4 && isDefault(list, 0));
        assertEquals("Gym", text(list, 1, R.id.location_name));
        assertEquals(2, backend.server.user(1).getJSONArray("locations").length());
    }

    @Test
    public void defaultChangedInDefaultLocationActivityShowsOnReturn() throws Exception {
        ActivityController<MainActivity> controller = openSection(4);
        MainActivity main = controller.get();
        ListView list = (ListView) main.findViewById(R.id.locations_list);
        Backend.idleUntil(() -> list.getAdapter() != null);

        main.findViewById(R.id.locations_set_default).performClick();
        Intent toDefault = shadowOf(main).getNextStartedActivity();
        // The chooser is started with the current default's id, 11.
        assertEquals(11, toDefault.getIntExtra("default_location", -1));
        DefaultLocationActivity chooser = Robolectric.buildActivity(DefaultLocationActivity.class, toDefault).setup().get();
        ListView choices = (ListView) chooser.findViewById(R.id.default_location_list);
        assertEquals("Gym", text(choices, 2, R.id.location_name));
        // Tapping Gym saves at once: the server's default is 12 before any confirm.
        click(choices, 2);
        Backend.idleUntil(() -> isDefault(choices, 2) && !isDefault(choices, 1));
        assertEquals(12, backend.server.user(1).getInt("default_location"));
        // Moving to row 0 and back to Gym checks that the default moves both ways.
        click(choices, 0);
        Backend.idleUntil(() -> isDefault(choices, 0));
        click(choices, 2);
        Backend.idleUntil(() -> isDefault(choices, 2));
        chooser.findViewById(R.id.default_location_confirm).performClick();
        assertTrue(chooser.isFinishing());

        // Pausing and resuming the main activity is the step after which its list shows Gym as the
        // default.
        controller.pause().resume();
        Backend.idleUntil(() -> isDefault(list, 2));
        assertTrue(!isDefault(list, 1) && !isDefault(list, 0));
    }
}

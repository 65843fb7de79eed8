/*
 * Starts MainActivity while logged out and checks what it first shows. The checks cover the
 * drawer's entries, the Home fragment with its title, and the places list loaded into Parameters
 * with a restaurant_id on every entry. It then clicks a drawer section that needs a logged-in user
 * and expects LoginActivity to be started instead.
 */
package com.dalronex.android.lineskip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.dalronex.android.lineskip.model.NavigationDrawerItem;
import com.dalronex.android.lineskip.util.Parameters;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public Backend backend = new Backend();

    @Test
    public void startsWithDrawerAndHomeOverPartnerStores() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Home is placed in the container asynchronously, so the test waits for that fragment
        // before reading the drawer or the title.
        Backend.idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);

        ListView drawer = (ListView) activity.findViewById(R.id.navigation_drawer);
        assertEquals("Favorites", ((NavigationDrawerItem) drawer.getItemAtPosition(2)).ItemName);
        assertEquals("Home", activity.getSupportActionBar().getTitle());
        JSONArray places = Parameters.getInstance().places;
        assertTrue(places.length() > 1);
        // Every place, not only the first, must carry a non-empty restaurant_id.
        for (int i = 0; i < places.length(); i++)
            assertTrue(places.getJSONObject(i).getString("restaurant_id").length() > 0);

        // Logged out, a greyed section asks for a login first.
        drawer.performItemClick(null, 3, 3);
        // getNextStartedActivity returns the intent the activity tried to start without launching
        // it, so its component names the intended target.
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}

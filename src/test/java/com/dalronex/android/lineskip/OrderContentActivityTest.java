/*
 * Checks that OrderContentActivity's WebView shows item names, notes and toppings intact. One case
 * passes an item as JSON in the intent; the other opens a stored order by its order_contents key.
 * page reverses how a WebView reads loadData's string, so the assertions run against the text a
 * user would see.
 */
package com.dalronex.android.lineskip;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.webkit.WebView;

import com.dalronex.android.lineskip.util.Parameters;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrderContentActivityTest {
    @Rule
    public Backend backend = new Backend();

    /**
     * Builds one item with quantity 1, empty entrees and combos, and a single Toppings section
     * whose s map is given as raw JSON text. Name and notes are added afterwards with put, so
     * their apostrophes and percent signs never pass through the JSON literal.
     */
    private static JSONObject item(String name, String notes, String toppings) throws Exception {
        return new JSONObject("{quantity:'1',entrees:{},combos:{},checked:{t:{name:Toppings,s:" + toppings + ",ns:{}}}}")
                .put("name", name).put("notes", notes);
    }

    /** The screen's text as a WebView shows loadData's data: a data URL, cut at '#', %-escapes decoded. */
    private static String page(Intent intent) {
        WebView view = (WebView) Robolectric.buildActivity(OrderContentActivity.class, intent).setup().get().findViewById(R.id.order_content);
        Backend.idleUntil(() -> shadowOf(view).getLastLoadData() != null);
        // Splitting at the first '#' before decoding follows data URL rules, where anything after
        // '#' is a fragment and not page text. An unescaped '%' or '#' in the HTML would therefore
        // cut or garble what shows.
        return Html.fromHtml(Uri.decode(shadowOf(view).getLastLoadData().data.split("#", 2)[0]), Html.FROM_HTML_MODE_LEGACY).toString();
    }

    @Test
    public void apostrophesAndPercentsShowWholeInAnItemAndAStoredOrder() throws Exception {
        String shown = page(new Intent().putExtra("item", item("Chef's Salad", "50% less dressing", "{}").toString()));
        assertTrue(shown, shown.contains("Chef's Salad") && shown.contains("50% less dressing"));

        // The stored order is looked up for the logged-in user, so user_id is set to 1 to match
        // the order's user_id before the screen opens.
        Parameters.getInstance().user_id = 1;
        backend.server.state().getJSONArray("orders").put(new JSONObject().put("user_id", 1).put("order_contents", "order-9")
                .put("items", new org.json.JSONArray().put(item("Pizza", "Don't slice it", "{}"))));
        shown = page(new Intent().putExtra("order_contents", "order-9"));
        assertTrue(shown, shown.contains("Don't slice it"));
    }

    @Test
    public void aToppingWithoutAPartCountsAsWholeBesideAHalfOne() throws Exception {
        // Olives has part null and Pepperoni has part 1. The page must show Olives under Whole and
        // Pepperoni under Left, with the notes still present.
        String shown = page(new Intent().putExtra("item", item("Pizza", "Well done", "{a:{name:Pepperoni,quantity:'1',part:1},b:{name:Olives,quantity:'1',part:null}}").toString()));
        assertTrue(shown, shown.contains("Whole:-Olives") && shown.contains("Left:-Pepperoni") && shown.contains("Well done"));
    }
}

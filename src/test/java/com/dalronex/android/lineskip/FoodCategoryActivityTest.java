/*
 * Tests the menu browsing screen. enterStore fills Parameters with a store's id, taxes and menu as
 * fetched from the Backend rule's server. FoodCategoryActivity then shows categories as an
 * expandable list whose children open either a subcategory, as another FoodCategoryActivity, or a
 * food. One test follows that path to customising and to a food's detail, and the other strips
 * fields from the fetched menu to check that rows still render.
 */
package com.dalronex.android.lineskip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalronex.android.lineskip.util.DatabaseHandling;
import com.dalronex.android.lineskip.util.Parameters;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class FoodCategoryActivityTest {
    @Rule
    public Backend backend = new Backend();

    /** The store as a store screen leaves it: its id and taxes, and its menu from the real tag=menu request. */
    public static void enterStore(Backend backend, int store) throws Exception {
        Parameters p = Parameters.getInstance();
        p.store_id = store;
        JSONArray stores = backend.server.state().getJSONArray("stores");
        // Taxes come from the store with the matching id; an unknown id leaves them as they were.
        for (int i = 0; i < stores.length(); i++)
            if (stores.getJSONObject(i).getInt("restaurant_id") == store)
                p.taxes = stores.getJSONObject(i).getJSONArray("taxes");
        // The callback sets the menu later, so the method waits until it is non-null before
        // returning.
        new DatabaseHandling(data -> p.menu = data.getJSONArray("menu")).execute(p.url + "?tag=menu&restaurant_id=" + store);
        Backend.idleUntil(() -> p.menu != null);
    }

    /** Taps a child of the menu and returns what it started. */
    public static Intent tapChild(FoodCategoryActivity menu, int group, int child) {
        ExpandableListView list = (ExpandableListView) menu.findViewById(R.id.food_category_list);
        // performItemClick takes a flat position, so the group and child are packed and converted
        // to one.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
        // Returns the newest started activity, or null when the tap started nothing.
        return shadowOf(menu).getNextStartedActivity();
    }

    @Test
    public void browsesIntoASubcategoryAndOpensFoods() throws Exception {
        enterStore(backend, 101);
        FoodCategoryActivity menu = Robolectric.buildActivity(FoodCategoryActivity.class).setup().get();
        ExpandableListView categories = (ExpandableListView) menu.findViewById(R.id.food_category_list);
        // Breakfast, Lunch (the food not offered now left out), Drinks, Treats.
        assertEquals(4, categories.getExpandableListAdapter().getGroupCount());
        assertEquals(1, categories.getExpandableListAdapter().getChildrenCount(1));

        // The first child of Drinks is the Coffee subcategory; its intent builds another
        // FoodCategoryActivity titled by that subcategory.
        Intent coffee = tapChild(menu, 2, 0);
        FoodCategoryActivity sub = Robolectric.buildActivity(FoodCategoryActivity.class, coffee).setup().get();
        assertEquals("Coffee", sub.getTitle());
        ListView foods = (ListView) sub.findViewById(R.id.food_subcategory_list);
        assertEquals(2, foods.getAdapter().getCount());
        // Row 0 is Latte, food 1201, opened for customising with its JSON as the food extra.
        foods.performItemClick(null, 0, 0);
        Intent latte = shadowOf(sub).getNextStartedActivity();
        assertEquals(FoodCustomizeActivity.class.getName(), latte.getComponent().getClassName());
        assertEquals(1201, new JSONObject(latte.getStringExtra("food")).getInt("food_id"));

        // A long press shows the food's detail; the cart action opens the cart.
        foods.getOnItemLongClickListener().onItemLongClick(foods, null, 1, 1);
        FoodDetailActivity detail = Robolectric.buildActivity(FoodDetailActivity.class, shadowOf(sub).getNextStartedActivity()).setup().get();
        assertEquals("Drip Coffee", ((TextView) detail.findViewById(R.id.food_detail_name)).getText().toString());
        // The cart action is called directly on the top menu screen.
        menu.onOptionsItemSelected(new RoboMenuItem(R.id.action_cart));
        assertEquals(CartActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        // A food under Breakfast starts with the food itself rather than a subcategory.
        Intent sandwich = tapChild(menu, 0, 0);
        assertEquals("Egg Sandwich", new JSONObject(sandwich.getStringExtra("food")).getString("food_name"));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void rowsWithAFieldMissingOrAPriceOnlyInTheirOptionsStillDraw() throws Exception {
        enterStore(backend, 101);
        JSONArray menu = Parameters.getInstance().menu;
        // Edits the fetched menu before any screen reads it; indexes 0 to 3 are Breakfast, Lunch,
        // Drinks and Treats, as the first test lists them.
        menu.getJSONObject(0).getJSONArray("foods").getJSONObject(1).remove("cals_end"); // Oatmeal
        menu.getJSONObject(1).remove("category_name"); // Lunch
        menu.getJSONObject(3).remove("category_image"); // Treats
        menu.getJSONObject(3).getJSONArray("foods").getJSONObject(0).put("food_price", JSONObject.NULL); // Cookie
        JSONArray coffee = menu.getJSONObject(2).getJSONArray("categories").getJSONObject(0).getJSONArray("foods");
        coffee.getJSONObject(0).put("food_price", JSONObject.NULL); // Latte, priced by its Size
        coffee.getJSONObject(1).remove("cals_end"); // Drip Coffee

        FoodCategoryActivity categories = Robolectric.buildActivity(FoodCategoryActivity.class).setup().get();
        ExpandableListView list = (ExpandableListView) categories.findViewById(R.id.food_category_list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals("Oatmeal", text(adapter.getChildView(0, 1, false, null, list), R.id.food_name));
        // A group without its category name still returns a view.
        assertNotNull(adapter.getGroupView(1, true, null, list));
        assertEquals("Treats", text(adapter.getGroupView(3, true, null, list), R.id.food_category_list_header));
        // A null price with no options to fall back on shows as empty text.
        assertEquals("", text(adapter.getChildView(3, 0, false, null, list), R.id.food_price));

        FoodCategoryActivity sub = Robolectric.buildActivity(FoodCategoryActivity.class, tapChild(categories, 2, 0)).setup().get();
        ListView foods = (ListView) sub.findViewById(R.id.food_subcategory_list);
        // Latte's null price falls back to a price from its Size options, shown as $3.50.
        assertEquals("$3.50", text(foods.getAdapter().getView(0, null, foods), R.id.food_price));
        assertEquals("Drip Coffee", text(foods.getAdapter().getView(1, null, foods), R.id.food_name));
    }
}

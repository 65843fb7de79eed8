/*
 * Drives FoodCustomizeActivity and the ComboCustomizeActivity it starts under Robolectric, against
 * the store 101 menu served through a Backend rule, and checks the prices shown and the cart JSON
 * left in the shared Parameters. Each test enters store 101 first, opens a food through a freshly
 * set up FoodCategoryActivity, clicks rows through the list adapters' own child views, and saves.
 * Child screens are built from the intent the parent started for result. Their result intents are
 * fed back with receiveResult, so request codes 1, 2 and 4 and result code 2 link the screens.
 * Some tests edit the shared menu JSON or the default Locale before opening a screen, and the
 * locale tests restore it in finally.
 */
package com.dalronex.android.lineskip;

import static com.dalronex.android.lineskip.FoodCategoryActivityTest.enterStore;
import static com.dalronex.android.lineskip.FoodCategoryActivityTest.tapChild;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.dalronex.android.lineskip.util.Parameters;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FoodCustomizeActivityTest {
    /**
     * JUnit builds a new test instance for each test method, so every test gets its own Backend;
     * enterStore is handed this one.
     */
    @Rule
    public Backend backend = new Backend();

    /** Opens the menu's food at group/child for a new item. */
    private FoodCustomizeActivity open(int group, int child) {
        // The menu activity is set up only so that tapChild can return the intent a tap on
        // group/child would start; that intent then builds the customize screen.
        FoodCategoryActivity menu = Robolectric.buildActivity(FoodCategoryActivity.class).setup().get();
        return Robolectric.buildActivity(FoodCustomizeActivity.class, tapChild(menu, group, child)).setup().get();
    }

    /** A row of the activity's list as its adapter draws it, with the adapter's own listeners. */
    private static View row(Activity activity, int list, int group, int child) {
        ExpandableListView view = (ExpandableListView) activity.findViewById(list);
        // convertView is null, so each call builds a new row from the adapter's current state. The
        // helpers call row again for every action instead of keeping a view.
        return view.getExpandableListAdapter().getChildView(group, child, false, null, view);
    }

    private static void tap(FoodCustomizeActivity activity, int group, int child) {
        // Clicks the whole row, as picking that option would; step clicks one button inside the
        // row instead.
        row(activity, R.id.food_customize_list, group, child).performClick();
    }

    private static void step(FoodCustomizeActivity activity, int group, int child, int button) {
        row(activity, R.id.food_customize_list, group, child).findViewById(button).performClick();
    }

    private static String quantity(FoodCustomizeActivity activity, int group, int child) {
        // Reads the quantity text the adapter drew for that row, such as "2".
        return ((TextView) row(activity, R.id.food_customize_list, group, child).findViewById(R.id.food_customize_selection_quantity)).getText().toString();
    }

    /** The Classic Burger's meal combo (Side, then Drink) as the menu holds it. */
    private static JSONObject meal() throws Exception {
        // getJSONObject returns the stored object, so a put on the result changes the menu that
        // screens opened afterwards read.
        return Parameters.getInstance().menu.getJSONObject(1).getJSONArray("foods").getJSONObject(0).getJSONArray("combos").getJSONObject(0);
    }

    /** Opens the Classic Burger, Medium, made a meal, and its combo's choosing screen. */
    private ComboCustomizeActivity chooseMeal() {
        // Medium is chosen first, then the meal row, whose combo button starts
        // ComboCustomizeActivity for result; that started intent builds the returned screen.
        FoodCustomizeActivity burger = open(1, 0);
        tap(burger, 0, 0);
        tap(burger, 1, 0);
        row(burger, R.id.food_customize_list, 1, 0).findViewById(R.id.food_customize_combo_customize).performClick();
        return Robolectric.buildActivity(ComboCustomizeActivity.class, shadowOf(burger).getNextStartedActivityForResult().intent).setup().get();
    }

    private static String price(FoodCustomizeActivity activity) {
        return ((TextView) activity.findViewById(R.id.food_customize_price)).getText().toString();
    }

    private static JSONArray cart() throws Exception {
        // The cart is kept per store under the id as a string key; getJSONArray throws if store
        // 101 has no cart yet.
        return Parameters.getInstance().cartItems.getJSONArray("101");
    }

    @Test
    public void optionsAndARulePriceTheItemAndEqualItemsMerge() throws Exception {
        enterStore(backend, 101);
        // Two passes build the same sandwich with the same options, so the second save has to
        // merge into the first cart line rather than add another.
        for (int n = 1; n <= 2; n++) {
            FoodCustomizeActivity sandwich = open(0, 0);
            assertEquals("$5.50", price(sandwich));
            tap(sandwich, 0, 1); // Whole Wheat, whose rule prices Avocado at 1.25 instead of 2.00
            tap(sandwich, 1, 2); // Avocado
            // 5.50 base plus 1.25 for Avocado under the Whole Wheat rule gives 6.75.
            assertEquals("$6.75", price(sandwich));
            sandwich.findViewById(R.id.food_customize_save).performClick();
            assertTrue(sandwich.isFinishing());
        }
        // One merged line with quantity 2 and total 2 × 6.75 = 13.50.
        assertEquals(1, cart().length());
        JSONObject item = cart().getJSONObject(0);
        assertEquals("2", item.getString("quantity"));
        assertEquals("13.50", item.getString("total_price"));
        assertTrue(item.getJSONObject("checked").getJSONObject("ac1").getJSONObject("s").has("at12"));
        assertEquals("Sales Tax", item.getJSONArray("taxes").getJSONObject(0).getString("name"));
        assertEquals(1, item.getInt("in_earn"));
        // The save also flags store 101's favourite order as changed.
        assertEquals("YES", Parameters.getInstance().favOrderChanged.getString("101"));
    }

    @Test
    public void aRequiredOptionLeftEmptyIsRefused() throws Exception {
        enterStore(backend, 101);
        FoodCustomizeActivity burger = open(1, 0);
        // With nothing chosen, the save is refused: an alert shows, the screen stays open and
        // store 101 gets no cart.
        burger.findViewById(R.id.food_customize_save).performClick();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(burger.isFinishing());
        // isNull is true both for a missing key and for a JSON null, so either state passes.
        assertTrue(Parameters.getInstance().cartItems.isNull("101"));
    }

    @Test
    public void aComboIsChosenThroughComboCustomize() throws Exception {
        enterStore(backend, 101);
        FoodCustomizeActivity burger = open(1, 0);
        tap(burger, 0, 0); // Medium
        tap(burger, 1, 0); // Make it a Meal: Fries and Soda by default
        // The Medium burger plus the meal with its default Fries and Soda comes to 12.50.
        assertEquals("$12.50", price(burger));
        row(burger, R.id.food_customize_list, 1, 0).findViewById(R.id.food_customize_combo_customize).performClick();
        ShadowActivity.IntentForResult request = shadowOf(burger).getNextStartedActivityForResult();
        // Request code 2 marks the combo screen; code 1 is used below for an item inside it.
        assertEquals(2, request.requestCode);

        ComboCustomizeActivity combo = Robolectric.buildActivity(ComboCustomizeActivity.class, request.intent).setup().get();
        row(combo, R.id.combo_customize_list, 1, 1).performClick(); // Iced Tea replaces Soda
        row(combo, R.id.combo_customize_list, 0, 0).performClick(); // Fries, chosen already: a note for them
        // Tapping an item that is already chosen starts its own screen with request code 1, where
        // the note is written.
        ShadowActivity.IntentForResult note = shadowOf(combo).getNextStartedActivityForResult();
        assertEquals(1, note.requestCode);
        FoodCustomizeActivity fries = Robolectric.buildActivity(FoodCustomizeActivity.class, note.intent).setup().get();
        ((TextView) row(fries, R.id.food_customize_list, 0, 0).findViewById(R.id.food_customize_notes)).setText("No salt");
        fries.findViewById(R.id.food_customize_save).performClick();
        // Hands the fries screen's result intent back to the combo screen with result code 2, as
        // happens when it finishes.
        shadowOf(combo).receiveResult(note.intent, 2, shadowOf(fries).getResultIntent());
        combo.findViewById(R.id.combo_customize_done).performClick();
        assertEquals(2, shadowOf(combo).getResultCode());
        shadowOf(burger).receiveResult(request.intent, 2, shadowOf(combo).getResultIntent());
        // The Iced Tea swap and the fries note raise the burger by 0.25, from 12.50 to 12.75.
        assertEquals("$12.75", price(burger));

        burger.findViewById(R.id.food_customize_save).performClick();
        JSONObject item = cart().getJSONObject(0);
        assertEquals("12.75", item.getString("total_price"));
        // c1 is the meal combo; its s1 group holds the side (Fries with the note) and its s2 group
        // holds the drink (Iced Tea).
        JSONObject subs = item.getJSONObject("combos").getJSONObject("c1").getJSONObject("s");
        assertEquals("Iced Tea", subs.getJSONObject("s2").getJSONArray("s").getJSONObject(0).getString("name"));
        assertEquals("No salt", subs.getJSONObject("s1").getJSONArray("s").getJSONObject(0).getString("notes"));
    }

    @Test
    public void anEntreeItemIsCustomizedThroughRequestOne() throws Exception {
        enterStore(backend, 101);
        FoodCustomizeActivity box = open(0, 2);
        // The first tap selects the Side Salad with its default Ranch; 8.00 box base plus 1.50
        // gives 9.50.
        tap(box, 0, 2); // Side Salad, with Ranch by default
        assertEquals("$9.50", price(box));
        tap(box, 0, 2); // selected already: it opens for customizing
        ShadowActivity.IntentForResult request = shadowOf(box).getNextStartedActivityForResult();
        assertEquals(1, request.requestCode);

        FoodCustomizeActivity salad = Robolectric.buildActivity(FoodCustomizeActivity.class, request.intent).setup().get();
        tap(salad, 0, 1); // Vinaigrette
        for (int i = 0; i < 3; i++) // up to the group's max_choice of 2
            salad.findViewById(R.id.food_customize_quantity_plus).performClick();
        // Two salads at 1.50 each give 3.00: the third press was held at the cap of 2.
        assertEquals("$3.00", price(salad));
        salad.findViewById(R.id.food_customize_save).performClick();
        assertEquals(2, shadowOf(salad).getResultCode());
        shadowOf(box).receiveResult(request.intent, 2, shadowOf(salad).getResultIntent());
        // The box is now 8.00 plus the two salads' 3.00, which is 11.00, up from 9.50 with one.
        assertEquals("$11.00", price(box));

        box.findViewById(R.id.food_customize_save).performClick();
        // e1 is the entrée group; its first saved selection carries the salad's own quantity and
        // checked options.
        JSONObject entry = cart().getJSONObject(0).getJSONObject("entrees").getJSONObject("e1").getJSONArray("s").getJSONObject(0);
        assertEquals("2", entry.getString("quantity"));
        assertTrue(entry.getJSONObject("checked").getJSONObject("ac5").getJSONObject("s").has("at52"));
        assertEquals("11.00", cart().getJSONObject(0).getString("total_price"));
    }

    @Test
    public void aCartItemEditedThroughRequestFourComesBackAtItsPosition() throws Exception {
        enterStore(backend, 101);
        // Two items are saved unchanged: the Breakfast Box at cart index 0 and the Egg Sandwich at
        // index 1.
        open(0, 2).findViewById(R.id.food_customize_save).performClick(); // Breakfast Box, 8.00
        open(0, 0).findViewById(R.id.food_customize_save).performClick(); // Egg Sandwich, 5.50
        CartActivity cartActivity = Robolectric.buildActivity(CartActivity.class).setup().get();
        // Selecting cart position 1 starts the sandwich's edit screen with request code 4.
        cartActivity.itemSelected(1);
        ShadowActivity.IntentForResult request = shadowOf(cartActivity).getNextStartedActivityForResult();
        assertEquals(4, request.requestCode);

        FoodCustomizeActivity edit = Robolectric.buildActivity(FoodCustomizeActivity.class, request.intent).setup().get();
        tap(edit, 1, 0); // Bacon
        edit.findViewById(R.id.food_customize_quantity_plus).performClick();
        edit.findViewById(R.id.food_customize_save).performClick();
        assertEquals(2, shadowOf(edit).getResultCode());
        // No result data is passed back; the checks below find the edited item still at index 1
        // and the Breakfast Box still first.
        shadowOf(cartActivity).receiveResult(request.intent, 2, null);

        assertEquals("Breakfast Box", cart().getJSONObject(0).getString("name"));
        JSONObject item = cart().getJSONObject(1);
        // (5.50 + Bacon) × 2 = 14.00, so Bacon adds 1.50, and the cart subtotal is 8.00 + 14.00 =
        // 22.00.
        assertEquals("14.00", item.getString("total_price"));
        assertTrue(item.getJSONObject("checked").getJSONObject("fc2").getJSONObject("s").has("fx21"));
        assertEquals("22.00", ((TextView) cartActivity.findViewById(R.id.cart_subtotal)).getText().toString());
    }

    @Test
    public void aRadioCategoryWithTwoEntriesAndHalfStepsInACommaLocale() throws Exception {
        enterStore(backend, 101);
        // Add-ons as a single choice of half steps, with Bacon and Cheese both chosen by default.
        JSONObject addOns = Parameters.getInstance().menu.getJSONObject(0).getJSONArray("foods").getJSONObject(0)
                .getJSONArray("options").getJSONObject(1).put("max_selection", 1).put("increment", "0.5");
        // Selection 0 is also made a default, so two entries start chosen in a category that
        // allows a single one.
        addOns.getJSONArray("selections").getJSONObject(0).put("default", 1);
        Locale locale = Locale.getDefault();
        // The German locale writes decimals with a comma, so half steps must still be parsed and
        // saved with a point.
        Locale.setDefault(Locale.GERMANY);
        try {
            FoodCustomizeActivity sandwich = open(0, 0);
            tap(sandwich, 1, 2); // Avocado replaces both, half a unit
            step(sandwich, 1, 2, R.id.food_customize_selection_add);
            step(sandwich, 1, 2, R.id.food_customize_selection_minus); // back to a half, read on the next step
            step(sandwich, 1, 2, R.id.food_customize_selection_add);
            assertEquals("$9.50", price(sandwich)); // 5.50 + two half units at 2.00
            sandwich.findViewById(R.id.food_customize_save).performClick();
            JSONObject chosen = cart().getJSONObject(0).getJSONObject("checked").getJSONObject("fc2").getJSONObject("s");
            // Only Avocado remains, since picking it cleared both defaults. Its two half units are
            // saved as "1.0", with a point, despite the German locale.
            assertEquals(1, chosen.length());
            assertEquals("1.0", chosen.getJSONObject("fx23").getString("quantity"));
        } finally {
            // Restores the default locale so later tests do not format numbers in German.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void aCategoryWithoutATotalCapStepsUpAndDown() throws Exception {
        enterStore(backend, 101);
        JSONObject addOns = Parameters.getInstance().menu.getJSONObject(0).getJSONArray("foods").getJSONObject(0)
                .getJSONArray("options").getJSONObject(1).put("max_quantity", "0"); // Add-ons: 0 caps nothing
        addOns.getJSONArray("selections").getJSONObject(1).put("maximum", "2"); // but Cheese's own cap holds
        FoodCustomizeActivity sandwich = open(0, 0);
        step(sandwich, 1, 1, R.id.food_customize_selection_add); // Cheese, 1 by default
        step(sandwich, 1, 1, R.id.food_customize_selection_add);
        // 1 by default plus one press gives 2; the second press is held at Cheese's maximum of 2.
        assertEquals("2", quantity(sandwich, 1, 1));
        step(sandwich, 1, 1, R.id.food_customize_selection_minus);
        // The minus button still steps back down to 1 with no category cap.
        assertEquals("1", quantity(sandwich, 1, 1));
    }

    @Test
    public void aSingleChoicePickThatNeedsAChoiceOpensWithTheWholeChoice() throws Exception {
        enterStore(backend, 101);
        JSONObject burger = Parameters.getInstance().menu.getJSONObject(1).getJSONArray("foods").getJSONObject(0);
        // Iced Tea with the burger's Doneness, which has no default: it opens for a choice.
        meal().getJSONArray("subs").getJSONObject(1).getJSONArray("items").getJSONObject(1).put("options", burger.getJSONArray("options"));
        ComboCustomizeActivity combo = chooseMeal();
        row(combo, R.id.combo_customize_list, 1, 1).performClick(); // Iced Tea replaces Soda
        // The started item screen is asked for a single pick through max_choice 1; -1 would show
        // the extra missing.
        assertEquals(1, shadowOf(combo).getNextStartedActivityForResult().intent.getIntExtra("max_choice", -1));
    }

    @Test
    public void aComboItemsQuantityIsWrittenInLatinDigitsInAnArabicLocale() throws Exception {
        enterStore(backend, 101);
        // The drink group is allowed two choices, so the add button can raise Soda to 2.
        meal().getJSONArray("subs").getJSONObject(1).put("max_choice", 2);
        Locale locale = Locale.getDefault();
        // ar-EG formats numbers with Arabic-Indic digits by default, so the saved quantity must
        // still read "2".
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        try {
            ComboCustomizeActivity combo = chooseMeal();
            row(combo, R.id.combo_customize_list, 1, 0).findViewById(R.id.food_customize_entree_add).performClick(); // a second Soda
            combo.findViewById(R.id.combo_customize_done).performClick();
            // selected_subs carries the chosen groups as a JSON string, parsed here like the
            // burger screen would receive it.
            JSONObject subs = new JSONObject(shadowOf(combo).getResultIntent().getStringExtra("selected_subs"));
            assertEquals("2", subs.getJSONObject("s2").getJSONArray("s").getJSONObject(0).getString("quantity"));
        } finally {
            Locale.setDefault(locale);
        }
    }
}

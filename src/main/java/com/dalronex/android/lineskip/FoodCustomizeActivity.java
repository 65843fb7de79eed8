package com.dalronex.android.lineskip;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dalronex.android.lineskip.model.FoodCustomizeListAdapter;
import com.dalronex.android.lineskip.util.MyAlert;
import com.dalronex.android.lineskip.util.OrderHelper;
import com.dalronex.android.lineskip.util.Parameters;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Customizes one item with FoodCustomizeListAdapter. Three starts: "food" (a menu food) adds a new
 * item to the store's cart; "item" and "position" (CartActivity, request 4) write the edited cart
 * item back at its position; "entree" with the entree item's options and rules (the customize
 * adapters, request 1) returns the edited entry with its "entree_id". Success is result code 2.
 */
public class FoodCustomizeActivity extends AppCompatActivity {
    static final int UPDATE_REQUEST = 1;
    static final int CUSTOMIZE_REQUEST = 2;

    private FoodCustomizeListAdapter adapter;
    private JSONObject item, checked, selectedEntrees, selectedCombos;
    private JSONArray ruledOptions;
    private float basePrice, total;
    private int quantity, maxQuantity, position;
    private TextView price, quantityView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_food_customize);
        price = findViewById(R.id.food_customize_price);
        quantityView = findViewById(R.id.food_customize_quantity);
        TextView description = findViewById(R.id.food_customize_description);
        Button save = findViewById(R.id.food_customize_save);
        ExpandableListView list = findViewById(R.id.food_customize_list);
        Bundle extras = getIntent().getExtras();
        position = extras.getInt("position", -1);
        maxQuantity = extras.getInt("max_choice", 100);
        save.setText(extras.containsKey("item") ? "Update" : extras.containsKey("entree") ? "Done" : "Add to Cart");
        try {
            // food: the menu food's own keys. item: a cart item carrying CartActivity's copies of
            // the menu food's keys. entree: the keys come as separate extras.
            JSONObject food;
            if (extras.containsKey("entree")) {
                item = new JSONObject(extras.getString("entree"));
                food = new JSONObject().put("notes_toggle", extras.getInt("notes_toggle"));
                for (String k : new String[] {"food_description", "cals_start", "cals_end"})
                    food.put(k, extras.getString(k));
                for (String k : new String[] {"options", "rules", "attribute_rules", "multi_rules"})
                    food.put(k, new JSONArray(extras.getString(k)));
            } else if (extras.containsKey("item")) {
                item = new JSONObject(extras.getString("item"));
                food = new JSONObject(extras.getString("item"));
                food.put("entrees", food.opt("food_entrees")).put("combos", food.opt("food_combos"));
            } else {
                food = new JSONObject(extras.getString("food"));
                item = new JSONObject().put("id", food.getInt("food_id")).put("name", food.getString("food_name"))
                        .put("base_price", food.getString("food_price")).put("in_earn", food.getInt("in_earn"))
                        .put("in_redeem", food.getInt("in_redeem")).put("image", food.getString("food_image"))
                        .put("quantity", "1").put("notes", "");
            }
            setTitle(item.getString("name"));
            String start = food.optString("cals_start", "null"), end = food.optString("cals_end", "null");
            description.setText((start.equals("null") ? "" : "Calories:" + start + (end.equals("null") ? "" : "-" + end) + "\n")
                    + food.optString("food_description"));
            basePrice = Float.parseFloat(item.getString("base_price"));
            quantity = item.getInt("quantity");
            JSONArray options = array(food, "options"), entrees = array(food, "entrees");
            ruledOptions = new JSONArray(options.toString());
            boolean stored = item.has("checked");
            checked = stored ? item.getJSONObject("checked") : OrderHelper.getSelected(options);
            selectedEntrees = item.has("entrees") ? item.getJSONObject("entrees") : new JSONObject();
            selectedCombos = item.has("combos") ? item.getJSONObject("combos") : new JSONObject();
            // The adapter needs one selection group for each entree group.
            for (int i = 0; i < entrees.length(); i++) {
                JSONObject entree = entrees.getJSONObject(i);
                if (selectedEntrees.isNull(entree.getString("entree_id")))
                    selectedEntrees.put(entree.getString("entree_id"), new JSONObject().put("name", entree.getString("entree_name")).put("s", new JSONArray()));
            }
            adapter = new FoodCustomizeListAdapter(this, options, entrees, array(food, "combos"), checked, selectedEntrees, selectedCombos,
                    array(food, "rules"), array(food, "attribute_rules"), array(food, "multi_rules"), ruledOptions, stored,
                    item.getString("notes"), food.optInt("notes_toggle"));
        } catch (JSONException e) {
            e.printStackTrace();
            finish();
            return;
        }
        list.setAdapter(adapter);
        for (int i = 0; i < adapter.getGroupCount(); i++)
            list.expandGroup(i);
        ((ImageButton) findViewById(R.id.food_customize_quantity_minus)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (quantity > 1)
                    quantity--;
                updatePrice();
            }
        });
        ((ImageButton) findViewById(R.id.food_customize_quantity_plus)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (quantity < maxQuantity)
                    quantity++;
                updatePrice();
            }
        });
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    save();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        updatePrice();
    }

    private static JSONArray array(JSONObject food, String key) {
        JSONArray a = food.optJSONArray(key);
        return a == null ? new JSONArray() : a;
    }

    /**
     * Unit price: the base price, the options' upcharge under the rules in force, every entree
     * entry's total and every combo's price with its items' totals. It is shown times the quantity.
     */
    public void updatePrice() {
        float unit = basePrice + OrderHelper.getUpcharge(ruledOptions, checked);
        try {
            unit += sum(selectedEntrees);
            for (Iterator<String> keys = selectedCombos.keys(); keys.hasNext(); ) {
                JSONObject combo = selectedCombos.getJSONObject(keys.next());
                unit += Float.parseFloat(combo.getString("price")) + sum(combo.getJSONObject("s"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        total = unit * quantity;
        quantityView.setText(Integer.toString(quantity));
        price.setText(String.format(Locale.US, "$%.2f", total));
    }

    private static float sum(JSONObject groups) throws JSONException {
        float sum = 0;
        for (Iterator<String> keys = groups.keys(); keys.hasNext(); )
            for (JSONObject entry : OrderHelper.asList(groups.getJSONObject(keys.next()).getJSONArray("s")))
                sum += Float.parseFloat(entry.getString("total_price"));
        return sum;
    }

    public boolean checkAttributesSelected(JSONObject checked) {
        return OrderHelper.checkAttributesSelected(checked);
    }

    /**
     * Refused with an alert while a required option has no choice. A new item is merged into an
     * equal one already in the cart or added; an edited one replaces the cart item at its position.
     */
    private void save() throws JSONException {
        if (!checkAttributesSelected(checked)) {
            MyAlert.okAlert(this, "Required Option", "Please make a choice for every required option.");
            return;
        }
        updatePrice();
        item.put("checked", checked).put("notes", adapter.getNotes()).put("quantity", Integer.toString(quantity))
                .put("total_price", String.format(Locale.US, "%.2f", total));
        if (getIntent().hasExtra("entree")) {
            Intent result = new Intent();
            result.putExtra("entree", item.toString());
            result.putExtra("entree_id", getIntent().getStringExtra("entree_id"));
            setResult(2, result);
            finish();
            return;
        }
        item.put("entrees", selectedEntrees).put("combos", selectedCombos).put("taxes", OrderHelper.getTaxesOfItem(item.getInt("id")));
        String store = Integer.toString(Parameters.getInstance().store_id);
        JSONArray cart = array(Parameters.getInstance().cartItems, store);
        if (position >= 0)
            cart.put(position, item);
        else if (!OrderHelper.checkDuplicates(item, cart))
            cart.put(item);
        Parameters.getInstance().cartItems.put(store, position >= 0 ? cart : OrderHelper.sortItems(cart));
        // The cart no longer matches a favourite it came from; OrderConfirmationActivity then
        // offers to update that favourite, or to add the order as a new one.
        Parameters.getInstance().favOrderChanged.put(store, "YES");
        setResult(2);
        finish();
    }

    /**
     * Request 1 returns an edited entree or combo item entry, request 2 a combo's chosen subs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != 2)
            return;
        try {
            if (requestCode == UPDATE_REQUEST)
                putEntry(selectedEntrees, data);
            else if (requestCode == CUSTOMIZE_REQUEST)
                selectedCombos.getJSONObject(data.getStringExtra("combo_id")).put("s", new JSONObject(data.getStringExtra("selected_subs")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        adapter.notifyDataSetChanged();
        updatePrice();
    }

    /**
     * Puts request 1's entry into its group's "s" in place of the entry for the same item
     * (combo_food_id), or after the others.
     */
    static void putEntry(JSONObject groups, Intent data) throws JSONException {
        JSONObject entry = new JSONObject(data.getStringExtra("entree"));
        JSONArray selections = groups.getJSONObject(data.getStringExtra("entree_id")).getJSONArray("s");
        int i = 0;
        while (i < selections.length() && !selections.getJSONObject(i).getString("combo_food_id").equals(entry.getString("combo_food_id")))
            i++;
        selections.put(i, entry);
    }
}

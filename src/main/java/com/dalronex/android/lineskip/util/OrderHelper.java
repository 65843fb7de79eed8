/*
 * Static helpers over org.json cart and menu data: they decide whether a new cart item matches one
 * already in the cart and merge the two, reorder or drop cart entries, build default selection
 * maps, work out free units and charges per choice, recompute cart totals, and add up prices,
 * discounts and taxes. The comparison methods nest: checkComboEqual calls checkEntreeEqual, which
 * finds partners with findElement and compares option maps with checkequal, and checkDuplicates
 * chains all of them. Pricing runs through updatePrice, which, for the item and for every entree
 * and combo item, copies the menu options, lets applyrules rewrite the copy from the chosen
 * attributes, then calls updateUpcharge. Most methods catch JSONException at each step, print it
 * and go on, so a result can cover only the entries that parsed. The tax methods read the shared
 * tax list on the Parameters singleton.
 */
package com.dalronex.android.lineskip.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and the class holds no fields of its own; the pricing methods change the
 * JSON objects passed to them by writing keys such as "free", "charge", "quantity", "total_price"
 * and "total_tax" in place.
 */
public class OrderHelper {

    // compares two json object to see if they are equal
    public static boolean checkequal(JSONObject obj1, JSONObject obj2){
        // Only obj1's keys drive the outer loop, so each category key is read from obj1 and then
        // looked up in obj2. Each key maps to an object whose "s" map holds the chosen selections
        // by selection id. Within a category, both "s" maps are compared in both directions by the
        // "name" and "quantity" strings. For example,
        // {"c1":{"s":{"a":{"name":"X","quantity":"1"}}}} against the same shape with quantity "2"
        // returns false. Quantities are compared as text, so "1" and "1.0" count as different.
        Iterator key_iter = obj1.keys(); // iterator for the keys in obj1
        while (key_iter.hasNext()){
            String category = (String) key_iter.next();
            try{
                // grab all category info for selections from obj1
                JSONObject data1 = obj1.getJSONObject(category).getJSONObject("s");
                JSONObject data2 = obj2.getJSONObject(category).getJSONObject("s");
                // The three outcomes: both maps non-empty means compare each selection, exactly
                // one empty means not equal, and both empty means this category matches.
                if (data1.length() > 0 && data2.length() > 0){
                    // check each selection of that category is same in obj1 and obj2
                    Iterator iter = data1.keys();
                    while (iter.hasNext()){
                        String selection_id = (String) iter.next();
                        // isNull is true for a missing key and for a JSON null alike, so either
                        // counts as a selection that obj2 lacks.
                        if (!data2.isNull(selection_id))
                        {
                            JSONObject selection1 = data1.getJSONObject(selection_id);
                            JSONObject selection2 = data2.getJSONObject(selection_id);
                            if (!selection1.getString("name").equals(selection2.getString("name")) ||
                                    !selection1.getString("quantity").equals(selection2.getString("quantity"))){
                                return false;
                            }
                        } else {
                            return false;
                        }
                    }
                    // The second pass catches selections that exist only in data2. Pairs found in
                    // both maps are compared twice, which does not change the result.
                    iter = data2.keys();
                    while (iter.hasNext()){
                        String selection_id = (String) iter.next();
                        if (!data1.isNull(selection_id))
                        {
                            JSONObject selection1 = data1.getJSONObject(selection_id);
                            JSONObject selection2 = data2.getJSONObject(selection_id);
                            if (!selection1.getString("name").equals(selection2.getString("name")) ||
                                    !selection1.getString("quantity").equals(selection2.getString("quantity"))){
                                return false;
                            }
                        } else {
                            return false;
                        }
                    }
                } else if (data1.length() != 0 || data2.length() != 0){
                    return false;
                }
            } catch (JSONException e){
                // A category whose "s" object cannot be read on either side, including a category
                // key that obj2 lacks, is skipped here rather than making the comparison fail, and
                // the loop moves on to the next key.
                e.printStackTrace();
            }
        }
        // Also reached when obj1 has no keys at all, whatever obj2 holds.
        return true;
    }

    // find an element inside a json array
    public static JSONObject findElement(JSONObject element,JSONArray arr){
        // Linear scan that matches on the "combo_food_id" strings and returns the first match it
        // finds, or null when nothing matches. An entry without that key, or one that is not an
        // object, throws inside the try and is skipped, so it never matches.
        for (int i = 0; i < arr.length(); i ++){
            try{
                JSONObject candidate = arr.getJSONObject(i);
                if (candidate.getString("combo_food_id").equals(element.getString("combo_food_id"))){
                    return candidate;
                }
            } catch (JSONException e){
                e.printStackTrace();
            }
        }
        // Both callers in checkEntreeEqual treat null as "the two entree lists differ".
        return null;
    }

    // check if 2 entrees from an item are equal
    public static boolean checkEntreeEqual(JSONObject entrees1, JSONObject entrees2){
        // Entree maps are keyed by category id, and each "s" here is a JSONArray of entree
        // objects, unlike the object map that checkequal reads. Entries are paired by
        // combo_food_id through findElement, then must agree on int quantity, the exact "notes"
        // string and their "checked" option maps. The same length rules apply: both empty matches
        // and exactly one empty fails.
        Iterator entreeIter = entrees1.keys();
        while(entreeIter.hasNext()){
            try{
                String key = (String) entreeIter.next(); // holds category id
                JSONArray selected1 = entrees1.getJSONObject(key).getJSONArray("s");
                JSONArray selected2 = entrees2.getJSONObject(key).getJSONArray("s");
                // Both lists non-empty leads to pairwise checks in both directions; order inside
                // the arrays does not matter, because partners are found by id and not by
                // position.
                if (selected1.length() > 0 && selected2.length() > 0){
                    for (int i = 0; i < selected1.length(); i ++){
                        JSONObject el1 = selected1.getJSONObject(i);
                        JSONObject el2 = findElement(el1, selected2);
                        if (el2 != null){
                            // If an array holds two entries with the same combo_food_id,
                            // findElement always returns the first of them, so only that one is
                            // compared against el1.
                            if (el1.getInt("quantity") != el2.getInt("quantity") || !el1.getString("notes").equals(el2.getString("notes"))
                                    || !checkequal(el1.getJSONObject("checked"), el2.getJSONObject("checked"))){
                                return false;
                            }
                        } else {
                            return false;
                        }
                    }
                    // The reverse pass catches entries in entrees2 that are missing from entrees1.
                    for (int i = 0; i < selected2.length(); i ++){
                        JSONObject el2 = selected2.getJSONObject(i);
                        JSONObject el1 = findElement(el2, selected1);
                        if (el1 != null){
                            if (el1.getInt("quantity") != el2.getInt("quantity") || !el1.getString("notes").equals(el2.getString("notes"))
                                    || !checkequal(el1.getJSONObject("checked"), el2.getJSONObject("checked"))){
                                return false;
                            }
                        } else {
                            return false;
                        }
                    }
                } else if (selected1.length() != 0 || selected2.length() != 0){
                    // One category has entrees and the other has none.
                    return false;
                }
            } catch (JSONException ex) {
                // A category that cannot be read, such as a key missing from entrees2, is skipped
                // rather than failing the comparison, and the loop continues.
                ex.printStackTrace();
            }
        }
        return true;
    }

    // check if 2 combos of category of food are the same
    public static boolean checkComboEqual(JSONObject combos1, JSONObject combos2){
        // Combos are keyed by combo number, and each combo's "s" object is an entree map passed to
        // checkEntreeEqual. Unlike the other comparisons, one try wraps the whole method, so the
        // first JSONException stops both passes and control falls through to return true.
        try{
            Iterator combo_iter = combos1.keys();
            while (combo_iter.hasNext()){
                String combonum = (String) combo_iter.next();
                JSONObject entrees1 = combos1.getJSONObject(combonum).getJSONObject("s");
                // A combo number present in combos1 but missing or null in combos2 makes the two
                // differ straight away.
                if (!combos2.isNull(combonum))
                {
                    JSONObject entrees2 = combos2.getJSONObject(combonum).getJSONObject("s");
                    if (entrees1.length() > 0 && entrees2.length() > 0){
                        if (!checkEntreeEqual(entrees1, entrees2)){
                            return false;
                        }
                    } else if (entrees1.length() != 0 || entrees2.length() != 0){
                        return false;
                    }
                } else {
                    return false;
                }
            }
            // The reverse pass catches combo numbers that only combos2 has. Combos present in both
            // are checked a second time with the same result.
            combo_iter = combos2.keys();
            while (combo_iter.hasNext()){
                String combonum = (String) combo_iter.next();
                if (!combos1.isNull(combonum))
                {
                    JSONObject entrees1 = combos1.getJSONObject(combonum).getJSONObject("s");
                    JSONObject entrees2 = combos2.getJSONObject(combonum).getJSONObject("s");
                    if (entrees1.length() > 0 && entrees2.length() > 0){
                        if (!checkEntreeEqual(entrees1, entrees2)){
                            return false;
                        }
                    } else if (entrees1.length() != 0 || entrees2.length() != 0){
                        return false;
                    }
                } else {
                    return false;
                }
            }
        } catch (JSONException e){
            // After an exception the method returns true, even if some combos were never compared.
            e.printStackTrace();
        }
        return true;
    }

    // checks if duplicate item is in the array return true is there is else returns false
    public static boolean checkDuplicates(JSONObject item, JSONArray cart){
        // Scans the cart for an entry that matches item on "id", "notes", "checked", "entrees" and
        // "combos", in that order, so the cheap string checks come first. On the first match the
        // cart entry is updated in place by adding item's quantity, and true is returned; item
        // itself is not added anywhere. A cart entry that cannot be read is skipped.
        for (int i = 0; i < cart.length(); i ++) {
            try {
                JSONObject cart_item = cart.getJSONObject(i);
                if (         item.getString("id").equals(cart_item.getString("id"))
                        &&   item.getString("notes").equals(cart_item.getString("notes"))
                        &&   checkequal(item.getJSONObject("checked"), cart_item.getJSONObject("checked"))
                        &&   checkEntreeEqual(item.getJSONObject("entrees"), cart_item.getJSONObject("entrees"))
                        &&   checkComboEqual(item.getJSONObject("combos"), cart_item.getJSONObject("combos"))){
                    int old_quantity = cart_item.getInt("quantity");
                    // The unit price comes from the stored total divided by the old quantity.
                    // Example: total "10.00" with quantity 2 gives 5.0; adding an item of quantity
                    // 3 gives quantity 5 and total "25.00". An old quantity of 0 would give a
                    // float division by zero, not an exception.
                    float total_price = Float.parseFloat(cart_item.getString("total_price")) / old_quantity;
                    int quantity = old_quantity + item.getInt("quantity");
                    cart_item.put("quantity", Integer.toString(quantity));
                    // The quantity is written back as a string. Locale.US keeps the decimal point
                    // a dot, so Float.parseFloat can read the total back later whatever the device
                    // locale.
                    cart_item.put("total_price", String.format(Locale.US, "%.2f", (total_price * quantity)));
                    // Stops at the first match, so at most one cart entry is merged per call.
                    return true;
                }
            } catch (JSONException e){
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns a new array sorted by unit price (total_price / quantity), highest first. The input
     * array is not reordered, and entries that are not objects are dropped by asList.
     */
    public static JSONArray sortItems(JSONArray items) {
        List<JSONObject> itemList = asList(items);
        Collections.sort(itemList, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject e1, JSONObject e2) {
                try {
                    // Example: an entry with "12.00" for 3 has unit price 4.0 and sorts after one
                    // with "5.00" for 1, whose unit price is 5.0.
                    float price1 = Float.parseFloat(e1.getString("total_price"))/e1.getInt("quantity");
                    float price2 = Float.parseFloat(e2.getString("total_price"))/e2.getInt("quantity");
                    // Collections.sort is stable, so entries with equal unit prices keep their
                    // original relative order.
                    if (price1 == price2) return 0;
                    if (price1 > price2) {
                        return -1;
                    } else {
                        return 1;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached when either entry lacks a readable "total_price" or "quantity"; the
                // comparator then returns -1 whichever argument is the bad one.
                return -1;
            }
        });
        // The sorted list is copied back into a fresh JSONArray, because org.json arrays have no
        // in-place sort.
        JSONArray sortedJSONArray = new JSONArray();
        for (JSONObject jsonValues : itemList) {
            sortedJSONArray.put(jsonValues);
        }
        return sortedJSONArray;
    }

    // remove elements in indicies from the json array
    public static JSONArray removeAll(Set<Integer> indicies, JSONArray cart){
        // Indices refer to positions in the list returned by asList. That list skips entries that
        // are not objects, so the positions line up with the cart only when every entry is an
        // object. Example: indices {0, 2} on a cart of four objects keeps the entries at positions
        // 1 and 3, in order.
        List<JSONObject> itemList = asList(cart);
        ArrayList<JSONObject> newarr = new ArrayList<>();
        for (JSONObject jo : itemList){
            // indexOf returns the first position whose element equals jo, and that position is
            // what gets checked against the set.
            if (!indicies.contains(itemList.indexOf(jo))){
                newarr.add(jo);
            }
        }
        // The result is a new array; the cart passed in is left as it was, though both arrays
        // refer to the same item objects.
        JSONArray result = new JSONArray();
        for (JSONObject jo : newarr){
            result.put(jo);
        }
        return result;
    }

    // removes element at the index from cart
    public static JSONArray remove(int index, JSONArray cart){
        // The index counts only object entries, for the same reason as in removeAll. An index
        // outside the list throws IndexOutOfBoundsException, which is not caught here.
        List<JSONObject> itemList = asList(cart);
        // Because index is an int, this calls List.remove by position and not by element.
        itemList.remove(index);
        JSONArray result = new JSONArray();
        for (JSONObject jo : itemList){
            result.put(jo);
        }
        return result;
    }

    /**
     * optJSONObject gives null for a missing or non-object entry, and those are dropped, so the
     * list can be shorter than ja and its positions can shift.
     */
    public static List<JSONObject> asList(JSONArray ja) {
        final int len = ja.length();
        final ArrayList<JSONObject> result = new ArrayList<>(len);
        for (int i = 0; i < len; i++) {
            final JSONObject obj = ja.optJSONObject(i);
            if (obj != null) {
                result.add(obj);
            }
        }
        return result;
    }

    // returns a JSONObject that contains all default selections for the selections
    public static JSONObject getSelected(JSONArray options){
        // Builds the selection map that the rest of this class reads: category_id maps to {"name",
        // "s", "ns"}. "s" holds every default selection keyed by selection_id, and "ns" is always
        // left empty here. The field names written into each choice ("quantity", "part", "lne")
        // are the ones the comparison and upcharge methods read later.
        JSONObject selected_all = new JSONObject();
        for (int i = 0; i < options.length(); i ++){
            try {
                JSONObject option = options.getJSONObject(i);
                JSONObject selected = new JSONObject();
                JSONObject not_selected = new JSONObject();
                final JSONArray selections = option.getJSONArray("selections");
                for (int ii = 0; ii < selections.length(); ii++) {
                    JSONObject selection = selections.getJSONObject(ii);
                    // Only selections flagged with default 1 are put in "s"; all others are left
                    // out of the map.
                    if (selection.getInt("default") == 1) {
                        String show;
                        // A selection_id starting with "f" gets show "0" and any other gets "1".
                        // The id must not be empty, because substring(0, 1) throws on an empty
                        // string, and that exception is not a JSONException.
                        if (selection.getString("selection_id").substring(0, 1).equals("f")) {
                            show = "0";
                        } else {
                            show = "1";
                        }
                        String quantity = selection.getString("default_quantity");
                        // For a category with a positive increment, a default quantity of 0 is
                        // raised to one increment. Example: increment "0.5" with default_quantity
                        // "0" stores quantity "0.5".
                        if (Float.parseFloat(option.getString("increment")) > 0 && Float.parseFloat(quantity) == 0) {
                            quantity = option.getString("increment");
                        }
                        // part starts at "0" and lne at "n"; the upcharge methods halve the price
                        // or the units only when part is non-zero, and add extra_cost only when
                        // lne is "e".
                        JSONObject choice = new JSONObject();
                        choice.put("name", selection.getString("selection_name"));
                        choice.put("quantity", quantity);
                        choice.put("price", selection.getString("selection_price"));
                        choice.put("show", show);
                        choice.put("part", "0");
                        choice.put("lne", "n");
                        choice.put("base_price", option.getString("base_price"));

                        // Choices are keyed by selection_id, so a repeated id within one category
                        // keeps only the last default selection.
                        selected.put(selection.getString("selection_id"), choice);
                    }
                }
                final JSONObject category = new JSONObject();
                category.put("name", option.getString("category_name"));
                category.put("s", selected);
                category.put("ns", not_selected);
                // The category is written only after all of its selections parsed; if any step
                // throws, the whole category is left out and the next option is tried.
                selected_all.put(option.getString("category_id"), category);
            } catch (JSONException e){
                e.printStackTrace();
            }
        }
        return selected_all;
    }

    /**
     * Sums default_quantity over the default selections of one menu category, and only when its
     * increment is above 0; otherwise the result is 0. Example: defaults of 1 and 2 with increment
     * "1" give 3.
     */
    public static float getTotalDefault(JSONObject category) {
        float total_default = 0;
        try {
            // An increment of 0 marks an on/off category, which has no quantity allowance to
            // total.
            if (Float.parseFloat(category.getString("increment")) > 0) {
                JSONArray jaSelections = category.getJSONArray("selections");
                for (int ii = 0; ii < jaSelections.length(); ii++) {
                    JSONObject joSelection = jaSelections.getJSONObject(ii);
                    if (joSelection.getInt("default") == 1) {
                        total_default += Float.parseFloat(joSelection.getString("default_quantity"));
                    }
                }
            }
        } catch (JSONException je){
            je.printStackTrace();
        }
        return total_default;
    }

    /**
     * Sums the default quantities across every category that has a positive increment and a
     * positive group_default, giving the shared pool that getUpcharge compares a category's
     * group_default against.
     */
    public static float getTotalGroupDefault(JSONArray jaCategories) {
        float total_default = 0;
        try {
            for (int i = 0; i < jaCategories.length(); i++){
                JSONObject joCategory = jaCategories.getJSONObject(i);
                // The "null" check comes before parsing because Float.parseFloat("null") would
                // throw NumberFormatException; the && order makes the check short-circuit.
                if (Float.parseFloat(joCategory.getString("increment")) > 0
                        && !joCategory.getString("group_default").equals("null")
                        && Float.parseFloat(joCategory.getString("group_default")) > 0
                        ) {
                    // A JSONException anywhere in the loop ends the summing early, and the partial
                    // total is returned.
                    JSONArray jaSelections = joCategory.getJSONArray("selections");
                    for (int ii = 0; ii < jaSelections.length(); ii++) {
                        JSONObject joSelection = jaSelections.getJSONObject(ii);
                        if (joSelection.getInt("default") == 1) {
                            total_default += Float.parseFloat(joSelection.getString("default_quantity"));
                        }
                    }
                }
            }
        } catch (JSONException je){
            je.printStackTrace();
        }
        return total_default;
    }

    // Updates charges per line item and returns the upcharge of the item.
    // A non-zero part halves the price or the quantity for pizza categories.
    public static float getUpcharge(JSONArray jaCategories, JSONObject joSelectedValue){
        // Works on menu-shaped data: jaCategories is the menu's category array, and
        // joSelectedValue is a getSelected-style map by category_id. Every chosen selection gets
        // "free" and "charge" strings written into it, and the method returns the sum of all
        // charges. Selections are visited in menu order, so free units go first to whichever
        // selection is listed first in the menu.
        float upcharge = 0;
        // Declared outside the category loop, so group allowance used up by one category stays
        // used for the categories after it.
        float group_free = 0; // free units shared by group defaults across categories
        try {
            for (int i = 0; i < jaCategories.length(); i++) {
                JSONObject joCategory = jaCategories.getJSONObject(i);
                JSONArray jaSelections = joCategory.getJSONArray("selections");
                // Every menu category must have an entry in joSelectedValue; a missing one throws,
                // ending all remaining categories, and the upcharge summed so far is returned.
                JSONObject joSelectedCategory = joSelectedValue.getJSONObject(joCategory.getString("category_id"));
                JSONObject joSelections;
                // A non-object "s" (such as an array) is replaced with an empty object and stored
                // back, so a later read finds an object.
                if (joSelectedCategory.get("s") instanceof JSONObject)
                    joSelections = (JSONObject) joSelectedCategory.get("s");
                else {
                    joSelections = new JSONObject();
                    joSelectedCategory.put("s", joSelections);
                }

                // These three are reset for each category, unlike group_free.
                float max_default = 0;
                float total_default_quantity = 0;
                float free = 0;

                // A positive max_default lower than the summed defaults is raised to that sum, so
                // the defaults stay free. Example: max_default 2 with defaults adding up to 3
                // gives 3.
                if (!joCategory.isNull("max_default") && !joCategory.getString("max_default").equals("null")) {
                    max_default = Float.parseFloat(joCategory.getString("max_default"));
                    total_default_quantity = getTotalDefault(joCategory);
                    if (max_default > 0 && max_default < total_default_quantity) {
                        max_default = total_default_quantity;
                    }
                }

                // total_group_default starts at 0 for every category, so a category without
                // group_default never draws on the shared pool.
                float group_default = 0;
                float total_group_default = 0;

                // With group_default g and pool sum t, the allowance becomes t when 0 < g < t and
                // g otherwise. Example: g 2, t 5 gives 5; g 6, t 5 gives 6; g 0 gives 0.
                if (!joCategory.isNull("group_default") && !joCategory.getString("group_default").equals("null")){
                    group_default = Float.parseFloat(joCategory.getString("group_default"));
                    total_group_default = getTotalGroupDefault(jaCategories);
                    if (!(group_default > 0) || !(group_default < total_group_default)){
                        total_group_default = group_default;
                    }
                    // A group default takes the place of the category's own max_default, so at
                    // most one of the two free-unit blocks below applies to a selection.
                    max_default = 0;
                    free = 0;
                }

                // Collects the charged units of a pizza_tool 2 category, which is priced once
                // after the selection loop.
                float step = 0;

                // A category with nothing chosen adds nothing and gets no "free" or "charge" keys.
                if (joSelections.length() > 0){
                    for (int z = 0; z < jaSelections.length(); z++)
                    {
                        JSONObject joSelection = jaSelections.getJSONObject(z);
                        if (!joSelections.isNull(joSelection.getString("selection_id")))
                        {
                            JSONObject joChoice = joSelections.getJSONObject(joSelection.getString("selection_id"));
                            // The old "free" value is removed so that a selection which no longer
                            // gets any allowance does not keep a stale amount.
                            if (joChoice.has("free")) joChoice.remove("free");
                            float num_units = Float.parseFloat(joChoice.getString("quantity"));
                            float price_unit = Float.parseFloat(joSelection.getString("selection_price"));
                            // pizza_tool 1 halves the unit price and pizza_tool 2 halves the unit
                            // count when "part" is non-zero. Example: quantity 2 at 1.00 becomes 2
                            // units at 0.50 for tool 1, or 1 unit at 1.00 for tool 2.
                            if (joCategory.getInt("pizza_tool") == 1){
                                if (joChoice.getInt("part") != 0) {
                                    price_unit = price_unit / 2;
                                }
                            } else if (joCategory.getInt("pizza_tool") == 2) {
                                if (joChoice.getInt("part") != 0) {
                                    num_units = num_units / 2;
                                }
                            }

                            // In an on/off category every chosen selection counts as one unit,
                            // except a default selection whose id starts with "f", which counts as
                            // zero.
                            if (Float.parseFloat(joCategory.getString("increment")) == 0){
                                if (joSelection.getInt("default") == 1 && joSelection.getString("selection_id").substring(0,1).equals("f")) {
                                    num_units = 0;
                                } else {
                                    num_units = 1; // the number of units for deciding the price of each unit
                                }
                            }

                            // The category allowance is used first. Example: max_default 2, free
                            // 1, num_units 3 gives diff 1, "free" "1.00", and 2 units left to
                            // charge.
                            if (free < max_default) {
                                if (num_units <= max_default - free) {
                                    free = free + num_units;
                                    joChoice.put("free", String.format(Locale.US, "%.2f", num_units));
                                    num_units = 0;
                                } else {
                                    float diff = max_default - free;
                                    free = free + diff;
                                    joChoice.put("free", String.format(Locale.US, "%.2f", diff));
                                    num_units = num_units - diff;
                                }
                            }

                            // Same method against the shared group pool. group_free grows across
                            // categories, so categories later in the menu find less of the pool
                            // left.
                            if (group_free < total_group_default){
                                if (num_units <= total_group_default - group_free) {
                                    group_free += num_units;
                                    joChoice.put("free", String.format(Locale.US, "%.2f", num_units));
                                    num_units = 0;
                                } else {
                                    float diff = total_group_default - group_free;
                                    group_free += diff;
                                    joChoice.put("free", String.format(Locale.US, "%.2f", diff));
                                    num_units = num_units - diff;
                                }
                            }

                            // With no allowance of either kind, the default quantity itself is
                            // free. Example: quantity 3 with default_quantity 1 leaves 2 units.
                            if (max_default == 0 && total_group_default == 0){
                                num_units = num_units - Float.parseFloat(joSelection.getString("default_quantity"));
                            }

                            // Turns units into increments. Example: 2 units with increment 0.5
                            // become 4 charged steps.
                            if (Float.parseFloat(joCategory.getString("increment")) > 0) {
                                num_units = num_units / Float.parseFloat(joCategory.getString("increment"));
                            }

                            // A fixed price is charged once if any units remain, whatever the
                            // count.
                            if (joSelection.getInt("price_fixed") == 1) {
                                if (num_units > 0) {
                                    num_units = 1;
                                } else {
                                    num_units = 0;
                                }
                            }
                            // Covers quantities that fall below the default or below the
                            // allowance, so no choice can reduce the upcharge.
                            if (num_units < 0) num_units = 0;

                            // pizza tool categories only add up their units here,
                            // without cost and extra cost for the item.
                            if (joCategory.getInt("pizza_tool") == 2) {
                                // For pizza_tool 2 the per-choice "charge" is only recorded; the
                                // money is added once for the category after the loop, not per
                                // selection.
                                step = step + num_units;
                                joChoice.put("charge", String.format(Locale.US, "%.2f", num_units * price_unit));
                            } else {
                                // Extra ("lne" of "e") and on-the-side costs are added even when
                                // num_units is 0, so a free selection can still carry them.
                                float lne_cost = 0;
                                if (joChoice.getString("lne").equals("e"))
                                    lne_cost = lne_cost + Float.parseFloat(joSelection.getString("extra_cost"));

                                // calculating side price for item
                                if (joChoice.has("extra_on_side") && joChoice.getInt("extra_on_side") == 1) {
                                    lne_cost = lne_cost + Float.parseFloat(joSelection.getString("extra_on_side_cost"));
                                }
                                float selection_price = num_units * price_unit;
                                upcharge = upcharge + selection_price + lne_cost;
                                joChoice.put("charge", String.format(Locale.US, "%.2f", (selection_price + lne_cost)));
                            }
                        }
                    }

                    // if the category has pizza tool enabled,
                    // charge its units at the price of the first selection
                    if (joCategory.getInt("pizza_tool") == 2) {
                        // A total with a fractional part gets 0.5 added. Example: 2.5 becomes 3.0,
                        // and 2.25 becomes 2.75.
                        if (((int) step) < step) step = step + 0.5f;
                        // The category's units are all charged at the price of the first selection
                        // in the menu list, whichever selections were chosen.
                        upcharge = upcharge + (step * Float.parseFloat(jaSelections.getJSONObject(0).getString("selection_price")));
                    }
                }

            }
        } catch (JSONException je){
            // One exception ends all remaining categories; charges already written stay in the
            // selection map.
            je.printStackTrace();
        }
        return upcharge;
    }

    /**
     * selections here is the flat options map keyed by option id, in which each entry carries its
     * own category_id, increment, default and default_quantity. Sums default_quantity for the
     * default entries of one category that have a positive increment; it is the flat-map match of
     * getTotalDefault.
     */
    public static float updateTotalDefault(JSONObject selections, String category_id){
        float total_default = 0;
        try{
            Iterator keys = selections.keys();
            while (keys.hasNext()){
                String key = (String) keys.next();
                JSONObject option = selections.getJSONObject(key);
                // Option entries without "category_id" or "increment" throw and end the whole sum
                // early, returning what was added so far.
                if (Float.parseFloat(option.getString("increment")) > 0 && option.getInt("default") == 1 && option.getString("category_id").equals(category_id)){
                    total_default = total_default + Float.parseFloat(option.getString("default_quantity"));
                }
            }
        } catch (JSONException e){
            e.printStackTrace();
        }
        return total_default;
    }

    /**
     * Flat-map match of getTotalGroupDefault: sums default_quantity over all default options with
     * a positive increment and a positive group_default, whatever their category.
     */
    public static float updateTotalGroupDefault(JSONObject categories){
        float total_group_default = 0;
        try {
            Iterator key_iter = categories.keys();
            while (key_iter.hasNext()){
                String key = (String) key_iter.next();
                JSONObject option = categories.getJSONObject(key);
                // The "null" string test must come before parsing group_default, as
                // Float.parseFloat would otherwise throw.
                if (Float.parseFloat(option.getString("increment")) > 0
                        && option.getInt("default") == 1
                        && !option.getString("group_default").equals("null")
                        && Float.parseFloat(option.getString("group_default")) > 0
                        ){
                    total_group_default += Float.parseFloat(option.getString("default_quantity"));
                }
            }
        } catch (JSONException je){
            je.printStackTrace();
        }
        return total_group_default;
    }

    // updates upcharge for category and entree level
    // categories are all the selections and s represents the selections
    public static float updateUpcharge(JSONObject categories, JSONObject s){
        // Same allowance and charge method as getUpcharge, but over flat data: categories maps
        // option id to its settings (price, increment, max_default, group_default, pizza_tool,
        // costs), and s is a checked map keyed by category id. Chosen items are visited in the key
        // order of their "s" map, not in menu order, so that order decides which items get free
        // units first. Writes "free" and "charge" into each choice and returns the summed
        // upcharge.
        float upcharge = 0;
        try {
            Iterator key_iter = s.keys(); // category iterator
            // Shared by all categories in s, so a group pool used up by one category is not
            // available to later ones.
            float group_free = 0; // free units shared by group defaults across categories
            while (key_iter.hasNext()){
                String key = (String) key_iter.next(); // category id
                JSONObject selected_category = s.getJSONObject(key);
                JSONObject selected;
                if (selected_category.get("s") instanceof JSONObject) {
                    selected = selected_category.getJSONObject("s");
                } else {
                    selected = new JSONObject();
                    selected_category.put("s", selected);
                }
                // These are set per category but assigned inside the item loop, so a value set by
                // one item stays in force for later items in the same category until another item
                // overwrites it.
                float max_default = 0; // max default for category
                float total_default_quantity = 0; // total default quantity for items in category that are selected
                float free = 0; // keeps track of free units for each category
                float total_group_default = 0;
                float group_default = 0;
                float step = 0;
                // pc_toggle turns false once any pizza_tool 2 item is seen; pizza_category keeps
                // the last such item, whose "price" sets the rate for the category's units.
                boolean pc_toggle = true;
                JSONObject pizza_category = null;
                Iterator item_iter = selected.keys(); // item iterator
                while (item_iter.hasNext()){
                    String item_id = (String) item_iter.next();
                    // Every chosen item id must exist in categories; a missing one throws, ending
                    // all remaining work, and the upcharge summed so far is returned.
                    JSONObject category = categories.getJSONObject(item_id);

                    // The key passed on is the category id from s, so the default total covers
                    // just this category's options.
                    if (!category.isNull("max_default") && !category.getString("max_default").equals("null")) {
                        max_default = Float.parseFloat(category.getString("max_default"));
                        total_default_quantity = updateTotalDefault(categories, key);
                        if (max_default > 0 && max_default < total_default_quantity) {
                            max_default = total_default_quantity;
                        }
                    }

                    // As in getUpcharge: the allowance becomes the pool sum when 0 < group_default
                    // < sum, and group_default otherwise, and the category's max_default is
                    // dropped.
                    if (!category.isNull("group_default") && !category.getString("group_default").equals("null")){
                        group_default = Float.parseFloat(category.getString("group_default"));
                        total_group_default = updateTotalGroupDefault(categories);
                        if (!(group_default > 0) || !(group_default < total_group_default)){
                            total_group_default = group_default;
                        }
                        max_default = 0;
                        free = 0;
                    }

                    // The "free" removal below keeps a choice from holding an allowance left over
                    // from an earlier run.
                    JSONObject choice = selected.getJSONObject(item_id);
                    if (choice.has("free")) choice.remove("free");
                    float num_units = Float.parseFloat(choice.getString("quantity")); // holds the number of units that get charged. ie 2/2 zero charge, 3/2 charge 1 unit
                    // Reads "price" from the options copy, which applyrules may already have
                    // replaced.
                    float price_unit = Float.parseFloat(category.getString("price")); // the price per unit

                    // pizza_tool 1 halves the price and pizza_tool 2 halves the units when "part"
                    // is non-zero, the same as in getUpcharge.
                    if (category.getInt("pizza_tool") == 1){
                        if (choice.getInt("part") != 0) price_unit = price_unit / 2;
                    } else if (category.getInt("pizza_tool") == 2) {
                        if (choice.getInt("part") != 0) num_units = num_units / 2;
                    }

                    // In an on/off option the item counts as one unit, unless it is a default
                    // whose id starts with "f".
                    if (Float.parseFloat(category.getString("increment")) == 0){
                        if (category.getInt("default") == 1 && item_id.substring(0,1).equals("f")) {
                            num_units = 0;
                        } else {
                            num_units = 1; // the number of units for deciding the price of each unit
                        }
                    }

                    // Example: max_default 2 with free already 2 skips this block, so the whole
                    // quantity goes on to the group check and then to charging.
                    if (free < max_default){
                        if (num_units <= max_default - free) {
                            free = free + num_units;
                            choice.put("free", String.format(Locale.US, "%.2f", num_units));
                            num_units = 0;
                        }else{
                            float diff = max_default - free;
                            free = free + diff;
                            choice.put("free", String.format(Locale.US, "%.2f", diff));
                            num_units = num_units - diff;
                        }
                    }

                    // The group pool is used after the category allowance, and any "free" it
                    // writes replaces the value written just above.
                    if (group_free < total_group_default){
                        if (num_units <= total_group_default - group_free) {
                            group_free += num_units;
                            choice.put("free", String.format(Locale.US, "%.2f", num_units));
                            num_units = 0;
                        }else{
                            float diff = total_group_default - group_free;
                            group_free += diff;
                            choice.put("free", String.format(Locale.US, "%.2f", diff));
                            num_units = num_units - diff;
                        }
                    }

                    // With no allowance the default quantity is free. Example: quantity 2,
                    // default_quantity 2 leaves 0 charged units.
                    if (max_default == 0 && total_group_default == 0) {
                        num_units = num_units - Float.parseFloat(category.getString("default_quantity"));
                    }

                    // Example: 3 units with increment 1.5 become 2 charged steps.
                    if (Float.parseFloat(category.getString("increment")) > 0)
                        num_units = num_units / Float.parseFloat(category.getString("increment"));
                    // A fixed-price option costs one unit whenever anything is left to charge.
                    if (category.getInt("price_fixed") == 1){
                        if (num_units > 0)
                            num_units = 1;
                        else
                            num_units = 0;
                    }

                    if (num_units < 0) num_units = 0;


                    // if pizza tool is enabled for category, pc_toggle will be set to false
                    // will not charge cost and extra cost for item.
                    if (category.getInt("pizza_tool") == 2) {
                        // The money for pizza_tool 2 items is added once per category after the
                        // loop; only the per-choice "charge" is written here.
                        pc_toggle = false;
                        step = step + num_units;
                        pizza_category = category;
                        choice.put("charge", String.format(Locale.US, "%.2f", (num_units * price_unit)));
                    } else {
                        // checking if lne cost for item.
                        float lne_cost = 0;
                        // Extra cost and side cost are added on top of the unit charge, even when
                        // no units are charged.
                        if (choice.getString("lne").equals("e"))
                            lne_cost = lne_cost + Float.parseFloat(category.getString("extra_cost"));

                        //charging side price.
                        if (choice.has("extra_on_side") && choice.getInt("extra_on_side") == 1)
                            lne_cost = lne_cost + Float.parseFloat(category.getString("extra_on_side_cost"));

                        // Example: 2 units at 0.75 plus extra_cost 0.50 gives a charge of "2.00".
                        float selection_price = num_units * price_unit;
                        upcharge = upcharge + selection_price + lne_cost;
                        choice.put("charge", String.format(Locale.US, "%.2f", (selection_price + lne_cost)));
                    }
                }
                // if one of the category has pizza tool enabled,
                // charge the category
                if (!pc_toggle) {
                    // Rounding as in getUpcharge: 1.5 units become 2.0. The rate is the price of
                    // the last pizza_tool 2 item seen in this category.
                    if (((int) step) < step) step = step + 0.5f;
                    if (pizza_category != null)
                        upcharge = upcharge + (step * Float.parseFloat(pizza_category.getString("price")));
                }
            }
        } catch (JSONException e){
            // An exception stops all remaining categories, and the upcharge summed so far is
            // returned.
            e.printStackTrace();
        }
        return upcharge;
    }

    /**
     * Recomputes every cart entry's "total_price" from the menu map items, keyed by item id. Total
     * = base_price + item upcharge + for each entree (base + upcharge) × quantity + for each combo
     * its price plus each combo item's (base + upcharge) × quantity, all multiplied by the item
     * quantity. Example: base 5, upcharge 1, one entree at 2 × 1 and a combo priced 3 give 11, and
     * × 2 gives "22.00".
     */
    public static void updatePrice(JSONArray cart, JSONObject items){
        for (int i = 0; i < cart.length(); i ++){
            // go over each item in cart (not entree or combo item)
            try {
                JSONObject item = cart.getJSONObject(i);
                float total = 0;

                // The cart item's "id" is the key used to look up its menu definition.
                String combo_id = item.getString("id");
                // grabbing checked from current item in cart
                JSONObject item_check_obj;
                // item.get throws when "checked" is absent, so that key must exist; a non-object
                // value is replaced with an empty object that is stored on the item.
                if (item.get("checked") instanceof JSONObject)
                    item_check_obj = item.getJSONObject("checked");
                else {
                    item_check_obj = new JSONObject();
                    item.put("checked", item_check_obj);
                }

                // A cart item whose id is missing from items throws here, so its total_price is
                // left unchanged and the loop moves on.
                JSONObject jo = items.getJSONObject(combo_id);

                // grabs entrees available from the current combo
                JSONObject jo_entree_categories;
                // The empty fallback is not stored on the menu entry, so a later lookup of an
                // entree id in it throws and skips the rest of this item.
                if (jo.get("entrees") instanceof JSONObject)
                    jo_entree_categories = jo.getJSONObject("entrees");
                else {
                    jo_entree_categories = new JSONObject();
                }

                // grabs combos available from the current combo
                JSONObject jo_combo_categories;
                if (jo.get("combos") instanceof JSONObject)
                    jo_combo_categories = jo.getJSONObject("combos");
                else {
                    jo_combo_categories = new JSONObject();
                }

                // A copy per item: the rules below must not change the shared menu's options.
                JSONObject jo_options = new JSONObject(jo.getJSONObject("options").toString());

                // All three rule arrays must be present on the menu entry; a missing one throws
                // and the item keeps its old total.
                JSONArray item_rules = jo.getJSONArray("rules");
                JSONArray item_attribute_rules = jo.getJSONArray("attribute_rules");
                JSONArray item_multi_rules = jo.getJSONArray("multi_rules");

                // Rules must run before updateUpcharge, because they overwrite "default_quantity"
                // and "price" in the copied options that the upcharge reads.
                applyrules(item_rules, item_attribute_rules, item_multi_rules, jo_options, item_check_obj);

                // updates upcharge for Item
                total = total + Float.parseFloat(item.getString("base_price")) + updateUpcharge(jo_options, item_check_obj);

                // updates all the entrees that are available for item (also price for everyone)
                JSONObject entrees;
                // "entrees" must exist on the cart item, since get throws when the key is absent;
                // only a non-object value falls back to an empty map.
                if (item.get("entrees") instanceof JSONObject)
                    entrees = item.getJSONObject("entrees");
                else {
                    entrees = new JSONObject();
                }
                Iterator entree_iter = entrees.keys();
                while (entree_iter.hasNext()){
                    String category_id = (String) entree_iter.next(); // category id
                    // Each entree category holds an array "s" of chosen entrees, each priced on
                    // its own.
                    JSONArray selected_entrees = entrees.getJSONObject(category_id).getJSONArray("s");
                    for (int ii = 0; ii < selected_entrees.length(); ii ++){
                        JSONObject entree = selected_entrees.getJSONObject(ii);
                        // The entree's own menu definition is found by its "id" within the combo's
                        // entree categories.
                        JSONObject jo_categories = jo_entree_categories.getJSONObject(entree.getString("id"));

                        // grabbing checked from current item in cart
                        JSONObject entree_check_obj;
                        if (entree.get("checked") instanceof JSONObject)
                            entree_check_obj = entree.getJSONObject("checked");
                        else {
                            entree_check_obj = new JSONObject();
                            entree.put("checked", entree_check_obj);
                        }

                        JSONObject jo_entree_options = new JSONObject(jo_categories.getJSONObject("options").toString());

                        JSONArray entree_rules = jo_categories.getJSONArray("rules");
                        JSONArray entree_attribute_rules = jo_categories.getJSONArray("attribute_rules");
                        JSONArray entree_multi_rules = jo_categories.getJSONArray("multi_rules");

                        applyrules(entree_rules, entree_attribute_rules, entree_multi_rules, jo_entree_options, entree_check_obj);

                        float total_entree = Float.parseFloat(entree.getString("base_price")) + updateUpcharge(jo_entree_options, entree_check_obj);
                        // The entree's quantity is applied here and the item's quantity again at
                        // the end, so an entree of quantity 2 inside an item of quantity 3 counts
                        // six times.
                        total_entree = total_entree * entree.getInt("quantity");
                        entree.put("total_price", String.format(Locale.US, "%.2f", total_entree));
                        total = total + total_entree;
                    }
                }

                // grabs combos from item
                JSONObject item_combos;
                // "combos" must exist as a key for the same reason as "entrees".
                if (item.get("combos") instanceof JSONObject)
                    item_combos = item.getJSONObject("combos");
                else {
                    item_combos = new JSONObject();
                }

                Iterator combo_iter = item_combos.keys();
                while (combo_iter.hasNext()){

                    // number of item in category
                    String combo_num = (String) combo_iter.next();
                    // Combo numbers in the cart must match the combo numbers in the menu's combo
                    // categories.
                    JSONObject combo = item_combos.getJSONObject(combo_num);

                    // items available for this combo
                    JSONObject jo_categories = jo_combo_categories.getJSONObject(combo_num).getJSONObject("items");

                    // The combo's own price is added once per combo, not multiplied by the
                    // quantities of its items.
                    total = total + Float.parseFloat(combo.getString("price"));

                    // holds the selected items
                    JSONObject combo_selected = combo.getJSONObject("s");

                    Iterator combo_selected_iter = combo_selected.keys();
                    while (combo_selected_iter.hasNext()){
                        String category_num = (String) combo_selected_iter.next();
                        // Each category of a combo holds an array of chosen items, priced like
                        // entrees.
                        JSONArray selected = combo_selected.getJSONObject(category_num).getJSONArray("s");

                        for (int z = 0; z < selected.length(); z ++){
                            JSONObject combo_item = selected.getJSONObject(z);
                            // The combo item's menu definition is found by its "id" within that
                            // combo's "items" map.
                            JSONObject jo_combo_item = jo_categories.getJSONObject(combo_item.getString("id"));

                            // grabbing checked from current item in cart
                            JSONObject combo_item_check_obj;
                            if (combo_item.get("checked") instanceof JSONObject)
                                combo_item_check_obj = combo_item.getJSONObject("checked");
                            else {
                                combo_item_check_obj = new JSONObject();
                                combo_item.put("checked", combo_item_check_obj);
                            }

                            // A fresh copy per combo item, so rules applied for one selection do
                            // not change the next one's options.
                            JSONObject jo_combo_item_options = new JSONObject(jo_combo_item.getJSONObject("options").toString());

                            JSONArray combo_item_rules = jo_combo_item.getJSONArray("rules");
                            JSONArray combo_item_attribute_rules = jo_combo_item.getJSONArray("attribute_rules");
                            JSONArray combo_item_multi_rules = jo_combo_item.getJSONArray("multi_rules");

                            applyrules(combo_item_rules, combo_item_attribute_rules, combo_item_multi_rules, jo_combo_item_options, combo_item_check_obj);

                            //charging
                            float total_entree = Float.parseFloat(combo_item.getString("base_price")) + updateUpcharge(jo_combo_item_options, combo_item_check_obj);
                            total_entree = total_entree * combo_item.getInt("quantity");
                            combo_item.put("total_price", String.format(Locale.US, "%.2f", total_entree));
                            total = total + total_entree;
                        }
                    }
                }

                // Example: a single-unit total of 7.50 with quantity 2 gives "15.00".
                total = total * item.getInt("quantity");
                item.put("total_price", String.format(Locale.US, "%.2f", total));
            } catch (JSONException e){
                // A failing item keeps its old total_price, but "free", "charge" and entree totals
                // written before the failure stay in place.
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true only when selections holds a category attributecategory_id whose "s" map has a
     * non-null entry for attribute_id. A missing category, a missing attribute or an unreadable
     * "s" gives false.
     */
    public static boolean ifAttributeSelected(String attributecategory_id, String attribute_id, JSONObject selections){
        try{
            JSONObject selection_default, current_selected;
            // isNull is true for a missing key as well as a JSON null, so both count as not
            // selected.
            if (selections.isNull(attributecategory_id)) return false;
            else {
                selection_default = selections.getJSONObject(attributecategory_id).getJSONObject("s");
                if (!selection_default.isNull(attribute_id)) current_selected = selection_default.getJSONObject(attribute_id);
                else current_selected = null;
            }
            if (current_selected != null) {
                return true;
            } else {
                return false;
            }
        } catch (JSONException e){
            e.printStackTrace();
        }
        return false;
    }

    // Apply Rules for entree in order to adjust default quantity and price for each category
    public static void applyrules(JSONArray rules, JSONArray attribute_rules, JSONArray multi_rules, JSONObject selected_categories, JSONObject selections){
        // Apply RULES
        for (int i = 0; i < rules.length(); i++){
            // applyrules makes three passes in a fixed order: plain rules, then attribute rules,
            // then multi rules. A later pass can overwrite a "price" set by an earlier one for the
            // same target. Its changes go into selected_categories, the options map keyed by
            // fixing id, while selections is the checked map that decides which rules fire. Each
            // rule sits in its own try, so one bad rule does not stop the rest.
            try {
                JSONObject rule = rules.getJSONObject(i);
                String attributecategory_id = rule.getString("attributecategory_id");
                String attribute_id = rule.getString("attribute_id");
                String fixing_id = rule.getString("fixing_id");
                String default_quantity = rule.getString("default_quantity");
                String fixing_price = rule.getString("fixing_price");

                // The rule fires only when its trigger attribute is chosen in the checked map.
                if (ifAttributeSelected(attributecategory_id, attribute_id, selections)){
                    if (!selected_categories.isNull(fixing_id)) {
                        JSONObject current_selection = selected_categories.getJSONObject(fixing_id);
                        // A "null" string, zero or a negative value leaves the field as it was, so
                        // only positive overrides are written.
                        if (!default_quantity.equals("null") && Float.parseFloat(default_quantity) > 0)
                            current_selection.put("default_quantity", default_quantity);
                        if (!fixing_price.equals("null") && Float.parseFloat(fixing_price) > 0)
                            current_selection.put("price", fixing_price);
                    }
                }

            } catch (JSONException e){
                e.printStackTrace();
            }
        }

        // Apply Attribute rules
        for (int i = 0; i < attribute_rules.length(); i++){
            try {
                JSONObject rule = attribute_rules.getJSONObject(i);
                String from_category_id = rule.getString("fromattributecategory_id");
                String from_attribute_id = rule.getString("fromattribute_id");
                String to_attribute_id = rule.getString("toattribute_id");
                String attribute_price = rule.getString("attribute_price");

                if (ifAttributeSelected(from_category_id, from_attribute_id, selections)){
                    if (!selected_categories.isNull(to_attribute_id)) {
                        JSONObject current_selection = selected_categories.getJSONObject(to_attribute_id);
                        // Unlike the other passes, any value other than "null" is written,
                        // including "0", so an attribute rule can make an option free.
                        if (!attribute_price.equals("null")) current_selection.put("price", attribute_price);
                    }
                }
            }
            catch (JSONException e){
                e.printStackTrace();
            }

        }

        // Apply multi rules, which need all of their attributes selected
        for (int i = 0; i < multi_rules.length(); i++){
            try {
                JSONObject rule = multi_rules.getJSONObject(i);
                String fixing_cat_id = rule.getString("fixing_id");
                String default_quantity = rule.getString("default_quantity");
                String fixing_price = rule.getString("fixing_price");
                // A multi rule names several attributes, and all of them must be chosen for it to
                // fire.
                JSONArray attribute_default = rule.getJSONArray("attributes");
                // An empty "attributes" array leaves pick true, so such a rule always fires.
                boolean pick = true;
                for (int z = 0; z < attribute_default.length(); z++){
                    JSONObject attribute = attribute_default.getJSONObject(z);
                    String attribute_cat_id = attribute.getString("attributecategory_id");
                    String attribute_id = attribute.getString("attribute_id");
                    if (!ifAttributeSelected(attribute_cat_id, attribute_id, selections))
                    {
                        pick = false;
                        break;
                    }
                }
                // Same override rules as the plain pass: only positive, non-"null" values are
                // written to the fixing option.
                if (pick){
                    if (!selected_categories.isNull(fixing_cat_id)) {
                        JSONObject current_selection = selected_categories.getJSONObject(fixing_cat_id);
                        if (!default_quantity.equals("null") && Float.parseFloat(default_quantity) > 0)
                            current_selection.put("default_quantity", default_quantity);
                        if (!fixing_price.equals("null") && Float.parseFloat(fixing_price) > 0)
                            current_selection.put("price", fixing_price);
                    }
                }
            } catch (JSONException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Net price of one cart entry: total_price minus item_discount and check_discount, rounded
     * half up to cents, minus redeem_price, and never below 0. Example: 10.00 − 1.50 − 0.333 =
     * 8.167, rounded to 8.17, minus a redeem of 2.00 gives 6.17.
     */
    public static float getTotalPriceOfItem(JSONObject item) {
        try {
            float total_price = Float.parseFloat(item.getString("total_price"));
            if (item.has("item_discount"))
                total_price = total_price - Float.parseFloat(item.getString("item_discount"));
            if (item.has("check_discount"))
                total_price = total_price - Float.parseFloat(item.getString("check_discount"));
            // Rounding happens before redeem_price is taken off, so a redeemed amount is
            // subtracted as given and not rounded.
            total_price = ((float) Math.floor(total_price * 100 + 0.5)) / 100;
            // Example: a rounded 3.00 with redeem 5.00 becomes −2.00 and is clamped to 0 below.
            if (item.has("redeem_price"))
                total_price = total_price - Float.parseFloat(item.getString("redeem_price"));
            if (total_price < 0)
                total_price = 0;
            return total_price;
        } catch (JSONException e){
            e.printStackTrace();
        }
        // An entry without a readable total_price counts as 0.
        return 0;
    }

    /**
     * Adds the net price of each cart entry; an entry that is not an object is skipped.
     */
    public static float getTotalPriceOfItems(JSONArray cart) {
        float total = 0;
        for (int i = 0; i < cart.length(); i++) {
            try {
                JSONObject joItem = cart.getJSONObject(i);
                total = total + getTotalPriceOfItem(joItem);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return total;
    }

    /**
     * Adds only check_discount and item_discount; redeem_price is not counted as a discount here.
     */
    public static float getTotalDiscountsOfItems(JSONArray cart) {
        float total = 0;
        for (int i = 0; i < cart.length(); i++) {
            try {
                JSONObject joItem = cart.getJSONObject(i);
                if (joItem.has("check_discount"))
                    total = total + Float.parseFloat(joItem.getString("check_discount"));
                if (joItem.has("item_discount"))
                    total = total + Float.parseFloat(joItem.getString("item_discount"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return total;
    }

    /**
     * Each call to getTotalTaxOfItem also stores "total_tax" on that entry, so summing the cart
     * updates every entry too.
     */
    public static float getTotalTaxOfItems(JSONArray cart) {
        float total = 0;
        for (int i = 0; i < cart.length(); i++) {
            try {
                JSONObject joItem = cart.getJSONObject(i);
                total = total + getTotalTaxOfItem(joItem);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return total;
    }

    /**
     * Tax is charged on the net price from getTotalPriceOfItem, rounded to cents per tax before
     * adding. A tax applies if apply_all is on, if custom_item_toggle is on and the id is 0, or if
     * conv_fee_toggle is on and the id is 1; otherwise it applies once for every food entry
     * matching the id with "on" set to 1.
     */
    public static float getTotalTaxOfItem(JSONObject joItem) {
        float total = 0;
        try {
            float price = getTotalPriceOfItem(joItem);
            // Reads the tax list from the Parameters singleton on every pass, so the loop uses
            // whatever list that shared instance holds.
            for (int i = 0; i < Parameters.getInstance().taxes.length(); i++) {
                JSONObject joTax = Parameters.getInstance().taxes.getJSONObject(i);
                if (joTax.getInt("enabled") == 1){
                    // Example: price 8.17 at rate "8.25" gives 0.674, which rounds half up to
                    // 0.67.
                    float taxrate = (float) Math.floor((Float.parseFloat(joTax.getString("tax_rate")) / 100 * price) * 100 + 0.5) / 100;
                    // The item id is read with getInt, so an entry id stored as a non-numeric
                    // string throws and ends the loop.
                    if (joTax.getInt("apply_all") == 1 || (joTax.getInt("custom_item_toggle") == 1 && joItem.getInt("id") == 0)
                            || (joTax.getInt("conv_fee_toggle") == 1 && joItem.getInt("id") == 1)){
                        total = total + taxrate;
                    } else {
                        for (int z = 0; z < joTax.getJSONArray("foods").length(); z++) {
                            JSONObject joFood = joTax.getJSONArray("foods").getJSONObject(z);
                            if (joItem.getInt("id") == joFood.getInt("food_id")){
                                if (joFood.getInt("on") == 1){
                                    total = total + taxrate;
                                }
                            }
                        }
                    }
                }
            }
            // Stored as a number, unlike the formatted price strings elsewhere, and only when
            // every tax was read without error.
            joItem.put("total_tax", total);
        } catch (JSONException e){
            // After an exception the partial tax is returned and "total_tax" is not written.
            e.printStackTrace();
        }
        return total;
    }

    /**
     * Taxes a delivery fee with every enabled tax that has apply_all or delivery_fee_toggle set,
     * rounding each tax to cents. Example: fee 3.99 at rate "8" gives 0.3192, rounded to 0.32.
     */
    public static float getDeliveryFeeTax(float total_delivery_fee) {
        float delivery_fee_tax = 0;
        try {
            for (int i = 0; i < Parameters.getInstance().taxes.length(); i++){
                JSONObject joTax = Parameters.getInstance().taxes.getJSONObject(i);
                if (joTax.getInt("enabled") == 1){
                    // The rounding is done for every enabled tax, even one that ends up not
                    // applied.
                    float taxrate = (float) Math.floor((Float.parseFloat(joTax.getString("tax_rate")) / 100 * total_delivery_fee) * 100 + 0.5) / 100;
                    if (joTax.getInt("apply_all") == 1 || joTax.getInt("delivery_fee_toggle") == 1)
                        delivery_fee_tax += taxrate;
                }
            }
        } catch (JSONException e){
            e.printStackTrace();
        }
        return delivery_fee_tax;
    }

    /**
     * Uses the same matching as getTotalTaxOfItem, but returns the id, rate and name strings of
     * each matching tax instead of an amount. Here each tax has its own try, so a bad tax entry is
     * skipped and the remaining taxes are still checked.
     */
    public static JSONArray getTaxesOfItem(int id) {
        JSONArray taxes = new JSONArray();
        // The list is read from the Parameters singleton anew on every pass.
        for (int i = 0; i < Parameters.getInstance().taxes.length(); i++) {
            try {
                JSONObject joTax = Parameters.getInstance().taxes.getJSONObject(i);
                if (joTax.getInt("enabled") == 1){
                    // Returns one entry per matching tax. A tax is appended once for each food
                    // entry with this id and "on" set to 1.
                    if (joTax.getInt("apply_all") == 1 || (joTax.getInt("custom_item_toggle") == 1 && id == 0)
                            || (joTax.getInt("conv_fee_toggle") == 1 && id == 1)){
                        JSONObject joTax2 = new JSONObject();
                        joTax2.put("id", joTax.getString("tax_id"));
                        joTax2.put("rate", joTax.getString("tax_rate"));
                        joTax2.put("name", joTax.getString("tax_name"));
                        taxes.put(joTax2);
                    } else {
                        for (int z = 0; z < joTax.getJSONArray("foods").length(); z++) {
                            JSONObject joFood = joTax.getJSONArray("foods").getJSONObject(z);
                            if (id == joFood.getInt("food_id") && joFood.getInt("on") == 1){
                                JSONObject joTax2 = new JSONObject();
                                joTax2.put("id", joTax.getString("tax_id"));
                                joTax2.put("rate", joTax.getString("tax_rate"));
                                joTax2.put("name", joTax.getString("tax_name"));
                                taxes.put(joTax2);
                            }
                        }
                    }
                }
            } catch (JSONException e){
                e.printStackTrace();
            }
        }
        return taxes;
    }

    /**
     * Returns false when any category whose id starts with "ac" has an empty "s" map, and true
     * otherwise. A non-object "s" is replaced with an empty object and stored back, so such a
     * category counts as empty. Category ids must be at least two characters long for the
     * substring check.
     */
    public static boolean checkAttributesSelected(JSONObject categories){
        try {
            Iterator key_iter = categories.keys(); // category iterator
            while (key_iter.hasNext()) {
                String key = (String) key_iter.next(); // category id
                JSONObject selected_category = categories.getJSONObject(key);
                JSONObject selected;
                if (selected_category.get("s") instanceof JSONObject) {
                    selected = selected_category.getJSONObject("s");
                } else {
                    selected = new JSONObject();
                    selected_category.put("s", selected);
                }
                // Only "ac" categories must have a choice; other categories may be empty.
                if (key.substring(0, 2).equals("ac") && selected.length() == 0) {
                    return false;
                }
            }
        } catch (JSONException e){
            e.printStackTrace();
        }
        // Also returned after an exception, so a map that cannot be read passes the check.
        return true;
    }
}

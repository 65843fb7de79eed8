/*
 * Applies and removes order promotions on a cart held as org.json item objects, writing discounts
 * back into each item as two-decimal strings. redeemPromo and cancelRedeemPromo dispatch on the
 * promo's "type". Types 0 and 1 spread a check-level percent or amount across the items through
 * applyCheckDiscount into "check_discount". Type 2 discounts one unit of the highest-priced
 * matching item in full, and type 3 discounts one item from a second list by a percent once an
 * item from the first list is present. Matching runs through ifItemMatch, findItem and
 * findAttribute, which compare the numeric "id" and, when one is given, a selected attribute.
 */
package com.dalronex.android.lineskip.util;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless static helpers; every result is written into the JSONObjects passed in, so callers see
 * changes through their own item list.
 */
public class DiscountHelper {

    /**
     * Writes each item's share of a check discount as "check_discount", measured on its net price:
     * total_price minus item_discount, or 0 when absent. A JSONException stops the pass and leaves
     * earlier items already written. A non-numeric price string throws NumberFormatException,
     * which is not caught here.
     */
    public static void applyCheckDiscount(JSONArray discounted_items, int discount_type, float discount) {
        //Below are to calculate the per-item discount, in case of the check discount distributed averagely
        //("check_discount" in JSONObject of item)
        //discount_type: 0 == percent, 1 == amount
        //discount: the percent rate, or the total discount amount for the check

        try {
            if (discount_type == 0) {
                for (int i = 0; i < discounted_items.length(); i++) {
                    float item_discount = 0F;
                    JSONObject menuItem = discounted_items.getJSONObject(i);
                    if (menuItem.has("item_discount")) {
                        item_discount = Float.parseFloat(menuItem.getString("item_discount"));
                    }
                    // Each share is rounded half up to cents on its own, so no remainder pass is
                    // needed. For example, total 12.50, item_discount 2.50 and discount 10 give
                    // 10.00 * 10 / 100 = 1.00, stored as "1.00".
                    float check_discount = (float) Math.floor(((Float.parseFloat(menuItem.getString("total_price")) - item_discount) * discount / 100F) * 100 + 0.5) / 100F;
                    menuItem.put("check_discount", String.format(Locale.US, "%.2f", check_discount));
                }

            } else {
                // The net subtotal of the check is the denominator for each item's proportional
                // share of the amount.
                float subTotal = 0;

                for (int i = 0; i < discounted_items.length(); i++) {
                    float item_discount = 0F;
                    JSONObject menuItem = discounted_items.getJSONObject(i);
                    if (menuItem.has("item_discount")) {
                        item_discount = Float.parseFloat(menuItem.getString("item_discount"));
                    }
                    subTotal += Float.parseFloat(menuItem.getString("total_price")) - item_discount;
                }

                float check_discount_sum = 0;
                for (int i = 0; i < discounted_items.length(); i++) {
                    float item_discount = 0F;
                    JSONObject menuItem = discounted_items.getJSONObject(i);
                    if (menuItem.has("item_discount")) {
                        item_discount = Float.parseFloat(menuItem.getString("item_discount"));
                    }
                    // Each proportional share is rounded half up to cents. Three items of net
                    // 10.00 with a 10.00 discount each get 10.00 / 30.00 * 10.00 = 3.333, stored
                    // as 3.33, so the shares sum to 9.99.
                    float check_discount = (float) Math.floor((Float.parseFloat(menuItem.getString("total_price")) - item_discount) / subTotal * (discount) * 100 + 0.5) / 100F;
                    check_discount_sum += check_discount;
                    menuItem.put("check_discount", String.format(Locale.US, "%.2f", check_discount));
                }

                // This is the rounding gap in whole cents between the requested amount and the sum
                // of the rounded shares; in the example above, 1000 - 999 leaves 1 cent to give
                // out. A zero discount, as used by cancelRedeemPromo, gives no gap.
                int deltaCheckDiscount = (int) Math.floor((discount) * 100 + 0.5) - (int) Math.floor(check_discount_sum * 100 + 0.5);
                if (deltaCheckDiscount != 0) {
                    //adjust the rounding difference on the items' check discount
                    for (int i = 0; i < discounted_items.length(); i++) {
                        JSONObject menuItem = discounted_items.getJSONObject(i);
                        float check_discount = 0F;
                        if (menuItem.has("check_discount")) {
                            check_discount = Float.parseFloat(menuItem.getString("check_discount"));
                        }
                        float item_discount = 0F;
                        if (menuItem.has("item_discount")) {
                            item_discount = Float.parseFloat(menuItem.getString("item_discount"));
                        }
                        // The gap is pushed onto items in list order. An item takes it only if the
                        // result stays above zero and below its net price in cents.
                        int new_check_discount = (int) (check_discount * 100) + deltaCheckDiscount;
                        int old_check_value = (int) (check_discount * 100);

                        int checkDiscountMax = (int) (Float.parseFloat(menuItem.getString("total_price")) * 100 - item_discount * 100);

                        // The whole remaining gap fits on this item, so it is written and the pass
                        // stops; in the example the first item becomes about 3.34.
                        if (new_check_discount > 0 && new_check_discount < checkDiscountMax) {
                            check_discount = (float) new_check_discount / 100F;
                            menuItem.put("check_discount", String.format(Locale.US, "%.2f", check_discount));
                            break;
                        }
                        // A negative gap larger than this item's share zeroes the share and
                        // carries the still-unapplied negative remainder on to the next item.
                        if (new_check_discount < 0) {
                            menuItem.put("check_discount", "0.00");
                            deltaCheckDiscount = new_check_discount;
                        }
                        // A positive gap above the item's net price caps the share at that price
                        // and carries on only the part that did not fit.
                        if (new_check_discount > checkDiscountMax) {
                            check_discount = checkDiscountMax / 100F;
                            menuItem.put("check_discount", String.format(Locale.US, "%.2f", check_discount));
                            deltaCheckDiscount = deltaCheckDiscount - (checkDiscountMax - old_check_value);
                        }
                    }

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies one promo to the items and reports success. An empty promo counts as success with
     * nothing changed, and a type outside 0 to 3 also returns true without touching any item.
     */
    public static boolean redeemPromo(JSONObject promoOrder, JSONArray menuItems) {
        if (promoOrder.length() == 0)
            return true;
        try {
            int type = promoOrder.getInt("type");
            boolean bFound = true;
            switch (type) {
                // The literal text "null" in "percent" or "amount" marks an unset value, and the
                // promo fails instead of being parsed.
                case 0:
                    //Percent
                    if (!promoOrder.getString("percent").equals("null")) {
                        applyCheckDiscount(menuItems, 0, Float.parseFloat(promoOrder.getString("percent")));
                        break;
                    } else {
                        return false;
                    }
                case 1:
                    //Amount
                    if (!promoOrder.getString("amount").equals("null")) {
                        applyCheckDiscount(menuItems, 1, Float.parseFloat(promoOrder.getString("amount")));
                        break;
                    } else
                        return false;
                case 2:
                    //Free Item
                    bFound = redeemFreeItem(promoOrder.getJSONArray("food"), menuItems, false);
                    break;
                case 3:
                    //Buy One Combo
                    bFound = redeemBuyone(promoOrder.getJSONArray("food"), promoOrder.getJSONArray("food_two"), menuItems, promoOrder.getString("percent"), false);
                    break;
            }
            // Types 2 and 3 fail when no qualifying item was found.
            if (!bFound) {
                return false;
            }
        } catch (JSONException e) {
            // A missing field such as "type" or "food" reports failure, but items changed before
            // the exception keep their new values.
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Removes a promo. Types 0 and 1 rerun the spread with a zero discount so every
     * "check_discount" becomes "0.00", and types 2 and 3 look for the item they discounted. After
     * that, cancelAllItems clears the item-level discount on every item. The result is false only
     * when a type 2 or 3 lookup found no discounted item.
     */
    public static boolean cancelRedeemPromo(JSONObject promoOrder, JSONArray menuItems) {
        if (promoOrder.length() == 0)
            return true;
        boolean bFound = true;
        try {
            int type = promoOrder.getInt("type");
            switch (type) {
                case 0:
                    applyCheckDiscount(menuItems, 0, 0F);
                    break;
                case 1:
                    applyCheckDiscount(menuItems, 1, 0F);
                    break;
                case 2:
                    bFound = redeemFreeItem(promoOrder.getJSONArray("food"), menuItems, true);
                    break;
                case 3:
                    bFound = redeemBuyone(promoOrder.getJSONArray("food"), promoOrder.getJSONArray("food_two"), menuItems, promoOrder.getString("percent"), true);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This runs even after a JSONException, so item-level discounts are cleared in every case;
        // "check_discount" is not touched here.
        cancelAllItems(menuItems);
        return bFound;
    }

    /**
     * Resets the item-level discount fields on every item. Each item has its own try, so one
     * malformed entry does not stop the rest.
     */
    public static void cancelAllItems(JSONArray menuItems) {
        for (int i = 0; i < menuItems.length(); i++) {
            try {
                JSONObject item = menuItems.getJSONObject(i);
                item.put("item_discount", "0.00");
                item.put("discount_amount", "0");
                item.put("discount_type", "0");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Returns the first item whose "id" equals foodId and, unless attrId is "null", which has that
     * attribute selected. An item lacking "checked" throws inside the loop and is skipped. Returns
     * null when nothing matches.
     */
    static JSONObject findItem(JSONArray menuItems, String foodId, String attrId) {

        for (int i = 0; i < menuItems.length(); i++) {
            try {
                JSONObject item = menuItems.getJSONObject(i);
                if (item.getInt("id") == Integer.parseInt(foodId)) {
                    if (!attrId.equals("null")) {
                        JSONObject checked = item.getJSONObject("checked");
                        if (!findAttribute(attrId, checked)) {
                            continue;
                        }
                    }
                    return item;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Applies or removes a free-item promo. Of all items matching any entry in foods, the one with
     * the highest unit price gets one unit's price as its item discount.
     */
    public static boolean redeemFreeItem(JSONArray foods, JSONArray menuItems, boolean bCancel) {
        try {
            // An item matching several food entries is added once per match; the duplicates do not
            // change which item wins.
            JSONArray itemRef = new JSONArray();
            for (int i = 0; i < menuItems.length(); i++) {
                for (int j = 0; j < foods.length(); j++) {
                    JSONObject item = menuItems.getJSONObject(i);
                    JSONObject promo = foods.getJSONObject(j);
                    if (ifItemMatch(item, promo.getString("food_id"), promo.getString("attribute_id"))) {
                        itemRef.put(item);
                    }
                }
            }

            if (itemRef.length() <= 0)
                return false;
            JSONObject szItem = itemRef.getJSONObject(0);
            // Unit price is total_price divided by quantity. With 9.00 for 3 (3.00) and 4.50 for 1
            // (4.50) the second item wins, and on a tie the earlier item stays.
            for (int i = 0; i < itemRef.length(); i++) {
                JSONObject candidate = itemRef.getJSONObject(i);    //compare unit price
                if (Float.parseFloat(candidate.getString("total_price")) / candidate.getInt("quantity") > Float.parseFloat(szItem.getString("total_price")) / szItem.getInt("quantity"))
                    szItem = candidate;
            }

            if (szItem == null)
                return false;
            String itemDiscount = "0.00";
            if (!bCancel) {
                // Only one unit is free: an item of 9.00 with quantity 3 gets item_discount and
                // discount_amount "3.00".
                float unitPrice = Float.parseFloat(szItem.getString("total_price")) / szItem.getInt("quantity");
                itemDiscount = String.format(Locale.US, "%.2f", unitPrice);
                szItem.put("item_discount", itemDiscount);
                szItem.put("discount_amount", itemDiscount);
                szItem.put("discount_type", "1");
            } else {
                // Cancel picks the highest-priced item again and clears it only if it carries a
                // positive discount_amount; otherwise it reports that nothing was redeemed.
                if (Float.parseFloat(szItem.getString("discount_amount")) > 0) {
                    szItem.put("item_discount", itemDiscount);
                    szItem.put("discount_amount", "0");
                    szItem.put("discount_type", "0");
                } else {
                    return false;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
    /*
     * 	Args:
     * 	foods: the items to buy.
     * 	foods2: the items the discount can go to.
     * 	menuItems: all of items on ListView, will add promo to one of them
     * 	discount: the discount percent
     * 	bCancel: true to remove the discount instead of adding it
     * Returns:
     * 	true if a discount was added or removed, otherwise false.
     */

    public static boolean redeemBuyone(JSONArray foods, JSONArray foods2, JSONArray menuItems, String discount, boolean bCancel) {
        // An unset percent, stored as the text "null", means there is nothing to apply or remove.
        if (discount.equals("null"))
            return false;

        // When applying, a single unit that would be both the bought and the discounted item is
        // refused up front.
        if (!bCancel) {
            if (!checkItemsDuplicate(foods, foods2, menuItems))
                return false;
        }

        // The first foods entry with a bought item in the cart decides the outcome, because every
        // path after that returns. Entries with no match, or that throw a JSONException, are
        // skipped.
        for (int i = 0; i < foods.length(); i++) {
            try {
                //redeem item duplicated or one of items
                JSONObject promo = foods.getJSONObject(i);
                JSONObject boughtItem = findItem(menuItems, promo.getString("food_id"), promo.getString("attribute_id"));
                if (boughtItem == null) {
                    continue;
                }
                JSONObject szItem = null; //the cheaper item to redeem
                JSONArray itemRef = new JSONArray();
                for (int m = 0; m < menuItems.length(); m++) {
                    for (int k = 0; k < foods2.length(); k++) {
                        JSONObject item = menuItems.getJSONObject(m);
                        JSONObject freePromo = foods2.getJSONObject(k);
                        if (ifItemMatch(item, freePromo.getString("food_id"), freePromo.getString("attribute_id"))) {
                            itemRef.put(item);
                        }
                    }
                }
                // If no item from foods2 is in the cart, the method returns false, even if later
                // foods entries would also match.
                if (itemRef.length() <= 0)
                    return false;
                if (itemRef.length() == 1) {
                    szItem = itemRef.getJSONObject(0);
                } else {
                    // With several candidates, the discount goes to the second-highest unit price:
                    // the first loop starts szItem at the lowest price, and the second lets
                    // maxItem climb while szItem trails it. For unit prices 5, 8, 3 the result is
                    // the 5 item, and for 8, 5, 3 it is also 5. A candidate equal to maxItem in
                    // whole cents cannot take over szItem, so with two items at 8 the second keeps
                    // the discount.
                    JSONObject maxItem = itemRef.getJSONObject(0);
                    szItem = itemRef.getJSONObject(1);
                    for (int j = 0; j < itemRef.length(); j++) {
                        JSONObject candidate = itemRef.getJSONObject(j);
                        if (Float.parseFloat(candidate.getString("total_price")) / candidate.getInt("quantity") < Float.parseFloat(szItem.getString("total_price")) / szItem.getInt("quantity")) {
                            szItem = candidate;
                        }
                    }
                    for (int j = 0; j < itemRef.length(); j++) {
                        JSONObject candidate = itemRef.getJSONObject(j);    //compare unit price
                        float unitPrice = Float.parseFloat(candidate.getString("total_price")) / candidate.getInt("quantity");
                        float maxPrice = Float.parseFloat(maxItem.getString("total_price")) / maxItem.getInt("quantity");
                        float szPrice = Float.parseFloat(szItem.getString("total_price")) / szItem.getInt("quantity");
                        if (unitPrice > maxPrice) {
                            szItem = maxItem;
                            maxItem = candidate;
                        } else if (unitPrice > szPrice && ((int) (unitPrice * 100)) != ((int) (maxPrice * 100))) {
                            szItem = candidate;
                        }
                    }
                }

                if (szItem == null) {
                    return false;
                }

                if (!bCancel) {
                    //round to 2 decimals
                    float itemDiscount = ((float) Math.floor(Float.parseFloat(szItem.getString("total_price")) / szItem.getInt("quantity") * (Float.parseFloat(discount) / 100) * 100 + 0.5)) / 100;
                    String szDiscount = String.format(Locale.US, "%.2f", itemDiscount);
                    szItem.put("item_discount", szDiscount);
                    szItem.put("discount_amount", szDiscount);
                    szItem.put("discount_type", "1");
                    return true;
                } else {
                    // Cancel repeats the same selection, so it lands on the same item while the
                    // matching items are unchanged. It clears that item only if it carries a
                    // positive discount.
                    if (Float.parseFloat(szItem.getString("discount_amount")) > 0) {
                        szItem.put("item_discount", "0.00");
                        szItem.put("discount_amount", "0");
                        szItem.put("discount_type", "0");
                        return true;
                    } else {
                        return false;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return false;
    }

    /**
     * Reports whether checked holds attrId as a selected option with base_price 1. checked maps
     * group keys to objects whose "s" field maps option keys to option objects. The option id is
     * the key's text after its first two characters, so a key "ab17" matches attrId "17". An empty
     * checked gives false.
     */
    public static boolean findAttribute(String attrId, JSONObject checked) {
        try {
            if (checked.length() == 0)
                return false;
            Iterator<String> keys = checked.keys();
            while (keys.hasNext()) {
                String groupKey = keys.next();
                JSONObject group = checked.getJSONObject(groupKey);
                Object newAttr = group.opt("s");
                JSONObject selected = newAttr instanceof JSONObject ? (JSONObject) newAttr : new JSONObject();
                // A group without an object under "s" gets an empty one written in, so this lookup
                // can also change the item.
                if (newAttr == null || !(newAttr instanceof JSONObject)) {
                    group.put("s", selected);
                }

                if (selected.length() > 0) {
                    Iterator<String> iterator = selected.keys();
                    while (iterator.hasNext()) {
                        String key2 = iterator.next();
                        JSONObject item = selected.getJSONObject(key2);
                        // Only options flagged with base_price 1 count; other selected options are
                        // ignored even when their id matches.
                        if (item.has("base_price") && item.getInt("base_price") == 1) {
                            if (Integer.parseInt(key2.substring(2)) == Integer.parseInt(attrId))
                                return true;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // A group that is not an object ends the whole search with false, even if later groups
            // would match.
            e.printStackTrace();
            return false;
        }

        return false;
    }

    /**
     * Runs the same test as findItem on a single item: the id must match, and attrId "null" means
     * any attribute will do. A missing "checked" throws and yields false. A non-numeric foodId
     * throws NumberFormatException, which is not caught.
     */
    public static boolean ifItemMatch(JSONObject item, String foodId, String attrId) {
        try {
            if (item.getInt("id") == Integer.parseInt(foodId)) {
                if (attrId.equals("null"))
                    return true;
                JSONObject checked = item.getJSONObject("checked");
                if (findAttribute(attrId, checked))
                    return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        return false;
    }

    /**
     * Collects the indices of cart items matching the free list and the bought list. Returns false
     * only when exactly one item matches each list, it is the same item, and its quantity is 1,
     * since one unit cannot be both bought and discounted. The same item with quantity 2 passes.
     * So does a cart with no matches at all, which redeemBuyone then rejects on its own.
     */
    public static boolean checkItemsDuplicate(JSONArray buyItems, JSONArray freeItems, JSONArray menuItems) {
        JSONArray freeIndices = new JSONArray(); //freeItems items
        JSONArray buyIndices = new JSONArray(); //buyItems items

        for (int i = 0; i < menuItems.length(); i++) {
            for (int j = 0; j < freeItems.length(); j++) {
                try {
                    JSONObject item = menuItems.getJSONObject(i);
                    JSONObject promoItem = freeItems.getJSONObject(j);
                    if (ifItemMatch(item, promoItem.getString("food_id"), promoItem.getString("attribute_id"))) {
                        // An item matching two entries is recorded twice, which raises the count
                        // above one and lets the check pass.
                        freeIndices.put(i);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        for (int i = 0; i < menuItems.length(); i++) {
            for (int j = 0; j < buyItems.length(); j++) {
                try {
                    JSONObject item = menuItems.getJSONObject(i);
                    JSONObject promoItem = buyItems.getJSONObject(j);
                    if (ifItemMatch(item, promoItem.getString("food_id"), promoItem.getString("attribute_id"))) {
                        buyIndices.put(i);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        try {
            //the same single item with quantity 1 is both the bought and the free item
            if (freeIndices.length() == 1 && buyIndices.length() == 1 && freeIndices.getInt(0) == buyIndices.getInt(0) && menuItems.getJSONObject(freeIndices.getInt(0)).getInt("quantity") == 1) {
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return true;
    }
}

/*
 * Computes loyalty-reward behaviour for an order held as org.json data: which cart items a
 * customer's rewards discount, how many points an order earns, and which menu foods or options can
 * be bought with points. The menu tree comes from the shared Parameters singleton, whose groups
 * hold foods either directly under "foods" or under "categories", and every menu scan walks both
 * shapes. Food rewards are keyed as "fo_<food id>a_<attribute id>"; getKeyOfReward builds that
 * form and redeemRewards looks it up, so the two must agree. redeemRewards writes "redeem" and
 * "redeem_price" into cart items, which pointsEarned later reads, and it sets the delivery charge
 * in Parameters. Several lookups write an empty "s" object into a cart category that lacks one, so
 * they change the cart they read.
 */
package com.dalronex.android.lineskip.util;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and keep no state of their own; results depend on the arguments and on
 * what Parameters holds at call time.
 */
public class RewardsHelper {

    /**
     * Builds a one-shot animation from drawables named "lineskip40" plus a three-digit number. The
     * loop starts at 1 and steps by 10 while the number is below rewardsTotal+2, and the animation
     * then ends on frame rewardsTotal+1. For rewardsTotal 25 the frames are 1, 11, 21 and 26, each
     * shown for 10 ms. The method itself never calls start().
     */
    public static AnimationDrawable startRewardsAnimation(Context context, int rewardsTotal){
        final AnimationDrawable animation = new AnimationDrawable();
        int growth = 10;
        for (int i=1; i<rewardsTotal+2; i+=growth){
            Drawable frame = ResourcesCompat.getDrawable(context.getResources(), context.getResources().getIdentifier("lineskip40"+String.format("%03d", i), "drawable", context.getPackageName()), null);
            animation.addFrame(frame,10);
        }
        // The closing frame is added outside the loop so the animation stops on the exact total
        // even when the step of 10 skips past it. When rewardsTotal+1 is itself a step value, as
        // with rewardsTotal 10, that frame appears twice.
        animation.addFrame(ResourcesCompat.getDrawable(context.getResources(), context.getResources().getIdentifier("lineskip40"+String.format("%03d", rewardsTotal+1), "drawable", context.getPackageName()), null), 10);
        // One-shot makes it stop on the final frame instead of looping.
        animation.setOneShot(true);
        return animation;
    }

    /**
     * Returns the single drawable for i, offset by one so that getImage(c, n) shows the same
     * picture as the last frame of startRewardsAnimation(c, n); i = 0 gives number 001.
     */
    public static Drawable getImage(Context context, int i){
        return ResourcesCompat.getDrawable(context.getResources(), context.getResources().getIdentifier("lineskip40"+String.format("%03d", i+1), "drawable", context.getPackageName()), null);
    }

    /**
     * Applies a customer's rewards to the cart in place. Rewards tied to a food are matched to
     * items by key. Rewards without one form a pool of free-item count and cash credit, spent on
     * eligible items in array order, so earlier items are discounted first. Credit left after the
     * items lowers the delivery charge. A JSONException stops the work where it occurs: items
     * already handled keep their new values and the delivery charge is not updated.
     */
    public static void redeemRewards(JSONObject rewards, JSONArray items){
        int free = 0;//count of free food item
        float credit = 0;//sum of credit amount from cash reward
        try {
            for (Iterator<String> iter = rewards.keys(); iter.hasNext(); ) {
                String key = iter.next();
                JSONObject reward = rewards.getJSONObject(key);
                // Food-specific rewards are skipped here and applied per item below; a food_id
                // that reads as the text "null" counts as no food id, so that reward joins the
                // pool.
                if(reward.has("food_id") && !reward.getString("food_id").equals("null"))
                    continue;
                if(reward.getInt("free_item") == 0){//cash
                    // Cash credit is amount times quantity, e.g. amount "2.50" with quantity 2
                    // adds 5.0.
                    credit += Float.parseFloat(reward.getString("amount")) * reward.getInt("quantity");
                }else {//free_item
                    free += reward.getInt("quantity");
                }
            }
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    // Only items flagged in_redeem, or with id 0, are touched; every other item
                    // keeps whatever redeem values it already had.
                    if(item.getInt("in_redeem") == 1 || item.getInt("id")==0) {
                        // Resetting first makes a repeated call start from zero instead of
                        // stacking on earlier results.
                        item.put("redeem", "0");
                        item.put("redeem_price", "0.00");
                        float itemPrice = OrderHelper.getTotalPriceOfItem(item);
                        int qty = item.getInt("quantity");
                        int rewardQ = 0;
                        float rewardPrice = 0.0f;
                        // Per-unit price used to value partial redemptions, e.g. a total of 20.0
                        // for quantity 5 gives 4.0.
                        float unitPrice = itemPrice / item.getInt("quantity");
                        JSONObject foodReward = null;
                        // A reward keyed with an empty attribute part applies to the plain food
                        // and takes precedence over any attribute-specific reward.
                        if (rewards.has("fo_" + item.getString("id") + "a_")) {
                            foodReward = rewards.getJSONObject("fo_" + item.getString("id") + "a_");
                        }
                        // Otherwise the search takes the first selected option flagged base_price
                        // 1 whose key has a matching reward, and stops there. A category whose "s"
                        // is not an object gets an empty one written into the cart item.
                        if (foodReward == null && item.getJSONObject("checked").length() > 0) {
                            JSONObject checked = item.getJSONObject("checked");
                            Iterator<String> keys = checked.keys();
                            boolean found = false;
                            while (keys.hasNext() && !found) {
                                JSONObject category = checked.getJSONObject(keys.next());
                                Object o = category.opt("s");
                                JSONObject selected;
                                if (o instanceof JSONObject) {
                                    selected = (JSONObject) o;
                                } else {
                                    selected = new JSONObject();
                                    category.put("s", selected);
                                }
                                if (selected.length() > 0) {
                                    Iterator<String> keys2 = selected.keys();
                                    while (keys2.hasNext() && !found) {
                                        String key2 = keys2.next();
                                        JSONObject attribute = selected.getJSONObject(key2);
                                        // The selection key loses its two-character prefix so it
                                        // matches the attribute part that getKeyOfReward builds
                                        // from attribute_id.
                                        String fullKey = "fo_" + item.getString("id") + "a_" + key2.substring(2);
                                        if (attribute.has("base_price") && attribute.getInt("base_price") == 1 && rewards.has(fullKey)) {
                                            foodReward = rewards.getJSONObject(fullKey);
                                            found = true;
                                        }
                                    }
                                }
                            }
                        }

                        // The food reward's quantity is valued at unit price, e.g. quantity 1 at
                        // 4.0 gives redeem "1" and redeem_price "4.0".
                        if (foodReward != null) {
                            rewardQ = foodReward.getInt("quantity");
                            rewardPrice = rewardQ * unitPrice;
                            item.put("redeem", Integer.toString(rewardQ));
                            item.put("redeem_price", Float.toString(rewardPrice));
                        }
                        // Pooled rewards are spent only on items not marked deleted, while a food
                        // reward found above still applies to a deleted item.
                        if ((free != 0 || credit != 0) && (!item.has("deleted") || item.getInt("deleted") != 1)) {
                            if (free > 0) {
                                // Free items cover the units the food reward left. Example: qty 5,
                                // rewardQ 1 and free 6 redeem all 5 units and leave free at 2, and
                                // this item uses no credit.
                                if (qty - rewardQ <= free) {//discount all including food reward
                                    item.put("redeem", Integer.toString(qty));
                                    item.put("redeem_price", Float.toString(itemPrice));
                                    free -= (qty - rewardQ);
                                } else {
                                    // Partial cover: qty 5, rewardQ 1, free 2 and unit price 4.0
                                    // give redeem "3" and redeem_price "12.0" (2 × 4.0 + 4.0), and
                                    // the free pool is then used up.
                                    item.put("redeem", Integer.toString(free + rewardQ));
                                    float redeemPrice = free * unitPrice;
                                    item.put("redeem_price", Float.toString(redeemPrice + rewardPrice));
                                    if (credit > 0) {
                                        // Remaining credit then covers more units, counted by
                                        // rounding credit over unit price up, e.g. credit 6.0 at
                                        // 4.0 counts 2 units.
                                        int myFree = (int) Math.ceil(credit / unitPrice);
                                        // The price is read again from the item after its redeem
                                        // fields were written, and it is compared with all the
                                        // remaining credit.
                                        float currentPrice = OrderHelper.getTotalPriceOfItem(item);
                                        if (currentPrice <= credit) {//discount all including 'myFree'
                                            item.put("redeem", Integer.toString(qty));
                                            item.put("redeem_price", Float.toString(itemPrice));
                                            credit -= currentPrice;
                                        } else {
                                            // Credit smaller than the price is used up entirely;
                                            // because of the rounding up, the unit count can
                                            // include a partly paid unit.
                                            item.put("redeem", Integer.toString(free + myFree + rewardQ));
                                            item.put("redeem_price", Float.toString(free * unitPrice + credit + rewardPrice));
                                            credit = 0.0f;
                                        }
                                    }
                                    // The free pool is exhausted after a partial cover, so later
                                    // items receive only credit.
                                    free = 0;
                                }
                            } else {
                                if (credit > 0) {
                                    // Credit-only path. With item price 20.0, unit price 4.0, no
                                    // food reward and credit 25.0, the whole item is redeemed and
                                    // 5.0 stays for the next item. With credit 10.0, freeQ is
                                    // ceil(10/4) = 3, redeem_price is 10.0 and credit drops to 0.
                                    int freeQ = (int) Math.ceil(credit / unitPrice);
                                    // The part already covered by a food reward is not charged
                                    // against credit.
                                    if (itemPrice - rewardPrice <= credit) {
                                        item.put("redeem", Integer.toString(qty));
                                        item.put("redeem_price", Float.toString(itemPrice));
                                        credit -= itemPrice - rewardPrice;
                                    } else {//discount items within credit amount
                                        item.put("redeem", Integer.toString(freeQ + rewardQ));
                                        item.put("redeem_price", Float.toString(credit + rewardPrice));
                                        credit = 0.0f;
                                    }
                                }
                            }
                        }
                    }
                }
            // Leftover credit pays toward delivery, clamped at zero: a fee of 3.0 with credit 5.0
            // leaves a charge of 0, and with credit 1.0 leaves 2.0.
            float deliveryFee = Parameters.getInstance().delivery_fee - credit;
            if(deliveryFee<0) deliveryFee = 0;
            Parameters.getInstance().delivery_charge = deliveryFee;
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Counts the points an order earns under the rule in Parameters.earn_type. 0 earns nothing, 1
     * pays ratio points per unit of spend, 2 gives one point when spend exceeds min_expense, 3
     * pays ratio points per unit not redeemed, and 4 sums per-item values from the menu. Only
     * items flagged in_earn count, and any other earn_type yields 0.
     */
    public static int pointsEarned(JSONArray items){
        int points = 0;
        int ratio = Parameters.getInstance().earn_ratio;
        int quantity = 0;
        float expense = 0;
        if(Parameters.getInstance().earn_type == 0){//no rewards
            return 0;
        }
        for(int i=0; i<items.length(); i++){
            try {
                JSONObject item = items.getJSONObject(i);
                if(item.getInt("in_earn") == 1){
                    // redeemRewards stores redeem as a string, which getInt parses; an item never
                    // processed counts as 0 redeemed.
                    int redeem = item.has("redeem")?item.getInt("redeem"):0;
                    // Redeemed units are left out of the unit count, e.g. quantity 3 with redeem
                    // "1" adds 2, while spend is taken from OrderHelper as it reports it.
                    int newQuantity = item.getInt("quantity") - redeem;
                    float newExpense = OrderHelper.getTotalPriceOfItem(item);
                    expense += newExpense;
                    quantity += newQuantity;
                    if(Parameters.getInstance().earn_type == 4){
                        // Per-item points ignore quantity, so a line of three units earns the same
                        // as a line of one.
                        points += findEarnPointsForItem(item);
                    }
                }
            }catch (JSONException e){
                // A bad item is skipped and the loop goes on with the rest.
                e.printStackTrace();
            }
        }

        if(Parameters.getInstance().earn_type == 1){
            // Spend is scaled and rounded down, e.g. 12.75 at ratio 1 gives 12.
            points += (int)Math.floor(expense*ratio);
         }else if(Parameters.getInstance().earn_type == 2){
            // The comparison is strict, so spend equal to min_expense earns nothing.
            if(expense > Parameters.getInstance().min_expense){
                points += 1;
            }
        }else if(Parameters.getInstance().earn_type == 3){
            // E.g. 2 unredeemed units at ratio 3 give 6.
            points += quantity * ratio;
        }
        return points;
    }

    /**
     * Builds a reward's lookup key in the form redeemRewards reads: food 12 with attribute 7 gives
     * "fo_12a_7", and without an attribute "fo_12a_". A reward without food_id is keyed by its
     * customer_profile_reward_id as "re_" plus that id. A JSONException returns an empty string.
     */
    public static String getKeyOfReward(JSONObject reward){
        try {
            if(reward.has("food_id")){
                return "fo_" + reward.getString("food_id") + "a_" + (reward.has("attribute_id")?reward.getString("attribute_id"):"");
            }
            return "re_" + reward.getString("customer_profile_reward_id");
        }catch (JSONException e){e.printStackTrace();}
        return "";
    }

    /**
     * Lists point-redemption choices for the foods in the cart. Each cart item is matched by id
     * against every menu food. A match yields an entry when its points are positive, taken from
     * the first base-price selection chosen in the cart, or else from the food itself. Each entry
     * carries userReward unchanged, and a food found in several menu places gives one entry per
     * place. A JSONException ends the scan and returns the entries gathered so far.
     */
    public static JSONArray generateRedeemArrayForFoods(JSONArray items, String userReward){
        JSONArray rA = new JSONArray();
        try {
            for(int i=0; i<items.length(); i++){
                JSONObject food = items.getJSONObject(i);
                String foodId = food.getString("id");
                for(int m=0; m<Parameters.getInstance().menu.length(); m++){
                    JSONObject group = Parameters.getInstance().menu.getJSONObject(m);
                    String redeemN = null, redeemId = null, redeemP = "0";
                    // A group without "foods" holds categories that each hold foods; the else
                    // branch repeats the same matching for a group that holds foods directly.
                    if(!group.has("foods")){
                        JSONArray cA = group.getJSONArray("categories");
                        for(int c=0; c<cA.length(); c++){
                            JSONArray fA = cA.getJSONObject(c).getJSONArray("foods");
                            for(int f=0; f<fA.length(); f++){
                                JSONObject realFood = fA.getJSONObject(f);
                                if(realFood.getInt("food_id") == Integer.parseInt(foodId)){
                                    // The option lookup may add empty "s" objects to this cart
                                    // item's checked data.
                                    JSONObject answer = findRedeemPointsInOptions(realFood.getJSONArray("options"), food.getJSONObject("checked"));
                                    if(answer != null){
                                        redeemP = Integer.toString(answer.getInt("redeem_points"));
                                        // The stored attribute id drops the selection id's
                                        // two-character prefix, the form that findItemByReward
                                        // compares against.
                                        redeemId = answer.getString("selection_id").substring(2);
                                        redeemN = answer.getString("selection_name");
                                    }else{
                                        redeemP = Integer.toString(realFood.getInt("redeem_points"));
                                        redeemId = null;
                                        redeemN = null;
                                    }
                                    // A matched base-price selection with zero points suppresses
                                    // the entry; it does not fall back to the food's own points.
                                    if(Integer.parseInt(redeemP)>0) {
                                        JSONObject entry = new JSONObject();
                                        entry.put("food_id", food.getString("id"));
                                        entry.put("food_name", food.getString("name"));
                                        entry.put("points", redeemP);
                                        entry.put("user_reward", userReward);
                                        if(redeemId != null)
                                            entry.put("attribute_id", redeemId);
                                        if(redeemN != null)
                                            entry.put("attribute_name", redeemN);
                                        rA.put(entry);
                                    }
                                }
                            }
                        }
                    }else{
                        // Same matching as above, for a group that holds foods directly.
                        JSONArray fA = group.getJSONArray("foods");
                        for(int f=0; f<fA.length(); f++){
                            JSONObject realFood = fA.getJSONObject(f);
                            if(realFood.getInt("food_id") == Integer.parseInt(foodId)){
                                JSONObject answer = findRedeemPointsInOptions(realFood.getJSONArray("options"), food.getJSONObject("checked"));
                                if(answer != null){
                                    redeemP = Integer.toString(answer.getInt("redeem_points"));
                                    redeemId = answer.getString("selection_id").substring(2);
                                    redeemN = answer.getString("selection_name");
                                }else{
                                    redeemP = Integer.toString(realFood.getInt("redeem_points"));
                                    redeemId = null;
                                    redeemN = null;
                                }
                                if(Integer.parseInt(redeemP)>0) {
                                    JSONObject entry = new JSONObject();
                                    entry.put("food_id", food.getString("id"));
                                    entry.put("food_name", food.getString("name"));
                                    entry.put("points", redeemP);
                                    entry.put("user_reward", userReward);
                                    if(redeemId != null)
                                        entry.put("attribute_id", redeemId);
                                    if(redeemN != null)
                                        entry.put("attribute_name", redeemN);
                                    rA.put(entry);
                                }
                            }
                        }
                    }

                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
        return rA;
    }

    /**
     * Returns the menu selection that the cart marks as its base-price choice, or null. Options
     * are walked in menu order, and the first selection whose cart entry has base_price 1 wins. An
     * empty checked object returns null at once. If checked lacks an option's category, the lookup
     * throws, which is caught and ends the search with null even when a later option would match.
     */
    public static JSONObject findRedeemPointsInOptions(JSONArray options, JSONObject checked){
        JSONObject result = null;
        try{
            if(checked.length() == 0)
                return null;
            for(int j=0; j<options.length(); j++){
                JSONObject option = options.getJSONObject(j);
                JSONArray selections = option.getJSONArray("selections");
                JSONObject categoryC = checked.getJSONObject(option.getString("category_id"));
                Object o = categoryC.opt("s");
                JSONObject selected;
                if(o instanceof JSONObject){
                    selected = (JSONObject)o;
                }else {
                    selected = new JSONObject();
                    // The empty object is written back so that later readers of this category find
                    // an object under "s".
                    categoryC.put("s", selected);
                }
                if(selected.length()>0){
                    for(int k=0; k<selections.length(); k++){
                        JSONObject selection = selections.getJSONObject(k);
                        if(!selected.has(selection.getString("selection_id")))
                            continue;
                        JSONObject selectionC = selected.getJSONObject(selection.getString("selection_id"));
                        if(selectionC.has("base_price") && selectionC.getInt("base_price") == 1) {
                            // The menu-side selection is returned, so callers read redeem_points
                            // and names from the menu rather than from the cart.
                            result = selection;
                            return result;
                        }
                    }
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Finds the cart item a food reward applies to. The first item whose id equals food_id is
     * returned at once if the reward has no attribute_id or the item has no options. Otherwise the
     * item needs a selected option whose id, minus its prefix, equals attribute_id, and items that
     * fail this are passed over. Returns null when nothing matches or a JSONException occurs, such
     * as for a reward without food_id.
     */
    public static JSONObject findItemByReward(JSONObject reward, JSONArray items){
        JSONObject o = null;
        try{
            for(int i=0; i<items.length(); i++){
                JSONObject item = items.getJSONObject(i);
                if(item.getInt("id") == reward.getInt("food_id")){
                    if(!reward.has("attribute_id") || item.getJSONObject("checked").length() == 0){
                        return item;
                    }
                    JSONObject checked = item.getJSONObject("checked");
                    Iterator<String> keys = checked.keys();
                    while (keys.hasNext()){
                        JSONObject category = checked.getJSONObject(keys.next());
                        Object obj = category.opt("s");
                        JSONObject selected;
                        if (obj instanceof JSONObject) {
                            selected = (JSONObject) obj;
                        } else {
                            selected = new JSONObject();
                            category.put("s", selected);
                        }
                        // Selection keys carry a two-character prefix that attribute_id lacks.
                        for (Iterator<String> ids = selected.keys(); ids.hasNext(); ) {
                            if (ids.next().substring(2).equals(reward.getString("attribute_id")))
                                return item;
                        }
                    }
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
        return o;
    }

    /**
     * Reads one cart item's award points from the first menu food with the same id: a selected
     * option's award_points when positive, or else the food's own award_points. Returns 0 when no
     * menu food matches or a JSONException occurs.
     */
    public static int findEarnPointsForItem(JSONObject item){
        int points = 0;
        try {
            String foodId = item.getString("id");
            for(int m=0; m<Parameters.getInstance().menu.length(); m++){
                JSONObject group = Parameters.getInstance().menu.getJSONObject(m);
                if(!group.has("foods")){
                    JSONArray cA = group.getJSONArray("categories");
                    for(int c=0; c<cA.length(); c++){
                        JSONArray fA = cA.getJSONObject(c).getJSONArray("foods");
                        for(int f=0; f<fA.length(); f++){
                            JSONObject realFood = fA.getJSONObject(f);
                            if(realFood.getInt("food_id") == Integer.parseInt(foodId)){
                                points = findEarnPointsInOptions(realFood.getJSONArray("options"), item.getJSONObject("checked"));
                                // An option worth 0 falls back to the food value, so an option
                                // never brings the item's points down to zero.
                                if(points > 0)
                                    return points;
                                return realFood.getInt("award_points");
                            }
                        }
                    }
                }else{
                    JSONArray fA = group.getJSONArray("foods");
                    for(int f=0; f<fA.length(); f++){
                        JSONObject realFood = fA.getJSONObject(f);
                        if(realFood.getInt("food_id") == Integer.parseInt(foodId)){
                            points = findEarnPointsInOptions(realFood.getJSONArray("options"), item.getJSONObject("checked"));
                            if(points > 0)
                                return points;
                            return realFood.getInt("award_points");
                        }
                    }
                }

            }
        }catch (JSONException e){
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns the award_points of the first selection the cart has selected, walking options and
     * selections in menu order, or else 0. Unlike the redeem lookup, base_price is not checked:
     * any selection present in the category's "s" and not JSON null counts. A category missing
     * from checked throws and ends the search with 0; with an empty checked object this happens on
     * the first option.
     */
    public static int findEarnPointsInOptions(JSONArray options, JSONObject checked){
        try{
            for(int j=0; j<options.length(); j++){
                JSONObject option = options.getJSONObject(j);
                JSONArray selections = option.getJSONArray("selections");
                JSONObject categoryC = checked.getJSONObject(option.getString("category_id"));
                Object o = categoryC.opt("s");
                JSONObject selected;
                if(o instanceof JSONObject){
                    selected = (JSONObject)o;
                }else {
                    selected = new JSONObject();
                    categoryC.put("s", selected);
                }
                if(selected.length()>0){
                    for(int k=0; k<selections.length(); k++){
                        JSONObject selection = selections.getJSONObject(k);
                        // isNull is true for an absent key as well as for one holding JSON null,
                        // so both are skipped.
                        if(selected.isNull(selection.getString("selection_id")))
                            continue;
                        return selection.getInt("award_points");
                    }
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Collects every menu food and option that can be bought with points, sorted by ascending
     * points. For each food, its selections with positive points are appended first, then the food
     * itself if its own redeem_points is positive. Points are stored as strings, and the
     * comparator parses them back. A JSONException during the scan returns the partial list
     * unsorted.
     */
    public static JSONArray getWholeRedeemList(){
        JSONArray rA = new JSONArray();
        try {
            for(int m=0; m<Parameters.getInstance().menu.length(); m++){
                JSONObject group = Parameters.getInstance().menu.getJSONObject(m);
                if(!group.has("foods")){
                    JSONArray cA = group.getJSONArray("categories");
                    for(int c=0; c<cA.length(); c++){
                        JSONArray fA = cA.getJSONObject(c).getJSONArray("foods");
                        for(int f=0; f<fA.length(); f++){
                            JSONObject realFood = fA.getJSONObject(f);
                            getRedeemListForOptions(realFood.getJSONArray("options"), realFood.getString("food_name"), realFood.getString("food_id"), rA);
                            if(realFood.getInt("redeem_points")>0) {
                                JSONObject entry = new JSONObject();
                                entry.put("food_id", realFood.getString("food_id"));
                                entry.put("food_name", realFood.getString("food_name"));
                                entry.put("points", realFood.getString("redeem_points"));
                                rA.put(entry);
                            }
                        }
                    }
                }else{
                    JSONArray fA = group.getJSONArray("foods");
                    for(int f=0; f<fA.length(); f++){
                        JSONObject realFood = fA.getJSONObject(f);
                        getRedeemListForOptions(realFood.getJSONArray("options"), realFood.getString("food_name"), realFood.getString("food_id"), rA);
                        if(realFood.getInt("redeem_points")>0) {
                            JSONObject entry = new JSONObject();
                            entry.put("food_id", realFood.getString("food_id"));
                            entry.put("food_name", realFood.getString("food_name"));
                            entry.put("points", realFood.getString("redeem_points"));
                            rA.put(entry);
                        }
                    }
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
            return rA;
        }
        List<JSONObject> list = OrderHelper.asList(rA);
        // Collections.sort is stable, so entries with equal points keep their menu order.
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                float valA;
                float valB;
                try {
                    valA = a.getInt("points");
                    valB = b.getInt("points");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return -1;
                }
                return Float.compare(valA, valB);
            }
        });

        // The sorted list is copied into a new array; rA itself stays in menu order.
        JSONArray holder = new JSONArray();
        for (JSONObject object : list) {
            holder.put(object);
        }
        return holder;
    }

    /**
     * Appends to the caller's rA one entry per option selection with positive redeem_points,
     * naming the food and the selection, with the selection id stripped of its first two
     * characters. Entries added before a JSONException stay in rA.
     */
    public static void getRedeemListForOptions(JSONArray options, String foodName, String foodId, JSONArray rA){
        try {
            for (int j = 0; j < options.length(); j++) {
                JSONObject option = options.getJSONObject(j);
                JSONArray selections = option.getJSONArray("selections");
                for (int k = 0; k < selections.length(); k++) {
                    JSONObject selection = selections.getJSONObject(k);
                    if(selection.getInt("redeem_points")>0){
                        JSONObject entry = new JSONObject();
                        entry.put("food_id", foodId);
                        entry.put("food_name", foodName);
                        entry.put("attribute_id", selection.getString("selection_id").substring(2));
                        entry.put("attribute_name", selection.getString("selection_name"));
                        entry.put("points", selection.getString("redeem_points"));
                        rA.put(entry);
                    }
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the cheapest redeemable entry that costs strictly more than points, or null when
     * none does. With entries at 50, 100 and 150 and points 100, it returns the 150 entry. The
     * whole list is rebuilt from the menu on every call.
     */
    public static JSONObject getNextReward(int points){
        JSONArray rewardList = getWholeRedeemList();
        try {
            for(int i=0; i<rewardList.length(); i++){
                JSONObject reward = rewardList.getJSONObject(i);
                if(reward.getInt("points") > points)
                    return reward;
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
        return null;
    }
}

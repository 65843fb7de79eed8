/*
 * Checks a saved favourite order, held as a JSON array of cart items, against the store menu in
 * Parameters.offered, and when every part is still offered it puts the order in the store's cart
 * and opens the cart screen. getOffered flattens a raw menu into lookup maps keyed by food,
 * selection and combo ids. checkOfferd walks each item, its entree choices and its combo choices
 * against those maps, copies current prices onto them and calls checkOptionsOffered for option
 * selections, gathering every missing name in one notOffered object. addFavToCart depends on
 * Parameters.offered being in the shape getOffered builds, since checkOfferd reads it and rejects
 * an empty one.
 */
package com.dalronex.android.lineskip.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.dalronex.android.lineskip.CartActivity;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavOrderHelper {
	/**
	 * Used to build the AlertDialogs and to start CartActivity.
	 */
	private Context context;
	
	public FavOrderHelper(Context context) {
		this.context = context;
	}
	/**
	 * Returns false if any selected option in any group of checked is missing from compareJObj,
	 * the offered options keyed by selection id, and records each missing selection's name in
	 * notOffered. A group whose "s" is not an object gets an empty one written into checked, so it
	 * passes. A group that throws JSONException, such as one with no "s", is skipped with its
	 * trace printed and leaves the result unchanged.
	 */
	public boolean checkOptionsOffered(JSONObject checked, JSONObject compareJObj, JSONObject notOffered) {
		boolean valid = true;
		for (Iterator<String> optIt = checked.keys(); optIt.hasNext();) {
			try {
				JSONObject optGrp = checked.getJSONObject(optIt.next());
				JSONObject selected;
				if(optGrp.get("s") instanceof JSONObject){
					selected = optGrp.getJSONObject("s");
				}else{
					selected = new JSONObject();
					optGrp.put("s", selected);
				}
				for (Iterator<String> selectedIt = selected.keys(); selectedIt.hasNext();) {
					String key = selectedIt.next();
					// isNull is true both for an absent key and for a JSON null, so either counts
					// as not offered.
					if(compareJObj.isNull(key)){
						valid = false;
						// Names are keys, so two missing selections with the same name show only
						// once in the dialog.
						notOffered.put(selected.getJSONObject(key).getString("name"), "1");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return valid;
	}
	public void showNotOffered(JSONObject notOffered){
		Iterator<String> it = notOffered.keys();
		String items = "";
		while(it.hasNext()){
			String name = it.next();
			// Names are joined with " ," in the order keys() yields them: {"Fries":"1","Soda":"1"}
			// gives "Fries ,Soda".
			if(items.length() > 0){
				items += " ,";
			}
			items += name;
		}
		// Exactly one name takes "is". Any other count, zero included, takes "are", so an order
		// that failed only through a JSONException shows the plural message with no names.
		if(notOffered.length() == 1){
			AlertDialog.Builder bldr = new AlertDialog.Builder(context);
			bldr.setTitle("Food Not Offered");
			bldr.setMessage("Sorry, we can not place your order, as " +items+" is not offered in this store");
			bldr.setNegativeButton("Ok", new DialogInterface.OnClickListener()
			{

				// The button only dismisses the dialog.
				public void onClick( DialogInterface dialog, int which ) {
				}
			});
			bldr.show();
		}else{
			AlertDialog.Builder bldr = new AlertDialog.Builder(context);
			bldr.setTitle("Food Not Offered");
			bldr.setMessage("Sorry, we can not place your order, as " +items+" are not offered in this store");
			bldr.setNegativeButton("Ok", new DialogInterface.OnClickListener()
			{

				public void onClick( DialogInterface dialog, int which ) {
				}
			});
			bldr.show();
		}
	}
	/**
	 * Changes items in place: id "1" rows are removed, base_price, in_earn, in_redeem, choice
	 * base_price and combo price are copied from the menu, and missing "checked", "entrees" and
	 * "combos" objects are added. Parameters.offered may also gain empty options, entrees or
	 * combos objects. On failure it shows showNotOffered itself.
	 */
	public boolean checkOfferd(JSONArray items) {//return true if every item is still available
		JSONObject notOffered = new JSONObject();
		// An empty menu fails before any item is read, with its own dialog and no list of names.
		if(Parameters.getInstance().offered.length() == 0){//no thing offered
			AlertDialog.Builder bldr = new AlertDialog.Builder(context);
			bldr.setTitle("Menu");
			bldr.setMessage("This restaurant has not set up a menu yet, please try another");
			bldr.setNegativeButton("Ok", new DialogInterface.OnClickListener()
			{

				public void onClick( DialogInterface dialog, int which ) {
				}
			});
			bldr.show();
			return false;
		}
		boolean valid = true;
		for(int i = 0; i < items.length(); i++){
			// A JSONException skips the rest of this item and marks it invalid.
			try {
				JSONObject item = items.getJSONObject(i);
				String id = item.getString("id");
				// The convenience-charge row (id 1) is no food: the cart adds its own.
				if(id.equals("1")){
					// Decrementing i makes the next pass read the item that slid into this index.
					items.remove(i--);
					continue;
				}
				JSONObject checked;
				// get throws when "checked" is absent, so such an item goes to the catch and
				// fails; a value that is not an object is replaced by an empty one.
				if(item.get("checked") instanceof JSONObject){
					checked = item.getJSONObject("checked");
				}else{
					checked = new JSONObject();
					item.put("checked", checked);
				}
				// An id missing from the menu goes to the else branch, which fails the order under
				// the item's own name.
				if(!Parameters.getInstance().offered.isNull(id)){
					JSONObject offerdItem = Parameters.getInstance().offered.getJSONObject(id);
					item.put("in_earn", offerdItem.getInt("in_earn"));
					item.put("in_redeem", offerdItem.getInt("in_redeem"));
					item.put("base_price", offerdItem.getString("price"));
					JSONObject options;
					if(offerdItem.get("options") instanceof JSONObject){
						options = offerdItem.getJSONObject("options");
					}else{
						options = new JSONObject();
						offerdItem.put("options", options);
					}
					// The check always runs, even once valid is false, so notOffered collects
					// every missing name and not just the first; valid ends as the AND of all
					// results.
					boolean compare = checkOptionsOffered(checked, options, notOffered);
					if(compare && valid){
						valid = true;
					}else{
						valid = false;
					}
					JSONObject checkedBranch;
					JSONObject offerdBranch;
					if(item.get("entrees") instanceof JSONObject){
						checkedBranch = item.getJSONObject("entrees");
					}else{
						checkedBranch = new JSONObject();
						item.put("entrees", checkedBranch);
					}
					if(offerdItem.get("entrees") instanceof JSONObject){
						offerdBranch = offerdItem.getJSONObject("entrees");
					}else{
						offerdBranch = new JSONObject();
						offerdItem.put("entrees", offerdBranch);
					}
					for(Iterator<String> entIt = checkedBranch.keys(); entIt.hasNext();){
						JSONObject checkedGroup = checkedBranch.getJSONObject(entIt.next());
						// Each entree group keeps its chosen entrees in an "s" array. Each one is
						// looked up by id in the food's single flattened entree map, so it counts
						// as offered if it appears in any of the food's entree groups.
						for(int j = 0; j < checkedGroup.getJSONArray("s").length(); j++){
							JSONObject choice = checkedGroup.getJSONArray("s").getJSONObject(j);
							JSONObject offerdChoice = null;
							if(offerdBranch.length() > 0 && 
									!offerdBranch.isNull(choice.getString("id"))){
								offerdChoice = offerdBranch.getJSONObject(choice.getString("id"));
							}
							if(offerdChoice != null){
								choice.put("base_price", offerdChoice.getString("upcharge"));
								JSONObject choiceChecked;
								if(choice.get("checked") instanceof JSONObject){
									choiceChecked = choice.getJSONObject("checked");
								}else{
									choiceChecked = new JSONObject();
									choice.put("checked", choiceChecked);
								}
								JSONObject choiceOptions;
								if(offerdChoice.get("options") instanceof JSONObject){
									choiceOptions = offerdChoice.getJSONObject("options");
								}else{
									choiceOptions = new JSONObject();
									offerdChoice.put("options", choiceOptions);
								}
								if(checkOptionsOffered(choiceChecked, choiceOptions, notOffered)&& valid){
									valid = true;
								}else{
									valid = false;
								}
							}else{
								// An entree absent from the menu fails under the entree's own
								// name, and its options are not checked.
								valid = false;
								notOffered.put(choice.getString("name"), "1");
							}
						}
					}
					JSONObject checkedGroups;
					JSONObject offeredGroups;
					if(item.get("combos") instanceof JSONObject){
						checkedGroups = item.getJSONObject("combos");
					}else{
						checkedGroups = new JSONObject();
						item.put("combos", checkedGroups);
					}
					if(offerdItem.get("combos") instanceof JSONObject){
						offeredGroups = offerdItem.getJSONObject("combos");
					}else{
						offeredGroups = new JSONObject();
						offerdItem.put("combos", offeredGroups);
					}
					// Combo groups match by combo id. A group the menu lacks fails under the
					// group's name. Otherwise the group's price is refreshed from upcharge_amount,
					// and each chosen item in each selected sub's "s" array is matched by id
					// against the group's merged items.
					for(Iterator<String> comboIt = checkedGroups.keys(); comboIt.hasNext();){
						String key = comboIt.next();
						JSONObject comboGroup = checkedGroups.getJSONObject(key);
						if((offeredGroups.length() == 0 && checkedGroups.length() > 0)
								|| offeredGroups.isNull(key)){
							valid = false;
							notOffered.put(comboGroup.getString("name"), "1");
						}else{
							JSONObject comboSelected = comboGroup.getJSONObject("s");
							JSONObject offeredGroup = offeredGroups.getJSONObject(key);
							JSONObject offerdItems = offeredGroup.getJSONObject("items");
							comboGroup.put("price", offeredGroup.getString("upcharge_amount"));
							for(Iterator<String> comboSelectedIt = comboSelected.keys(); comboSelectedIt.hasNext();){
								JSONArray choices = comboSelected.getJSONObject(comboSelectedIt.next()).getJSONArray("s");
								for(int j = 0; j < choices.length();j++){
									JSONObject choice = choices.getJSONObject(j);
									JSONObject offerdChoice = null;
									if(offerdItems.length() > 0 &&
											!offerdItems.isNull(choice.getString("id"))){
										offerdChoice = offerdItems.getJSONObject(choice.getString("id"));
									}
									if(offerdChoice != null){
										choice.put("base_price", offerdChoice.getString("upcharge"));
										JSONObject choiceChecked;
										if(choice.get("checked") instanceof JSONObject){
											choiceChecked = choice.getJSONObject("checked");
										}else{
											choiceChecked = new JSONObject();
											choice.put("checked", choiceChecked);
										}
										JSONObject choiceOptions;
										if(offerdChoice.get("options") instanceof JSONObject){
											choiceOptions = offerdChoice.getJSONObject("options");
										}else{
											choiceOptions = new JSONObject();
											offerdChoice.put("options", choiceOptions);
										}
										if(checkOptionsOffered(choiceChecked, choiceOptions, notOffered)&& valid){
											valid = true;
										}else{
											valid = false;
										}
									}else{
										valid = false;
										notOffered.put(choice.getString("name"), "1");
									}								
								}
							}
						}
					}
				}else{
					valid = false;
					notOffered.put(item.getString("name"), "1");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				valid = false;
			}
		}
		if(valid){
			// Prices are recomputed only for a fully valid order, after the id "1" rows are gone.
			OrderHelper.updatePrice(items, Parameters.getInstance().offered);
		}else{
			showNotOffered(notOffered);
		}
		return valid;
	}
	/**
	 * The offered menu in the form checkOfferd and OrderHelper.updatePrice read: each food by
	 * food_id with its price, reward flags, options, rules, entree items by food_id and combos by
	 * combo_id with their items by food_id.
	 */
	public static JSONObject getOffered(JSONArray menu) throws JSONException {
		JSONObject offered = new JSONObject();
		for(int i = 0; i < menu.length(); i++){
			JSONObject group = menu.getJSONObject(i);
			// A menu entry with no "categories" is read as a single holder of foods, so nested and
			// flat menus produce the same maps.
			JSONArray holders = group.isNull("categories") ? new JSONArray().put(group) : group.getJSONArray("categories");
			for(int j = 0; j < holders.length(); j++){
				JSONArray foods = holders.getJSONObject(j).getJSONArray("foods");
				for(int k = 0; k < foods.length(); k++){
					JSONObject food = foods.getJSONObject(k);
					JSONObject entrees = new JSONObject();
					JSONObject combos = new JSONObject();
					JSONArray groups = food.getJSONArray("entrees");
					// Entree items from all of a food's entree groups go into one map by food_id,
					// so a food_id repeated across groups keeps its last entry.
					for(int g = 0; g < groups.length(); g++){
						JSONArray choices = groups.getJSONObject(g).getJSONArray("items");
						for(int c = 0; c < choices.length(); c++)
							entrees.put(choices.getJSONObject(c).getString("food_id"), getOfferedItem(choices.getJSONObject(c)));
					}
					groups = food.getJSONArray("combos");
					for(int g = 0; g < groups.length(); g++){
						JSONObject choices = new JSONObject();
						JSONArray subs = groups.getJSONObject(g).getJSONArray("subs");
						// Items of all subs of one combo are merged the same way into a single
						// items map by food_id.
						for(int s = 0; s < subs.length(); s++){
							JSONArray subItems = subs.getJSONObject(s).getJSONArray("items");
							for(int c = 0; c < subItems.length(); c++)
								choices.put(subItems.getJSONObject(c).getString("food_id"), getOfferedItem(subItems.getJSONObject(c)));
						}
						combos.put(groups.getJSONObject(g).getString("combo_id"), new JSONObject().put("items", choices)
								.put("upcharge_amount", groups.getJSONObject(g).getString("upcharge_amount")));
					}
					// A food_id listed twice, for example in two categories, keeps its last entry.
					// Any missing field throws and aborts the whole build.
					offered.put(food.getString("food_id"), getOfferedItem(food).put("price", food.getString("food_price"))
							.put("in_earn", food.getInt("in_earn")).put("in_redeem", food.getInt("in_redeem"))
							.put("entrees", entrees).put("combos", combos));
				}
			}
		}
		return offered;
	}
	/**
	 * A food, entree item or combo item: its upcharge, rules and options by selection_id, each
	 * selection with what its category sets for it.
	 */
	private static JSONObject getOfferedItem(JSONObject food) throws JSONException {
		JSONObject options = new JSONObject();
		JSONArray categories = food.getJSONArray("options");
		for(int i = 0; i < categories.length(); i++){
			JSONObject category = categories.getJSONObject(i);
			JSONArray selections = category.getJSONArray("selections");
			for(int j = 0; j < selections.length(); j++){
				JSONObject selection = selections.getJSONObject(j);
				// Each option carries its category_id and the category-level settings copied
				// below, alongside its own selection values.
				JSONObject option = new JSONObject().put("category_id", category.getString("category_id"))
						.put("price", selection.getString("selection_price"));
				for(String key : new String[] {"increment", "max_default", "group_default", "pizza_tool"})
					option.put(key, category.get(key));
				for(String key : new String[] {"default", "default_quantity", "price_fixed", "extra_cost", "extra_on_side_cost"})
					option.put(key, selection.get(key));
				options.put(selection.getString("selection_id"), option);
			}
		}
		// optString lets an item without an upcharge through, while options, rules,
		// attribute_rules and multi_rules must all be present, or JSONException aborts getOffered.
		return new JSONObject().put("upcharge", food.optString("upcharge")).put("options", options).put("rules", food.getJSONArray("rules"))
				.put("attribute_rules", food.getJSONArray("attribute_rules")).put("multi_rules", food.getJSONArray("multi_rules"));
	}
	/**
	 * When checkOfferd fails, only its dialog shows. Otherwise the items are already priced and
	 * have no id "1" rows; they get taxes by id, are merged into the cart for Parameters.store_id,
	 * and the cart screen opens.
	 */
	public void addFavToCart(JSONArray items, JSONObject fav_order){
		if(checkOfferd(items)){
			try {
				for(int i = 0; i < items.length(); i++){
					JSONObject item = items.getJSONObject(i);
					item.put("taxes", OrderHelper.getTaxesOfItem(item.getInt("id")));
				}
				// With an existing cart, items are appended to that same array only where
				// OrderHelper.checkDuplicates returns false, and the sorted result replaces the
				// stored array.
				if(!Parameters.getInstance().cartItems.isNull(Integer.toString(Parameters.getInstance().store_id))){
					JSONArray cart = Parameters.getInstance().cartItems.getJSONArray(Integer.toString(Parameters.getInstance().store_id));
					for(int i = 0; i < items.length(); i++){
						JSONObject item = items.getJSONObject(i);
						if(!OrderHelper.checkDuplicates(item, cart)){
							cart.put(item);
						}
					}
					Parameters.getInstance().cartItems.put(Integer.toString(Parameters.getInstance().store_id),
							OrderHelper.sortItems(cart));
				}else{
					Parameters.getInstance().cartItems.put(Integer.toString(Parameters.getInstance().store_id),
							OrderHelper.sortItems(items));
				}
				// The favourite order is kept per store id, and the fromFavOrder extra marks the
				// cart screen as opened from a favourite order.
				Parameters.getInstance().shopFavOrder.put(Integer.toString(Parameters.getInstance().store_id), fav_order);
				Intent cart = new Intent(context, CartActivity.class);
				cart.putExtra("fromFavOrder", 1);
				context.startActivity(cart);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}

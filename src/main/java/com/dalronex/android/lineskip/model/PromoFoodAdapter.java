/*
 * Shows the items of one promotion JSON object as an expandable list. Group 0 lists the "food"
 * array and any later group lists "food_two"; getGroupCount gives two groups only for type 3 and
 * one otherwise. For type 3 the headers read "Purchase Item" then "Discount Item"; other types
 * show a single "Discount Item" group. Each child row shows the item's attribute name followed
 * directly by its food name.
 */
package com.dalronex.android.lineskip.model;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.dalronex.android.lineskip.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromoFoodAdapter extends BaseExpandableListAdapter {
	private Context _context;
	private JSONObject _promo;

	public PromoFoodAdapter(Context context, JSONObject promo) {
		this._context = context;
		this._promo = promo;
	}

	@Override
	public Object getChild(final int groupPosition, final int childPosition) {
		try {
			if (groupPosition == 0) {
				return _promo.getJSONArray("food").getJSONObject(childPosition);
			} else {
				// Only reached for type 3 promos, since other types report a single group.
				return _promo.getJSONArray("food_two").getJSONObject(childPosition);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
							 boolean isLastChild, View convertView, ViewGroup parent) {
		JSONObject item = (JSONObject) getChild(groupPosition, childPosition);
		String name = "";
		String attr = "";
		try {
			name = item.getString("food_name");
			// A JSON null comes back from getString as the text "null", so it is compared as a
			// string and leaves attr empty.
			if (!item.getString("attribute_name").equals("null")) {
				attr = item.getString("attribute_name");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		LayoutInflater infalInflater = (LayoutInflater) _context
				.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
		// Inflated fresh on each call; the passed convertView is never reused.
		convertView = infalInflater.inflate(R.layout.list_item_promo_food, null);

		TextView food = convertView.findViewById(R.id.promo_food_name);
		// No separator is added: attribute "Large" and food "Latte" display as "LargeLatte".
		food.setText(attr + name);

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		try {
			if (groupPosition == 0) {
				return _promo.getJSONArray("food").length();
			} else {
				return _promo.getJSONArray("food_two").length();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A missing array is logged and the group shows no children.
		return 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		JSONArray f = null;
		try {
			if (groupPosition == 0) {
				f = _promo.getJSONArray("food");
			} else {
				f = _promo.getJSONArray("food_two");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return f;
	}

	@Override
	public int getGroupCount() {
		try {
			// Type 2 gives one group and type 3 two; any other type, or a missing "type" key, also
			// gives one.
			if (_promo.getInt("type") == 2) {
				return 1;
			} else if (_promo.getInt("type") == 3) {
				return 2;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 1;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
							 View convertView, ViewGroup parent) {
		try {
			LayoutInflater infalInflater = (LayoutInflater) _context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.list_group_food_category, null);

			TextView lblListHeader = (TextView) convertView
					.findViewById(R.id.food_category_list_header);
			lblListHeader.setTypeface(null, Typeface.BOLD);

			// Group 0 is the item to buy only in the two-group type 3 case; otherwise it is the
			// discounted item itself.
			if (groupPosition == 0) {
				if (_promo.getInt("type") == 3) {
					lblListHeader.setText("Purchase Item");
				} else {
					lblListHeader.setText("Discount Item");
				}
			} else {
				lblListHeader.setText("Discount Item");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}

/*
 * Backs an expandable list for customizing a combo, where each group is a choice slot holding its
 * candidate items. A shared selection object, keyed by each group's sub_id, holds the chosen
 * entries in an array under s. Row clicks, the checkbox and the plus and minus buttons all call
 * methods that edit that selection in place against the group's max_choice limit and then redraw
 * the list. Items with options or notes open FoodCustomizeActivity through the hosting
 * ComboCustomizeActivity. Child rows prefer bitmaps delivered through the ImageLoader callback and
 * otherwise load the image URL with Glide.
 */
package com.dalronex.android.lineskip.model;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dalronex.android.lineskip.ComboCustomizeActivity;
import com.dalronex.android.lineskip.FoodCustomizeActivity;
import com.dalronex.android.lineskip.R;
import com.dalronex.android.lineskip.util.ImageLoader;
import com.dalronex.android.lineskip.util.OrderHelper;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComboCustomizeListAdapter extends BaseExpandableListAdapter
        implements ImageLoader.ImageResponseCallbacks {
    /**
     * Groups, each read for sub_name, sub_id, max_choice and an items array of child entries.
     */
    private JSONArray _subs;
    /**
     * Selections per group, keyed by sub_id, each holding an array under s of entries with
     * combo_food_id, quantity and total_price; edited in place, so the caller sees every change.
     */
    private JSONObject _selectedSubs;
    private Context _context;
    /**
     * Bitmap cache indexed by group and child position, sized from the counts at construction
     * time.
     */
    private ArrayList<ArrayList<Bitmap>> images;

    public ComboCustomizeListAdapter(Context context, JSONArray categories, JSONObject selectedSubs) {
        _subs = categories;
        _selectedSubs = selectedSubs;
        _context = context;
        images = new ArrayList<>();
        for (int i = 0; i < getGroupCount(); i++) {
            int c = getChildrenCount(i);
            ArrayList<Bitmap> curr_images = new ArrayList<Bitmap>();
            // Pre-filling with null gives each list its full size, so doWithImage can call set at
            // any child index and getChildView can test for a missing image.
            for (int j = 0; j < c; j++) {
                curr_images.add(null);
            }
            images.add(curr_images);
        }
    }

    @Override
    public void doWithImage(Bitmap bitmap, int groupPosition, int childPosition) {
        // Stores the bitmap without redrawing the list; it shows the next time that row's view is
        // built.
        images.get(groupPosition).set(childPosition, bitmap);
    }

    public void showNotOfferedEntreeAltert(JSONArray outs, String name) {
        String nout = "";
        // Joins the out names with commas, skipping any that cannot be read; example: two names A
        // and B give A, B.
        for (int i = 0; i < outs.length(); i++) {
            try {
                String out_name = outs.getString(i);
                if (nout.length() > 0)
                    nout += ", ";
                nout += out_name;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Exactly one name takes is, and any other count takes are; both dialogs only close on Ok.
        if (outs.length() == 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(_context);
            builder.setMessage("Sorry, " + nout + " in " + name + " is out currently, but you can choose other options.");
            builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(_context);
            builder.setMessage("Sorry, " + nout + " in " + name + " are out currently, but you can choose other options.");
            builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.show();
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        try {
            return _subs.getJSONObject(groupPosition).getJSONArray("items").getJSONObject(childPosititon);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Returns the item's own upcharge plus the upcharge of the selection OrderHelper.getSelected
     * derives from its options, or 0 if a key is missing; example: options adding 0.50 and an
     * upcharge of 1.25 give 1.75.
     */
    public float getItemDefaultPrice(JSONObject item) {
        float upcharge = 0;
        try {
            JSONArray options = item.getJSONArray("options");
            JSONObject selected_options = OrderHelper.getSelected(options);
            upcharge += OrderHelper.getUpcharge(options, selected_options);
            String base_upc = item.getString("upcharge");
            upcharge += Float.parseFloat(base_upc);
        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
        return upcharge;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosititon, boolean isLastChild, View convertView, ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater) _context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Every call inflates a new row, so listeners and state are bound afresh each time.
        convertView = mInflater.inflate(R.layout.list_item_combo_item, null);
        final TextView entree = convertView.findViewById(R.id.food_customize_entree);
        final TextView entree_description = convertView.findViewById(R.id.food_customize_entree_description);
        final TextView entree_price = convertView.findViewById(R.id.food_customize_entree_price);
        final TextView entree_qty = convertView.findViewById(R.id.food_customize_entree_quantity);
        final ImageButton add = convertView.findViewById(R.id.food_customize_entree_add);
        final ImageButton minus = convertView.findViewById(R.id.food_customize_entree_minus);
        final CheckBox selectioncheck = convertView.findViewById(R.id.food_customize_selected);

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row passes the checkbox state as it stands: checked means the item is
                // already chosen and should open for customizing, unchecked means add it.
                selectComboItemAt(groupPosition, childPosititon, selectioncheck.isChecked());
            }
        });
        selectioncheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // By the time this listener runs the checkbox has already toggled itself; flipping
                // it back passes the state from before the click, matching the row click above.
                selectioncheck.setChecked(!selectioncheck.isChecked());
                selectComboItemAt(groupPosition, childPosititon, selectioncheck.isChecked());
            }
        });
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addComboItemQty(groupPosition, childPosititon);
            }
        });
        minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                minusComboItemQty(groupPosition, childPosititon);
            }
        });

        final JSONObject child = (JSONObject) getChild(groupPosition, childPosititon);
        final JSONObject group = (JSONObject)getGroup(groupPosition);
        try {
            String food_image = child.getString("food_image");
            ImageView food_image_holder = convertView.findViewById(R.id.food_image_label);
            ProgressBar progress = convertView.findViewById(R.id.image_loading);
            final ImageView customizable = convertView.findViewById(R.id.imageView5);
            if (food_image.length() > 0) {
                // Makes the image square by copying its height into its width.
                food_image_holder.getLayoutParams().width = food_image_holder.getLayoutParams().height;
                food_image_holder.setVisibility(View.VISIBLE);
                // A bitmap from doWithImage wins; otherwise Glide loads the URL.
                if (images.get(groupPosition).get(childPosititon) != null) {
                    food_image_holder.setImageBitmap(images.get(groupPosition).get(childPosititon));
                } else {
                    Glide.with(_context).load(food_image).into(food_image_holder);
                }
            } else {
                // Without an image the view keeps a width of 30 but is hidden.
                food_image_holder.getLayoutParams().width = 30;
                food_image_holder.setVisibility(View.INVISIBLE);
            }
            entree.setText(child.getString("food_name"));
            String desc = child.getString("food_description");
            entree_description.setText(desc);
            float default_price = getItemDefaultPrice(child);
            // Only a positive default price is shown.
            if (default_price > 0) entree_price.setText("$" + String.format(Locale.US, "%.2f", default_price));
            else entree_price.setText("");
            int max_choice = group.getInt("max_choice");
            JSONObject selected_fill = _selectedSubs.getJSONObject(group.getString("sub_id"));
            JSONArray selected_items = selected_fill.getJSONArray("s");
            // A child counts as selected when its combo_food_id matches an entry in the group's s
            // array; the first match sets up the row and returns.
            for (int i = 0; i < selected_items.length(); i++) {
                JSONObject item = selected_items.getJSONObject(i);
                if (item.getString("combo_food_id").equals(child.getString("combo_food_id"))) {
                    selectioncheck.setChecked(true);
                    entree_qty.setText(item.getString("quantity"));
                    // The customize marker appears only for selected items that have options or
                    // notes.
                    if (child.getJSONArray("options").length() == 0 && child.getInt("notes_toggle") == 0) {
                        customizable.setVisibility(View.INVISIBLE);
                    } else {
                        customizable.setVisibility(View.VISIBLE);
                    }
                    // Quantity controls appear only in groups that allow more than one choice.
                    if (max_choice > 1) {
                        entree_qty.setVisibility(View.VISIBLE);
                        add.setVisibility(View.VISIBLE);
                        minus.setVisibility(View.VISIBLE);
                    } else {
                        add.setVisibility(View.GONE);
                        minus.setVisibility(View.GONE);
                        entree_qty.setVisibility(View.GONE);
                    }
                    return convertView;
                }
            }
            // Unselected rows end up unchecked, with the marker and quantity controls hidden.
            customizable.setVisibility(View.INVISIBLE);
            selectioncheck.setChecked(false);
            add.setVisibility(View.GONE);
            minus.setVisibility(View.GONE);
            entree_qty.setVisibility(View.GONE);
        }  catch (JSONException e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Opens FoodCustomizeActivity under UPDATE_REQUEST only when the item has options or notes
     * enabled; otherwise nothing happens. _context must be a ComboCustomizeActivity, and
     * max_choice is passed as the number of choices still open.
     */
    public void initializeComboItem(JSONObject item, JSONObject child, int max_choice, JSONObject group) {
        try {
            if (child.getJSONArray("options").length() == 0 && child.getInt("notes_toggle") == 0) {
                return;
            }
            // The selection entry is sent as entree, while the option data, rules, calorie range
            // and notes flag come from the child; any missing key stops the launch at the throw.
            Intent edit = new Intent(_context, FoodCustomizeActivity.class);
            edit.putExtra("entree", item.toString());
            edit.putExtra("options", child.getJSONArray("options").toString());
            edit.putExtra("rules", child.getJSONArray("rules").toString());
            edit.putExtra("attribute_rules", child.getJSONArray("attribute_rules").toString());
            edit.putExtra("multi_rules", child.getJSONArray("multi_rules").toString());
            edit.putExtra("max_choice", max_choice);
            edit.putExtra("entree_id", group.getString("sub_id"));
            edit.putExtra("food_description", child.getString("food_description"));
            edit.putExtra("cals_start", child.getString("cals_start"));
            edit.putExtra("cals_end", child.getString("cals_end"));
            edit.putExtra("notes_toggle", child.getInt("notes_toggle"));
            ((ComboCustomizeActivity) _context).startActivityForResult(edit, FoodCustomizeListAdapter.UPDATE_REQUEST);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the state from before the click: true means the item is already selected and goes
     * to customization; false means a new entry is built and added.
     */
    public void selectComboItemAt(int groupPosition, int childPosititon, boolean checked) {
        JSONObject group = (JSONObject)getGroup(groupPosition);
        JSONObject child = (JSONObject)getChild(groupPosition, childPosititon);
        try {
            JSONObject selected_fill = _selectedSubs.getJSONObject(group.getString("sub_id"));
            JSONArray selected_items = selected_fill.getJSONArray("s");

            // remaining choices once the other selected items are counted
            int max_choice = group.getInt("max_choice");
            // Example: max_choice 3 with other entries of quantity 1 and 1 leaves 1; the item's
            // own entry, if any, is skipped.
            for (int i = 0; i < selected_items.length(); i++) {
                JSONObject s = selected_items.getJSONObject(i);
                if (s.getString("combo_food_id").equals(child.getString("combo_food_id")))
                    continue;
                max_choice -= s.getInt("quantity");
            }
            if (checked) {
                // Nothing happens if no entry matches the child.
                for (int i = 0; i < selected_items.length(); i++) {
                    JSONObject item = selected_items.getJSONObject(i);
                    if (item.getString("combo_food_id").equals(child.getString("combo_food_id"))) {

                        initializeComboItem(item, child, max_choice, group);
                        break;
                    }
                }
            }
            else {
                    JSONArray outs = child.getJSONArray("out");
                    // The out alert is only informational; the item is still added below.
                    if (outs.length() > 0) {
                        showNotOfferedEntreeAltert(outs, child.getString("food_name"));
                    }
                    JSONArray options = child.getJSONArray("options");
                    JSONObject selected_options = OrderHelper.getSelected(options);
                    // The new entry's price is the default option upcharge plus the item's own
                    // upcharge, stored with two decimals.
                    float price = 0;
                    price += OrderHelper.getUpcharge(options, selected_options);
                    price += Float.parseFloat(child.getString("upcharge"));
                    JSONObject entry = new JSONObject();
                    entry.put("id", child.getString("food_id"));
                    entry.put("combo_food_id", child.getString("combo_food_id"));
                    entry.put("name", child.getString("food_name"));
                    entry.put("quantity", "1");
                    entry.put("total_price", String.format(Locale.US, "%.2f", price));
                    entry.put("base_price", child.getString("upcharge"));
                    // checked holds the option selection from OrderHelper, which the attribute
                    // check below reads and which travels with the entry to the customizer.
                    entry.put("checked", selected_options);
                    entry.put("notes", "");
                    entry.put("in_earn", "0");
                    entry.put("in_redeem", "0");
                    entry.put("image", child.getString("food_image"));
                    // total_choice is the group's full limit, unlike max_choice above, which
                    // excludes the other picks.
                    int total_choice = group.getInt("max_choice");
                    // In a single-choice group the selection is cleared first, so the new pick
                    // replaces the old one and the limit below never blocks it; the whole choice
                    // is open to it.
                    if (total_choice == 1) {
                        // The earlier pick is dropped here even when the new entry then goes to
                        // customization rather than being appended.
                        selected_items = new JSONArray();
                        selected_fill.put("s", selected_items);
                        max_choice = total_choice;
                    }
                    // The count includes the new entry; example: total_choice 2 with existing
                    // quantities summing to 2 gives 3, so the dialog shows and nothing is added.
                    int qty = 1;
                    for (int i = 0; i < selected_items.length(); i++) {
                        qty += selected_items.getJSONObject(i).getInt("quantity");
                    }
                    if (qty > total_choice) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(_context);
                        builder.setTitle("Max Selection");
                        builder.setMessage("Sorry, you can only have " + total_choice + " in total");
                        builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        builder.show();
                        return;
                    }

                    // If OrderHelper reports attributes still unselected, the entry is not stored
                    // here but handed to initializeComboItem; otherwise it is appended directly.
                    if (!OrderHelper.checkAttributesSelected(selected_options))          {

                        initializeComboItem(entry, child, max_choice, group);
                    } else {
                        selected_items.put(entry);
                    }
                    notifyDataSetChanged();
            }
        }  catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Raises the quantity of the child's entry by one if the group's total stays within
     * max_choice.
     */
    public void addComboItemQty(int groupPosition, int childPosititon) {
        JSONObject group = (JSONObject)getGroup(groupPosition);
        JSONObject child = (JSONObject)getChild(groupPosition, childPosititon);
        try {
            JSONArray selected_items = _selectedSubs.getJSONObject(group.getString("sub_id")).getJSONArray("s");
            int max_choice = group.getInt("max_choice");
            // This is the same count as when selecting; example: max_choice 3 with quantities
            // totalling 3 gives 4 and is refused.
            int qty = 1;
            for (int i = 0; i < selected_items.length(); i++) {
                    qty += selected_items.getJSONObject(i).getInt("quantity");
            }
            if (qty > max_choice) {
                AlertDialog.Builder builder = new AlertDialog.Builder(_context);
                    builder.setTitle("Max Selection");
                    builder.setMessage("Sorry, you can only have " + max_choice + " in total");
                    builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.show();
                return;
                }
            for (int i = 0; i < selected_items.length(); i++) {
                JSONObject item = selected_items.getJSONObject(i);
                if (item.getString("combo_food_id").equals(child.getString("combo_food_id"))) {
                    float old_price = Float.parseFloat(item.getString("total_price"));
                    int old_quantity = item.getInt("quantity");
                    // Unit price comes from the stored total; example: 4.50 for quantity 1 gives
                    // 4.5, so quantity 2 stores 9.00.
                    float base_price = old_price / old_quantity;
                    old_quantity++;
                    item.put("quantity", String.format(Locale.US, "%d", old_quantity));
                    item.put("total_price", String.format(Locale.US, "%.2f", base_price * old_quantity));
                    break;
                }
            }
            // Redraws even when the child has no entry and nothing changed.
            notifyDataSetChanged();
        }  catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lowers the quantity of the child's entry by one; unlike adding, there is no limit check.
     */
    public void minusComboItemQty(int groupPosition, int childPosititon) {
        JSONObject group = (JSONObject)getGroup(groupPosition);
        JSONObject child = (JSONObject)getChild(groupPosition, childPosititon);
        try {
            JSONObject selected_fill = _selectedSubs.getJSONObject(group.getString("sub_id"));
            JSONArray selected_items = selected_fill.getJSONArray("s");
            for (int i = 0; i < selected_items.length(); i++) {
                JSONObject item = selected_items.getJSONObject(i);
                if (item.getString("combo_food_id").equals(child.getString("combo_food_id"))) {
                    float old_price = Float.parseFloat(item.getString("total_price"));
                    int old_quantity = item.getInt("quantity");
                    float base_price = old_price / old_quantity;
                    old_quantity--;
                    // At zero the entry is removed and the array OrderHelper.remove returns
                    // replaces s, so later reads see it; example: quantity 1 becomes 0 and the
                    // item is unselected.
                    if (old_quantity > 0) {
                        item.put("quantity", String.format(Locale.US, "%d", old_quantity));
                        item.put("total_price", String.format(Locale.US, "%.2f", base_price * old_quantity));
                    } else {
                        selected_fill.put("s", OrderHelper.remove(i, selected_items));
                    }
                    // Only the first matching entry is changed.
                    break;
                }
            }
            notifyDataSetChanged();
        }  catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        try {
            // A group without a readable items array counts as empty, which also leaves its image
            // list empty.
            return _subs.getJSONObject(groupPosition).getJSONArray("items").length();
        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        try {
            return _subs.getJSONObject(groupPosition);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public int getGroupCount() {
        return this._subs.length();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        JSONObject data = (JSONObject)getGroup(groupPosition);
        String headerTitle = null;
        try {
            headerTitle = data.getString("sub_name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Group headers reuse convertView, unlike child rows.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.list_group_food_category, null);
        }

        TextView lblListHeader = convertView.findViewById(R.id.food_category_list_header);
        lblListHeader.setTypeface(null, Typeface.BOLD);
        // headerTitle stays null if sub_name is missing.
        lblListHeader.setText(headerTitle);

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

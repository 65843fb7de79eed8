/*
 * Drives an expandable list for customizing one food order. Groups run in this order: option
 * categories, entree groups, an optional combos group and an optional notes footer, and each getX
 * method picks its branch by comparing the group position with those counts. Row taps edit the
 * shared JSON maps in place (_checked for options, _selectedEntrees for entree picks,
 * _selectedCombos for combos), then call notifyDataSetChanged and the host activity's updatePrice.
 * Three rule arrays rewrite the working copy _ruled_options whenever an attribute is picked, and
 * removeRules runs them backwards when it is dropped. Entree and combo rows hand deeper
 * customization to other activities started for a result.
 */
package com.dalronex.android.lineskip.model;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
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
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The action methods cast _context to FoodCustomizeActivity to call updatePrice,
 * checkAttributesSelected or startActivityForResult, so the adapter must be built with that
 * activity as its context. Child rows are inflated fresh on every bind and the passed convertView
 * is not reused for them, while group headers do reuse it.
 */
public class FoodCustomizeListAdapter extends BaseExpandableListAdapter implements ImageLoader.ImageResponseCallbacks {

    private Context _context;
    /**
     * Original option categories as supplied. They are read for default quantities, names, and the
     * values restored when a rule is undone. Their length also marks where the option groups end
     * and the entree groups begin.
     */
    private JSONArray _options;
    /**
     * Entree groups. Each one has an entree_id, a max_choice and an items array whose entries
     * become that group's children.
     */
    private JSONArray _entrees;
    /**
     * Combo definitions. When the array is non-empty, all of them become children of one combos
     * group placed after the entree groups.
     */
    private JSONArray _combos;
    /**
     * Single rules. One selected attribute (attributecategory_id, attribute_id) changes one fixing
     * (fixingcategory_id, fixing_id): it can hide it, change its maximum, default quantity, price
     * or default flag, and add or drop it from the selection.
     */
    private JSONArray _rules;
    /**
     * Attribute rules. A selected from-attribute can hide or reprice a to-attribute in another
     * category.
     */
    private JSONArray _attributeRules;
    /**
     * Multi rules. These change a fixing like single rules, but only while every attribute in the
     * rule's attributes array is selected.
     */
    private JSONArray _multiRules;
    /**
     * Working copy of the option categories that the rules edit in place (hide, maximum,
     * default_quantity, selection_price, default). Option rows are drawn from this copy, not from
     * _options, so rule changes show up on screen.
     */
    private JSONArray _ruled_options;

    /**
     * Keyed by entree_id. Each value holds an s array of picked items, and rows are matched to
     * those picks by combo_food_id.
     */
    private JSONObject _selectedEntrees;

    /**
     * Keyed by category_id. Each value holds s, a map from selection_id to the chosen entry (name,
     * quantity, show, part, lne, base_price and side flags), and ns, which receives default f
     * selections when they are deselected.
     */
    private JSONObject _checked;
    /**
     * Keyed by combo_id. A non-null entry under a combo's id is what draws that combo row as
     * checked.
     */
    private JSONObject _selectedCombos;

    /**
     * Read by changeFixingSelected, which does not overwrite stored quantities while this is true.
     * The constructor clears it right after the first rule pass, so it only protects the
     * quantities passed in at construction.
     */
    private boolean lockQuantity;

    /**
     * Footer notes text. The footer's watcher updates it on every edit and getNotes reads it back.
     */
    private String notes;
    /**
     * When 1, the list gets one extra last group that holds the notes footer.
     */
    private int notes_toggle;

    /**
     * Request codes for startActivityForResult. They let the host tell an entree customization
     * reply (UPDATE_REQUEST) from a combo customization reply (CUSTOMIZE_REQUEST).
     */
    static final int UPDATE_REQUEST = 1;
    static final int CUSTOMIZE_REQUEST = 2;

    /**
     * Bitmaps indexed by group and child position, filled by doWithImage. A null slot makes
     * getEntreeView load the image with Glide instead.
     */
    private ArrayList<ArrayList<Bitmap>> images;

    /**
     * ImageLoader callback. It stores the bitmap at row and entry, which must lie inside the sizes
     * built in the constructor. It does not refresh the list, so the bitmap first appears on the
     * next bind of that row.
     */
    public void doWithImage(Bitmap bitmap, int row, int entry) {
        images.get(row).set(entry, bitmap);
    }

    /**
     * Keeps references to the caller's JSON objects, not copies, so every selection and rule edit
     * made here is visible to whoever passed them in.
     */
    public FoodCustomizeListAdapter(Context context, JSONArray options, JSONArray entrees, JSONArray combos, JSONObject checked, JSONObject selectedEntrees, JSONObject selectedCombos, JSONArray rules, JSONArray attributeRules, JSONArray multiRules, JSONArray ruled_options, boolean lockQuantity, String notes, int notes_toggle)
    {
        this._context = context;
        this._options = options;
        this._entrees = entrees;
        this._combos = combos;
        this._rules = rules;
        this._attributeRules = attributeRules;
        this._multiRules = multiRules;
        this._ruled_options = ruled_options;
        this._checked = checked;
        this._selectedEntrees = selectedEntrees;
        this._selectedCombos = selectedCombos;
        this.notes = notes;
        this.lockQuantity = lockQuantity;
        this.notes_toggle = notes_toggle;

        // An empty attribute id makes all three rule passes consider every rule, so the starting
        // selection in _checked is brought in line with the rules before the first draw.
        // lockQuantity still holds the caller's value during this pass.
        this.applyrules("");
        // From here on, changeFixingSelected may overwrite stored quantities with rule quantities.
        this.lockQuantity = false;
        this.notifyDataSetChanged();

        // Builds one null slot per child of every group, sized through getChildrenCount. The
        // combos group gets one slot per combo and the notes group gets a single slot.
        images = new ArrayList<>();
        for (int i = 0; i < getGroupCount(); i++) {
            int length = getChildrenCount(i);
            ArrayList<Bitmap> row = new ArrayList<>();
            for (int j = 0; j < length; j++) {
                row.add(null);
            }
            images.add(row);
        }
    }

    /**
     * Only consulted for positions past the option and entree groups. With notes_toggle 1 the last
     * group is the notes footer, so only lower positions count as combos. E.g. 2 categories, 1
     * entree and some combos give 5 groups: position 3 is combos and position 4 is notes. With
     * notes_toggle 0, every remaining position counts.
     */
    public boolean isCombo(int groupPosition) {
        if (notes_toggle == 1) {
            return groupPosition < this.getGroupCount()-1;
        } else {
            return groupPosition < this.getGroupCount();
        }
    }


    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Option children come from _ruled_options, so rule edits appear here. The range test uses
        // _options.length(), which lines up as long as both arrays hold the same categories. A
        // JSON error or the notes group yields null.
        if (groupPosition < _options.length()) {
            try {
                return _ruled_options.getJSONObject(groupPosition).getJSONArray("selections").getJSONObject(childPosititon);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (groupPosition >= _options.length() && groupPosition < _options.length() + _entrees.length()) {
            try {
                return _entrees.getJSONObject(groupPosition - _options.length()).getJSONArray("items").getJSONObject(childPosititon);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (groupPosition >= _options.length() + _entrees.length() && isCombo(groupPosition)) {
            try {
                return _combos.getJSONObject(childPosititon);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosititon) {
        // Child ids are just positions. With hasStableIds true, the list treats the same position
        // as the same row across refreshes.
        return childPosititon;
    }

    /**
     * Shows one OK-only dialog listing the out-of-stock entries with commas, using is for a single
     * entry and are otherwise. E.g. two entries A and B in item X read: Sorry, A, B in X are out
     * currently, but you can choose other options.
     */
    public void showNotOfferedEntreeAltert(JSONArray outOnAir, String name) {
        // list the unavailable items in an alert
        String message = "";
        for(int i = 0; i < outOnAir.length(); i++) {
            try {
                String item = outOnAir.getString(i);
                // The separator goes before every entry except the first.
                if(message.length() > 0){
                    message += ", ";
                }
                message += item;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(outOnAir.length() == 1) {

            AlertDialog.Builder builder = new AlertDialog.Builder(_context);
            builder.setMessage("Sorry, "+message+" in "+name+" is out currently, but you can choose other options.");
            builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.show();

        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(_context);
            builder.setMessage("Sorry, "+message+" in "+name+" are out currently, but you can choose other options.");
            builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.show();
        }
    }

    /**
     * Same dialog as the entree version but without an item name, because selectComboAt already
     * writes the item name into each entry it appends.
     */
    public void showNotOfferedComboAltert(JSONArray outOnAir) {
        // list the unavailable items in an alert
        String message = "";
        for(int i = 0; i < outOnAir.length(); i++) {
            try {
                String item = outOnAir.getString(i);
                if(message.length() > 0){
                    message += ", ";
                }
                message += item;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(outOnAir.length() == 1) {

            AlertDialog.Builder builder = new AlertDialog.Builder(_context);
            builder.setMessage("Sorry, "+message+" is out currently, but you can choose other options.");
            builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.show();

        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(_context);
            builder.setMessage("Sorry, "+message+" are out currently, but you can choose other options.");
            builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.show();
        }
    }

    public View getOptionView(final int groupPosition, final int childPosition) {

        LayoutInflater infalInflater = (LayoutInflater) _context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and fresh on every call, so listeners and visibility never
        // carry over from another row.
        View convertView = infalInflater.inflate(R.layout.list_item_food_customize, null);
        convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));

        final TextView food_customize_selection = convertView.findViewById(R.id.food_customize_selection);
        final TextView food_customize_selection_price = convertView.findViewById(R.id.food_customize_selection_price);
        final TextView food_customize_selection_quantity = convertView.findViewById(R.id.food_customize_selection_quantity);
        final ImageButton food_customize_selection_add = convertView.findViewById(R.id.food_customize_selection_add);
        final ImageButton food_customize_selection_minus = convertView.findViewById(R.id.food_customize_selection_minus);

        final CheckBox food_customize_selected = convertView.findViewById(R.id.food_customize_selected);

        final ImageButton food_customize_left = convertView.findViewById(R.id.food_customize_left);
        final ImageButton food_customize_whole = convertView.findViewById(R.id.food_customize_whole);
        final ImageButton food_customize_right = convertView.findViewById(R.id.food_customize_right);

        final Button food_customize_selection_extra = convertView.findViewById(R.id.food_customize_selection_extra);
        final Button food_customize_selection_light = convertView.findViewById(R.id.food_customize_selection_light);
        final Button food_customize_selection_extra_side = convertView.findViewById(R.id.food_customize_selection_extra_side);
        final Button food_customize_selection_on_side = convertView.findViewById(R.id.food_customize_selection_on_side);

        // The row tap and the checkbox tap both pass the checkbox state from before the tap.
        // selectItemAt reads false as add and true as remove.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectItemAt(groupPosition, childPosition, food_customize_selected.isChecked(), 0, "0", "n");
            }
        });
        food_customize_selected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // By the time this runs, the checkbox has already flipped itself, so flipping it
                // back restores the pre-tap state that selectItemAt expects. The redraw from
                // notifyDataSetChanged then shows the real state.
                food_customize_selected.setChecked(!food_customize_selected.isChecked());
                selectItemAt(groupPosition, childPosition, food_customize_selected.isChecked(), 0, "0", "n");
            }
        });

        // The quantity TextView is handed over because addQty and minusQty start from the number
        // it shows.
        food_customize_selection_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addQty(groupPosition, childPosition, food_customize_selection_quantity);
            }
        });
        food_customize_selection_minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                minusQty(groupPosition, childPosition, food_customize_selection_quantity);
            }
        });

        // Part codes: 1 is the left half, 0 the whole and 2 the right half. The pizza images
        // further down use the same codes.
        food_customize_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPart(groupPosition, childPosition, "1");
            }
        });
        food_customize_whole.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPart(groupPosition, childPosition, "0");
            }
        });
        food_customize_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPart(groupPosition, childPosition, "2");
            }
        });
        // The extra and light buttons both go through setLNE, with the codes e and l.
        food_customize_selection_extra.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLNE(groupPosition, childPosition, "e");
            }
        });
        food_customize_selection_light.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLNE(groupPosition, childPosition, "l");
            }
        });

        food_customize_selection_extra_side.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setExtraSide(groupPosition, childPosition);
            }
        });
        food_customize_selection_on_side.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setOnSide(groupPosition, childPosition);
            }
        });

        // Names, prices, maximums and hide flags come from the rule-edited copy.
        final JSONObject selection = (JSONObject)getChild(groupPosition, childPosition);
        final JSONObject category = (JSONObject)getGroup(groupPosition);

        try {

            food_customize_selection.setText(selection.getString("selection_name"));
            String priceVal = selection.getString("selection_price");

            // Price text appears only for a positive price. The included count is appended below
            // only for chosen selections.
            if(Float.parseFloat(priceVal) > 0) {
                food_customize_selection_price.setText("$" + priceVal);
            } else {
                food_customize_selection_price.setText("");
            }
            // Reads the category's entry in _checked. A non-object s is treated as empty here and
            // is not written back.
            JSONObject cc = _checked.getJSONObject(category.getString("category_id"));

            Object obj = cc.get("s");
            JSONObject c;
            if (obj instanceof JSONObject) {
                c = (JSONObject) obj;
            } else {
                c = new JSONObject();
            }

            // isNull is true both for a missing key and for an explicit JSON null, so either case
            // draws the row as unchosen with every editing control hidden.
            if(c.isNull(selection.getString("selection_id"))) {

                food_customize_selection_add.setVisibility(View.GONE);
                food_customize_selection_minus.setVisibility(View.GONE);
                food_customize_selection_quantity.setVisibility(View.GONE);

                food_customize_left.setVisibility(View.GONE);
                food_customize_whole.setVisibility(View.GONE);
                food_customize_right.setVisibility(View.GONE);

                food_customize_selection_extra.setVisibility(View.GONE);
                food_customize_selection_light.setVisibility(View.GONE);
                food_customize_selection_extra_side.setVisibility(View.GONE);
                food_customize_selection_on_side.setVisibility(View.GONE);

                food_customize_selected.setChecked(false);

            } else {

                JSONObject cs = c.getJSONObject(selection.getString("selection_id"));

                // Number of included units for the price label. It is the entry's free value when
                // present and non-zero; otherwise it is the selection's default_quantity, unless
                // the category has a non-zero max_default or group_default, which leaves it at 0.
                // E.g. price 0.75, no free and default_quantity 2 give $0.75 (2included).
                float free = 0;
                if (cs.has("free")) {
                    free = Float.parseFloat(cs.getString("free"));
                }
                if (free == 0) {
                    if(!category.isNull("max_default") && !category.getString("max_default").equals("null") && Float.parseFloat(category.getString("max_default")) != 0) {

                    } else if(!category.isNull("group_default") && !category.getString("group_default").equals("null") && Float.parseFloat(category.getString("group_default")) != 0) {

                    } else {
                        free = Float.parseFloat(selection.getString("default_quantity"));
                    }

                }

                if (Float.parseFloat(priceVal) > 0) {
                    if (free > 0) {
                        food_customize_selection_price.setText("$" + priceVal + " (" + (int) free + "included)");
                    } else {
                        food_customize_selection_price.setText("$" + priceVal);
                    }
                }

                // All four modifier buttons start hidden, disabled and greyed. The category and
                // selection flags below then turn individual ones back on.
                food_customize_selection_extra.setEnabled(false);
                food_customize_selection_light.setEnabled(false);
                food_customize_selection_extra_side.setEnabled(false);
                food_customize_selection_on_side.setEnabled(false);

                food_customize_selection_extra.setVisibility(View.GONE);
                food_customize_selection_light.setVisibility(View.GONE);
                food_customize_selection_extra_side.setVisibility(View.GONE);
                food_customize_selection_on_side.setVisibility(View.GONE);

                food_customize_selection_extra.setTextColor(Color.parseColor("#d3d3d3"));
                food_customize_selection_light.setTextColor(Color.parseColor("#d3d3d3"));
                food_customize_selection_extra_side.setTextColor(Color.parseColor("#d3d3d3"));
                food_customize_selection_on_side.setTextColor(Color.parseColor("#d3d3d3"));

                food_customize_selection_extra.setBackgroundResource(R.drawable.button_rounded_corner_border_disabled);
                food_customize_selection_light.setBackgroundResource(R.drawable.button_rounded_corner_border_disabled);
                food_customize_selection_extra_side.setBackgroundResource(R.drawable.button_rounded_corner_border_disabled);
                food_customize_selection_on_side.setBackgroundResource(R.drawable.button_rounded_corner_border_disabled);

                // light shows the extra and light buttons but enables only light. extra enables
                // extra. extra_on_side also makes extra and light visible. So a visible button may
                // still be disabled and grey.
                if(category.getInt("light") == 1) {
                    food_customize_selection_extra.setVisibility(View.VISIBLE);
                    food_customize_selection_light.setVisibility(View.VISIBLE);
                    food_customize_selection_light.setEnabled(true);
                    food_customize_selection_light.setTextColor(Color.parseColor("#0e3939"));
                    food_customize_selection_light.setBackgroundResource(R.drawable.button_rounded_corner_border);
                }
                if(category.getInt("extra") == 1) {
                    food_customize_selection_extra.setVisibility(View.VISIBLE);
                    food_customize_selection_light.setVisibility(View.VISIBLE);
                    food_customize_selection_extra.setEnabled(true);
                    food_customize_selection_extra.setTextColor(Color.parseColor("#0e3939"));
                    food_customize_selection_extra.setBackgroundResource(R.drawable.button_rounded_corner_border);
                }
                if(category.getInt("extra_on_side") == 1) {

                    food_customize_selection_extra.setVisibility(View.VISIBLE);
                    food_customize_selection_light.setVisibility(View.VISIBLE);

                    food_customize_selection_extra_side.setVisibility(View.VISIBLE);
                    food_customize_selection_extra_side.setEnabled(true);
                    food_customize_selection_extra_side.setTextColor(Color.parseColor("#0e3939"));
                    food_customize_selection_extra_side.setBackgroundResource(R.drawable.button_rounded_corner_border);
                }
                // on_side comes from the selection, not the category, so individual selections can
                // offer it.
                if(selection.getInt("on_side") == 1) {
                    food_customize_selection_on_side.setVisibility(View.VISIBLE);
                    food_customize_selection_on_side.setEnabled(true);
                    food_customize_selection_on_side.setTextColor(Color.parseColor("#0e3939"));
                    food_customize_selection_on_side.setBackgroundResource(R.drawable.button_rounded_corner_border);
                }
                // The entry's current lne (l or e) and its side flags fill the matching button to
                // mark it active.
                if(cs.getString("lne").equals("l")) {
                    food_customize_selection_light.setBackgroundResource(R.drawable.button_rounded_corner);
                    food_customize_selection_light.setTextColor(Color.WHITE);
                }
                if(cs.getString("lne").equals("e")) {
                    food_customize_selection_extra.setBackgroundResource(R.drawable.button_rounded_corner);
                    food_customize_selection_extra.setTextColor(Color.WHITE);
                }
                if(cs.has("extra_on_side") && cs.getInt("extra_on_side") == 1) {
                    food_customize_selection_extra_side.setBackgroundResource(R.drawable.button_rounded_corner);
                    food_customize_selection_extra_side.setTextColor(Color.WHITE);
                }
                if(cs.has("on_side") && cs.getInt("on_side") == 1) {
                    food_customize_selection_on_side.setBackgroundResource(R.drawable.button_rounded_corner);
                    food_customize_selection_on_side.setTextColor(Color.WHITE);
                }

                // The stepper appears only when the category steps by a positive increment and
                // neither the selection maximum nor the category max_quantity equals one
                // increment, since then only one amount is possible. E.g. increment 1 with maximum
                // 1 hides it. The number shown is the stored quantity.
                if((Float.parseFloat(category.getString("increment")) > 0) && (Float.parseFloat(selection.getString("maximum")) != Float.parseFloat(category.getString("increment")) && Float.parseFloat(category.getString("max_quantity")) != Float.parseFloat(category.getString("increment")))) {
                    food_customize_selection_quantity.setText((c.getJSONObject(selection.getString("selection_id")).getString("quantity")));
                    food_customize_selection_add.setVisibility(View.VISIBLE);
                    food_customize_selection_minus.setVisibility(View.VISIBLE);
                    food_customize_selection_quantity.setVisibility(View.VISIBLE);
                } else {
                    food_customize_selection_add.setVisibility(View.GONE);
                    food_customize_selection_minus.setVisibility(View.GONE);
                    food_customize_selection_quantity.setVisibility(View.GONE);
                }

                // pizza_tool 0 hides the half and whole buttons. Otherwise the entry's part picks
                // which image shows as selected.
                if(category.getInt("pizza_tool") == 0) {
                    food_customize_left.setVisibility(View.GONE);
                    food_customize_whole.setVisibility(View.GONE);
                    food_customize_right.setVisibility(View.GONE);
                } else {

                    food_customize_left.setVisibility(View.VISIBLE);
                    food_customize_whole.setVisibility(View.VISIBLE);
                    food_customize_right.setVisibility(View.VISIBLE);

                    // part is read with getInt, so the string codes stored by setPart and
                    // selectItemAt parse as numbers. A value other than 0, 1 or 2 leaves the
                    // layout's images.
                    int part = c.getJSONObject(selection.getString("selection_id")).getInt("part");
                    switch (part) {
                        case 0:
                            food_customize_whole.setImageResource(R.drawable.pizza_whole_selected);
                            food_customize_left.setImageResource(R.drawable.pizza_left);
                            food_customize_right.setImageResource(R.drawable.pizza_right);
                            break;
                        case 1:
                            food_customize_whole.setImageResource(R.drawable.pizza_whole);
                            food_customize_left.setImageResource(R.drawable.pizza_left_selected);
                            food_customize_right.setImageResource(R.drawable.pizza_right);
                            break;
                        case 2:
                            food_customize_whole.setImageResource(R.drawable.pizza_whole);
                            food_customize_left.setImageResource(R.drawable.pizza_left);
                            food_customize_right.setImageResource(R.drawable.pizza_right_selected);
                            break;
                    }
                }

                food_customize_selected.setChecked(true);
            }
            // Selections hidden by disabled rules are drawn grey, and selectItemAt ignores taps on
            // them.
            if(!selection.isNull("hide") && selection.getInt("hide") == 1) {
                food_customize_selection.setTextColor(Color.LTGRAY);
            } else {
                food_customize_selection.setTextColor(Color.parseColor("#004795"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Toggles the light/extra mark (lne) on a chosen selection. Choosing the current value again
     * resets it to n, and choosing another value replaces it. The buttons that call this are only
     * visible on chosen rows, so an entry is expected. Without one, getJSONObject throws and the
     * change is skipped.
     */
    public void setLNE(int groupPosition, int childPosition, String lne) {

        JSONObject category = (JSONObject)getGroup(groupPosition);
        JSONObject selection = (JSONObject)getChild(groupPosition, childPosition);

        try {

            JSONObject cc = _checked.getJSONObject(category.getString("category_id")).getJSONObject("s");
            JSONObject cs = cc.getJSONObject(selection.getString("selection_id"));

            // When the mark is cleared, a default selection goes back to show 0 and any other
            // keeps show 1. Setting a mark forces show 1.
            if(cs.getString("lne").equals(lne)) {

                if(selection.getInt("default") == 1) {
                    cs.put("show", "0");
                } else {
                    cs.put("show", "1");
                }

                cs.put("lne", "n");

            } else {

                cs.put("show", "1");

                cs.put("lne", lne);

            }

            // The redraw reads lne back from the entry to colour the buttons.
            this.notifyDataSetChanged();

            ((FoodCustomizeActivity)_context).updatePrice();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles extra_on_side on the chosen entry. It is stored as the string 1 and removed entirely
     * when cleared. show follows the same rule as in setLNE.
     */
    public void setExtraSide(int groupPosition, int childPosition) {

        JSONObject category = (JSONObject)getGroup(groupPosition);
        JSONObject selection = (JSONObject)getChild(groupPosition, childPosition);

        try {

            JSONObject cc = _checked.getJSONObject(category.getString("category_id")).getJSONObject("s");
            JSONObject cs = cc.getJSONObject(selection.getString("selection_id"));

            if(cs.has("extra_on_side") && cs.getInt("extra_on_side") == 1) {

                if(selection.getInt("default") == 1) {
                    cs.put("show", "0");
                } else {
                    cs.put("show", "1");
                }

                cs.remove("extra_on_side");

            } else {

                cs.put("show", "1");

                cs.put("extra_on_side", "1");

            }

            this.notifyDataSetChanged();

            ((FoodCustomizeActivity)_context).updatePrice();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The same toggle as setExtraSide, for the on_side flag.
     */
    public void setOnSide(int groupPosition, int childPosition) {

        JSONObject category = (JSONObject)getGroup(groupPosition);
        JSONObject selection = (JSONObject)getChild(groupPosition, childPosition);

        try {

            JSONObject cc = _checked.getJSONObject(category.getString("category_id")).getJSONObject("s");
            JSONObject cs = cc.getJSONObject(selection.getString("selection_id"));

            if(cs.has("on_side") && cs.getInt("on_side") == 1) {

                if(selection.getInt("default") == 1) {
                    cs.put("show", "0");
                } else {
                    cs.put("show", "1");
                }

                cs.remove("on_side");

            } else {

                cs.put("show", "1");

                cs.put("on_side", "1");

            }

            this.notifyDataSetChanged();

            ((FoodCustomizeActivity)_context).updatePrice();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds or removes one option selection in _checked. checked is the pre-tap state. false adds
     * the selection after the single-choice, max_selection and max_quantity checks, then applies
     * the rules keyed by this selection id. true removes it, but only in categories whose id
     * starts with fc. quantity, part and lne let a caller preset the entry; an empty part or lne
     * falls back to 0 or n.
     */
    public void selectItemAt(final int groupPosition, int childPosition, boolean checked, int quantity, String part, String lne){

        JSONObject category = (JSONObject)getGroup(groupPosition);
        JSONObject selection = (JSONObject)getChild(groupPosition, childPosition);

        try {

            // Hidden selections ignore taps entirely, whether adding or removing.
            if(!selection.isNull("hide") && selection.getInt("hide") == 1) {
                return;
            }

            String selection_name = selection.getString("selection_name");
            String quantity_value = selection.getString("default_quantity");
            // Callers in this class pass 0, which keeps the selection's default_quantity. A
            // non-zero quantity becomes 0 when the category has no increment, and is capped at a
            // positive category maximum. E.g. quantity 5 with maximum 3 stores 3.
            if(quantity == 0) {

            } else {
                if(Float.parseFloat(category.getString("increment")) == 0) {
                    quantity = 0;
                }
                if(Float.parseFloat(category.getString("maximum")) > 0 && quantity > Float.parseFloat(category.getString("maximum"))) {
                    quantity_value = Integer.toString(Integer.parseInt(category.getString("maximum")));
                } else {
                    quantity_value = Integer.toString(quantity);
                }
            }

            // In a stepped category a zero quantity becomes one increment, so a newly chosen
            // selection does not start at zero. E.g. default_quantity 0 with increment 0.5 stores
            // 0.5.
            if(Float.parseFloat(category.getString("increment")) > 0 && (Float.parseFloat(quantity_value) == 0)) {
                quantity_value = category.getString("increment");
            }

            if(part.length() <= 0) {
                part = "0";
            }
            if(lne.length() <= 0) {
                lne = "n";
            }

            JSONObject cc = _checked.getJSONObject(category.getString("category_id"));

            // A non-object s, such as JSON null, is replaced with an empty object that is stored
            // back, so the writes below land in _checked.
            Object obj = cc.get("s");
            JSONObject c;
            if (obj instanceof JSONObject) {
                c = (JSONObject) obj;
            } else {
                c = new JSONObject();
                cc.put("s", c);
            }

            // ns gets the same treatment. It receives default f selections when they are
            // deselected.
            obj = cc.get("ns");
            JSONObject ns;
            if(obj instanceof JSONObject) {
                ns = (JSONObject) obj;
            } else {
                ns = new JSONObject();
                cc.put("ns", ns);
            }

            if(checked == true) {

            } else {

                int max_selection = category.getInt("max_selection");
                // Category ids starting with ac are single choice. The rules tied to the current
                // choice are undone first, while the old choice is still in s for removeRules to
                // see. Then every entry is cleared.
                if(category.getString("category_id").substring(0, 2).equals("ac")) {

                    this.removeRules(c);

                    Iterator<?> keys = c.keys();
                    while( keys.hasNext() ){
                        String key = (String)keys.next();
                        keys.remove();
                    }
                } else {

                    // max_selection 1 replaces the earlier choice instead of rejecting the new
                    // one.
                    if(max_selection == 1) {

                        Iterator<?> keys = c.keys();
                        while( keys.hasNext() ){
                            String key = (String)keys.next();
                            keys.remove();
                        }
                    }

                    // When the category is full, e.g. max_selection 3 with three entries, the new
                    // choice is refused with an alert and nothing changes.
                    if(c.length() == max_selection) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(_context);
                        builder.setTitle("Max Selection");
                        builder.setMessage("Sorry, you can only have "+max_selection+" "+category.getString("category_name")+" at max");
                        builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        builder.show();

                        return;
                    }
                }

                // A positive max_quantity caps the summed quantity of all entries plus the new
                // one. E.g. max_quantity 3 with entries at 1 and 1 refuses a new selection of
                // quantity 2, because 4 > 3.
                float group_max_quantity = Float.parseFloat(category.getString("max_quantity"));

                if(group_max_quantity > 0) {
                    float group_quantity = Float.parseFloat(quantity_value);
                    Iterator<?> keys = c.keys();
                    while( keys.hasNext() ){
                        String key = (String)keys.next();
                        group_quantity += Float.parseFloat(c.getJSONObject(key).getString("quantity"));
                    }
                    if(group_quantity > group_max_quantity) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(_context);
                        builder.setTitle("Max Selection");
                        builder.setMessage("Sorry, you can only have "+group_max_quantity+" in total");
                        builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        builder.show();

                        return;
                    }
                }

                // Default selections with an f id start at show 0 and are taken back out of ns,
                // undoing an earlier deselection. All others start at show 1.
                String show = "1";
                if(selection.getString("selection_id").substring(0, 1).equals("f") && selection.getInt("default") == 1) {
                    //remove non-selected item from the array
                    ns.remove(selection.getString("selection_id"));
                    show = "0";
                }

                // New entry with the chosen quantity, part and lne, plus the category's
                // base_price.
                JSONObject cs = new JSONObject();
                cs.put("name", selection_name);
                cs.put("quantity", quantity_value);
                cs.put("show", show);
                cs.put("part", part);
                cs.put("lne", lne);
                cs.put("base_price", category.getString("base_price"));

                c.put(selection.getString("selection_id"), cs);

                // Runs every rule triggered by this selection id, which may hide, change, add or
                // drop entries in other categories.
                this.applyrules(selection.getString("selection_id"));

            }

            // On removal, a default f selection is moved to ns without its show and quantity
            // before it leaves s, so the removed default stays recorded. In categories whose id
            // does not start with fc, a tap on a chosen row leaves it in place and only refreshes.
            if(checked == true && category.getString("category_id").substring(0, 2).equals("fc")) {

                if(selection.getString("selection_id").substring(0, 1).equals("f") && selection.getInt("default") == 1) {

                    if(c.isNull(selection.getString("selection_id"))) {

                    } else {

                        JSONObject cs = c.getJSONObject(selection.getString("selection_id"));
                        cs.remove("show");
                        cs.remove("quantity");

                        // add the selection to the non-selected array
                        ns.put(selection.getString("selection_id"), cs);
                    }

                }

                c.remove(selection.getString("selection_id"));
            }

            // Paths that reach here redraw the list and ask the activity to recompute the price
            // from the edited maps.
            this.notifyDataSetChanged();

            ((FoodCustomizeActivity)_context).updatePrice();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Price shown for an entree item: its upcharge plus what OrderHelper charges for the item's
     * default-selected options. A JSON error leaves it at 0, which the row shows as no price.
     */
    public float getItemDefaultPrice(JSONObject item) {
        float price = 0;
        try {

            JSONArray categories = item.getJSONArray("options");
            JSONObject checked = OrderHelper.getSelected(categories);

            float upcharge = Float.parseFloat(item.getString("upcharge"));
            upcharge += OrderHelper.getUpcharge(categories, checked);

            price = upcharge;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return price;
    }

    /**
     * Price shown on a combo row: upcharge_amount plus, for every default_item in every sub, the
     * item's upcharge and its default options' upcharge. E.g. upcharge 2.00 and one default item
     * at 5.00 with options adding 0.50 give 7.50. Any JSON error returns 0.
     */
    public float getComboDefaultPrice(JSONObject combo) {
        float price = 0;
        try {

            float upcharge_amount = Float.parseFloat(combo.getString("upcharge_amount"));
            price = upcharge_amount;

            JSONArray subs = combo.getJSONArray("subs");
            for (int i = 0; i < subs.length(); i++) {

                JSONObject sub = subs.getJSONObject(i);
                JSONArray items = sub.getJSONArray("items");
                for (int j = 0; j < items.length(); j++) {

                    JSONObject item = items.getJSONObject(j);
                    if (item.getInt("default_item") == 1) {
                        JSONArray categories = item.getJSONArray("options");
                        JSONObject checked = OrderHelper.getSelected(categories);
                        price += Float.parseFloat(item.getString("upcharge")) + OrderHelper.getUpcharge(categories, checked);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }

        return price;
    }

    /**
     * Builds one entree item row. Its checked state, quantity and customize icon come from the
     * pick with the same combo_food_id in the group's s array in _selectedEntrees.
     */
    public View getEntreeView(final int groupPosition, final int childPosition) {

        LayoutInflater infalInflater = (LayoutInflater) _context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView = infalInflater.inflate(R.layout.list_item_combo_item, null);
        convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));

        final TextView food_customize_entree = convertView.findViewById(R.id.food_customize_entree);
        final TextView food_customize_entree_description = convertView.findViewById(R.id.food_customize_entree_description);
        final TextView food_customize_entree_price = convertView.findViewById(R.id.food_customize_entree_price);

        final TextView food_customize_entree_quantity = convertView.findViewById(R.id.food_customize_entree_quantity);
        final ImageButton food_customize_entree_add = convertView.findViewById(R.id.food_customize_entree_add);
        final ImageButton food_customize_entree_minus = convertView.findViewById(R.id.food_customize_entree_minus);
        final CheckBox food_customize_selected = convertView.findViewById(R.id.food_customize_selected);

        // As with option rows, both taps pass the pre-tap checkbox state. selectEntreeAt opens
        // customization for true and adds the item for false.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectEntreeAt(groupPosition, childPosition, food_customize_selected.isChecked());
            }
        });
        food_customize_selected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                food_customize_selected.setChecked(!food_customize_selected.isChecked());
                selectEntreeAt(groupPosition, childPosition, food_customize_selected.isChecked());
            }
        });

        food_customize_entree_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addEntreeQty(groupPosition, childPosition);
            }
        });
        food_customize_entree_minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                minusEntreeQty(groupPosition, childPosition);
            }
        });

        JSONObject entreeItem = (JSONObject)getChild(groupPosition, childPosition);
        JSONObject entree = (JSONObject)getGroup(groupPosition);
        try {

            String image = entreeItem.getString("food_image");
            ImageView imageView = convertView.findViewById(R.id.food_image_label);
            ProgressBar loading = convertView.findViewById(R.id.image_loading);
            ImageView comboIcon = convertView.findViewById(R.id.imageView5);

            // A non-empty food_image is shown square by copying the height into the width. A
            // bitmap already delivered to images is used; otherwise Glide loads the image. Without
            // an image, the view keeps a 30-pixel width but is invisible, so the text stays
            // aligned.
            if(image.length() > 0) { //Need to load image
                imageView.getLayoutParams().width = imageView.getLayoutParams().height;
                imageView.setVisibility(View.VISIBLE);

                if (images.get(groupPosition).get(childPosition) != null) {
                    imageView.setImageBitmap(images.get(groupPosition).get(childPosition));
                }else {
                    Glide.with(_context)
                            .load(image)
                            .into(imageView);
                }
            } else {
                imageView.getLayoutParams().width = 30;
                imageView.setVisibility(View.INVISIBLE);
            }

            food_customize_entree.setText(entreeItem.getString("food_name"));
            food_customize_entree_description.setText(entreeItem.getString("food_description"));

            // Price text is the default price with two decimals, hidden when it is zero or less.
            float itemDefaultPrice = this.getItemDefaultPrice(entreeItem);
            if (itemDefaultPrice > 0) {
                String itemDefaultPriceVal = String.format(Locale.US, "%.2f", itemDefaultPrice);
                food_customize_entree_price.setText("$" + (itemDefaultPriceVal));
            } else {
                food_customize_entree_price.setText("");
            }

            // Scans the group's picks for this item. The first match draws it as chosen and
            // returns early.
            int maxChoice = entree.getInt("max_choice");
            JSONObject entree_selected = _selectedEntrees.getJSONObject(entree.getString("entree_id"));
            JSONArray selections = entree_selected.getJSONArray("s");
            for(int i = 0; i < selections.length(); i++) {
                JSONObject selection = selections.getJSONObject(i);
                if(selection.getString("combo_food_id").equals(entreeItem.getString("combo_food_id"))) {

                    food_customize_selected.setChecked(true);
                    food_customize_entree_quantity.setText(selection.getString("quantity"));

                    // The icon appears only for items with options or notes enabled, the same test
                    // initializeComboItem uses to decide whether to open.
                    if(entreeItem.getJSONArray("options").length() == 0 && entreeItem.getInt("notes_toggle") == 0) {
                        comboIcon.setVisibility(View.INVISIBLE);
                    } else {
                        comboIcon.setVisibility(View.VISIBLE);
                    }

                    // Quantity controls show only when the group allows more than one pick in
                    // total.
                    if(maxChoice <= 1) {

                        food_customize_entree_add.setVisibility(View.GONE);
                        food_customize_entree_minus.setVisibility(View.GONE);
                        food_customize_entree_quantity.setVisibility(View.GONE);

                    } else {

                        food_customize_entree_quantity.setVisibility(View.VISIBLE);
                        food_customize_entree_add.setVisibility(View.VISIBLE);
                        food_customize_entree_minus.setVisibility(View.VISIBLE);

                    }
                    return convertView;
                }
            }

            //Combo icon
            comboIcon.setVisibility(View.INVISIBLE);

            // No match, so the row is drawn unchecked with the quantity controls hidden.
            food_customize_selected.setChecked(false);
            food_customize_entree_add.setVisibility(View.GONE);
            food_customize_entree_minus.setVisibility(View.GONE);
            food_customize_entree_quantity.setVisibility(View.GONE);


        } catch (JSONException e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Opens FoodCustomizeActivity for one entree item. It passes the item's options and three rule
     * arrays, maxChoice as the allowed quantity, and the given pick as entree. Items with no
     * options and notes_toggle 0 have nothing to customize, so the method returns at once.
     */
    public void initializeComboItem(JSONObject entree, JSONObject entree_item, int maxChoice, JSONObject category) {
        try {

            if(entree_item.getJSONArray("options").length() == 0 && entree_item.getInt("notes_toggle") == 0) {
                return;
            }

            // The reply reaches the host's onActivityResult tagged UPDATE_REQUEST.
            Intent update = new Intent(_context, FoodCustomizeActivity.class);
            update.putExtra("entree", entree.toString());
            update.putExtra("options", entree_item.getJSONArray("options").toString());
            update.putExtra("rules", entree_item.getJSONArray("rules").toString());
            update.putExtra("attribute_rules", entree_item.getJSONArray("attribute_rules").toString());
            update.putExtra("multi_rules", entree_item.getJSONArray("multi_rules").toString());
            update.putExtra("max_choice", maxChoice);
            update.putExtra("entree_id", category.getString("entree_id"));
            update.putExtra("food_description", entree_item.getString("food_description"));
            update.putExtra("cals_start", entree_item.getString("cals_start"));
            update.putExtra("cals_end", entree_item.getString("cals_end"));
            update.putExtra("notes_toggle", entree_item.getInt("notes_toggle"));

            ((FoodCustomizeActivity)_context).startActivityForResult(update, UPDATE_REQUEST);


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles a tap on an entree item. checked true opens customization for the existing pick.
     * false builds a new pick with quantity 1 and the default-option price, checks the group total
     * against max_choice, and either adds it or, when checkAttributesSelected reports missing
     * attributes, sends it to customization instead of adding it.
     */
    public void selectEntreeAt(int groupPosition, int childPosition, boolean checked) {

        JSONObject category = (JSONObject)getGroup(groupPosition);
        JSONObject entree_item = (JSONObject)getChild(groupPosition, childPosition);

        try {

            JSONObject entree_selected = _selectedEntrees.getJSONObject(category.getString("entree_id"));
            JSONArray selections = entree_selected.getJSONArray("s");
            // totalQuantity is what is left of max_choice after every other item's quantity, and
            // it is passed on as the customization limit. E.g. max_choice 3 with another item at 2
            // leaves 1.
            int totalQuantity = category.getInt("max_choice");
            for(int i = 0; i < selections.length(); i++) {
                JSONObject selection = selections.getJSONObject(i);
                if(!selection.getString("combo_food_id").equals(entree_item.getString("combo_food_id"))) {
                    totalQuantity -= selection.getInt("quantity");
                }
            }

            // A tap on a chosen item does not remove it. Picks only leave through minusEntreeQty
            // reaching zero or a max_choice 1 replacement.
            if(checked == true) {

                //find the selected combo item and open its customization
                for(int i = 0; i < selections.length(); i++) {
                    JSONObject selection = selections.getJSONObject(i);
                    if(selection.getString("combo_food_id").equals(entree_item.getString("combo_food_id"))) {
                        this.initializeComboItem(selection, entree_item, totalQuantity, category);
                        return;
                    }
                }
                return;
            } else {

                // Out-of-stock parts are reported, but the item is still added.
                JSONArray outOnAir = entree_item.getJSONArray("out");
                if(outOnAir.length() > 0) {
                    this.showNotOfferedEntreeAltert(outOnAir, entree_item.getString("food_name"));
                }

                JSONArray options = entree_item.getJSONArray("options");
                JSONObject checkedOption = OrderHelper.getSelected(options);
                float upcharge = Float.parseFloat(entree_item.getString("upcharge"));
                upcharge += OrderHelper.getUpcharge(options, checkedOption);

                // New pick in the same shape that selectComboAt stores for combo items: ids, name,
                // quantity 1, two-decimal price strings and the default option selection.
                JSONObject selection = new JSONObject();
                selection.put("id", entree_item.getString("food_id"));
                selection.put("combo_food_id", entree_item.getString("combo_food_id"));
                selection.put("name", entree_item.getString("food_name"));
                selection.put("quantity", "1");
                selection.put("total_price", String.format(Locale.US, "%.2f", upcharge));
                selection.put("base_price", entree_item.getString("upcharge"));
                selection.put("checked", checkedOption);
                selection.put("notes", "");
                selection.put("in_earn", "0");
                selection.put("in_redeem", "0");
                selection.put("image", entree_item.getString("food_image"));

                int maxChoice = category.getInt("max_choice");
                // max_choice 1 replaces any earlier pick instead of rejecting the new one, and
                // leaves it the whole choice.
                if(maxChoice == 1) {
                    selections = new JSONArray();
                    entree_selected.put("s", selections);
                    totalQuantity = maxChoice;
                }

                // Group total including the new unit. E.g. max_choice 2 with one pick at quantity
                // 2 gives 3 > 2, so the alert shows.
                int total = 1;
                for(int i = 0; i < selections.length(); i++) {
                    JSONObject selection_temp = selections.getJSONObject(i);
                    total += selection_temp.getInt("quantity");
                }
                if(total > maxChoice) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(_context);
                    builder.setTitle("Max Selection");
                    builder.setMessage("Sorry, you can only have "+maxChoice+" in total");
                    builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.show();

                    return;
                }

                // Only picks whose default options satisfy checkAttributesSelected go straight
                // into s. Others go to the customization screen, and nothing is added here.
                if(((FoodCustomizeActivity)_context).checkAttributesSelected(checkedOption) == false) {
                    this.initializeComboItem(selection, entree_item, totalQuantity, category);
                } else {
                    selections.put(selection);
                }

            }

            this.notifyDataSetChanged();

            ((FoodCustomizeActivity)_context).updatePrice();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds one to an existing pick; the step is refused with an alert when the group total plus
     * one would pass max_choice. The price is scaled through the unit price. E.g. total_price 7.50
     * at quantity 3 is 2.50 each, so quantity 4 stores 10.00. An item with no pick is left
     * unchanged.
     */
    public void addEntreeQty(int groupPosition, int childPosition){

        JSONObject category = (JSONObject)getGroup(groupPosition);
        JSONObject entree_item = (JSONObject)getChild(groupPosition, childPosition);

        try {

            JSONObject entree_selected = _selectedEntrees.getJSONObject(category.getString("entree_id"));
            JSONArray selections = entree_selected.getJSONArray("s");

            int maxChoice = category.getInt("max_choice");
            int total = 1;
            for(int i = 0; i < selections.length(); i++) {
                JSONObject selection_temp = selections.getJSONObject(i);
                total += selection_temp.getInt("quantity");
            }
            if(total > maxChoice) {

                AlertDialog.Builder builder = new AlertDialog.Builder(_context);
                builder.setTitle("Max Selection");
                builder.setMessage("Sorry, you can only have "+maxChoice+" in total");
                builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();

                return;
            }

            for(int i = 0; i < selections.length(); i++) {
                JSONObject selection = selections.getJSONObject(i);
                if(selection.getString("combo_food_id").equals(entree_item.getString("combo_food_id"))) {
                    float totalPrice = Float.parseFloat(selection.getString("total_price"));
                    float eachPrice = totalPrice/selection.getInt("quantity");
                    int quantity = selection.getInt("quantity");
                    quantity += 1;
                    selection.put("quantity", String.format(Locale.US, "%d", quantity));
                    totalPrice = quantity*eachPrice;
                    selection.put("total_price", String.format(Locale.US, "%.2f", totalPrice));
                    break;
                }
            }

            this.notifyDataSetChanged();

            ((FoodCustomizeActivity)_context).updatePrice();


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes one from a pick, rescaling total_price the same way as addEntreeQty. At zero the pick
     * is removed.
     */
    public void minusEntreeQty(int groupPosition, int childPosition){

        JSONObject category = (JSONObject)getGroup(groupPosition);
        JSONObject entree_item = (JSONObject)getChild(groupPosition, childPosition);

        try {

            JSONObject entree_selected = _selectedEntrees.getJSONObject(category.getString("entree_id"));
            JSONArray selections = entree_selected.getJSONArray("s");
            for(int i = 0; i < selections.length(); i++) {
                JSONObject selection = selections.getJSONObject(i);
                if(selection.getString("combo_food_id").equals(entree_item.getString("combo_food_id"))) {
                    float totalPrice = Float.parseFloat(selection.getString("total_price"));
                    float eachPrice = totalPrice/selection.getInt("quantity");
                    int quantity = selection.getInt("quantity");
                    quantity -= 1;

                    if(quantity > 0) {
                        selection.put("quantity", String.format(Locale.US, "%d", quantity));
                        totalPrice = quantity*eachPrice;
                        selection.put("total_price", String.format(Locale.US, "%.2f", totalPrice));
                    } else {
                        // The array returned by OrderHelper.remove replaces s, so later reads see
                        // the removal.
                        entree_selected.put("s", OrderHelper.remove(i, selections));
                    }
                    break;
                }
            }

            this.notifyDataSetChanged();

            ((FoodCustomizeActivity)_context).updatePrice();


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reuses the option row layout for a combo. It hides all option controls and shows a Choose or
     * Customize button only while the combo is selected.
     */
    public View getComboView(final int groupPosition, final int childPosition) {

        LayoutInflater infalInflater = (LayoutInflater) _context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView = infalInflater.inflate(R.layout.list_item_food_customize, null);
        convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));

        final TextView food_customize_selection = convertView.findViewById(R.id.food_customize_selection);
        final TextView food_customize_selection_price = convertView.findViewById(R.id.food_customize_selection_price);
        final TextView food_customize_selection_quantity = convertView.findViewById(R.id.food_customize_selection_quantity);
        final ImageButton food_customize_selection_add = convertView.findViewById(R.id.food_customize_selection_add);
        final ImageButton food_customize_selection_minus = convertView.findViewById(R.id.food_customize_selection_minus);
        final CheckBox food_customize_selected = convertView.findViewById(R.id.food_customize_selected);
        final ImageButton food_customize_left = convertView.findViewById(R.id.food_customize_left);
        final ImageButton food_customize_whole = convertView.findViewById(R.id.food_customize_whole);
        final ImageButton food_customize_right = convertView.findViewById(R.id.food_customize_right);
        final Button food_customize_customize = convertView.findViewById(R.id.food_customize_combo_customize);

        final Button food_customize_selection_extra = convertView.findViewById(R.id.food_customize_selection_extra);
        final Button food_customize_selection_light = convertView.findViewById(R.id.food_customize_selection_light);
        final Button food_customize_selection_extra_side = convertView.findViewById(R.id.food_customize_selection_extra_side);
        final Button food_customize_selection_on_side = convertView.findViewById(R.id.food_customize_selection_on_side);

        // Combos have no quantity, parts or marks, so these controls stay hidden for good.
        food_customize_selection_quantity.setVisibility(View.GONE);
        food_customize_selection_add.setVisibility(View.GONE);
        food_customize_selection_minus.setVisibility(View.GONE);
        food_customize_left.setVisibility(View.GONE);
        food_customize_whole.setVisibility(View.GONE);
        food_customize_right.setVisibility(View.GONE);
        food_customize_selection_extra.setVisibility(View.GONE);
        food_customize_selection_light.setVisibility(View.GONE);
        food_customize_selection_extra_side.setVisibility(View.GONE);
        food_customize_selection_on_side.setVisibility(View.GONE);

        JSONObject combo = (JSONObject)getChild(groupPosition, childPosition);

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same pre-tap state passing as the other rows: false selects the combo and
                // true removes it.
                selectComboAt(groupPosition, childPosition, food_customize_selected.isChecked());
            }
        });
        food_customize_selected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                food_customize_selected.setChecked(!food_customize_selected.isChecked());
                selectComboAt(groupPosition, childPosition, food_customize_selected.isChecked());
            }
        });

        food_customize_customize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customizeComboAt(groupPosition, childPosition);
            }
        });


        try {

            //Set choose
            JSONArray subs = combo.getJSONArray("subs");
            // The button reads Choose when there is something to pick: more than one sub, or a
            // single sub with more than one item. Otherwise it reads Customize. An empty subs
            // array makes getJSONObject(0) throw, so the rest of the row keeps its layout
            // defaults.
            if (subs.length() > 1) {
                food_customize_customize.setText("Choose");
            } else {
                JSONObject oneSub = subs.getJSONObject(0);
                if (oneSub.getJSONArray("items").length() > 1) {
                    food_customize_customize.setText("Choose");
                } else {
                    food_customize_customize.setText("Customize");
                }
            }

            food_customize_selection.setText(combo.getString("combo_name"));

            // The shown price is the default build price from getComboDefaultPrice, not the stored
            // selection.
            float comboDefaultPrice = this.getComboDefaultPrice(combo);
            if (comboDefaultPrice > 0) {
                String totalPrice = String.format(Locale.US, "%.2f", comboDefaultPrice);
                food_customize_selection_price.setText("$" + totalPrice);
            } else {
                food_customize_selection_price.setText("");
            }

            JSONObject selectedCombo = null;
            // The row is checked when _selectedCombos has a non-null entry under this combo_id.
            if (_selectedCombos.length() > 0) {
                if (!_selectedCombos.isNull(combo.getString("combo_id"))) {
                    selectedCombo = _selectedCombos.getJSONObject(combo.getString("combo_id"));
                }
            }
            if (selectedCombo != null) {

                food_customize_selected.setChecked(true);

                food_customize_customize.setVisibility(View.VISIBLE);

            } else {

                food_customize_selected.setChecked(false);

                food_customize_customize.setVisibility(View.GONE);

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


        return convertView;
    }

    /**
     * Opens ComboCustomizeActivity with the combo's subs, its current per-sub picks and its id.
     * The combo must already be in _selectedCombos; otherwise getJSONObject throws and nothing
     * opens.
     */
    public void customizeComboAt(int groupPosition, int childPosition) {

        JSONObject combo = (JSONObject)getChild(groupPosition, childPosition);
        Intent comboCustomize = new Intent(_context, ComboCustomizeActivity.class);

        try {

            comboCustomize.putExtra("subs", combo.getJSONArray("subs").toString());
            // selected_subs is the sub_id map built by selectComboAt.
            JSONObject selectedCombo = _selectedCombos.getJSONObject(combo.getString("combo_id"));
            comboCustomize.putExtra("selected_subs", selectedCombo.getJSONObject("s").toString());
            comboCustomize.putExtra("combo_id", combo.getString("combo_id"));
            ((FoodCustomizeActivity)_context).startActivityForResult(comboCustomize, CUSTOMIZE_REQUEST);

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Selecting builds a pick for every sub from its default items and stores it under combo_id.
     * Deselecting just drops the combo_id entry.
     */
    public void selectComboAt(int groupPosition, int childPosition, boolean checked) {

        JSONObject combo = (JSONObject)getChild(groupPosition, childPosition);

        if(checked == false) { //select the combo and combo customize page

            try {

                // A copy made through the JSON text, so appending item entries below leaves the
                // combo's own out array untouched.
                JSONArray outOnAir = new JSONArray(combo.getJSONArray("out").toString());

                JSONArray subs = combo.getJSONArray("subs");

                int subsAbler = 1;

                JSONObject selections = new JSONObject();
                for (int i = 0; i < subs.length(); i++) {

                    JSONObject sub = subs.getJSONObject(i);
                    JSONArray items = sub.getJSONArray("items");

                    JSONArray selectedItems = new JSONArray();

                    boolean ifItemFound = false;
                    for (int j = 0; j < items.length(); j++) {

                        JSONObject item = items.getJSONObject(j);

                        if (item.getInt("default_item") == 1) {

                            // Out-of-stock parts of default items are appended to a copy of the
                            // combo's "out" list as "<part> in <item name>", so one alert lists them all.
                            JSONArray itemOutOnAir = item.getJSONArray("out");
                            for (int m = 0; m < itemOutOnAir.length(); m++) {
                                outOnAir.put(itemOutOnAir.getString(m) + " in " + item.getString("food_name"));
                            }

                            ifItemFound = true;

                            JSONArray options = item.getJSONArray("options");
                            JSONObject checkedOption = OrderHelper.getSelected(options);
                            float upcharge = Float.parseFloat(item.getString("upcharge"));
                            upcharge += OrderHelper.getUpcharge(options, checkedOption);

                            JSONObject selectedItem = new JSONObject();
                            selectedItem.put("id", item.getString("food_id"));
                            selectedItem.put("combo_food_id", item.getString("combo_food_id"));
                            selectedItem.put("name", item.getString("food_name"));
                            selectedItem.put("quantity", "1");
                            selectedItem.put("total_price", String.format(Locale.US, "%.2f", upcharge));
                            selectedItem.put("base_price", item.getString("upcharge"));
                            selectedItem.put("checked", checkedOption);
                            selectedItem.put("notes", "");
                            selectedItem.put("in_earn", "0");
                            selectedItem.put("in_redeem", "0");
                            selectedItem.put("image", item.getString("food_image"));

                            // Default items whose default options leave required attributes unset
                            // still count as found, but they are not added, so that sub starts
                            // empty.
                            if (((FoodCustomizeActivity) _context).checkAttributesSelected(checkedOption) == true) {
                                selectedItems.put(selectedItem);
                            }

                        }
                    }

                    // A sub that has items but no default_item at all clears subsAbler, which
                    // sends the user straight to customization.
                    if (ifItemFound == false && items.length() > 0) {
                        subsAbler = 0;
                    }

                    JSONObject obj = new JSONObject();
                    obj.put("name", sub.getString("sub_name"));
                    obj.put("s", selectedItems);

                    selections.put(sub.getString("sub_id"), obj);

                }

                // Stored combo shape: name, price taken from upcharge_amount, and s mapping each
                // sub_id to its name and picked items.
                JSONObject selectedCombo = new JSONObject();
                selectedCombo.put("name", combo.getString("combo_name"));
                selectedCombo.put("price", combo.getString("upcharge_amount"));
                selectedCombo.put("s", selections);

                // Stored before the branch below, because customizeComboAt reads the combo back
                // from _selectedCombos.
                _selectedCombos.put(combo.getString("combo_id"), selectedCombo);

                this.notifyDataSetChanged();

                // When customization opens, the price update and the out-of-stock alert here are
                // skipped.
                if (subsAbler == 0) { //At least one sub has no default item
                    customizeComboAt(groupPosition, childPosition);
                } else {
                    ((FoodCustomizeActivity) _context).updatePrice();

                    if (outOnAir.length() > 0) {
                        this.showNotOfferedComboAltert(outOnAir);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else { //remove the combo from the selected combos

            try {

                // Deselecting drops the whole stored combo, including any customization made for
                // it.
                _selectedCombos.remove(combo.getString("combo_id"));

                this.notifyDataSetChanged();

                ((FoodCustomizeActivity)_context).updatePrice();

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Child count per group kind. JSON errors give 0, and the notes group has exactly one
        // child, the footer.
        if (groupPosition < _options.length()) {
            try {
                return _ruled_options.getJSONObject(groupPosition).getJSONArray("selections").length();
            } catch (JSONException e) {
                e.printStackTrace();
                return 0;
            }
        } else if (groupPosition >= _options.length() && groupPosition < _options.length() + _entrees.length()) {
            try {
                return _entrees.getJSONObject(groupPosition - _options.length()).getJSONArray("items").length();
            } catch (JSONException e) {
                e.printStackTrace();
                return 0;
            }
        } else if (groupPosition >= _options.length() + _entrees.length() && isCombo(groupPosition)) {
            return _combos.length();
        }
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Option groups return the category from _ruled_options and entree groups return their
        // entree object. The combos group returns the whole _combos array, so callers cast to
        // JSONObject only for option and entree positions.
        if (groupPosition < _options.length()) {
            try {
                return _ruled_options.getJSONObject(groupPosition);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (groupPosition >= _options.length() && groupPosition < _options.length() + _entrees.length()) {
            try {
                return _entrees.getJSONObject(groupPosition - _options.length());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (groupPosition >= _options.length() + _entrees.length() && isCombo(groupPosition)) {
            return _combos;
        }
        return null;
    }

    @Override
    public int getGroupCount() {
        // Counts the ruled categories and entree groups, plus one for combos when any exist and
        // one for notes when notes_toggle is 1. E.g. 3 categories, 2 entrees, some combos and
        // notes give 7.
        if (_combos.length() > 0) {
            if (notes_toggle == 1) {
                return (_ruled_options.length() + _entrees.length() + 2);
            } else {
                return (_ruled_options.length() + _entrees.length() + 1);
            }
        } else {
            if (notes_toggle == 1) {
                return (_ruled_options.length() + _entrees.length() + 1);
            } else {
                return (_ruled_options.length() + _entrees.length());
            }
        }
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Any position past the option, entree and combo ranges is the notes footer.
        if (groupPosition < _options.length()) {
            return getOptionView(groupPosition, childPosition);
        } else if (groupPosition >= _options.length() && groupPosition < _options.length() + _entrees.length()) {
            return getEntreeView(groupPosition, childPosition);
        } else if (groupPosition >= _options.length() + _entrees.length() && isCombo(groupPosition)) {
            return getComboView(groupPosition, childPosition);
        } else {
            LayoutInflater infalInflater = (LayoutInflater) _context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.footer_food_customize, null);
            convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));

            final TextView food_customize_notes_count = convertView.findViewById(R.id.food_customize_notes_count);
            final EditText food_customize_notes = convertView.findViewById(R.id.food_customize_notes);
            food_customize_notes.setText(notes);
            // The counter shows the current length over 45 with two digits. E.g. 7 characters give
            // 07/45.
            food_customize_notes_count.setText(String.format("%02d", notes.length()) + "/45");

            // Each bind inflates a fresh footer, so each EditText gets one watcher. Every edit
            // updates the counter and the notes field that getNotes returns.
            food_customize_notes.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    food_customize_notes_count.setText(String.format("%02d", s.length()) + "/45");
                    notes = s.toString();
                }
            });
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String headerTitle = "";
        // The title is the category name, the entree name, Combos, or Additional Notes for the
        // footer group.
        if (groupPosition < _options.length()) {
            try {
                headerTitle = ((JSONObject)getGroup(groupPosition)).getString("category_name");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (groupPosition >= _options.length() && groupPosition < _options.length() + _entrees.length()) {
            try {
                headerTitle = ((JSONObject)getGroup(groupPosition)).getString("entree_name");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (groupPosition >= _options.length() + _entrees.length() && isCombo(groupPosition)) {
            headerTitle = "Combos";
        } else {
            headerTitle = "Additional Notes";
        }
        // Unlike child rows, headers reuse the given view and inflate only when none is passed.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) _context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.list_group_food_category, null);
        }
        convertView.setBackgroundColor(Color.parseColor("#CCFFFFFF"));

        TextView lblListHeader = (TextView) convertView
                .findViewById(R.id.food_category_list_header);
        lblListHeader.setTypeface(null, Typeface.BOLD);
        lblListHeader.setText(headerTitle);

        return convertView;
    }

    /**
     * Stores the pizza part code on the chosen entry. The half buttons are only visible on chosen
     * rows, so the entry is expected to exist.
     */
    public void setPart(int groupPosition, int childPosition, String part){

        JSONObject category = (JSONObject)getGroup(groupPosition);
        JSONObject selection = (JSONObject)getChild(groupPosition, childPosition);

        try {

            JSONObject cc = _checked.getJSONObject(category.getString("category_id"));
            JSONObject cs = cc.getJSONObject("s").getJSONObject(selection.getString("selection_id"));
            cs.put("part", part);

            this.notifyDataSetChanged();

            ((FoodCustomizeActivity)_context).updatePrice();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getNotes() {
        return notes;
    }

    /**
     * True only when _checked has this category and its s holds a non-null entry for the id. A
     * missing category returns false early; a non-object s throws inside the try and also gives
     * false.
     */
    public boolean ifAttributeSelected(String category_id, String attribute_id) {
        boolean res = false;
        try {

            if(_checked.isNull(category_id)) {
                return false;
            }
            JSONObject cc = _checked.getJSONObject(category_id);
            JSONObject ccs = cc.getJSONObject("s");
            JSONObject ccs_obj = null;
            if(!ccs.isNull(attribute_id)) {
                ccs_obj = ccs.getJSONObject(attribute_id);
            }

            if(ccs_obj != null) {
                res = true;
            } else {
                res = false;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Looks up default_quantity in the original _options, not in the rule-edited copy. It falls
     * back to 1 when the category or selection is not found.
     */
    public String getDefaultQuantity(String category_id, String selection_id) {
        for (int i = 0; i < _options.length(); i++) {
            try {

                JSONObject option = _options.getJSONObject(i);
                if (option.getString("category_id").equals(category_id)) {

                    JSONArray selections = option.getJSONArray("selections");
                    for (int j = 0; j < selections.length(); j++) {

                        JSONObject selection = selections.getJSONObject(j);
                        if (selection.getString("selection_id").equals(selection_id)) {

                            return selection.getString("default_quantity");
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "1";
    }

    /**
     * Looks up a name in the original _options for the not-available alert. An unknown id gives an
     * empty string.
     */
    public String getAttributeName(String category_id, String attribute_id) {
        for (int i = 0; i < _options.length(); i++) {
            try {

                JSONObject option = _options.getJSONObject(i);
                if (option.getString("category_id").equals(category_id)) {
                    JSONArray selections = option.getJSONArray("selections");
                    for (int j = 0; j < selections.length(); j++) {
                        JSONObject selection = selections.getJSONObject(j);
                        if (selection.getString("selection_id").equals(attribute_id)) {
                            return selection.getString("selection_name");
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }


    /**
     * Brings one fixing's entry in s in line with a rule. show is the rule's default (0 or 1);
     * removed is 0 when a rule is applied and 1 when it is undone. With quantityChange set, an
     * existing entry is dropped when show equals removed, and a missing one is added when they
     * differ. E.g. applying a default-1 rule (show 1, removed 0) adds the entry; undoing it (show
     * 1, removed 1) drops it.
     */
    public void changeFixingSelected(String category_id, String selection_id, String selection_name, String selection_quantity, boolean quantityChange, int show, int removed) {
        try {

            // Categories absent from _checked are left alone.
            if (_checked.isNull(category_id)) {
                return;
            }
            JSONObject cc = _checked.getJSONObject(category_id);
            Object obj = cc.get("s");
            JSONObject c;
            if (obj instanceof JSONObject) {
                c = (JSONObject) obj;
            } else {
                c = new JSONObject();
                cc.put("s", c);
            }

            //Modify the non selectable array
            obj = cc.get("ns");
            JSONObject ns;
            if (obj instanceof JSONObject) {
                ns = (JSONObject) obj;
            } else {
                ns = new JSONObject();
                cc.put("ns", ns);
            }

            JSONObject cs = null;
            if (!c.isNull(selection_id)) {
                cs = c.getJSONObject(selection_id);
            }

            if (cs != null) {
                // A positive rule quantity overwrites the stored one unless lockQuantity is set.
                // The string null means the rule sets no quantity.
                if (!selection_quantity.equals("null") && Float.parseFloat(selection_quantity) > 0 && lockQuantity == false) {
                    cs.put("quantity", selection_quantity);
                }

                // E.g. applying a default-0 rule, or undoing a default-1 rule, takes the chosen
                // entry out.
                if (quantityChange == true && ((show == 1 && removed == 1) || (show == 0 && removed == 0))) {
                    c.remove(selection_id);
                }

            } else {

                if (quantityChange == true && ((show == 0 && removed == 1) || (show == 1 && removed == 0))) {

                    // When the rule gives no quantity, the category's default from _options is
                    // used. A new entry starts with show 0, the whole part, no mark and base_price
                    // 0.
                    if (selection_quantity.equals("null")) {
                        selection_quantity = this.getDefaultQuantity(category_id, selection_id);
                    }

                    JSONObject cs_new = new JSONObject();
                    cs_new.put("name", selection_name);
                    cs_new.put("quantity", selection_quantity);
                    cs_new.put("show", "0");
                    cs_new.put("part", "0");
                    cs_new.put("lne", "n");
                    cs_new.put("base_price", "0");

                    c.put(selection_id, cs_new);
                }

                // With no entry and show equal to removed, the fixing is also taken out of ns.
                if (quantityChange == true && ((show == 1 && removed == 1) || (show == 0 && removed == 0))) {

                    //remove non-selected item from the array
                    ns.remove(selection_id);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called when a rule disables a selection. If it is chosen, an alert names it with
     * attribute_name, it leaves s, and the category's defaults are refilled without it.
     */
    public void removeSelected(String category_id, String attribute_id, String attribute_name) {
        try {

            JSONObject cc = _checked.getJSONObject(category_id);

            Object obj = cc.get("s");
            JSONObject c;
            if (obj instanceof JSONObject) {
                c = (JSONObject) obj;
            } else {
                c = new JSONObject();
                cc.put("s", c);
            }

            if(c.length() > 0 && !c.isNull(attribute_id)) {

                JSONObject selection = c.getJSONObject(attribute_id);

                AlertDialog.Builder builder = new AlertDialog.Builder(_context);
                builder.setMessage(selection.getString("name")+" is not available with "+attribute_name);
                builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();

                // For an a id, rules are undone before the removal, while the attribute still
                // counts as selected for the multi-rule test in removeRules. removeRules gets the
                // whole s map, so rules keyed by any entry still in it are reverted too.
                if(attribute_id.substring(0, 1).equals("a")) {
                    this.removeRules(c);
                }

                c.remove(attribute_id);

                // The removed id is excluded so its own default flag does not put it straight
                // back.
                this.selectDefaultInCategory(cc, category_id, attribute_id);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds every default selection of the category that is not already in s and is not
     * attribute_id. Entries for f ids get show 0 and others show 1, and a zero default quantity
     * becomes one increment. Each added a selection runs its own rules, which can call
     * removeSelected and this method again.
     */
    public void selectDefaultInCategory(JSONObject cc, String category_id, String attribute_id){

        for (int i = 0; i < _ruled_options.length(); i++) {
            try {

                JSONObject option = _ruled_options.getJSONObject(i);
                if (option.getString("category_id").equals(category_id)) {

                    JSONArray selections = option.getJSONArray("selections");

                    JSONObject c = cc.getJSONObject("s");
                    for (int j = 0; j < selections.length(); j++) {

                        JSONObject selection = selections.getJSONObject(j);
                        if (selection.getInt("default") == 1 && c.isNull(selection.getString("selection_id")) && !selection.getString("selection_id").equals(attribute_id)) {

                            String show = "1";

                            if(selection.getString("selection_id").substring(0, 1).equals("f")) {
                                show = "0";
                            }


                            String quantity_value = selection.getString("default_quantity");

                            if(Float.parseFloat(option.getString("increment")) > 0 && (Float.parseFloat(quantity_value) == 0)) {
                                quantity_value = option.getString("increment");
                            }

                            JSONObject cs = new JSONObject();
                            cs.put("name", selection.getString("selection_name"));
                            cs.put("quantity", quantity_value);
                            cs.put("price", selection.getString("selection_price"));
                            cs.put("show", show);
                            cs.put("part", "0");
                            cs.put("lne", "n");
                            cs.put("base_price", option.getString("base_price"));

                            c.put(selection.getString("selection_id"), cs);

                            if(selection.getString("selection_id").substring(0, 1).equals("a")) {
                                this.applyrules(selection.getString("selection_id"));
                            }

                        }

                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds selection_id to the s of category_id, using the matching selection found in any
     * category of the original _options. An a id clears s first, as a single choice, then applies
     * its rules. The entry starts with show 0.
     */
    public void selectCategory(String category_id, String selection_id){

        try {

            JSONObject cc = _checked.getJSONObject(category_id);

            Object obj = cc.get("s");
            JSONObject c;
            if (obj instanceof JSONObject) {
                c = (JSONObject) obj;
            } else {
                c = new JSONObject();
                cc.put("s", c);
            }

            for (int i = 0; i < _options.length(); i++) {

                JSONObject option = _options.getJSONObject(i);
                JSONArray selections = option.getJSONArray("selections");
                for (int j = 0; j < selections.length(); j++) {

                    JSONObject selection = selections.getJSONObject(j);
                    if (selection.getString("selection_id").equals(selection_id)) {

                        String selection_name = selection.getString("selection_name");
                        String quantity_value = selection.getString("default_quantity");
                        if (Float.parseFloat(option.getString("increment")) > 0 && (Float.parseFloat(quantity_value) == 0)) {
                            quantity_value = option.getString("increment");
                        }

                        if(selection_id.substring(0, 1).equals("a")) {

                            Iterator<?> keys = c.keys();
                            while( keys.hasNext() ){
                                String key = (String)keys.next();
                                keys.remove();
                            }
                        }


                        JSONObject cs = new JSONObject();
                        cs.put("name", selection_name);
                        cs.put("quantity", quantity_value);
                        cs.put("show", "0");
                        cs.put("part", "0");
                        cs.put("lne", "n");
                        cs.put("base_price", option.getString("base_price"));

                        c.put(selection.getString("selection_id"), cs);

                        if(selection_id.substring(0, 1).equals("a")) {
                            this.applyrules(selection_id);
                        }

                    }
                }
            }



        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    //Apply Fixing Rules
    public void applyFixingRules(String attribute_id) {

        // An empty attribute_id applies every single rule; otherwise only the rules for that
        // attribute apply. A rule acts only while its attribute is selected.
        for (int i = 0; i < _rules.length(); i++) {
            try {

                JSONObject rule = _rules.getJSONObject(i);
                if (attribute_id.length() == 0 || attribute_id.equals(rule.getString("attribute_id"))) {

                    String attributecategory_id = rule.getString("attributecategory_id");
                    String attribute_id_value = rule.getString("attribute_id");
                    String fixingcategory_id = rule.getString("fixingcategory_id");
                    String fixing_id = rule.getString("fixing_id");
                    String fixing_default_quantity = rule.getString("default_quantity");
                    String fixing_maximum = rule.getString("maximum");
                    String fixing_price = rule.getString("fixing_price");
                    String fixing_default = rule.getString("default");

                    if (this.ifAttributeSelected(attributecategory_id, attribute_id_value) == true) {

                        String selection_name = null;
                        // Only the first category with fixingcategory_id is searched, and inside
                        // it the first selection with fixing_id. If nothing matches,
                        // selection_name stays null.
                        for (int j = 0; j < _ruled_options.length(); j++) {

                            JSONObject option = _ruled_options.getJSONObject(j);
                            JSONArray selections = option.getJSONArray("selections");
                            if (option.getString("category_id").equals(fixingcategory_id) == false) {
                                continue;
                            }

                            for (int k = 0; k < selections.length(); k++) {

                                JSONObject selection = selections.getJSONObject(k);
                                if (selection.getString("selection_id").equals(fixing_id) == false) {
                                    continue;
                                }

                                selection_name = selection.getString("selection_name");

                                // A disabled rule hides the fixing and, if it is chosen, removes
                                // it with an alert naming the attribute.
                                if(rule.getInt("disabled") == 1) { //disabled
                                    selection.put("hide", "1");

                                    this.removeSelected(fixingcategory_id, fixing_id, this.getAttributeName(attributecategory_id, attribute_id_value));
                                }

                                // The string null or a value of 0 or less leaves the maximum,
                                // default quantity and price as they are.
                                if (!fixing_maximum.equals("null") && Float.parseFloat(fixing_maximum) > 0) {
                                    selection.put("maximum", fixing_maximum);
                                }
                                if (!fixing_default_quantity.equals("null") && Float.parseFloat(fixing_default_quantity) > 0) {
                                    selection.put("default_quantity", fixing_default_quantity);
                                }
                                if (!fixing_price.equals("null") && Float.parseFloat(fixing_price) > 0) {
                                    selection.put("selection_price", fixing_price);
                                }
                                if (fixing_default != null && !fixing_default.equals("null")) {
                                    selection.put("default", fixing_default);
                                }

                                break;
                            }

                            break;
                        }

                        // quantityChange compares the rule default with the default in the
                        // original _options, because the copy in _ruled_options was just
                        // overwritten with the rule value. E.g. rule default 0 on a fixing that is
                        // default 1 gives quantityChange true with show 0, so changeFixingSelected
                        // drops the chosen entry.
                        boolean quantityChange = false;
                        for (int j = 0; j < _options.length(); j++) {

                            JSONObject option = _options.getJSONObject(j);
                            JSONArray selections = option.getJSONArray("selections");

                            for (int k = 0; k < selections.length(); k++) {

                                JSONObject selection = selections.getJSONObject(k);
                                String selection_id = selection.getString("selection_id");
                                if (selection_id != null && selection_id.equals(fixing_id)) {

                                    // quantityChange = changed or different with fixing_default
                                    if (fixing_default != null && !fixing_default.equals("null") && Integer.parseInt(fixing_default) != selection.getInt("default")) {
                                        quantityChange = true;
                                    }
                                }
                            }
                        }

                        // show falls back to 0 when the rule has no default.
                        int show = 0;
                        if(fixing_default != null && !fixing_default.equals("null")) {
                            show = Integer.parseInt(fixing_default);
                        }

                        // removed 0 marks this as applying a rule, not undoing one.
                        this.changeFixingSelected(fixingcategory_id, fixing_id, selection_name, fixing_default_quantity, quantityChange, show, 0);
                    }
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }


    //Apply Attribute Rules
    public void applyAttributeRules(String attribute_id) {

        // For each rule whose from-attribute is selected (every rule for an empty id, else those
        // from attribute_id), the first matching category and selection are edited.
        for (int i = 0; i < _attributeRules.length(); i++) {
            try {

                JSONObject rule = _attributeRules.getJSONObject(i);
                if (attribute_id.length() == 0 || attribute_id.equals(rule.getString("fromattribute_id"))) {

                    String fromattributecategory_id = rule.getString("fromattributecategory_id");
                    String fromattribute_id = rule.getString("fromattribute_id");
                    String toattributecategory_id = rule.getString("toattributecategory_id");
                    String toattribute_id = rule.getString("toattribute_id");
                    String attribute_price = rule.getString("attribute_price");

                    if (this.ifAttributeSelected(fromattributecategory_id, fromattribute_id) == true) {

                        for (int j = 0; j < _ruled_options.length(); j++) {

                            JSONObject option = _ruled_options.getJSONObject(j);
                            JSONArray selections = option.getJSONArray("selections");
                            if (option.getString("category_id").equals(toattributecategory_id)) {

                                for (int k = 0; k < selections.length(); k++) {

                                    JSONObject selection = selections.getJSONObject(k);
                                    if (selection.getString("selection_id").equals(toattribute_id)) {

                                        // Disabled hides the to-attribute and removes it with an
                                        // alert naming the from-attribute.
                                        if(rule.getInt("disabled") == 1) { //disabled
                                            selection.put("hide", "1");

                                            this.removeSelected(toattributecategory_id, toattribute_id, this.getAttributeName(fromattributecategory_id, fromattribute_id));
                                        }

                                        // Any attribute_price other than the string null replaces
                                        // the price, including 0.
                                        if (!attribute_price.equals("null")) {
                                            selection.put("selection_price", attribute_price);
                                        }
                                        break;
                                    }
                                }
                                break;

                            }
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Returns the first single rule, in _rules order, whose attribute is one of the fromRules
     * attribute ids and whose fixing_id matches, or null if there is none. Multi-rule code uses it
     * as the baseline for the same fixing.
     */
    public JSONObject getOverrideRule(JSONArray fromRules, String fixing_id) {

        for (int j = 0; j < _rules.length(); j++) {
            try {

                JSONObject rule = _rules.getJSONObject(j);
                String attribute_id = rule.getString("attribute_id");
                String rule_fixing_id = rule.getString("fixing_id");

                for (int k = 0; k < fromRules.length(); k++) {

                    JSONObject fromRule = fromRules.getJSONObject(k);
                    if (fromRule.getString("attribute_id").equals(attribute_id) && rule_fixing_id.equals(fixing_id)) {
                        return rule;
                    }

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return null;
    }


    //Apply Multi Rules
    public void applyMultiRules(String attribute_id) {

        for (int i = 0; i < _multiRules.length(); i++) {
            try {

                JSONObject rule = _multiRules.getJSONObject(i);

                JSONArray attributes = rule.getJSONArray("attributes");

                // With a non-empty attribute_id, only multi rules that list it are checked.
                if (attribute_id.length() != 0) {
                    boolean ifFound = false;
                    for (int j = 0; j < attributes.length(); j++) {

                        JSONObject attribute = attributes.getJSONObject(j);
                        if (attribute.getString("attribute_id").equals(attribute_id)) {

                            ifFound = true;
                            break;
                        }

                    }

                    if (ifFound == false) {
                        continue;
                    }
                }

                String attributecategory_id = null;
                String attribute_id_value = null;
                boolean ifSelected = true;
                // Every listed attribute must be selected for the rule to act.
                for (int j = 0; j < attributes.length(); j++) {

                    JSONObject attribute = attributes.getJSONObject(j);
                    attributecategory_id = attribute.getString("attributecategory_id");
                    attribute_id_value = attribute.getString("attribute_id");

                    if (this.ifAttributeSelected(attributecategory_id, attribute_id_value) == false) {
                        ifSelected = false;
                        break;
                    }
                }

                if (ifSelected == false) { // All attributes have to be selected
                    continue;
                }

                String fixingcategory_id = rule.getString("fixingcategory_id");
                String fixing_id = rule.getString("fixing_id");

                String fixing_default_quantity = rule.getString("default_quantity");
                String fixing_maximum = rule.getString("maximum");
                String fixing_price = rule.getString("fixing_price");
                String fixing_default = rule.getString("default");


                //Apply the rule to the fixing in the first matching category

                String selection_name = null;
                // Edits the fixing the same way applyFixingRules does. The alert for a disabled
                // fixing says selections you have made, because no single attribute is to blame.
                for (int j = 0; j < _ruled_options.length(); j++) {

                    JSONObject option = _ruled_options.getJSONObject(j);
                    JSONArray selections = option.getJSONArray("selections");
                    if (option.getString("category_id").equals(fixingcategory_id) == false) {
                        continue;
                    }

                    for (int k = 0; k < selections.length(); k++) {

                        JSONObject selection = selections.getJSONObject(k);
                        if (selection.getString("selection_id").equals(fixing_id) == false) {
                            continue;
                        }

                        selection_name = selection.getString("selection_name");

                        if(rule.getInt("disabled") == 1) { //disabled
                            selection.put("hide", "1");

                            this.removeSelected(fixingcategory_id, fixing_id, "selections you have made");
                        }

                        if (!fixing_maximum.equals("null") && Float.parseFloat(fixing_maximum) > 0) {
                            selection.put("maximum", fixing_maximum);
                        }
                        if (!fixing_default_quantity.equals("null") && Float.parseFloat(fixing_default_quantity) > 0) {
                            selection.put("default_quantity", fixing_default_quantity);
                        }
                        if (!fixing_price.equals("null") && Float.parseFloat(fixing_price) > 0) {
                            selection.put("selection_price", fixing_price);
                        }
                        if (fixing_default != null && !fixing_default.equals("null")) {
                            selection.put("default", fixing_default);
                        }
                        break;
                    }

                    break;
                }
                // When a single rule also targets this fixing from one of the listed attributes,
                // that rule's default is the baseline; otherwise the original default in _options
                // is. applyrules runs single rules first.
                boolean quantityChange = false;
                JSONObject overrideRule = this.getOverrideRule(attributes, fixing_id);
                if (overrideRule != null) {

                    // An override whose default is null leaves quantityChange false.
                    if (fixing_default != null && !fixing_default.equals("null") && !overrideRule.getString("default").equals("null") && Integer.parseInt(fixing_default) != overrideRule.getInt("default")) {
                        quantityChange = true;
                    }
                } else {

                    for (int j = 0; j < _options.length(); j++) {

                        JSONObject option = _options.getJSONObject(j);
                        JSONArray selections = option.getJSONArray("selections");

                        for (int k = 0; k < selections.length(); k++) {

                            JSONObject selection = selections.getJSONObject(k);
                            String selection_id = selection.getString("selection_id");
                            if (selection_id != null && selection_id.equals(fixing_id)) {

                                // quantityChange = changed or different with fixing_default
                                if (fixing_default != null && !fixing_default.equals("null") && Integer.parseInt(fixing_default) != selection.getInt("default")) {
                                    quantityChange = true;
                                }
                            }
                        }
                    }

                }

                int show = 0;
                if(fixing_default != null && !fixing_default.equals("null")) {
                    show = Integer.parseInt(fixing_default);
                }

                this.changeFixingSelected(fixingcategory_id, fixing_id, selection_name, fixing_default_quantity, quantityChange, show, 0);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Runs the three passes in this order. Multi rules compare against single-rule defaults, so
     * single rules go first.
     */
    public void applyrules(String attribute_id) {

        this.applyFixingRules(attribute_id);
        this.applyAttributeRules(attribute_id);
        this.applyMultiRules(attribute_id);
    }

    /**
     * Undoes one rule's edit to one fixing and syncs its entry in s, with show being the undone
     * rule's default. If multiArray is given and a single rule targets the same fixing from one of
     * those attributes, the fixing takes that rule's values. Otherwise it returns to the original
     * values in _options, only for the fields the undone rule set.
     */
    public void revertCategory(String category_id, String selection_id, JSONArray multiArray, String show, JSONObject rule) {

        String quantity_value = "0";
        String selection_name = null;
        boolean quantityChange = false;

        JSONObject overrideRule = null;
        // Single rules pass multiArray as null, so only a multi-rule undo can find an override.
        if (multiArray != null) {
            overrideRule = this.getOverrideRule(multiArray, selection_id);
        }

        if (overrideRule != null) {

            //Restore the fixing from the overriding single rule
            for (int j = 0; j < _ruled_options.length(); j++) {
                try {
                    JSONObject option = _ruled_options.getJSONObject(j);
                    if (option.getString("category_id").equals(category_id) == false) {
                        continue;
                    }

                    JSONObject selection = null;
                    JSONArray options = option.getJSONArray("selections");
                    for (int k = 0; k < options.length(); k++) {
                        JSONObject selection_temp = options.getJSONObject(k);
                        if (selection_temp.getString("selection_id").equals(selection_id)) {
                            selection = selection_temp;
                            quantity_value = overrideRule.getString("default_quantity");
                            break;
                        }
                    }
                    // If the fixing is not in the ruled category, nothing is restored and
                    // selection_name stays null.
                    if (selection == null) {
                        break;
                    }

                    String selection_price = overrideRule.getString("fixing_price");
                    String maximum = overrideRule.getString("maximum");

                    // Un-hides a fixing that the undone rule had disabled, and chooses it again
                    // when the overriding rule makes it a default.
                    if (rule.getInt("disabled") == 1) {
                        selection.put("hide", "0");
                        if (!overrideRule.getString("default").equals("null") && overrideRule.getInt("default") == 1) {
                            this.selectCategory(category_id, selection_id);
                        }
                    }

                    if (!maximum.equals("null")) {
                        selection.put("maximum", maximum);
                    }
                    if (!quantity_value.equals("null")) {
                        selection.put("default_quantity", quantity_value);
                    }
                    if (!selection_price.equals("null")) {
                        selection.put("selection_price", selection_price);
                    }
                    if (!overrideRule.getString("default").equals("null")) {
                        selection.put("default", overrideRule.getString("default"));
                    }

                    selection_name = selection.getString("selection_name");

                    // Change quantityChange
                    if (show != null && !show.equals("null") && !overrideRule.getString("default").equals("null") && Integer.parseInt(show) != overrideRule.getInt("default")) {
                        quantityChange = true;
                    }
                    break;

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } else {

            //Restore the fixing from the original options
            for (int j = 0; j < _ruled_options.length(); j++) {
                try {
                    JSONObject option = _ruled_options.getJSONObject(j);
                    if (option.getString("category_id").equals(category_id) == false) {
                        continue;
                    }

                    JSONObject original_option = null;
                    // Finds the untouched category in _options to copy values from.
                    for (int m = 0; m < _options.length(); m++) {
                        if (_options.getJSONObject(m).getString("category_id").equals(category_id)) {
                            original_option = _options.getJSONObject(m);
                            break;
                        }
                    }
                    if (original_option == null) {
                        break;
                    }

                    JSONArray options = option.getJSONArray("selections");
                    JSONArray original_options = original_option.getJSONArray("selections");
                    for (int k = 0; k < original_options.length(); k++) {

                        JSONObject original_selection = original_options.getJSONObject(k);
                        if (original_selection.getString("selection_id").equals(selection_id) == false) {
                            continue;
                        }

                        // Index k is used in the ruled copy too, so the ruled selections must stay
                        // in the same order as the originals.
                        JSONObject selection = options.getJSONObject(k);
                        String selection_price = original_selection.getString("selection_price");
                        String maximum = original_selection.getString("maximum");

                        // Un-hides a disabled fixing and chooses it again when it is a default in
                        // _options.
                        if (rule.getInt("disabled") == 1) {
                            selection.put("hide", "0");
                            if (original_selection.getInt("default") == 1) {
                                this.selectCategory(category_id, selection_id);
                            }
                        }

                        //Modify the maximum
                        if (!rule.getString("maximum").equals("null")) {
                            selection.put("maximum", maximum);
                        }
                        //Modify the default quantity
                        if (rule.getString("default_quantity").equals("null")) {
                            quantity_value = selection.getString("default_quantity");
                        } else {
                            quantity_value = original_selection.getString("default_quantity");
                            selection.put("default_quantity", quantity_value);
                        }
                        //Modify the price
                        if (!rule.getString("fixing_price").equals("null")) {
                            selection.put("selection_price", selection_price);
                        }
                        if (!rule.getString("default").equals("null")) {
                            selection.put("default", original_selection.getString("default"));
                        }

                        selection_name = original_selection.getString("selection_name");

                        // Change quantityChange
                        if (show != null && !show.equals("null") && Integer.parseInt(show) != selection.getInt("default")) {
                            quantityChange = true;
                        }
                    }
                    break;

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // A missing default counts as show 0. removed 1 tells changeFixingSelected this is an
        // undo.
        int showValue = 0;
        if(show != null && !show.equals("null")) {
            showValue = Integer.parseInt(show);
        }

        this.changeFixingSelected(category_id, selection_id, selection_name, quantity_value, quantityChange, showValue, 1);
    }

    /**
     * Undoes the rules that depend on the selections in selected, a category's s map, before those
     * selections are cleared. Multi rules go first, then single rules, then attribute rules.
     */
    public void removeRules(JSONObject selected) {

        for (int i = 0; i < _multiRules.length(); i++) {
            try {

                JSONObject rule = _multiRules.getJSONObject(i);
                JSONArray attributes = rule.getJSONArray("attributes");

                String attributecategory_id = null;
                String attribute_id = null;
                boolean ifSelected = true;


                // A multi rule is undone only while all its attributes are still selected and at
                // least one of them is in selected.
                for (int j = 0; j < attributes.length(); j++) {

                    JSONObject attribute = attributes.getJSONObject(j);
                    attributecategory_id = attribute.getString("attributecategory_id");
                    attribute_id = attribute.getString("attribute_id");

                    if (this.ifAttributeSelected(attributecategory_id, attribute_id) == false) {
                        ifSelected = false;
                        break;
                    }
                }

                if (ifSelected == false) { // All attributes have to be selected
                    continue;
                }

                ifSelected = false;
                for (int j = 0; j < attributes.length(); j++) {

                    JSONObject attribute = attributes.getJSONObject(j);
                    if (!selected.isNull(attribute.getString("attribute_id"))) {
                        ifSelected = true;
                        break;
                    }
                }
                if (ifSelected == false) { //un-selection is not from the multi rules
                    continue;
                }

                String fixingcategory_id = rule.getString("fixingcategory_id");
                String fixing_id = rule.getString("fixing_id");
                String fixing_show = rule.getString("default");

                // The multi rule's own default is passed as the show value being undone.
                this.revertCategory(fixingcategory_id, fixing_id, attributes, fixing_show, rule);



            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        for (int i = 0; i < _rules.length(); i++) {
            try {

                JSONObject rule = _rules.getJSONObject(i);
                String attribute_id = rule.getString("attribute_id");
                String fixingcategory_id = rule.getString("fixingcategory_id");
                String fixing_id = rule.getString("fixing_id");

                // Every single rule keyed by an id in selected is undone, whatever it changed.
                if (!selected.isNull(attribute_id)) {

                    this.revertCategory(fixingcategory_id, fixing_id, null, rule.getString("default"), rule);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        for (int i = 0; i < _attributeRules.length(); i++) {
            try {

                JSONObject rule = _attributeRules.getJSONObject(i);

                String attribute_id = rule.getString("fromattribute_id");
                String toattributecategory_id = rule.getString("toattributecategory_id");
                // An attribute rule is undone by replacing the whole target category in
                // _ruled_options with a copy parsed from the JSON text. This also discards any
                // other rule edits on that category.
                if (!selected.isNull(attribute_id)) { //selected
                    for (int j = 0; j < _ruled_options.length(); j++) {
                        JSONObject option = _ruled_options.getJSONObject(j);
                        if (option.getString("category_id").equals(toattributecategory_id) == false) {
                            continue;
                        }

                        for (int k = 0; k < _options.length(); k++) {

                            JSONObject original_option = _options.getJSONObject(j);
                            if (original_option.getString("category_id").equals(toattributecategory_id) == false) {
                                continue;
                            }

                            _ruled_options.put(j, new JSONObject(original_option.toString()));
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Steps a chosen selection up by the category increment, starting from the number shown in the
     * row.
     */
    public void addQty(int groupPosition, int childPosition, TextView quantity){

        JSONObject category = (JSONObject)getGroup(groupPosition);
        JSONObject selection = (JSONObject)getChild(groupPosition, childPosition);

        try {

            JSONObject cc = _checked.getJSONObject(category.getString("category_id"));

            Object obj = cc.get("s");
            JSONObject c;
            if (obj instanceof JSONObject) {
                c = (JSONObject) obj;
            } else {
                c = new JSONObject();
                cc.put("s", c);
            }

            JSONObject cs = null;

            if(c.isNull(selection.getString("selection_id"))) {

            } else {
                cs = c.getJSONObject(selection.getString("selection_id"));
            }

            // Per-selection cap: the selection maximum, or max_quantity when the maximum is 0 or
            // larger. E.g. maximum 0 with max_quantity 5 gives 5. A max_quantity of 0 caps
            // nothing, and with both 0 there is no cap. Going past it returns without a message.
            float maximum = Float.parseFloat(selection.getString("maximum"));
            if (Float.parseFloat(category.getString("max_quantity")) > 0 && (maximum == 0 || maximum > Float.parseFloat(category.getString("max_quantity")))) {
                maximum = Float.parseFloat(category.getString("max_quantity"));
            }

            float group_max_quantity = Float.parseFloat(category.getString("max_quantity"));
            float quantity_increment_plus = Float.parseFloat(category.getString("increment"));
            // The row text is the stored quantity drawn by getOptionView, so it serves as the
            // current value.
            float quantity_value = Float.parseFloat(quantity.getText().toString());
            quantity_value += quantity_increment_plus;

            if(quantity_value < 0) {
                return;
            } else if(maximum > 0 && quantity_value > maximum) {

                return;
            }

            // Group total after the step: the increment plus every stored quantity, including this
            // selection's. E.g. max_quantity 4 with entries at 2 and 1 and increment 1 gives 4,
            // which is allowed. The next step gives 5 and shows the alert.
            float group_quantity = quantity_increment_plus;
            Iterator<?> keys = c.keys();
            while( keys.hasNext() ){
                String key = (String)keys.next();
                group_quantity += Float.parseFloat(c.getJSONObject(key).getString("quantity"));
            }
            if(group_max_quantity > 0 && group_quantity > group_max_quantity) {

                AlertDialog.Builder builder = new AlertDialog.Builder(_context);
                builder.setTitle("Max Selection");
                builder.setMessage("Sorry, you can only have "+group_max_quantity+" in total");
                builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();

                return;
            }

            // Fractional increments keep one decimal, e.g. 1.5; whole increments keep none, e.g.
            // 3.
            if(quantity_increment_plus < 1) {
                quantity.setText(String.format(Locale.US, "%.1f", quantity_value));
            } else {
                quantity.setText(String.format(Locale.US, "%.0f", quantity_value));
            }

            // A default f selection back at its default quantity gets show 0. Any other amount
            // gets show 1.
            String show = "1";
            if(selection.getString("selection_id").substring(0, 1).equals("f") && selection.getInt("default") == 1) {
                if(quantity_value == Float.parseFloat(selection.getString("default_quantity"))) {
                    show = "0";
                }
            }


            // The stored entry changes only when the selection is chosen.
            if(cs != null) {
                if(quantity_increment_plus < 1) {
                    cs.put("quantity", String.format(Locale.US, "%.1f", quantity_value));
                } else {
                    cs.put("quantity", String.format(Locale.US, "%.0f", quantity_value));
                }
                cs.put("show", show);

                this.notifyDataSetChanged();

                ((FoodCustomizeActivity)_context).updatePrice();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Steps a chosen selection down by the increment. At zero it removes the entry, first moving a
     * default f selection into ns, as deselecting does in selectItemAt.
     */
    public void minusQty(int groupPosition, int childPosition, TextView quantity){

        JSONObject category = (JSONObject)getGroup(groupPosition);
        JSONObject selection = (JSONObject)getChild(groupPosition, childPosition);

        try {

            JSONObject cc = _checked.getJSONObject(category.getString("category_id"));

            Object obj = cc.get("s");
            JSONObject c;
            if (obj instanceof JSONObject) {
                c = (JSONObject) obj;
            } else {
                c = new JSONObject();
                cc.put("s", c);
            }

            obj = cc.get("ns");
            JSONObject ns;
            if(obj instanceof JSONObject) {
                ns = (JSONObject) obj;
            } else {
                ns = new JSONObject();
                cc.put("ns", ns);
            }

            JSONObject cs = null;
            if(c.isNull(selection.getString("selection_id"))) {

            } else {
                cs = c.getJSONObject(selection.getString("selection_id"));
            }

            float maximum = Float.parseFloat(selection.getString("maximum"));
            if (maximum == 0 || maximum > Float.parseFloat(category.getString("max_quantity"))) {
                maximum = Float.parseFloat(category.getString("max_quantity"));
            }
            float quantity_increment_plus = Float.parseFloat(category.getString("increment"));
            float quantity_value = Float.parseFloat(quantity.getText().toString());
            quantity_value -= quantity_increment_plus;

            // A step below zero is ignored.
            if(quantity_value < 0) {
                return;
            } else if(maximum > 0 && quantity_value > maximum) {
                return;
            }

            if(quantity_increment_plus < 1) {
                quantity.setText(String.format(Locale.US, "%.1f", quantity_value));
            } else {
                quantity.setText(String.format(Locale.US, "%.0f", quantity_value));
            }

            String show = "1";
            if(selection.getString("selection_id").substring(0, 1).equals("f") && selection.getInt("default") == 1) {
                if(quantity_value == Float.parseFloat(selection.getString("default_quantity"))) {
                    show = "0";
                }
            }

            if(cs != null) {
                if(quantity_increment_plus < 1) {
                    cs.put("quantity", String.format(Locale.US, "%.1f", quantity_value));
                } else {
                    cs.put("quantity", String.format(Locale.US, "%.0f", quantity_value));
                }
                cs.put("show", show);

                // E.g. increment 0.5 from 0.5 stores 0.0, and then the entry is removed.
                if(quantity_value == 0) {

                    if(selection.getString("selection_id").substring(0, 1).equals("f") && selection.getInt("default") == 1) {

                        if(c.isNull(selection.getString("selection_id"))) {

                        } else {

                            JSONObject cs_new = c.getJSONObject(selection.getString("selection_id"));
                            cs_new.remove("show");
                            cs_new.remove("quantity");

                            // add the selection to the non-selected array
                            ns.put(selection.getString("selection_id"), cs_new);
                        }
                    }

                    c.remove(selection.getString("selection_id"));
                }

                this.notifyDataSetChanged();

                ((FoodCustomizeActivity)_context).updatePrice();

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached after the try completes or a JSONException is caught, but not after the early
        // returns above.
        this.notifyDataSetChanged();
    }



}

/*
 * Turns a JSON menu array into an expandable list. Each top-level object is a group, and its
 * children come from its "categories" array, or from "foods" when "categories" is null or absent.
 * getGroupView shows the group's category_name and uses an image layout when category_image is
 * non-empty. getChildView shows either a subcategory row (its name and its foods' names joined) or
 * a food row (name, calorie range with description, price and image). Two bitmap caches are sized
 * in the constructor, one slot per child and one per group header, and are filled through
 * doWithImage. When a slot is still null, the views load the URL with Glide instead.
 */
package com.dalronex.android.lineskip.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dalronex.android.lineskip.R;
import com.dalronex.android.lineskip.util.ImageLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ImageLoader.ImageResponseCallbacks so that loaded bitmaps can be handed back by group
 * and child position through doWithImage.
 */
public class FoodCategoryListAdapter extends BaseExpandableListAdapter  implements ImageLoader.ImageResponseCallbacks{

    private Context _context;

    /**
     * Every element must be a JSON object holding "categories" or "foods". getChild and
     * getChildrenCount make the same key choice, so counts and items line up.
     */
    private JSONArray _menu;
    /**
     * Indexed as images.get(group).get(child). The constructor sizes it once from the menu's
     * counts at that time, and a null entry means no bitmap is cached yet.
     */
    private ArrayList<ArrayList<Bitmap>> images;
    /**
     * Holds one slot per group for header images, filled when doWithImage receives childPosition
     * -1.
     */
    private ArrayList<Bitmap> headerImages;

    public FoodCategoryListAdapter(Context context, JSONArray menu) {
        _context = context;
        _menu = menu;
        images = new ArrayList<>();
        headerImages = new ArrayList<>();
        // Pre-filling with nulls lets set() in doWithImage and get() in the view methods index any
        // position. For example, a menu of two groups with 3 and 0 children gives images
        // [[null,null,null],[]] and headerImages [null,null].
        for(int i = 0; i < getGroupCount(); i++){
            int children = getChildrenCount(i);
            ArrayList<Bitmap> innerList = new ArrayList<>();
            for(int j = 0; j < children; j++) {
                innerList.add(null);
            }
            images.add(innerList);

            headerImages.add(null);
        }
    }

    //Get the child from the given group and child position.
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // On a JSONException, such as a position out of range or a missing array, it logs the
        // stack trace and returns null.
        JSONObject child;
        try {
            child = _menu.getJSONObject(groupPosition);

            // isNull is true both when "categories" is missing and when it holds JSON null, so
            // both cases read from "foods".
            if(child.isNull("categories")) {
                child = child.getJSONArray("foods").getJSONObject(childPosition);
            } else {
                child = child.getJSONArray("categories").getJSONObject(childPosition);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return child;
    }

    /**
     * Scans the options in order. The first option with base_price 1 is searched for its first
     * selection with default 1, and that selection_price is returned as stored behind "$", so
     * "4.5" gives "$4.5". Returns "" when there is no "options" key, no match, or a JSONException
     * partway, for example an option lacking base_price.
     */
    public String getPricingForItem(JSONObject item){
        if(item.has("options")){
            try {
                for (int option = 0; option < item.getJSONArray("options").length(); ++option) {
                    JSONObject current = item.getJSONArray("options").getJSONObject(option);
                    if (current.getInt("base_price") == 1) {
                        for (int selection = 0; selection < current.getJSONArray("selections").length(); selection++) {
                            JSONObject innerCurrent = current.getJSONArray("selections").getJSONObject(selection);
                            if(innerCurrent.getInt("default") == 1){
                                return "$" + innerCurrent.getString("selection_price");
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    //Return the child layout element that will be doing the views,
    //child is the information for the child
    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        final JSONObject child = (JSONObject) getChild(groupPosition, childPosition);
        String label = null;
        String description = null;
        String imageUrl = null;
        String price = null;

        try {
            // A child whose category_name is missing or null is treated as a food item; anything
            // else is a subcategory.
            if(child.isNull("category_name")){
                //food item
                label = child.getString("food_name");
                String start = child.getString("cals_start");
                String end = child.getString("cals_end");

                // For cals_start "200" and cals_end "350" this gives "Calories:200-350\n". If
                // cals_end is the text "null" it gives "Calories:200\n". If cals_start is "null"
                // it gives "" whatever cals_end holds.
                String startStr = start.equals("null")? "":("Calories:" + start) + ((!end.equals("null"))?("-" + end + "\n"):"\n");

                description = startStr + child.getString("food_description");
                imageUrl = child.getString("food_image");
                // A positive food_price is shown with two decimals, so "3.5" becomes "$3.50". Zero
                // or less, null or no number falls back to option pricing.
                price = child.optDouble("food_price")>0?String.format("$%.2f",child.optDouble("food_price")):getPricingForItem(child);
            } else {
                // A missing key from here on throws and is caught, so later fields stay null; a
                // missing category_image leaves imageUrl null.
                label = child.getString("category_name");

                //sub category
                JSONArray foods = child.getJSONArray("foods");
                // Joins the food names with ", ", so ["Taco","Burrito"] becomes "Taco, Burrito".
                // An empty foods array leaves description null.
                for (int i = 0; i < foods.length(); i++) {
                    JSONObject current = foods.getJSONObject(i);
                    if (i == 0) {
                        description = current.getString("food_name");
                    } else {
                        description += ", " + current.getString("food_name");
                    }
                }

                imageUrl = child.getString("category_image");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        View convertViewRet = convertView;
        // A subcategory without an image gets the text-only list_item_food_category layout. A
        // subcategory with an image, and every food item, get list_item_food. A fresh view is
        // inflated on every call, and convertView is not reused.
        if(!child.isNull("category_name") && (imageUrl == null || imageUrl.length() <= 0)) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertViewRet = infalInflater.inflate(R.layout.list_item_food_category,
                    null);

            TextView txtListChild = (TextView) convertViewRet
                    .findViewById(R.id.food_category_name);

            txtListChild.setText(label);

            TextView descView = convertViewRet.findViewById(R.id.food_category_description);
            descView.setText(description);
        } else {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertViewRet = infalInflater.inflate(R.layout.list_item_food,
                    null);

            TextView labelView = convertViewRet.findViewById(R.id.food_name);
            labelView.setText(label);

            TextView descView = convertViewRet.findViewById(R.id.food_description);
            descView.setText(description);

            TextView priceView = convertViewRet.findViewById(R.id.food_price);
            // price stays null for subcategories, or when parsing failed before it was set; the
            // price view then keeps the layout's own text.
            if(price != null) {
                priceView.setText(price);
            }

            ImageView imageView = convertViewRet.findViewById(R.id.food_image_label);

            final ProgressBar progressBar = convertViewRet.findViewById(R.id.image_loading);
            if(imageUrl != null && imageUrl.length() > 0) {
                // Setting the width to the layout height makes the image square. With no image,
                // the width drops to 30 pixels, and INVISIBLE, unlike GONE, still keeps that
                // space.
                imageView.getLayoutParams().width = imageView.getLayoutParams().height;
                imageView.setVisibility(View.VISIBLE);
                // A bitmap cached through doWithImage takes precedence; otherwise Glide loads the
                // URL straight into the view.
                if(images.get(groupPosition).get(childPosition) != null) {
                    imageView.setImageBitmap(images.get(groupPosition).get(childPosition));
                } else {
                    Glide.with(_context)
                            .load(imageUrl)
                            .into(imageView);
                }
            } else {
                imageView.getLayoutParams().width = 30;
                imageView.setVisibility(View.INVISIBLE);
            }

        }

        return convertViewRet;
    }

    @Override
    public void doWithImage(Bitmap image, int groupPosition, int childPosition){
        // A childPosition of -1 marks a group header image, and any other value indexes the
        // group's child list. The indices must fall within the sizes set in the constructor, or
        // set() throws IndexOutOfBoundsException.
        if(childPosition != -1) {
            images.get(groupPosition).set(childPosition, image);
        } else {
            headerImages.set(groupPosition, image);
        }
    }

    //Returns the number of children for given group.
    @Override
    public int getChildrenCount(int groupPosition) {

        // Uses the same categories-or-foods choice as getChild. It returns 0 when the group or its
        // array cannot be read.
        JSONObject group;
        try {
            group = _menu.getJSONObject(groupPosition);
            if(group.isNull("categories")) {
                return group.getJSONArray("foods").length();
            } else {
                return group.getJSONArray("categories").length();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;

    }

    //Get the group from the given group position
    @Override
    public Object getGroup(int groupPosition) {
        try {
            return _menu.getJSONObject(groupPosition);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returned when the position is out of range or the element is not an object.
        return null;
    }

    //Get the total number of groups
    @Override
    public int getGroupCount() {
        return _menu.length();
    }

    /**
     * Child ids are plain positions, so they repeat across groups and are unique only within one
     * group.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    //Get the ID of the group by position
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    //Return the group view that will be constructed
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {

        JSONObject group = (JSONObject) getGroup(groupPosition);

        View convertViewRet = convertView;

        try {
            // A missing category_name throws before any view is inflated, so control jumps to the
            // fallback below with the recycled view untouched.
            String label = group.getString("category_name");
            // optString gives "" for an absent key, so such groups take the plain header layout.
            String imageUrl = group.optString("category_image");

            if(imageUrl.length() > 0) {
                LayoutInflater infalInflater = (LayoutInflater) this._context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertViewRet = infalInflater.inflate(R.layout.list_group_image_food_category,
                        null);
                TextView lblListHeader = (TextView) convertViewRet
                        .findViewById(R.id.food_category_list_header);
                lblListHeader.setTypeface(null, Typeface.BOLD);
                lblListHeader.setText(label);

                ImageView imageView = convertViewRet.findViewById(R.id.food_category_list_image);
                ProgressBar progressBar = convertViewRet.findViewById(R.id.food_category_list_loading);
                // The header cache is checked before Glide, in the same way as for child images.
                if(headerImages.get(groupPosition) != null) {
                    imageView.setImageBitmap(headerImages.get(groupPosition));
                } else {
                    Glide.with(_context)
                            .load(imageUrl)
                            .into(imageView);
                }
            } else {
                LayoutInflater infalInflater = (LayoutInflater) this._context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertViewRet = infalInflater.inflate(R.layout.list_group_food_category,
                        null);
                TextView lblListHeader = (TextView) convertViewRet
                        .findViewById(R.id.food_category_list_header);
                lblListHeader.setTypeface(null, Typeface.BOLD);
                lblListHeader.setText(label);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Without a name the header is left blank, in a view of its own when none is recycled.
        if (convertViewRet == null)
            convertViewRet = ((LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_group_food_category, null);

        return convertViewRet;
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

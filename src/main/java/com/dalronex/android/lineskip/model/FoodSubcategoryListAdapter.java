/*
 * Shows a flat JSON array of food objects as a list with one row per element. Each row uses
 * list_item_food with the same field rules as the food rows of FoodCategoryListAdapter: name,
 * calorie range plus description, price, and image. A per-position bitmap cache is sized to the
 * array in the constructor, filled through doWithImage, and preferred over a Glide load of
 * food_image. Unlike the expandable adapter, this one reuses the recycled row view.
 */
package com.dalronex.android.lineskip.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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

public class FoodSubcategoryListAdapter extends BaseAdapter implements ImageLoader.ImageResponseCallbacks{
    Context context;
    JSONArray rowItem;
    private ArrayList<Bitmap> images;

    public FoodSubcategoryListAdapter(Context context, JSONArray rowItem) {
        this.context = context;
        this.rowItem = rowItem;
        images = new ArrayList<>();
        // Adds one null slot per row, and null means no bitmap is cached yet. Rows added to the
        // array later get no slot.
        for(int i = 0; i < getCount(); i++){
            images.add(null);
        }
    }

    @Override
    public int getCount() {
        return rowItem.length();
    }

    @Override
    public JSONObject getItem(int position) {
        try {
            return rowItem.getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void doWithImage(Bitmap image, int groupPosition, int childPosition){
        // Only childPosition is used, as the row index, and groupPosition is ignored. The index
        // must be below the row count at construction, or set() throws.
        images.set(childPosition, image);
    }

    /**
     * Returns "$" plus the selection_price of the first default selection in the first option
     * whose base_price is 1, unformatted. Otherwise it returns "", including when a JSONException
     * occurs.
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

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        JSONObject item = getItem(position);
        String name = null;
        String description = null;
        String image = null;
        String price = null;

        try {
            name = item.getString("food_name");
            String start = item.getString("cals_start");
            String end = item.getString("cals_end");
            // For example, cals_start "200" with cals_end "350" gives "Calories:200-350\n",
            // cals_end "null" gives "Calories:200\n", and cals_start "null" gives "".
            String startStr = start.equals("null")? "":("Calories:" + start) + ((!end.equals("null"))?("-" + end + "\n"):"\n");

            description = startStr + item.getString("food_description");
            image = item.getString("food_image");
            // A positive food_price is formatted to two decimals, so "3.5" becomes "$3.50". Zero
            // or less, null or no number uses option pricing.
            price = item.optDouble("food_price")>0?String.format("$%.2f",item.optDouble("food_price")):getPricingForItem(item);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A recycled row still shows the previous item, so each view below is written again on
        // every call.
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.list_item_food, null);
        }

        TextView labelView = convertView.findViewById(R.id.food_name);
        labelView.setText(name);

        TextView descView = convertView.findViewById(R.id.food_description);
        descView.setText(description);

        TextView priceView = convertView.findViewById(R.id.food_price);
        if(price != null) {
            priceView.setText(price);
        }

        ImageView imageView = convertView.findViewById(R.id.food_image_label);

        final ProgressBar progressBar = convertView.findViewById(R.id.image_loading);
        if(image != null && image.length() > 0) {
            // Setting the width to the height squares the image. With no image, the width becomes
            // 30 pixels, and INVISIBLE keeps that space.
            imageView.getLayoutParams().width = imageView.getLayoutParams().height;
            imageView.setVisibility(View.VISIBLE);
            // A cached bitmap takes precedence; otherwise Glide loads the URL into the view.
            if(images.get(position) != null) {
                imageView.setImageBitmap(images.get(position));
            } else {
                Glide.with(context)
                        .load(image)
                        .into(imageView);
            }
        } else {
            imageView.getLayoutParams().width = 30;
            imageView.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }
}

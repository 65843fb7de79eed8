package com.dalronex.android.lineskip;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.dalronex.android.lineskip.model.FoodCategoryListAdapter;
import com.dalronex.android.lineskip.model.FoodSubcategoryListAdapter;
import com.dalronex.android.lineskip.util.Parameters;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store's menu (Parameters.menu): its categories with their foods or subcategories. Started
 * with the extra "subcategory" (a subcategory's JSON) it lists that subcategory's foods instead.
 * A food opens FoodCustomizeActivity for a new item; a long press shows its detail.
 */
public class FoodCategoryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_food_category);
        ExpandableListView categories = findViewById(R.id.food_category_list);
        ListView foods = findViewById(R.id.food_subcategory_list);
        AdapterView.OnItemLongClickListener detail = new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject food = (JSONObject) parent.getItemAtPosition(position);
                if (!food.has("food_id"))
                    return false;
                Intent next = new Intent(FoodCategoryActivity.this, FoodDetailActivity.class);
                next.putExtra("name", food.optString("food_name"));
                next.putExtra("description", food.optString("food_description"));
                next.putExtra("image", food.optString("food_image"));
                startActivity(next);
                return true;
            }
        };
        String subcategory = getIntent().getStringExtra("subcategory");
        if (subcategory == null) {
            setTitle(Parameters.getInstance().store_name);
            FoodCategoryListAdapter adapter = new FoodCategoryListAdapter(this, Parameters.getInstance().menu);
            categories.setAdapter(adapter);
            for (int i = 0; i < adapter.getGroupCount(); i++)
                categories.expandGroup(i);
            categories.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    open((JSONObject) parent.getExpandableListAdapter().getChild(groupPosition, childPosition));
                    return true;
                }
            });
            categories.setOnItemLongClickListener(detail);
        } else {
            categories.setVisibility(View.GONE);
            foods.setVisibility(View.VISIBLE);
            try {
                JSONObject sub = new JSONObject(subcategory);
                setTitle(sub.getString("category_name"));
                foods.setAdapter(new FoodSubcategoryListAdapter(this, sub.getJSONArray("foods")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            foods.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    open((JSONObject) parent.getItemAtPosition(position));
                }
            });
            foods.setOnItemLongClickListener(detail);
        }
    }

    /**
     * As in FoodCategoryListAdapter, a child with a non-null category_name is a subcategory, any
     * other child a food.
     */
    private void open(JSONObject child) {
        Intent next;
        if (child.isNull("category_name")) {
            next = new Intent(this, FoodCustomizeActivity.class);
            next.putExtra("food", child.toString());
        } else {
            next = new Intent(this, FoodCategoryActivity.class);
            next.putExtra("subcategory", child.toString());
        }
        startActivity(next);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_store_select, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_cart) {
            startActivity(new Intent(this, CartActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

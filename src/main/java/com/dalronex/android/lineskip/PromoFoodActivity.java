/*
 * Shows the foods tied to one promo, parsed from the "promo" extra, in an expandable list.
 */
package com.dalronex.android.lineskip;

import android.os.Bundle;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AppCompatActivity;

import com.dalronex.android.lineskip.model.PromoFoodAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class PromoFoodActivity extends AppCompatActivity {
	
	private ExpandableListView promoFoodList;
	private ExpandableListAdapter adapter;
	
	private JSONObject promo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_promo_food);
		
		promoFoodList = findViewById(R.id.promo_food_list);
		try {
			Bundle extras = getIntent().getExtras();
			promo = new JSONObject(extras.getString("promo"));
			adapter = new PromoFoodAdapter(this, promo);
			promoFoodList.setAdapter(adapter);
			// Group 0 is always expanded; group 1 is expanded only for promos of type 3.
			promoFoodList.expandGroup(0);
			if (promo.getInt("type") == 3)
				promoFoodList.expandGroup(1);
		} catch (JSONException e) {
			// If the promo cannot be parsed, no adapter is set.
			e.printStackTrace();
		}


	}

}

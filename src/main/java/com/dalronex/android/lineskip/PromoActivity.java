/*
 * Lists the available promos and applies or removes the tapped one against the cart items passed
 * in. Each tap first runs cancelRedeemPromo for the promo held in Parameters, then sets
 * Parameters.appliedPromo to the tapped promo, or clears it when the same promo_id is tapped
 * again, then runs redeemPromo. The resulting items are written back to the shared cart under the
 * current store id.
 */
package com.dalronex.android.lineskip;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.dalronex.android.lineskip.model.PromoListAdapter;
import com.dalronex.android.lineskip.util.DiscountHelper;
import com.dalronex.android.lineskip.util.Parameters;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromoActivity extends AppCompatActivity {

	private JSONArray promos;
	private JSONArray items;
	
	private ListView promoList;
	private BaseAdapter adapter;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_promo);
		
		promoList = findViewById(R.id.promo_list);
		promoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			   public void onItemClick(AdapterView<?> parent, 
			     View v, int position, long id) {
			   CheckBox select = v.findViewById(R.id.promo_selected);
			   // The row's position indexes the promos array.
			   itemSelected(position, select.isChecked());
			  }
			 });
		
		try {
			Bundle extras = getIntent().getExtras();
			promos = new JSONArray(extras.getString("promos"));
			items = new JSONArray(extras.getString("items"));
			adapter = new PromoListAdapter(this, promos, true);
			promoList.setAdapter(adapter);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

	}
	public void promoInfo(int position){
		
	}
	
	public void itemSelected(int position, boolean checked){
		try {

			DiscountHelper.cancelRedeemPromo(Parameters.getInstance().appliedPromo, items);
			JSONObject promo = promos.getJSONObject(position);


			// The same promo tapped again is cleared rather than applied: with promo_id 7 applied,
			// a tap on promo 7 leaves no promo.
			if (Parameters.getInstance().appliedPromo.length() > 0
					&& Parameters.getInstance().appliedPromo.getInt("promo_id") == promo.getInt("promo_id")){
				//canceling promo
				Parameters.getInstance().appliedPromo = new JSONObject();
			}else{
				//new Promo being added
				Parameters.getInstance().appliedPromo = promo;
			}

			// When redeeming fails for a type 2 or 3 promo, the user is asked to add the item
			// first, the promo is cleared, the cart is saved and the screen stays open with the
			// list refreshed; any other outcome saves the cart and closes the screen.
			if (!DiscountHelper.redeemPromo(Parameters.getInstance().appliedPromo, items)){


				if (Parameters.getInstance().appliedPromo.getInt("type") == 2
						|| Parameters.getInstance().appliedPromo.getInt("type") == 3){
					//prompt the user that the item must be added first before promo can be applied
					AlertDialog.Builder builder = new AlertDialog.Builder(PromoActivity.this);
					builder.setMessage("Please add this item first to redeem this promo.");
					builder.setNegativeButton("Ok", new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							
							
						}
						
					});
					builder.show();

					Parameters.getInstance().appliedPromo = new JSONObject();
					Parameters.getInstance().cartItems.put(Integer.toString(Parameters.getInstance().store_id), items);
					adapter.notifyDataSetChanged();
					return;
				}
			}
			
			Parameters.getInstance().cartItems.put(Integer.toString(Parameters.getInstance().store_id), items);
			this.finish();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}

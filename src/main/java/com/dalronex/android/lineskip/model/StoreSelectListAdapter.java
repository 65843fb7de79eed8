/*
 * Turns a JSON array of store objects into rows for a store picker. getView inflates each row
 * fresh and fills in the name, the address, the straight-line distance from the position in the
 * Parameters singleton, and a delivery note. An entry that can't be read as an object gets a
 * "powered by Google" row instead. A parallel list holds one bitmap slot per position, filled
 * through the ImageLoader callback.
 */
package com.dalronex.android.lineskip.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalronex.android.lineskip.R;
import com.dalronex.android.lineskip.util.ImageLoader;
import com.dalronex.android.lineskip.util.Parameters;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreSelectListAdapter extends BaseAdapter implements ImageLoader.ImageResponseCallbacks {
	Context context;
	private ArrayList<Bitmap> images;
	JSONArray rowItem;

	public StoreSelectListAdapter(Context context, JSONArray rowItem) {
		this.context = context;
		this.rowItem = rowItem;
		images = new ArrayList<Bitmap>();
		// Adds one null slot per row so doWithImage can call set by position; calling set on an
		// index at or above this starting size would throw.
		for (int i=0; i<getCount(); i++) {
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
			// A position at or past the end returns null instead of throwing. getView treats any
			// null as the attribution row, including one from a non-object entry caught below.
			if (position<rowItem.length()) {
				return rowItem.getJSONObject(position);
			}
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public void doWithImage(Bitmap image, int id, int position) {
		// Only stores the bitmap and doesn't redraw the row; position must be below the row count
		// at construction time.
		images.set(position, image);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final JSONObject store = getItem(position);
		View convertViewRet;
		if (store !=null) {
		
			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// convertView is never reused, so every call inflates a new row layout.
			convertViewRet = mInflater.inflate(R.layout.list_item_store_select, null);
	
			((ImageView) convertViewRet.findViewById(R.id.store_icon)).setImageResource(R.drawable.restaurant_placeholder);
	
			TextView storeTitle = convertViewRet.findViewById(R.id.store_title);
			TextView storeAddress = convertViewRet.findViewById(R.id.store_address);
			TextView storeDistance = convertViewRet.findViewById(R.id.store_distance);
			TextView storeDelivery = convertViewRet.findViewById(R.id.store_delivery);
	
			ImageView storeImage = convertViewRet.findViewById(R.id.store_icon);
	
			ProgressBar image_loading = convertViewRet.findViewById(R.id.image_loading);
			try {
				double store_lat = store.getDouble("lat");
				double store_lng = store.getDouble("lng");
				Location storeLoc = new Location("google");
				storeLoc.setLatitude(store_lat);
				storeLoc.setLongitude(store_lng);
				Location myLoc = new Location("android");
				myLoc.setLatitude(Parameters.getInstance().mgps.getLatitude());
				myLoc.setLongitude(Parameters.getInstance().mgps.getLongitude());
				// The distance is a straight line in metres, divided by 1609.344 metres per mile:
				// 3218.688 m gives 2.00, shown as "(2.00 miles)". Locale.US keeps the decimal
				// separator a dot.
				final float distanceInMeters = myLoc.distanceTo(storeLoc);
				final float distanceInMiles = distanceInMeters/1609.344f;
	
				storeTitle.setText(store.getString("name"));
				storeAddress.setText(store.getString("address"));
				storeDistance.setText("(" + String.format(Locale.US,"%.2f",distanceInMiles) + " miles)");
				// Stores without a restaurant_id are shown in grey
				if (store.getString("restaurant_id").length()>0) {
					storeTitle.setTextColor(Color.parseColor("#004795"));
					// Delivery text appears only for stores with a non-empty restaurant_id and a
					// delivery value above zero.
					if (store.getInt("delivery")>0) {
						storeDelivery.setText("Delivery Offered");
					} else {
						storeDelivery.setText("");
					}
				} else {
					storeTitle.setTextColor(Color.parseColor("#ff707070"));//dark grey
					storeDelivery.setText("");
				}
				store.getString("image");
				storeImage.setImageResource(R.drawable.logo_trans);
	
			} catch (JSONException e) {
				// A missing or mistyped key stops filling at that point. Later fields keep their
				// layout defaults and the icon stays the placeholder set above.
				e.printStackTrace();
			}
		} else {
			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertViewRet = mInflater.inflate(R.layout.list_item_powered_google, null);
			
		}
		return convertViewRet;
	}

}

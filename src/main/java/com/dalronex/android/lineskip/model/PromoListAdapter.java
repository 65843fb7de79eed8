/*
 * Lists promotion JSON objects for PromoActivity, one row each with a title built from the promo's
 * type, its remaining uses and an expiry date. A checkbox, shown only in edit mode, is checked
 * when the row's promo_id matches the promo stored in Parameters' appliedPromo; tapping it reports
 * to PromoActivity and redraws the list. The info button on free-item and buy-one-get-one promos
 * opens PromoFoodActivity with the promo's JSON text as the "promo" extra.
 */
package com.dalronex.android.lineskip.model;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalronex.android.lineskip.PromoActivity;
import com.dalronex.android.lineskip.PromoFoodActivity;
import com.dalronex.android.lineskip.R;
import com.dalronex.android.lineskip.util.Parameters;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromoListAdapter extends BaseAdapter {
	Context context;
	JSONArray rowItem;
	boolean edit;

	public PromoListAdapter(Context context, JSONArray rowItem, boolean edit) {
		this.context = context;
		this.rowItem = rowItem;
		this.edit = edit;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		final JSONObject item = getItem(position);
		// Rows are reused, so every listener, visibility and text below is set again on each call.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_item_promo, null);
		}

		final CheckBox selectedCheckBox = convertView.findViewById(R.id.promo_selected);
		// The listener captures this row's position; the click casts context, which must be a
		// PromoActivity.
		selectedCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((PromoActivity) context).itemSelected(position, !selectedCheckBox.isChecked());
				// Redrawing resets every checkbox from appliedPromo at the end of getView, rather
				// than leaving the tapped box's own toggle.
				PromoListAdapter.this.notifyDataSetChanged();
			}
		});

		TextView name = convertView.findViewById(R.id.promo_name);
		TextView use = convertView.findViewById(R.id.promo_use);
		TextView expire = convertView.findViewById(R.id.promo_expire);
		ImageButton info = convertView.findViewById(R.id.promo_info);

		info.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Only types 2 and 3 carry item lists to show, so other types do nothing on
					// tap.
					if(item.getInt("type") == 2 || item.getInt("type") == 3) {
						Intent intent = new Intent(context, PromoFoodActivity.class);
						intent.putExtra("promo", item.toString());
						context.startActivity(intent);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		if(edit) {
			selectedCheckBox.setVisibility(View.VISIBLE);
		} else {
			selectedCheckBox.setVisibility(View.INVISIBLE);
		}

		try {
			switch (item.getInt("type")) {
				case 0:
					// Locale.US keeps a dot as decimal separator; a percent of "15" shows "15.00%
					// OFF".
					name.setText(String.format(Locale.US, "%.2f", Float.parseFloat(item.getString("percent"))) + "% OFF");
					info.setVisibility(View.INVISIBLE);
					break;
				case 1:
					// An amount of "5" shows "$5.00 OFF".
					name.setText("$" + String.format(Locale.US, "%.2f", Float.parseFloat(item.getString("amount"))) + " OFF");
					info.setVisibility(View.INVISIBLE);
					break;
				case 2:
					name.setText("Free Item");
					info.setVisibility(View.VISIBLE);
					break;
				case 3:
					// A percent of "50" shows "Buy one get one 50.00% OFF".
					name.setText("Buy one get one " + String.format(Locale.US, "%.2f", Float.parseFloat(item.getString("percent"))) + "% OFF");
					info.setVisibility(View.VISIBLE);
					break;
			}

			// A count above 100 is treated as unlimited: 101 shows "Unlimited Uses", 100 shows
			// "Uses Left: 100".
			if (item.getInt("count") > 100) {
				use.setText("Unlimited Uses");
			} else {
				use.setText("Uses Left: " + item.getString("count"));
			}

			String expire_date = "";
			// A JSON null expiry arrives as the text "null" and leaves the expiry line blank.
			if (!item.getString("expire").equals("null")) {
				// Parsed in the device's default time zone and shown as MM/dd/yyyy; a parse
				// failure leaves the line blank.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				try {
					Date date = sdf.parse(item.getString("expire"));
					long timestamp = date.getTime();
					SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
					String day = format.format(timestamp);
					expire_date = "Expires: " + day;
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			expire.setText(expire_date);
			// An empty appliedPromo means none is applied, and the length check keeps getInt from
			// throwing on its missing promo_id.
			if(Parameters.getInstance().appliedPromo.length() > 0 && Parameters.getInstance().appliedPromo.getInt("promo_id") == item.getInt("promo_id")) {
				selectedCheckBox.setChecked(true);
			} else {
				selectedCheckBox.setChecked(false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return convertView;
	}
}

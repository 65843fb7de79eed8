/*
 * Backs an expandable list with one "Credit Cards" group whose children are the cards in the
 * creditCards JSON array plus one extra row after them. getChildrenCount reports the card count
 * plus one, and getChildView draws positions below that count as card rows and the last position
 * as an "add card" row or a notice that cards are not accepted. The same adapter serves two hosts:
 * with paymentsFragment null, each card's radio button calls selectPayment on the hosting
 * MakePaymentActivity; otherwise the radio is hidden and a delete button calls deleteCard on the
 * PaymentsFragment.
 */
package com.dalronex.android.lineskip.model;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalronex.android.lineskip.MakePaymentActivity;
import com.dalronex.android.lineskip.PaymentsFragment;
import com.dalronex.android.lineskip.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentsListAdapter extends BaseExpandableListAdapter {
	private Context _context;
	private JSONArray creditCards;
	private JSONArray bankAccounts;
	/**
	 * Compared with each card's "card_id" to decide whether the row shows the default label.
	 */
	private int defaultCredit;
	/**
	 * Read as {"section", "row"}; a card row is checked and highlighted when section is 0 and row
	 * equals its child position.
	 */
	private JSONObject selectedIndex;
	private Fragment paymentsFragment;
	/**
	 * Only its "credit" int is read; 0 or an absent object makes the trailing row a "not accepted"
	 * notice on the payment screen.
	 */
	private JSONObject paymentAccepted;

	public PaymentsListAdapter(Context context, JSONObject paymentAccepted, JSONArray creditCards, JSONArray bankAccounts, int defaultCredit, JSONObject selectedIndex, Fragment paymentsFragment) {
		this._context = context;
		this.creditCards = creditCards;
		this.bankAccounts = bankAccounts;
		this.defaultCredit = defaultCredit;
		this.selectedIndex = selectedIndex;
		this.paymentsFragment = paymentsFragment;
		this.paymentAccepted = paymentAccepted;
	}

	@Override
	public Object getChild(final int groupPosition, final int childPosition) {
		try {
			switch (groupPosition) {
				case 0:
					// Only group 0 exists; an index outside the card array throws JSONException,
					// which is caught so the method returns null.
					return creditCards.getJSONObject(childPosition);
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
		LayoutInflater infalInflater = (LayoutInflater) _context
				.getSystemService( Context.LAYOUT_INFLATER_SERVICE);

		switch (groupPosition) {
			case 0:
				// Positions 0 to length-1 are cards and position length is the extra row; with 2
				// cards the count is 3 and position 2 becomes the add/notice row.
				if(childPosition < creditCards.length()) {
					// A new view is inflated on every call and convertView is ignored, so
					// listeners, visibility and the highlight background from an earlier row never
					// carry over.
					convertView = infalInflater.inflate(R.layout.list_item_payments_card, null);

					JSONObject card = (JSONObject) getChild(groupPosition, childPosition);
					ImageView image = convertView.findViewById(R.id.payments_card_image);
					TextView name = convertView.findViewById(R.id.payments_card_name);
					TextView number = convertView.findViewById(R.id.payments_card_number);
					TextView defaultCard = convertView.findViewById(R.id.payments_card_default);
					RadioButton selected = convertView.findViewById(R.id.payments_card_select);
					ImageButton delete = convertView.findViewById(R.id.payments_card_delete);

					// A null fragment means the payment flow, and the click casts _context, so the
					// context must then be a MakePaymentActivity.
					if (paymentsFragment == null) {
						selected.setOnClickListener(new View.OnClickListener() {
							public void onClick(View view) {
								((MakePaymentActivity) _context).selectPayment(groupPosition, childPosition);
							}
						});
					} else {
						// INVISIBLE rather than GONE keeps the radio's space in the row layout.
						selected.setVisibility(View.INVISIBLE);
						delete.setVisibility(View.VISIBLE);
						delete.setOnClickListener(new View.OnClickListener() {
							public void onClick(View view) {
								((PaymentsFragment) paymentsFragment).deleteCard(childPosition);
							}
						});
					}

					// Each getString throws on a missing key, so the fields after the failing one
					// keep their layout defaults.
					try {
						if (card.getString("nickname").length() > 0) {
							name.setText(card.getString("nickname"));
						} else {
							// Positions are zero-based, so an unnamed second card reads "Card #1".
							name.setText("Card #" + childPosition);
						}
						number.setText(card.getString("card_no"));
						String cardType = card.getString("card_type");
						// Matching is exact and case-sensitive; any other card_type string gets
						// the generic credit drawable.
						if (cardType.equals("Visa")) {
							image.setImageResource(R.drawable.visa);
						} else if (cardType.equals("Mastercard")) {
							image.setImageResource(R.drawable.mastercard);
						} else if (cardType.equals("Discover")) {
							image.setImageResource(R.drawable.discover);
						} else if (cardType.equals("American Express")) {
							image.setImageResource(R.drawable.amex);
						} else {
							image.setImageResource(R.drawable.credit);
						}
						if (card.getInt("card_id") == defaultCredit) {
							defaultCard.setVisibility(View.VISIBLE);
						} else {
							defaultCard.setVisibility(View.GONE);
						}
						// isNull("row") is checked before getInt, so a JSON null row counts as no
						// selection instead of throwing.
						if (selectedIndex != null && !selectedIndex.isNull("row") && selectedIndex.getInt("section") == 0 && selectedIndex.getInt("row") == childPosition) {
							selected.setChecked(true);
							convertView.setBackgroundColor(Color.parseColor("#FFFFBF"));
						} else {
							selected.setChecked(false);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					convertView = infalInflater.inflate(R.layout.list_item_invalid, null);
					TextView text = convertView.findViewById(R.id.invalid_text);
					// Stays 0 when paymentAccepted is null or its "credit" key is missing or not
					// an int.
					int credit = 0;
					try {
						if (paymentAccepted != null) {
							credit = paymentAccepted.getInt("credit");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// In the fragment the extra row always offers to add a card; in the payment
					// flow it does so only when credit is non-zero.
					if(paymentsFragment == null && credit == 0) {
						text.setText("Credit cards are not accepted in this store.");
					} else {
						text.setText("Add New Credit Card...");
						text.setTextColor(Color.parseColor("#0e3939"));
					}
				}
				break;
			default:
				convertView = infalInflater.inflate(R.layout.list_item_android_pay, null);
				break;
		}

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		switch (groupPosition) {
			case 0:
				// One extra child for the trailing add/notice row, so an empty card array still
				// yields one row.
				return creditCards.length() + 1;
		}
		return 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		switch (groupPosition) {
			case 0:
				return creditCards;
		}

		return null;
	}

	@Override
	public int getGroupCount() {
		return 1;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
							 View convertView, ViewGroup parent) {
		// Unlike child rows, the group header reuses convertView, because each call sets the
		// typeface and, for group 0, the text again.
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) _context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.list_group_food_category, null);
		}

		TextView lblListHeader = (TextView) convertView
				.findViewById(R.id.food_category_list_header);
		lblListHeader.setTypeface(null, Typeface.BOLD);

		switch (groupPosition) {
			case 0:
				lblListHeader.setText("Credit Cards");
				break;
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

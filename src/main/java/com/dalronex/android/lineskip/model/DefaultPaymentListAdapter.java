/*
 * Feeds an expandable list for choosing default payment settings. Groups 0 to 3 are the default
 * method, credit cards, debit cards and bank accounts, each with its own header text, but
 * getGroupCount reports 2, so only the first two are shown. The default-method group lists Pay at
 * Pickup and Credit Cards and marks the row whose index equals defaultSeg. The credit-card group
 * shows one row per entry in creditCards and flags the card whose card_id equals defaultCredit.
 * Rows of any other group inflate a placeholder layout.
 */
package com.dalronex.android.lineskip.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalronex.android.lineskip.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefaultPaymentListAdapter extends BaseExpandableListAdapter {
    private Context _context;

    private JSONArray creditCards, debitCards, bankAccounts;
    /**
     * defaultSeg is a child index within group 0 (0 Pay at Pickup, 1 Credit Cards); defaultCredit
     * is compared against each card's card_id.
     */
    private int defaultCredit, defaultSeg;

    public DefaultPaymentListAdapter(Context _context, JSONArray creditCards, JSONArray debitCards, JSONArray bankAccounts, int defaultCredit, int defaultSeg) {
        this._context = _context;
        this.creditCards = creditCards;
        this.debitCards = debitCards;
        this.bankAccounts = bankAccounts;
        this.defaultCredit = defaultCredit;
        this.defaultSeg = defaultSeg;
    }

    /**
     * Group 0 rows have no JSON behind them, so they give null; groups 1-3 index their arrays by
     * child position and give null on a JSON error or an out-of-range index.
     */
    public Object getChild(int groupPosition, int childPosititon) {
        switch (groupPosition) {
            case 0:
                return null;
            case 1:
                try {
                    return creditCards.getJSONObject(childPosititon);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            case 2:
                try {
                    return debitCards.getJSONObject(childPosititon);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            case 3:
                try {
                    return bankAccounts.getJSONObject(childPosititon);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
        }
        return null;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        switch (groupPosition) {
            case 0:
                // Two rows for group 0, so only Pay at Pickup and Credit Cards are ever requested,
                // even though getChildView has text for indices 2 and 3.
                return 2;
            case 1:
                return creditCards.length();
            case 2:
                return debitCards.length() + 1;
            case 3:
                return bankAccounts.length() + 1;
        }
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @SuppressLint({"InflateParams", "SetTextI18n"})
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View v;
        // A new row is inflated on every call and convertView is ignored, since groups 0 and 1 use
        // different layouts and a recycled view could be the other kind.
        LayoutInflater infalInflater = (LayoutInflater) this._context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (groupPosition == 0) {
            v = infalInflater.inflate(R.layout.list_item_default_method, null);

            TextView method = v.findViewById(R.id.default_payment_method), default_marker = v.findViewById(R.id.default_payment_default);
            switch (childPosition) {
                case 0:
                    method.setTextColor(Color.BLACK);
                    method.setText("Pay at Pickup");
                    break;
                case 1:
                    method.setTextColor(Color.BLACK);
                    method.setText("Credit Cards");
                    break;
                case 2:
                    // Entries 2 and 3 are drawn in light grey, unlike the black entries 0 and 1.
                    method.setTextColor(Color.LTGRAY);
                    method.setText("Debit Cards");
                    break;
                case 3:
                    method.setTextColor(Color.LTGRAY);
                    method.setText("Bank Account");
                    break;
            }
            // Example: a defaultSeg of 1 marks the Credit Cards row; a value outside 0-1 leaves no
            // marker visible.
            if (this.defaultSeg == childPosition)
                default_marker.setVisibility(View.VISIBLE);
            else
                default_marker.setVisibility(View.GONE);
        } else if (groupPosition == 1) {
            v = infalInflater.inflate(R.layout.list_item_payments_card, null);
            JSONObject card = (JSONObject) getChild(groupPosition, childPosition);
            ImageView card_image = v.findViewById(R.id.payments_card_image);
            TextView card_name = v.findViewById(R.id.payments_card_name), card_number = v.findViewById(R.id.payments_card_number),
                    default_card = v.findViewById(R.id.payments_card_default);
            RadioButton select_card = v.findViewById(R.id.payments_card_select);
            // The radio button stays hidden; the default card is shown by the default_card marker
            // instead.
            select_card.setVisibility(View.INVISIBLE);
            try {
                // An empty nickname falls back to the zero-based position, so the third card reads
                // "Card #2".
                if (card.getString("nickname").length() > 0)
                    card_name.setText(card.getString("nickname"));
                else
                    card_name.setText("Card #" + childPosition);
                card_number.setText(card.getString("card_no"));
                String type = card.getString("card_type");
                // card_type is matched exactly and case-sensitively; any other value gets the
                // generic credit image.
                if (type.equals("Visa"))
                    card_image.setImageResource(R.drawable.visa);
                else if (type.equals("Mastercard"))
                    card_image.setImageResource(R.drawable.mastercard);
                else if (type.equals("Discover"))
                    card_image.setImageResource(R.drawable.discover);
                else if (type.equals("American Express"))
                    card_image.setImageResource(R.drawable.amex);
                else
                    card_image.setImageResource(R.drawable.credit);
                // Example: a defaultCredit of 12 flags only the card whose card_id is 12.
                if (card.getInt("card_id") == this.defaultCredit) {
                    default_card.setVisibility(View.VISIBLE);
                } else {
                    default_card.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else
            v = infalInflater.inflate(R.layout.list_item_invalid, null);
        return v;
    }

    @Override
    public Object getGroup(int groupPosition) {
        switch (groupPosition) {
            case 0:
                return null;
            case 1:
                return creditCards;
            case 2:
                return debitCards;
            case 3:
                return bankAccounts;
        }
        return null;
    }

    @Override
    public int getGroupCount() {
        // Only groups 0 and 1 are exposed; getGroup, getGroupView and getChildView still handle
        // groups 2 and 3.
        return 2;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @SuppressLint("InflateParams")
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // All group headers share one layout, so unlike child rows the recycled view is reused and
        // only the typeface and text are reset.
        View v = convertView;
        if (v == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = infalInflater.inflate(R.layout.list_group_food_category, null);
        }
        TextView item_category_name = v.findViewById(R.id.food_category_list_header);
        item_category_name.setTypeface(null, Typeface.BOLD);
        switch (groupPosition) {
            case 0:
                item_category_name.setText("Default Method");
                break;
            case 1:
                item_category_name.setText("Choose Default Credit Card");
                break;
            case 2:
                item_category_name.setText("Choose Default Debit Card");
                break;
            case 3:
                item_category_name.setText("Choose Default Bank Account");
                break;
        }
        return v;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every row can be selected, including the two default-method rows that have no JSON
        // behind them.
        return true;
    }
}

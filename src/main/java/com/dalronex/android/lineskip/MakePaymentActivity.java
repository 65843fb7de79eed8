/*
 * Lets the user pick how to pay for the current store's cart and confirm it. The choice lives in
 * selectedIndex, a section and row pair shared with PaymentsListAdapter; both clicks and the card
 * fetch go through selectPayment, which stores the choice and rebuilds the list. Cards are fetched
 * on every resume, and a reply applies the user's default method while nothing is chosen. Totals
 * are recomputed from a copy of the cart whenever the redeemed rewards change. Paying sends the
 * user to one of two confirmation screens by section, and only a confirming reply builds the
 * result for the caller.
 */
package com.dalronex.android.lineskip;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dalronex.android.lineskip.model.PaymentsListAdapter;
import com.dalronex.android.lineskip.payment.ConfirmationActivity;
import com.dalronex.android.lineskip.payment.Constants;
import com.dalronex.android.lineskip.util.DatabaseHandling;
import com.dalronex.android.lineskip.util.MyAlert;
import com.dalronex.android.lineskip.util.OrderHelper;
import com.dalronex.android.lineskip.util.Parameters;
import com.dalronex.android.lineskip.util.RewardsHelper;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The payment step of checkout, opened by CartActivity with "accept" (the store's accepted
 * payments from accept_orders). It offers pay at pickup (cash on delivery), the wallet and the
 * user's cards, rewards through CouponActivity, and shows the tax and amount due of this store's
 * cart with the rewards used. The chosen method is confirmed first. It then returns result 2 with
 * "used", "due", "tax", "method" and "card_id" ("" when no card).
 */
public class MakePaymentActivity extends AppCompatActivity implements DatabaseHandling.DataResponseCallbacks {
    /**
     * Request code for CouponActivity, matched in onActivityResult.
     */
    static final int COUPON_REQUEST = 1;
    /**
     * accept holds the store's payment flags, used holds the rewards redeemed so far, and
     * selectedIndex holds the chosen section and row, both -1 until something is picked.
     */
    private JSONObject accept, used = new JSONObject(), selectedIndex = new JSONObject();
    private JSONArray cards = new JSONArray();
    private int defaultCard;
    private ExpandableListView cardList;
    private RadioButton cash, wallet;
    private TextView rewardsLbl, taxLbl, dueLbl;
    /**
     * Formatted strings for the confirmation screen and the result, refreshed by updateTotals.
     */
    private String due, tax;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_make_payment);
        cardList = findViewById(R.id.make_payment_cards);
        cash = findViewById(R.id.make_payment_cash);
        wallet = findViewById(R.id.make_payment_wallet);
        rewardsLbl = findViewById(R.id.make_payment_rewards);
        taxLbl = findViewById(R.id.make_payment_tax);
        dueLbl = findViewById(R.id.make_payment_due);
        try {
            selectedIndex.put("section", -1).put("row", -1);
            accept = new JSONObject(getIntent().getStringExtra("accept"));
        } catch (JSONException e) {
            // A payload that fails to parse leaves accept empty, so optInt reads 0 for every flag:
            // cash and wallet are hidden and no card can be selected.
            accept = new JSONObject();
        }
        if (Parameters.getInstance().orderType == Parameters.OrderType.orderType_delivery)
            cash.setText("Cash on Delivery");
        // Each option shows only when the store's flag is exactly 1.
        cash.setVisibility(accept.optInt("cash") == 1 ? View.VISIBLE : View.GONE);
        wallet.setVisibility(accept.optInt("android_pay") == 1 ? View.VISIBLE : View.GONE);
        cash.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectPayment(1, 0);
            }
        });
        wallet.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectPayment(2, 0);
            }
        });
        // The row after the cards offers to add one where cards are accepted.
        cardList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // A childPosition equal to the card count is the extra row after the last card.
                if (childPosition < cards.length())
                    selectPayment(groupPosition, childPosition);
                else if (accept.optInt("credit") == 1)
                    startActivity(new Intent(MakePaymentActivity.this, AddCardActivity.class));
                return true;
            }
        });
        ((Button) findViewById(R.id.make_payment_redeem)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent coupons = new Intent(MakePaymentActivity.this, CouponActivity.class);
                coupons.putExtra("used", used.toString());
                startActivityForResult(coupons, COUPON_REQUEST);
            }
        });
        ((Button) findViewById(R.id.make_payment_pay)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pay();
            }
        });
        // Totals are shown before the card fetch, since they do not depend on it.
        updateTotals();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetching on every resume also shows a card just added through AddCardActivity.
        new DatabaseHandling(this).execute(Parameters.getInstance().url + "?tag=fetch_cards&user_id=" + Parameters.getInstance().user_id
                + "&res_id=" + Parameters.getInstance().store_id);
    }

    @Override
    public void doWithData(JSONObject data) throws JSONException {
        if (data.getString("tag").equals("fetch_cards") && data.getInt("success") == 1) {
            // The merchant token is kept in Parameters rather than on this screen.
            Parameters.getInstance().merchant_token = data.getString("merchant_token");
            cards = data.getJSONArray("cards");
            defaultCard = data.getInt("default_card");
            // A choice already made survives a refetch, because the default is applied only while
            // section is -1.
            int section = selectedIndex.getInt("section"), row = selectedIndex.getInt("row");
            // Nothing chosen yet: the user's default method (0 pay at pickup, 1 the default card).
            for (int i = 0; section == -1 && i < cards.length(); i++)
                if (data.getInt("default_method") == 1 && cards.getJSONObject(i).getInt("card_id") == defaultCard)
                    row = i;
            if (section == -1 && data.getInt("default_method") == 0 && cash.getVisibility() == View.VISIBLE)
                section = 1;
            else if (section == -1 && row >= 0)
                section = 0;
            // A remembered or default card row is dropped when it is past the end of the new list
            // or when cards are not accepted.
            if (section == 0 && (row >= cards.length() || accept.optInt("credit") != 1))
                section = -1;
            selectPayment(section, row);
        }
    }

    /**
     * Group 0 is a card row of the list; 1 is pay at pickup (cash on delivery) and 2 the wallet.
     */
    public void selectPayment(int groupPosition, int childPosition) {
        // A card choice is voided when the store does not accept cards.
        if (groupPosition == 0 && accept.optInt("credit") != 1)
            groupPosition = -1;
        try {
            selectedIndex.put("section", groupPosition).put("row", childPosition);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        cash.setChecked(groupPosition == 1);
        wallet.setChecked(groupPosition == 2);
        // The adapter gets the same selectedIndex object, so it reflects the choice just stored.
        cardList.setAdapter(new PaymentsListAdapter(this, accept, cards, new JSONArray(), defaultCard, selectedIndex, null));
        // Keeps the card rows open after every rebuild.
        cardList.expandGroup(0);
    }

    /**
     * Redeems the rewards used on a copy of the cart: due is the items, their tax, the delivery
     * charge and its tax. For example, 10.00 of items with 0.83 tax and no delivery gives 10.83.
     */
    private void updateTotals() {
        float price = 0, itemTax = 0, saved = 0;
        // The cart is keyed by the store id as a string; a missing entry counts as an empty cart,
        // giving totals of 0.00.
        JSONArray items = Parameters.getInstance().cartItems.optJSONArray(Integer.toString(Parameters.getInstance().store_id));
        try {
            // Copied through its JSON text so that redeeming rewards does not change the cart kept
            // in Parameters.
            items = new JSONArray(items == null ? "[]" : items.toString());
            RewardsHelper.redeemRewards(used, items);
            price = OrderHelper.getTotalPriceOfItems(items);
            itemTax = OrderHelper.getTotalTaxOfItems(items);
            for (int i = 0; i < items.length(); i++)
                saved += Float.parseFloat(items.getJSONObject(i).optString("redeem_price", "0"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        float charge = Parameters.getInstance().delivery_charge;
        float taxes = itemTax + OrderHelper.getDeliveryFeeTax(charge);
        // The delivery discount counts as a reward; e.g. a fee of 3.00 charged as 1.00 adds 2.00.
        saved += Parameters.getInstance().delivery_fee - charge;
        // Locale.US keeps a period as the decimal mark in these strings, whatever the device
        // locale.
        tax = String.format(Locale.US, "%.2f", taxes);
        due = String.format(Locale.US, "%.2f", price + taxes + charge);
        rewardsLbl.setText("Rewards: -$" + String.format(Locale.US, "%.2f", saved));
        taxLbl.setText("Tax: $" + tax);
        dueLbl.setText("Amount Due: $" + due);
    }

    private String method() throws JSONException {
        int section = selectedIndex.getInt("section");
        // A card's name is its card_type; the stored row must still be within cards.
        if (section == 0)
            return cards.getJSONObject(selectedIndex.getInt("row")).getString("card_type");
        // Section 1 gives the cash button's text, which onCreate may have changed to "Cash on
        // Delivery"; any other section gives "Android Pay".
        return section == 1 ? cash.getText().toString() : "Android Pay";
    }

    private void pay() {
        try {
            int section = selectedIndex.getInt("section");
            // -1 means nothing is chosen, e.g. before the fetch or after a card became unusable.
            if (section == -1) {
                MyAlert.okAlert(this, "Payment Method", "Please choose a payment method.");
            } else if (section == 2) {
                // The wallet has its own confirmation screen, which can also report a failure; the
                // other methods only need the user's approval.
                Intent confirm = new Intent(this, ConfirmationActivity.class);
                confirm.putExtra("total", due);
                startActivityForResult(confirm, Constants.ANDROID_PAY_REQUEST);
            } else {
                Intent confirm = new Intent(this, PaymentConfimationActivity.class);
                confirm.putExtra("total", due);
                confirm.putExtra("payment", method());
                startActivityForResult(confirm, Constants.OTHER_PAYMENT_CONFIRMATION);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The wallet screen answers 1 when paid and 2 with a "message" when not; the other
     * confirmation answers 1 to proceed. CouponActivity answers 2 with the rewards "used".
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (requestCode == COUPON_REQUEST && resultCode == 2) {
                // The new rewards replace the old set, and the totals follow at once.
                used = new JSONObject(data.getStringExtra("used"));
                updateTotals();
            } else if ((requestCode == Constants.OTHER_PAYMENT_CONFIRMATION || requestCode == Constants.ANDROID_PAY_REQUEST) && resultCode == 1) {
                Intent result = new Intent();
                result.putExtra("used", used.toString());
                result.putExtra("due", due);
                result.putExtra("tax", tax);
                result.putExtra("method", method());
                // card_id is filled only for a card choice; other methods send an empty string.
                result.putExtra("card_id", selectedIndex.getInt("section") == 0 ? cards.getJSONObject(selectedIndex.getInt("row")).getString("card_id") : "");
                // Result 2 carries the due and tax last shown, with the chosen method.
                setResult(2, result);
                finish();
            } else if (requestCode == Constants.ANDROID_PAY_REQUEST && resultCode == 2) {
                // Any other result code from a confirmation does nothing, and the user stays on
                // this screen.
                MyAlert.okAlert(this, "Payment Failed", data.getStringExtra("message"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

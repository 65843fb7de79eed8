/*
 * Drives checkout end to end under Robolectric against the Backend rule's server. Each test fills
 * Parameters through store(), reaches MakePaymentActivity through toPayment() and pays through
 * payAndConfirm(), then checks the order the server recorded and the confirmation screen. Screens
 * are built by hand from the intents they start, and results go back with receiveResult, so each
 * result must be fed to the activity that asked for it, in order. toPayment sets the cart and its
 * payment launch, which payAndConfirm and next() read, so a cart must exist before either is used.
 */
package com.dalronex.android.lineskip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalronex.android.lineskip.util.DatabaseHandling;
import com.dalronex.android.lineskip.util.Parameters;
import com.google.android.gms.wallet.WalletActivity;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Checkout from CartActivity: payment, rewards, the wallet, the confirmation and what follows it.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {
    /**
     * As a JUnit rule it wraps each test; its server's state is what the assertions read as
     * stores, users and orders.
     */
    @Rule
    public Backend backend = new Backend();
    /**
     * Set by toPayment or directly by a test; next() reads every launch through it, so it must be
     * set before next() is called.
     */
    private CartActivity cart;
    /**
     * The cart's launch of the payment screen, kept so payAndConfirm can return the payment result
     * to the cart against that same intent.
     */
    private IntentForResult toCart;

    @Test
    public void guestIsSentToLogin() throws Exception {
        store(101, 1004, 1);
        // Runs after store(), which logs in user 1, so the cart sees user 0 instead.
        Parameters.getInstance().user_id = 0;
        Parameters.getInstance().setOrderTypePickup();
        cart = Robolectric.buildActivity(CartActivity.class).setup().get();
        // Taps the now button and then Check Out; the first launch expected is LoginActivity
        // rather than payment.
        cart.findViewById(R.id.cart_now_button).performClick();
        cart.findViewById(R.id.cart_checkout).performClick();
        assertEquals(LoginActivity.class.getName(), next().intent.getComponent().getClassName());
    }

    @Test
    public void pickupPaidAtPickupThenStatusAndFavourite() throws Exception {
        store(201, 2001, 1);
        Parameters.getInstance().favOrderChanged.put("201", "YES");
        Parameters.getInstance().setOrderTypePickup();
        MakePaymentActivity pay = toPayment();
        // Cash on a pickup order is the method payAndConfirm expects as the "Pay at Pickup"
        // payment extra.
        pay.findViewById(R.id.make_payment_cash).performClick();
        assertEquals("Amount Due: $13.08", text(pay, R.id.make_payment_due));
        OrderConfirmationActivity confirmation = payAndConfirm(pay, "Pay at Pickup");

        // The newest order on the server, the one this checkout posted.
        JSONObject order = lastOrder();
        assertEquals("Pay at Pickup", order.getString("payment_method"));
        // Cash orders carry no card_id; the card test below expects card_id 22 instead.
        assertFalse(order.has("card_id"));
        assertEquals("13.08", order.getString("price"));
        // Earn type 4: the points of the chosen size.
        assertEquals("12", order.getString("reward_point_gained"));
        assertEquals(order.getString("confirmation_number"), text(confirmation, R.id.order_confirmation_number));
        assertEquals("You will earn 12 new point(s) once this order has been paid for at pick up!", text(confirmation, R.id.order_rewards));
        assertEquals("48 more point(s) until your next $5!", text(confirmation, R.id.order_next_free));

        // The kitchen took the order two minutes ago.
        order.put("order_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(System.currentTimeMillis() - 120000));
        confirmation.findViewById(R.id.order_refresh).performClick();
        // The refresh completes asynchronously, so the test waits on the status text rather than
        // reading it at once.
        Backend.idleUntil(() -> text(confirmation, R.id.order_status).equals("In Prep"));
        // The estimate reads as a three-letter month, a two-digit day, a 12-hour hh:mm and AM or
        // PM.
        assertTrue(text(confirmation, R.id.order_est_time).matches("\\w{3} \\d{2} (0[1-9]|1[0-2]):\\d{2} [AP]M"));

        // A name the user's favourites hold already is asked for again.
        confirmation.findViewById(R.id.order_add_fav).performClick();
        // Friday Pizza is already one of user 1's favourites, so Name Already Exists appears; its
        // negative button brings the name prompt back.
        name(dialog("Input Name"), "Friday Pizza");
        dialog("Name Already Exists").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        name(dialog("Input Name"), "Pizza Night");
        dialog("Success");
        // The saved favourite is the last entry of the user's favourites and copies this order's
        // contents.
        JSONArray favourites = backend.server.user(1).getJSONArray("favorite_orders");
        JSONObject favourite = favourites.getJSONObject(favourites.length() - 1);
        assertEquals("Pizza Night", favourite.getString("order_name"));
        assertEquals(order.getString("order_contents"), favourite.getString("order_contents"));
        // After saving, the add button is hidden.
        assertEquals(View.INVISIBLE, confirmation.findViewById(R.id.order_add_fav).getVisibility());

        // Directions ask for confirmation first; the positive button starts a maps intent, read
        // here through the cart's launch queue.
        confirmation.findViewById(R.id.order_get_directions).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The store address is URI-encoded into the daddr parameter of a driving-directions URL.
        assertEquals("http://maps.google.com/maps?daddr=" + Uri.encode("9 NW Naito Pkwy, Portland, OR 97209") + "&directionsmode=driving",
                next().intent.getDataString());
    }

    @Test
    public void curbsideArrivalIsSent() throws Exception {
        // One of food 1301 at store 101, as a curbside order whose car description must reach
        // car_description.
        store(101, 1301, 1);
        Parameters.getInstance().setOrderTypeCurbside("Blue hatchback");
        MakePaymentActivity pay = toPayment();
        pay.findViewById(R.id.make_payment_cash).performClick();
        OrderConfirmationActivity confirmation = payAndConfirm(pay, "Pay at Pickup");
        assertEquals("Blue hatchback", lastOrder().getString("car_description"));
        // The confirmation shows the curbside instructions held in Parameters.
        assertEquals(Parameters.getInstance().curbside_instructions, text(confirmation, R.id.order_curbside_instructions));

        // Tapping arrived shows a dialog with an empty title, disables the button and sets
        // curbside_arrived on the server's order.
        confirmation.findViewById(R.id.order_arrived).performClick();
        dialog("");
        assertFalse(confirmation.findViewById(R.id.order_arrived).isEnabled());
        assertFalse(lastOrder().isNull("curbside_arrived"));
    }

    @Test
    public void deliveryPaidByCardWithRewardsRedeemed() throws Exception {
        store(101, 1004, 2, 1201, 1);
        Parameters.getInstance().setOrderTypeDelivery("1000 SW Broadway, Portland, OR 97205", 10f, 2.99f);
        MakePaymentActivity pay = toPayment();
        // For delivery the cash option is labelled Cash on Delivery.
        assertEquals("Cash on Delivery", text(pay, R.id.make_payment_cash));
        assertEquals("Amount Due: $27.11", text(pay, R.id.make_payment_due));

        // Redeem starts CouponActivity for result; it is built from that intent, and its result is
        // handed back to the payment screen.
        pay.findViewById(R.id.make_payment_redeem).performClick();
        IntentForResult toCoupons = next();
        CouponActivity coupons = Robolectric.buildActivity(CouponActivity.class, toCoupons.intent).setup().get();
        ListView list = (ListView) coupons.findViewById(R.id.coupon_list);
        Backend.idleUntil(() -> list.getAdapter() != null);
        // A $5 coupon, and a small latte bought with points.
        row(list, 0).findViewById(R.id.coupon_selected).performClick();
        int latte = 0;
        // Scans rows for the item with attribute_id 41; with no such row getItem runs past the end
        // and fails.
        while (!((JSONObject) list.getAdapter().getItem(latte)).optString("attribute_id").equals("41"))
            latte++;
        row(list, latte).findViewById(R.id.coupon_selected).performClick();
        // After both selections 70 points remain available.
        assertEquals("70 point(s) available", text(coupons, R.id.coupon_points));
        coupons.findViewById(R.id.coupon_apply).performClick();
        shadowOf(pay).receiveResult(toCoupons.intent, shadowOf(coupons).getResultCode(), shadowOf(coupons).getResultIntent());
        // The rewards line totals both selections at $8.50, and the amount due drops from $27.11
        // to $17.85.
        assertEquals("Rewards: -$8.50", text(pay, R.id.make_payment_rewards));
        assertEquals("Amount Due: $17.85", text(pay, R.id.make_payment_due));

        ExpandableListView cards = (ExpandableListView) pay.findViewById(R.id.make_payment_cards);
        // Cards sit in an expandable list; child 1 of group 0 is the card the server records as id
        // 22 and that is paid as Mastercard.
        cards.getExpandableListAdapter().getChildView(0, 1, false, null, cards).findViewById(R.id.payments_card_select).performClick();
        OrderConfirmationActivity confirmation = payAndConfirm(pay, "Mastercard");

        JSONObject order = lastOrder();
        assertEquals("22", order.getString("card_id"));
        // Delivery is posted as order_type 2, with the phone number confirmed in toPayment's
        // dialog.
        assertEquals("2", order.getString("order_type"));
        assertEquals("(503) 555-0100", order.getString("phone"));
        assertEquals("17.85", order.getString("price"));
        // Both selections appear as keys of the redeemed object, one for the coupon and one for
        // the latte.
        assertTrue(order.getJSONObject("redeemed").has("re_31") && order.getJSONObject("redeemed").has("fo_1201a_41"));
        // After redemption the user's first coupon has a quantity of 1.
        assertEquals(1, backend.server.user(1).getJSONArray("coupons").getJSONObject(0).getInt("quantity"));
        assertEquals(order.getString("confirmation_number"), text(confirmation, R.id.order_confirmation_number));
    }

    @Test
    public void walletEndsUnpaid() throws Exception {
        // Store 103 offers no cash option, so the wallet is the path under test.
        store(103, 1301, 2);
        Parameters.getInstance().setOrderTypePickup();
        MakePaymentActivity pay = toPayment();
        assertEquals(View.GONE, pay.findViewById(R.id.make_payment_cash).getVisibility());
        pay.findViewById(R.id.make_payment_wallet).performClick();
        // Paying by wallet starts the wallet confirmation screen with request code 2, not the
        // PaymentConfimationActivity that payAndConfirm drives.
        pay.findViewById(R.id.make_payment_pay).performClick();
        IntentForResult toWallet = next();
        assertEquals(2, toWallet.requestCode);
        Activity confirm = Robolectric.buildActivity(com.dalronex.android.lineskip.payment.ConfirmationActivity.class, toWallet.intent).setup().get();
        assertEquals("Total Charge: $3.25", text(confirm, R.id.confirmation_total));
        // The full-wallet button starts WalletActivity; its result goes back to the confirmation
        // screen, which then finishes with result code 2.
        confirm.findViewById(R.id.full_wallet_confirmation_button_fragment).performClick();
        IntentForResult toFullWallet = next();
        Activity wallet = Robolectric.buildActivity(WalletActivity.class, toFullWallet.intent).setup().get();
        shadowOf(confirm).receiveResult(toFullWallet.intent, shadowOf(wallet).getResultCode(), shadowOf(wallet).getResultIntent());
        assertTrue(confirm.isFinishing());
        assertEquals(2, shadowOf(confirm).getResultCode());

        // Counting orders before the result is passed on lets the test prove that nothing was
        // posted.
        int orders = backend.server.state().getJSONArray("orders").length();
        shadowOf(pay).receiveResult(toWallet.intent, 2, shadowOf(confirm).getResultIntent());
        // Result code 2 reaches the payment screen as a failure: it shows Payment Failed with
        // error code 3 and stays open.
        assertTrue(String.valueOf(shadowOf(dialog("Payment Failed")).getMessage()).contains("Error code: 3"));
        assertFalse(pay.isFinishing());
        assertEquals(orders, backend.server.state().getJSONArray("orders").length());
    }

    @Test
    public void dineInTipIsSent() throws Exception {
        store(101, 1202, 1);
        Parameters.getInstance().setOrderTypeDineIn("12");
        MakePaymentActivity pay = toPayment();
        pay.findViewById(R.id.make_payment_cash).performClick();
        OrderConfirmationActivity confirmation = payAndConfirm(pay, "Pay at Pickup");
        // For dine-in the arrived button reads Add Tip and starts CollectTipsActivity with the
        // amount due.
        assertEquals("Add Tip", text(confirmation, R.id.order_arrived));

        confirmation.findViewById(R.id.order_arrived).performClick();
        IntentForResult toTips = next();
        assertEquals("3.01", toTips.intent.getStringExtra("due"));
        CollectTipsActivity tips = Robolectric.buildActivity(CollectTipsActivity.class, toTips.intent).setup().get();
        EditText amount = (EditText) tips.findViewById(R.id.tips_amount);
        // A negative and a non-numeric amount each bring up Invalid Tip and leave the tip screen
        // open.
        for (String refused : new String[] {"-1", "abc"}) {
            amount.setText(refused);
            tips.findViewById(R.id.tips_submit).performClick();
            dialog("Invalid Tip").dismiss();
            assertFalse(tips.isFinishing());
        }
        // The 15 button on a due of 3.01 yields 0.45, which is 15% (0.4515) rounded to cents, and
        // a final total of 3.01 + 0.45 = 3.46.
        tips.findViewById(R.id.tips_15).performClick();
        tips.findViewById(R.id.tips_submit).performClick();
        Intent result = shadowOf(tips).getResultIntent();
        assertEquals(1, shadowOf(tips).getResultCode());
        assertEquals("0.45", result.getStringExtra("tips"));
        assertEquals("3.46", result.getStringExtra("finaltotal"));

        // Handing the tip result back sends tips and total_price to the server; the button turning
        // disabled marks that this finished.
        shadowOf(confirmation).receiveResult(toTips.intent, 1, result);
        Backend.idleUntil(() -> !confirmation.findViewById(R.id.order_arrived).isEnabled());
        assertEquals("0.45", lastOrder().getString("tips"));
        assertEquals("3.46", lastOrder().getString("total_price"));
    }

    @Test
    public void orderContentsShowTheStoredItems() throws Exception {
        // Only a user and an order_contents key are given; the screen fetches the stored items for
        // order-1 and loads them into its WebView.
        Parameters.getInstance().user_id = 1;
        Intent intent = new Intent().putExtra("order_contents", "order-1");
        OrderContentActivity contents = Robolectric.buildActivity(OrderContentActivity.class, intent).setup().get();
        WebView view = (WebView) contents.findViewById(R.id.order_content);
        Backend.idleUntil(() -> shadowOf(view).getLastLoadData() != null);
        assertTrue(shadowOf(view).getLastLoadData().data.contains("Egg Sandwich"));
    }

    /**
     * The stand-in's store as the store screens hand it on, its menu, a logged-in user and a cart
     * of (food, quantity) pairs with their default choices, priced by OrderHelper.
     */
    private void store(int id, int... foods) throws Exception {
        Parameters p = Parameters.getInstance();
        JSONArray stores = backend.server.state().getJSONArray("stores");
        JSONObject st = null;
        // The id must be among the server's stores; otherwise st stays null and the copy below
        // throws.
        for (int i = 0; i < stores.length(); i++)
            if (stores.getJSONObject(i).getInt("restaurant_id") == id) st = stores.getJSONObject(i);
        // Copies each public Parameters field whose name is a key of the store JSON: ints through
        // getInt, floats through getDouble narrowed, other types only when the value is already an
        // instance of that type. Missing keys are skipped.
        for (Field f : Parameters.class.getFields()) {
            Object v = st.opt(f.getName());
            if (v == null) continue;
            if (f.getType() == int.class) f.setInt(p, st.getInt(f.getName()));
            else if (f.getType() == float.class) f.setFloat(p, (float) st.getDouble(f.getName()));
            else if (f.getType().isInstance(v)) f.set(p, v);
        }
        // Fields whose JSON keys differ from their names are set by hand, and user 1 is logged in.
        p.store_id = id;
        p.store_name = st.getString("name");
        p.corporation_id = st.getInt("rescorporation_id");
        p.dinein = st.getInt("contactless_order_toggle");
        p.user_id = 1;
        // The menu arrives through a callback, so the method waits until it is set before building
        // the cart.
        new DatabaseHandling(data -> p.menu = data.getJSONArray("menu")).execute(p.url + "?tag=get_res_menu&restaurant_id=" + id);
        Backend.idleUntil(() -> p.menu != null);
        // Pairs are read in order, so store(101, 1004, 2, 1201, 1) means two of 1004 and one of
        // 1201; the cart is keyed by the store id as a string.
        p.cartItems.put(Integer.toString(id), Backend.cartItems(foods));
        p.setOrderTimeAsap();
    }

    /** Opens the cart, waits for its promo prompt, taps Check Out and opens the payment screen it starts. */
    private MakePaymentActivity toPayment() {
        cart = Robolectric.buildActivity(CartActivity.class).setup().get();
        // The cart's promo prompt appears asynchronously; Check Out is tapped only once it shows.
        Backend.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        cart.findViewById(R.id.cart_checkout).performClick();
        if (Parameters.getInstance().orderType == Parameters.OrderType.orderType_delivery)
            dialog("Phone Number").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        toCart = next();
        // The cart starts payment for result with request code 5, and payAndConfirm returns the
        // result under that launch.
        assertEquals(5, toCart.requestCode);
        MakePaymentActivity pay = Robolectric.buildActivity(MakePaymentActivity.class, toCart.intent).setup().get();
        // Payment is treated as ready once the saved cards fill the expandable list.
        Backend.idleUntil(() -> ((ExpandableListView) pay.findViewById(R.id.make_payment_cards)).getExpandableListAdapter() != null);
        return pay;
    }

    /** Pays with the chosen method through its confirmation, hands the result to the cart and opens the confirmation it starts. */
    private OrderConfirmationActivity payAndConfirm(MakePaymentActivity pay, String method) {
        pay.findViewById(R.id.make_payment_pay).performClick();
        IntentForResult toConfirm = next();
        assertEquals(method, toConfirm.intent.getStringExtra("payment"));
        Activity confirm = Robolectric.buildActivity(PaymentConfimationActivity.class, toConfirm.intent).setup().get();
        confirm.findViewById(R.id.confirmation_button).performClick();
        // Each result goes to the screen that started it: confirmation to payment, then payment to
        // the cart with result code 2 and the chosen method, after which the cart starts
        // OrderConfirmationActivity.
        shadowOf(pay).receiveResult(toConfirm.intent, shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());
        assertEquals(2, shadowOf(pay).getResultCode());
        assertEquals(method, shadowOf(pay).getResultIntent().getStringExtra("method"));
        shadowOf(cart).receiveResult(toCart.intent, 2, shadowOf(pay).getResultIntent());
        return Robolectric.buildActivity(OrderConfirmationActivity.class, next().intent).setup().get();
    }

    private IntentForResult next() {
        // Every launch is read through the cart's shadow, whichever activity started it, and each
        // call takes the next queued one; it waits first because launches can follow asynchronous
        // work.
        Backend.idleUntil(() -> shadowOf(cart).peekNextStartedActivityForResult() != null);
        return shadowOf(cart).getNextStartedActivityForResult();
    }

    private JSONObject lastOrder() throws Exception {
        // The newest order is taken to be the last entry of the server's orders.
        JSONArray orders = backend.server.state().getJSONArray("orders");
        return orders.getJSONObject(orders.length() - 1);
    }

    private static AlertDialog dialog(String title) {
        // Waits for the newest alert dialog to be showing with exactly this title; a null title
        // compares as the text null.
        Backend.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void name(AlertDialog dialog, String name) {
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static View row(ListView list, int position) {
        // Builds a fresh, unattached row from the adapter, so its buttons can be clicked without
        // laying out the list.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

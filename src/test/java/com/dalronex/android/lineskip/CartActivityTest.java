/*
 * Drives the cart screen end to end under Robolectric against the local backend that the Backend
 * rule starts, checking totals, order types, delivery addresses and quotes, later order times and
 * promos. Most tests seed Parameters with one store's settings and a priced cart through openCart,
 * build CartActivity, then play the user's taps. Screens the cart starts for a result are built
 * from the recorded intents, and their results are handed back with receiveResult. Backend replies
 * reach the main looper from background threads, so steps that wait on them go through
 * Backend.idleUntil. Geocoder look-ups are answered by the Geocoding shadow from one shared list,
 * which geocodesTo replaces before each address step.
 */
package com.dalronex.android.lineskip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dalronex.android.lineskip.util.Parameters;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Registers the Geocoding shadow for every test here, so the app's geocoder calls never leave the
 * JVM.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CartActivityTest.Geocoding.class)
public class CartActivityTest {
    /**
     * Runs before each test: it clears the Parameters singleton, starts the backend on a free port
     * and points the server setting at it, then stops the backend afterwards.
     */
    @Rule
    public Backend backend = new Backend();

    /**
     * The device's geocoder: the app makes a new Geocoder for each look-up and SDK 35's synchronous
     * getFromLocationName isn't shadowed, so the test hands the addresses to every instance.
     */
    @Implements(Geocoder.class)
    public static class Geocoding {
        /**
         * Static, so every Geocoder the app creates sees the same list; it carries over between
         * tests until geocodesTo replaces it.
         */
        static List<Address> found = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            // Ignores the name and the maximum and returns whatever geocodesTo last set, so the
            // addresses must be set before the cart or the form looks a place up.
            return found;
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            // Reverse look-ups for the current location get the same list, which lets one
            // geocodesTo call fill the address form too.
            return found;
        }
    }

    /**
     * Kept so a test can cycle the cart through pause and resume, which is how it picks up an
     * applied promo.
     */
    private ActivityController<CartActivity> controller;
    private CartActivity cart;

    /**
     * Builds one US address with its state fixed to the same two letters, and makes it the only
     * result for every look-up that follows.
     */
    private static void geocodesTo(String number, String street, String city, String zip, double lat, double lng) {
        Address a = new Address(Locale.US);
        a.setSubThoroughfare(number);
        a.setThoroughfare(street);
        a.setLocality(city);
        a.setAdminArea("OR");
        a.setPostalCode(zip);
        a.setLatitude(lat);
        a.setLongitude(lng);
        Geocoding.found = new ArrayList<>(List.of(a));
    }

    /**
     * Chooses the store as the store list does, fills its cart with menu foods (id, quantity, ...)
     * priced by OrderHelper as the customizing screen prices them, and opens the cart.
     */
    private void openCart(int storeId, int userId, Intent intent, int... foods) throws Exception {
        // Store ids map to the backend's store list by their last two digits: 101 gives index 0
        // and 102 gives index 1.
        JSONObject st = backend.server.state().getJSONArray("stores").getJSONObject(storeId % 100 - 1);
        Parameters p = Parameters.getInstance();
        p.user_id = userId;
        p.store_id = storeId;
        p.corporation_id = st.getInt("rescorporation_id");
        p.store_name = st.getString("name");
        p.address = st.getString("address");
        p.pm_customer_id = st.getString("postmates_cust_id");
        p.pm_api_key = st.getString("postmates_api_key");
        // Copies each listed store key into the Parameters int field of the same name by
        // reflection, so every name here must be both a public int field and an int in the store's
        // JSON, or the call throws.
        for (String f : "delivery postmates pickup curbside future_toggle future_days conv_fee_type lead_time_pickup lead_time_delivery".split(" "))
            Parameters.class.getField(f).setInt(p, st.getInt(f));
        p.dinein = st.getInt("contactless_order_toggle");
        p.hours = st.getJSONArray("hours");
        p.holiday_hours = st.getJSONArray("holiday_hours");
        p.taxes = st.getJSONArray("taxes");
        p.conv_fee_amount = Float.parseFloat(st.getString("conv_fee_amount"));
        // Parsing the text back makes a separate copy, so the cart's changes to the menu never
        // touch the backend's state.
        p.menu = new JSONArray(backend.server.state().getJSONObject("menus").getJSONArray(st.getString("menu")).toString());
        // Carts are keyed by the store id as a string, the same key the tests read back as "101".
        p.cartItems.put("" + storeId, Backend.cartItems(foods));
        // setup() takes the activity through create, start and resume, so the first totals are
        // drawn before this returns.
        controller = Robolectric.buildActivity(CartActivity.class, intent).setup();
        cart = controller.get();
        // With a nonzero user id the cart asks the backend for promos; waiting until View Promo
        // shows keeps later steps from racing that reply.
        if (userId != 0)
            Backend.idleUntil(() -> cart.findViewById(R.id.cart_view_promo).getVisibility() == View.VISIBLE);
    }

    private String text(int id) {
        return ((TextView) cart.findViewById(id)).getText().toString();
    }

    /**
     * Builds a fresh row from the adapter each time, not attached to the list, so clicks on it
     * reach whatever listeners the adapter sets and must be repeated after the cart changes.
     */
    private View row(int position) {
        ListView list = (ListView) cart.findViewById(R.id.cart_list);
        return list.getAdapter().getView(position, null, list);
    }

    private static AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps a button of the latest alert; its click reaches the listener through the main looper. */
    private static void press(int button) {
        alert().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message() {
        return shadowOf(alert()).getMessage().toString();
    }

    @Test
    public void totalsFollowQuantityRecustomizingAndDeleteAndAddMoreLeaves() throws Exception {
        // Oatmeal 2 x 3.75, Iced Tea 2.00 (with beverage tax), Latte priced by its Size option 3.50.
        openCart(101, 0, new Intent().putExtra("fromFavOrder", 1), 1002, 2, 1204, 1, 1201, 1);
        // The subtotal traces as 7.50 for two Oatmeal plus 2.00 plus 3.50 plus the 0.50 fee shown
        // below, 13.50; the total adds the 1.20 tax to reach 14.70.
        assertEquals("13.50", text(R.id.cart_subtotal));
        assertEquals("0.50", text(R.id.cart_conv));
        assertEquals("1.20", text(R.id.cart_tax));
        assertEquals("14.70", text(R.id.cart_total));
        assertEquals(View.INVISIBLE, cart.findViewById(R.id.cart_discount).getVisibility());

        // One more Oatmeal makes three at 3.75, 11.25; the stored price is compared on its first
        // five characters so any extra digits in the saved string don't matter.
        row(0).findViewById(R.id.cart_item_add).performClick();
        assertEquals("11.25", Parameters.getInstance().cartItems.getJSONArray("101").getJSONObject(0).getString("total_price").substring(0, 5));
        assertEquals("18.76", text(R.id.cart_total));
        // Minus at quantity 1 leaves the Iced Tea at 1 and the total where it was.
        row(1).findViewById(R.id.cart_item_minus).performClick();
        assertEquals("1", Parameters.getInstance().cartItems.getJSONArray("101").getJSONObject(1).getString("quantity"));
        assertEquals("18.76", text(R.id.cart_total));

        // Re-customizing: the row opens the customizing screen, which writes the item back and answers 2.
        ListView list = (ListView) cart.findViewById(R.id.cart_list);
        // The position argument, not the passed view, is what the cart reads to pick the item to
        // customize.
        list.performItemClick(row(1), 1, 1);
        IntentForResult customize = shadowOf(cart).getNextStartedActivityForResult();
        assertEquals(FoodCustomizeActivity.class.getName(), customize.intent.getComponent().getClassName());
        assertEquals(4, customize.requestCode);
        assertEquals(1, customize.intent.getIntExtra("position", -1));
        assertEquals("0", new JSONObject(customize.intent.getStringExtra("item")).getString("notes_toggle"));
        // Writes back what the customizing screen would save, since that screen isn't run here;
        // result code 2 below makes the cart reread the item.
        Parameters.getInstance().cartItems.getJSONArray("101").getJSONObject(1).put("quantity", "2").put("total_price", "4.00");
        shadowOf(cart).receiveResult(customize.intent, 2, null);
        // Oatmeal 11.25, Iced Tea now 4.00, Latte 3.50 and the 0.50 fee give 19.25.
        assertEquals("19.25", text(R.id.cart_subtotal));

        // Edit mode: select the Latte and delete it.
        assertTrue(shadowOf(cart).clickMenuItem(R.id.action_edit));
        list.performItemClick(row(2), 2, 2);
        shadowOf(cart).clickMenuItem(R.id.action_delete);
        // One of four items is gone; 19.25 less the Latte's 3.50 leaves 15.75.
        assertEquals(3, Parameters.getInstance().cartItems.getJSONArray("101").length());
        assertEquals("15.75", text(R.id.cart_subtotal));

        // Opened from a favourite, the last row leaves for the menu to add more.
        assertEquals("Add Additional Items", ((TextView) row(3)).getText().toString());
        list.performItemClick(row(3), 3, 3);
        assertTrue(cart.isFinishing());
        assertEquals(FoodCategoryActivity.class.getName(), shadowOf(cart).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void takeoutCurbsideWithDescriptionAndDineInByQrCode() throws Exception {
        openCart(101, 1, new Intent(), 1002, 1);
        cart.findViewById(R.id.cart_takeout_button).performClick();
        assertEquals(Parameters.OrderType.orderType_pickup, Parameters.getInstance().orderType);
        assertEquals(View.VISIBLE, cart.findViewById(R.id.cart_future_view).getVisibility());

        // Confirming with an empty description is refused, and the order type stays takeout.
        cart.findViewById(R.id.cart_curbside_button).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("You must enter a car description to do curbside", message());
        assertEquals(Parameters.OrderType.orderType_pickup, Parameters.getInstance().orderType);
        cart.findViewById(R.id.cart_curbside_button).performClick();
        ((EditText) shadowOf(alert()).getView()).setText("Blue sedan");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Parameters.OrderType.orderType_curbside, Parameters.getInstance().orderType);
        assertEquals("Blue sedan", Parameters.getInstance().curbside_car_desc);

        // Dine-in asks for the camera first; the grant opens the scanner, which opens the camera app.
        cart.findViewById(R.id.cart_dinein_button).performClick();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(cart).getNextStartedActivityForResult().intent.getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The test grants the permission in the shadow application and then calls the callback
        // itself with request code 100.
        cart.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        IntentForResult scan = shadowOf(cart).getNextStartedActivityForResult();
        assertEquals(23714, scan.requestCode);
        // Builds the scanner from the very intent the cart sent, so its extras, such as the
        // message, come from the cart.
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, scan.intent).setup().get();
        IntentForResult camera = shadowOf(scanner).getNextStartedActivityForResult();
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.intent.getAction());

        // A picture without a code: the message, and the user tries again.
        int[] white = new int[100 * 100];
        java.util.Arrays.fill(white, 0xffffffff);
        shadowOf(scanner).receiveResult(camera.intent, android.app.Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(white, 100, 100, Bitmap.Config.ARGB_8888)));
        assertEquals(scan.intent.getStringExtra("scanner_message"), message());
        assertFalse(scanner.isFinishing());
        scanner.findViewById(R.id.scanner_scan).performClick();
        camera = shadowOf(scanner).getNextStartedActivityForResult();

        // Draws the text "12" as a 200 by 200 QR code, black where the matrix is set and white
        // elsewhere, as the camera's thumbnail.
        BitMatrix code = new QRCodeWriter().encode("12", BarcodeFormat.QR_CODE, 200, 200);
        int[] pixels = new int[200 * 200];
        for (int y = 0; y < 200; y++)
            for (int x = 0; x < 200; x++)
                pixels[y * 200 + x] = code.get(x, y) ? 0xff000000 : 0xffffffff;
        shadowOf(scanner).receiveResult(camera.intent, android.app.Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(pixels, 200, 200, Bitmap.Config.ARGB_8888)));
        assertTrue(scanner.isFinishing());
        assertEquals(1, shadowOf(scanner).getResultCode());
        // The scanner's answer is handed to the cart by hand, with result code 1 and the intent
        // carrying the table number.
        shadowOf(cart).receiveResult(scan.intent, 1, shadowOf(scanner).getResultIntent());
        assertEquals(Parameters.OrderType.orderType_dinein, Parameters.getInstance().orderType);
        assertEquals("12", Parameters.getInstance().table_num);
        // Choosing dine-in also sets the order time back to ASAP.
        assertEquals(Parameters.OrderTime.orderTime_asap, Parameters.getInstance().orderTime);
    }

    @Test
    public void scannerWithoutCameraShowsItsMessageAndTakesATypedTable() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScannerActivity.class)
                .putExtra("scanner_message", "Scan it").putExtra("permission_error_message", "Type it").putExtra("request_code", 23714);
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, intent).setup().get();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(scanner).getNextStartedActivityForResult().intent.getAction());
        // A grant result of -1 is PackageManager.PERMISSION_DENIED, which switches the scanner to
        // its typed-table mode and its second message.
        scanner.onRequestPermissionsResult(23714, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        assertEquals("Type it", ((TextView) scanner.findViewById(R.id.scanner_message)).getText().toString());
        ((EditText) scanner.findViewById(R.id.scanner_table_num)).setText("7");
        scanner.findViewById(R.id.scanner_ok).performClick();
        assertEquals("7", shadowOf(scanner).getResultIntent().getStringExtra("table_num"));
    }

    /** Delivers the address screen's answer to the cart and waits for validate_location. */
    private void deliverTo(IntentForResult request, Intent result) {
        shadowOf(cart).receiveResult(request.intent, 2, result);
        // Polls the delivery button, so it only returns once the cart has enabled that button
        // again after its reply.
        Backend.idleUntil(() -> cart.findViewById(R.id.cart_delivery_button).isEnabled());
    }

    @Test
    public void deliveryToTypedCurrentAndSavedAddresses() throws Exception {
        openCart(101, 1, new Intent(), 1002, 1);
        // Calls the popup's handler directly with a fake menu item, without showing the popup.
        cart.onMenuItemClick(new RoboMenuItem(R.id.delivery_enter));
        IntentForResult enter = shadowOf(cart).getNextStartedActivityForResult();
        // 0 asks for an empty form rather than one filled from the current location.
        assertEquals(0, enter.intent.getIntExtra("get_current", -1));
        LocationDetailActivity form = Robolectric.buildActivity(LocationDetailActivity.class, enter.intent).setup().get();
        ((EditText) form.findViewById(R.id.location_city)).setText("Portland");
        form.findViewById(R.id.location_save).performClick();
        // With only a city the form stays open and shows its message.
        assertFalse(form.isFinishing());
        assertEquals("Please enter a street and a city.", message());
        ((EditText) form.findViewById(R.id.location_street)).setText("300 SW Oak St");
        ((EditText) form.findViewById(R.id.location_suite)).setText("Apt 4");
        ((EditText) form.findViewById(R.id.location_state)).setText("OR");
        ((EditText) form.findViewById(R.id.location_zip)).setText("97204");
        form.findViewById(R.id.location_save).performClick();
        Intent typed = shadowOf(form).getResultIntent();
        assertEquals("300 SW Oak St Apt 4, Portland, OR 97204", typed.getStringExtra("location"));
        assertEquals("Apt 4", typed.getStringExtra("suite"));

        // Within the store's 2-mile zone: minimum 10.00, fee 2.99 (taxed).
        geocodesTo("300", "SW Oak St", "Portland", "97204", 45.5203, -122.6755);
        deliverTo(enter, typed);
        assertEquals(Parameters.OrderType.orderType_delivery, Parameters.getInstance().orderType);
        assertEquals("300 SW Oak St Apt 4, Portland, OR 97204", Parameters.getInstance().delivery_address);
        // Trace: 3.75 food plus the 0.50 fee plus the 2.99 delivery fee plus 0.60 tax gives 7.84.
        assertEquals("2.99", text(R.id.cart_delivery_lbl));
        assertEquals("0.60", text(R.id.cart_tax));
        assertEquals("7.84", text(R.id.cart_total));
        // The 10.00 minimum less the 4.25 subtotal (3.75 plus the 0.50 fee) leaves 5.75, and
        // checkout stays disabled until it is reached.
        assertEquals("Spend $5.75 more for Delivery", text(R.id.cart_checkout));
        assertFalse(cart.findViewById(R.id.cart_checkout).isEnabled());

        // The current location fills the form; one out of range is refused and the address stays.
        cart.onMenuItemClick(new RoboMenuItem(R.id.delivery_current));
        IntentForResult current = shadowOf(cart).getNextStartedActivityForResult();
        // Set before the form is built, since the form fills itself from the reverse look-up while
        // it is created.
        geocodesTo("1", "Pine St", "Seattle", "98101", 47.61, -122.34);
        form = Robolectric.buildActivity(LocationDetailActivity.class, current.intent).setup().get();
        assertEquals("1 Pine St", ((EditText) form.findViewById(R.id.location_street)).getText().toString());
        form.findViewById(R.id.location_save).performClick();
        deliverTo(current, shadowOf(form).getResultIntent());
        assertEquals("Location Out of Range", shadowOf(alert()).getTitle().toString());
        // A refused address leaves the earlier one in place.
        assertEquals("300 SW Oak St Apt 4, Portland, OR 97204", Parameters.getInstance().delivery_address);

        // A saved address from the backend.
        cart.onMenuItemClick(new RoboMenuItem(R.id.delivery_saved));
        IntentForResult saved = shadowOf(cart).getNextStartedActivityForResult();
        LocationSelectActivity select = Robolectric.buildActivity(LocationSelectActivity.class, saved.intent).setup().get();
        ListView list = (ListView) select.findViewById(R.id.location_select_list);
        // The saved addresses come from the backend, so the adapter appears only after that reply.
        Backend.idleUntil(() -> list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getCount());
        // A null view is enough here, since the picker is chosen by its position.
        list.performItemClick(null, 2, 2);
        assertEquals(2, shadowOf(select).getResultCode());
        geocodesTo("1500", "NE Sandy Blvd", "Portland", "97232", 45.5245, -122.6505);
        deliverTo(saved, shadowOf(select).getResultIntent());
        assertEquals("1500 NE Sandy Blvd, Portland, OR 97232", Parameters.getInstance().delivery_address);

        // Takeout again drops the delivery fee and minimum.
        cart.findViewById(R.id.cart_takeout_button).performClick();
        assertEquals(View.GONE, cart.findViewById(R.id.cart_delivery_lbl).getVisibility());
        assertEquals("Check Out", text(R.id.cart_checkout));
    }

    @Test
    public void deliveryServiceQuotePricesTheDefaultAddressAndAFailedRefreshDropsIt() throws Exception {
        // Store 102 offers two order types, so the row holds two buttons instead of the ones store
        // 101 shows.
        openCart(102, 1, new Intent(), 1002, 1);
        // Two order types share the screen's width, 20 px in from its edges.
        View row = cart.findViewById(R.id.cart_order_type_view);
        assertEquals(20, cart.findViewById(R.id.cart_takeout_button).getLeft());
        assertEquals(cart.findViewById(R.id.cart_takeout_button).getRight(), cart.findViewById(R.id.cart_delivery_button).getLeft());
        assertEquals(row.getWidth() - 20, cart.findViewById(R.id.cart_delivery_button).getRight());

        geocodesTo("1000", "SW Broadway", "Portland", "97205", 45.516, -122.682);
        cart.onMenuItemClick(new RoboMenuItem(R.id.delivery_default));
        // Both values arrive from the delivery service's reply, so the test waits for the id and a
        // positive fee together.
        Backend.idleUntil(() -> Parameters.getInstance().pm_quoteId != null && Parameters.getInstance().delivery_fee > 0);
        JSONArray quotes = backend.server.state().getJSONArray("quotes");
        JSONObject quote = quotes.getJSONObject(quotes.length() - 1);
        assertEquals("1000 SW Broadway, Portland, OR 97205", quote.getString("dropoff_address"));
        // The backend records fees in cents; 1/100 of the recorded fee is what the cart stores and
        // shows.
        assertEquals(quote.getInt("fee") / 100f, Parameters.getInstance().delivery_fee, 0.001);
        assertEquals(String.format(Locale.US, "%.2f", quote.getInt("fee") / 100f), text(R.id.cart_delivery_lbl));
        assertEquals(Parameters.OrderTime.orderTime_asap, Parameters.getInstance().orderTime);
        // With a delivery-service quote only ASAP is allowed, so Later is disabled.
        assertFalse(cart.findViewById(R.id.cart_later_button).isEnabled());

        // The same address again keeps the quote and its fee; after takeout a new quote is asked for.
        float fee = Parameters.getInstance().delivery_fee;
        cart.onMenuItemClick(new RoboMenuItem(R.id.delivery_default));
        Backend.idleUntil(() -> cart.findViewById(R.id.cart_delivery_button).isEnabled());
        // Still one recorded quote: the same address reuses the existing one and its fee.
        assertEquals(1, backend.server.state().getJSONArray("quotes").length());
        assertEquals(fee, Parameters.getInstance().delivery_fee, 0.001);
        cart.findViewById(R.id.cart_takeout_button).performClick();
        cart.onMenuItemClick(new RoboMenuItem(R.id.delivery_default));
        // After switching to takeout the old quote is dropped, so the same address makes the
        // backend record a second quote.
        Backend.idleUntil(() -> backend.server.state().optJSONArray("quotes").length() == 2 && Parameters.getInstance().delivery_fee > 0);
        assertEquals(Parameters.OrderType.orderType_delivery, Parameters.getInstance().orderType);
        assertEquals("1000 SW Broadway, Portland, OR 97205", Parameters.getInstance().delivery_address);

        // At checkout the quote has expired and the service refuses a new one.
        Parameters.getInstance().pm_expires = new Date(0);
        // Index 1 is store 102; changing its key in the backend's state makes that new quote
        // request fail.
        backend.server.state().getJSONArray("stores").getJSONObject(1).put("postmates_api_key", "revoked");
        cart.findViewById(R.id.cart_checkout).performClick();
        // A failed refresh clears the delivery address, drops the fee label and leaves delivery as
        // the order type no longer.
        Backend.idleUntil(() -> Parameters.getInstance().delivery_address.isEmpty());
        assertEquals("Error Occurred", shadowOf(alert()).getTitle().toString());
        assertEquals(View.GONE, cart.findViewById(R.id.cart_load_progress).getVisibility());
        assertEquals(View.GONE, cart.findViewById(R.id.cart_delivery_lbl).getVisibility());
        assertTrue(Parameters.getInstance().orderType != Parameters.OrderType.orderType_delivery);
    }

    private static void pick(Dialog dialog, Calendar day, int hour, int minute) {
        ((DatePicker) dialog.findViewById(R.id.date_picker)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        ((TimePicker) dialog.findViewById(R.id.time_picker)).setHour(hour);
        ((TimePicker) dialog.findViewById(R.id.time_picker)).setMinute(minute);
        // back_button submits the chosen date and time; back_button2 closes the dialog without
        // one.
        dialog.findViewById(R.id.back_button).performClick();
    }

    @Test
    public void laterTimeMustFallInTheStoreHours() throws Exception {
        openCart(101, 0, new Intent(), 1002, 1);
        cart.findViewById(R.id.cart_takeout_button).performClick();
        cart.findViewById(R.id.cart_now_button).performClick();
        // Now is chosen first, so every later step checks that an unfinished pick never replaces
        // it.
        assertEquals(Parameters.OrderTime.orderTime_asap, Parameters.getInstance().orderTime);
        // Open 11:00 to 14:00 every day.
        Parameters.getInstance().hours = new JSONArray("[{monday:1,tuesday:1,wednesday:1,thursday:1,friday:1,saturday:1,sunday:1,operation_start:660,operation_end:840}]");
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);

        // Back doesn't leave a picker's time behind while Now stays chosen.
        cart.findViewById(R.id.cart_later_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The system back press is ignored, so the dialog closes only through its own buttons.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.back_button2).performClick();
        assertNull(Parameters.getInstance().future_time);

        cart.findViewById(R.id.cart_later_button).performClick();
        dialog = ShadowDialog.getLatestDialog();
        // 20:00 is 1200 minutes, past the 840 closing, so the pick is refused and the dialog
        // stays.
        pick(dialog, tomorrow, 20, 0);
        assertEquals("Please select another time when the restaurant is open.", message());
        assertTrue(dialog.isShowing());
        assertEquals(Parameters.OrderTime.orderTime_asap, Parameters.getInstance().orderTime);

        // The hours are keyed by English weekday names, whatever the device's language.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        // The finally restores the default locale so the rest of the run is not left in German.
        try {
            pick(dialog, tomorrow, 12, 30);
        } finally {
            Locale.setDefault(locale);
        }
        // 12:30 is 750 minutes, inside 660 to 840, so the dialog closes and Later is chosen.
        assertFalse(dialog.isShowing());
        assertEquals(Parameters.OrderTime.orderTime_later, Parameters.getInstance().orderTime);
        assertEquals(12, Parameters.getInstance().future_time.get(Calendar.HOUR_OF_DAY));
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), Parameters.getInstance().future_time.get(Calendar.DAY_OF_YEAR));
        assertTrue(text(R.id.cart_later_button).startsWith("Later: "));

        cart.findViewById(R.id.cart_now_button).performClick();
        // Going back to Now clears the stored time.
        assertNull(Parameters.getInstance().future_time);
    }

    private static void tapPromo(PromoActivity screen, int position) {
        ListView list = (ListView) screen.findViewById(R.id.promo_list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void promoAppliedChangesTheTotalsAndRemovedRestoresThem() throws Exception {
        // Two Oatmeal; the 8.66 total is the baseline the removed promo must come back to.
        openCart(101, 1, new Intent(), 1002, 2);
        assertEquals("8.66", text(R.id.cart_total));
        // User 1 has promos, so the cart asks at once whether to use one.
        assertEquals("You have promo(s) available, do you want to use it?", message());
        press(DialogInterface.BUTTON_POSITIVE);
        Intent promos = shadowOf(cart).getNextStartedActivity();
        PromoActivity screen = Robolectric.buildActivity(PromoActivity.class, promos).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.promo_list);
        assertEquals(3, list.getAdapter().getCount());

        // The free cookie needs a cookie in the cart; its info lists the food.
        tapPromo(screen, 2);
        assertEquals("Please add this item first to redeem this promo.", message());
        assertFalse(screen.isFinishing());
        list.getAdapter().getView(2, null, list).findViewById(R.id.promo_info).performClick();
        PromoFoodActivity foods = Robolectric.buildActivity(PromoFoodActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        ExpandableListView foodList = (ExpandableListView) foods.findViewById(R.id.promo_food_list);
        assertEquals("Cookie", ((TextView) foodList.getExpandableListAdapter().getChildView(0, 0, true, null, foodList)).getText().toString());

        // $2.00 off.
        tapPromo(screen, 1);
        assertTrue(screen.isFinishing());
        assertEquals(52, Parameters.getInstance().appliedPromo.getInt("promo_id"));
        // The cart shows the applied promo only after a pause and resume, as when it comes back
        // from the promo screen.
        controller.pause().resume();
        assertEquals("2.00", text(R.id.cart_discount));
        // 7.50 for the food plus the 0.50 fee, less 2.00, gives 6.00.
        assertEquals("6.00", text(R.id.cart_subtotal));
        assertEquals("6.49", text(R.id.cart_total));

        // Tapped again from View Promo, it is removed.
        Backend.idleUntil(() -> cart.findViewById(R.id.cart_view_promo).getVisibility() == View.VISIBLE);
        cart.findViewById(R.id.cart_view_promo).performClick();
        screen = Robolectric.buildActivity(PromoActivity.class, shadowOf(cart).getNextStartedActivity()).setup().get();
        tapPromo(screen, 1);
        // Removing the promo leaves appliedPromo as an empty object rather than null.
        assertEquals(0, Parameters.getInstance().appliedPromo.length());
        controller.pause().resume();
        assertEquals(View.INVISIBLE, cart.findViewById(R.id.cart_discount).getVisibility());
        assertEquals("8.66", text(R.id.cart_total));
    }
}

/*
 * Runs the cart screen for the store held in the Parameters singleton. It lists that store's cart
 * items and works out discounts, a convenience charge, the delivery fee, tax and total, and it
 * lets the user pick an order type and an ASAP or future time before checkout. State is shared
 * mostly through Parameters: the order-type and time handlers change it, and adjustButton repaints
 * from it and ends in updateCart. Every DatabaseHandling request answers in doWithData, which
 * branches on the response tag. Checkout runs accept_orders, a distance check, login or an
 * optional phone prompt, MakePaymentActivity, then the checkout request; with Parameters.postmates
 * set, delivery also fetches a delivery quote first.
 */
package com.dalronex.android.lineskip;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.ActivityCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dalronex.android.lineskip.model.CartListAdapter;
import com.dalronex.android.lineskip.util.DatabaseHandling;
import com.dalronex.android.lineskip.util.DiscountHelper;
import com.dalronex.android.lineskip.util.MyAlert;
import com.dalronex.android.lineskip.util.OrderHelper;
import com.dalronex.android.lineskip.util.Parameters;
import com.dalronex.android.lineskip.util.RemoteApiAccess;
import com.dalronex.android.lineskip.util.RewardsHelper;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements DataResponseCallbacks for the DatabaseHandling requests it starts with itself as
 * context, and the PopupMenu listener for the delivery-source popup built in showDeliveryPopup.
 */
public class CartActivity extends AppCompatActivity implements DatabaseHandling.DataResponseCallbacks, PopupMenu.OnMenuItemClickListener {
    private TextView convPreLbl, convLbl;
    private View cartView, progressView;
    private TextView tax, subtotal, total, delivery_lbl, delivery_front, discountLbl, discountPreLbl;
    private ListView cartlist;
    /**
     * True while the list is in edit mode: row taps toggle checkboxes into selectedIndexes instead
     * of opening the item, and CartListAdapter is rebuilt with this flag whenever it changes.
     */
    private boolean edit = false;
    /**
     * Set in onCreate when the launching intent carries a fromFavOrder extra; it is only handed on
     * to CartListAdapter.
     */
    private boolean fromFav = false;
    /**
     * Keeps the "promos available" question to one showing per activity instance, although
     * onResume refetches promos on every return.
     */
    private boolean promoAlert = false;
    /**
     * Row positions ticked in edit mode. removeItems deletes them, and the options menu shows
     * Delete only while the set is non-empty. Toggling edit mode clears it.
     */
    private Set<Integer> selectedIndexes = new HashSet<Integer>();
    /**
     * The current store's cart array as loaded by updateCart. updateCart also appends a
     * convenience-charge row with id 1, so its length can exceed the user's own items by one.
     */
    private JSONArray items;
    private CartListAdapter listAdapter;
    private Button checkout;
    private ImageButton takeOut, delivery, curbside, dinein;
    private View futureView;
    private Button now,later;
    private Button viewPromo;
    /**
     * Null until the fetch_customer_promo response arrives; the View Promo button stays invisible
     * until then because viewPromos serializes this array.
     */
    private JSONArray promos;
    /**
     * Request codes for startActivityForResult. onActivityResult treats result code 2 as success
     * for all five; the table scanner uses its own code, 23714.
     */
    static final int CURRENT_LOCATION_REQUEST = 1;
    static final int ENTER_LOCATION_REQUEST = 2;
    static final int SAVED_LOCATION_REQUEST = 3;
    static final int UPDATE_REQUEST = 4;
    static final int PAY_REQUEST = 5;
    /**
     * Count of saved addresses from get_default_address; zero hides the default and saved entries
     * in the delivery popup.
     */
    private int location_count;
    /**
     * Points computed from the items when the order is placed, forwarded to the confirmation
     * screen.
     */
    private int earnedPoints;
    private ProgressDialog mProgressDialog;
    /**
     * The user's default address JSON from get_default_address, or null before that response; read
     * by showDeliveryPopup and useDefaultLocation.
     */
    private JSONObject default_address;
    /**
     * Address text last sent to checkLocation; the validate_location answer uses it as the
     * delivery address.
     */
    private String selected_location;
    /**
     * Amount due and payment method from MakePaymentActivity, kept so the checkout response can
     * hand them to the confirmation screen.
     */
    private String due, method;
    /**
     * Payment options from accept_orders, passed to MakePaymentActivity directly or after the
     * phone prompt.
     */
    private JSONObject payment_accepted;

    /**
     * Binds the views, shows the store's name and address and wires the listeners. Without a
     * chosen store (store_id 0), only the no-items view shows and the cart listeners are not set.
     * The Now and Later buttons are set up in every case. The order-type buttons are then laid
     * out, and a delivery order with the postmates flag at 1 requests a fresh quote before the
     * buttons are painted.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart);
        cartView = findViewById(R.id.cart_view);
        final View noItemsView = findViewById(R.id.cart_no_items);
        progressView = findViewById(R.id.cart_load_progress);
        final TextView storeName = findViewById(R.id.cart_store_name);
        final TextView storeAddress = findViewById(R.id.cart_store_address);
        subtotal = findViewById(R.id.cart_subtotal);
        tax = findViewById(R.id.cart_tax);
        total = findViewById(R.id.cart_total);
        cartlist = findViewById(R.id.cart_list);
        delivery_front = findViewById(R.id.cart_delivery_front);
        delivery_lbl = findViewById(R.id.cart_delivery_lbl);
        discountPreLbl = findViewById(R.id.cart_discount_pre);
        discountLbl = findViewById(R.id.cart_discount);
        convPreLbl = findViewById(R.id.cart_conv_pre);
        convLbl = findViewById(R.id.cart_conv);
        storeName.setText(Parameters.getInstance().store_name);
        storeAddress.setText(Parameters.getInstance().address);
        checkout = findViewById(R.id.cart_checkout);
        takeOut = findViewById(R.id.cart_takeout_button);
        delivery = findViewById(R.id.cart_delivery_button);
        dinein = findViewById(R.id.cart_dinein_button);
        curbside = findViewById(R.id.cart_curbside_button);
        futureView = findViewById(R.id.cart_future_view);
        now = findViewById(R.id.cart_now_button);
        later = findViewById(R.id.cart_later_button);
        viewPromo = findViewById(R.id.cart_view_promo);

        if (Parameters.getInstance().store_id == 0){
            cartView.setVisibility(View.GONE);
            noItemsView.setVisibility(View.VISIBLE);
        }else{
            cartView.setVisibility(View.VISIBLE);
            noItemsView.setVisibility(View.GONE);
            cartlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position,
                                        long id) {
                    // A tap at a position at or past items.length() is not a cart item: it closes
                    // the cart and opens FoodCategoryActivity to add more food.
                    if (position < items.length()){
                        if (!edit) {
                            itemSelected(position);
                        } else{
                            // In edit mode the tap flips the row's checkbox and records the new
                            // state in selectedIndexes; rows without that checkbox are ignored.
                            CheckBox checkbox = view.findViewById(R.id.cart_selected);
                            if (checkbox != null){
                                checkbox.setChecked(!checkbox.isChecked());
                                editItemSelected(position, checkbox.isChecked());
                            }
                        }
                    } else {
                        finish();
                        Intent nextPage = new Intent(CartActivity.this, FoodCategoryActivity.class);
                        startActivity(nextPage);
                    }
                }
            });
            checkout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checkout is refused until both an order type and an order time are chosen.
                    // Each check shows its own alert and stops there.
                    if (Parameters.getInstance().orderType == Parameters.OrderType.orderType_none) {
                        MyAlert.okAlert(CartActivity.this, "Select Order Type", "Please choose your Order Type (Pickup etc.)");
                        checkout.setEnabled(true);
                    } else if (Parameters.getInstance().orderTime == Parameters.OrderTime.orderTime_none) {
                        MyAlert.okAlert(CartActivity.this, "Select Order Time", "Please choose your Order Time (now or later)");
                        checkout.setEnabled(true);
                    } else {
                        // Delivery with the postmates flag first goes through the quote step. With
                        // "make_payment", GetQuoteIfPostmatesOrder sends accept_orders itself when
                        // no new quote is requested.
                        if (Parameters.getInstance().orderType == Parameters.OrderType.orderType_delivery && Parameters.getInstance().postmates > 0) {
                            GetQuoteIfPostmatesOrder(Parameters.getInstance().delivery_address, Parameters.getInstance().min_amount, Parameters.getInstance().delivery_fee, "make_payment", null);
                        } else {
                            // Dine-in is ASAP only, so a future_time left over from another order
                            // type is dropped before the store is asked.
                            if (Parameters.getInstance().orderType == Parameters.OrderType.orderType_dinein && Parameters.getInstance().future_time != null){
                                Parameters.getInstance().future_time = null;
                            }
                            progressView.setVisibility(View.VISIBLE);
                            progressView.bringToFront();
                            DatabaseHandling mydb = new DatabaseHandling(CartActivity.this);
                            String[] parms = new String[1];
                            // accept_orders is sent with the phone's GPS position. It tells
                            // whether the store takes orders now and carries the distance and
                            // payment data that doWithData uses to continue the checkout.
                            parms[0] = Parameters.getInstance().url+"?tag=accept_orders&restaurant_id="+Parameters.getInstance().store_id+"&lat="+Parameters.getInstance().mgps.getLatitude()+"&lng="+Parameters.getInstance().mgps.getLongitude();
                            mydb.execute(parms);
                        }
                    }
                }
            });
            takeOut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doTakeOut();
                }
            });
            dinein.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doDinein();
                }
            });
            curbside.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doCurbside();
                }
            });
            delivery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doDelivery(v);
                }
            });
            viewPromo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPromos();
                }
            });
        }
        // fromFavOrder marks a cart opened from a favourite order; only the key's presence is
        // checked, not its value.
        Bundle extras = getIntent().getExtras();
        if (extras != null){
            if (extras.containsKey("fromFavOrder")) {
                fromFav = true;
            }
        }
        now.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Now switches to ASAP and repaints through adjustButton, which also rebuilds the
                // cart.
                Parameters.getInstance().setOrderTimeAsap();
                adjustButton();
            }
        });

        // When the store does not allow future orders, the time is forced to ASAP and Later is
        // disabled and greyed. Otherwise Later opens the date and time dialog.
        if (Parameters.getInstance().future_toggle == 1){
            later.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    showDateTimeDialog();
                }
            });
        } else{
            Parameters.getInstance().setOrderTimeAsap();
            later.setEnabled(false);
            showFutureView(false);
        }
        // The order-type buttons are laid out before adjustButton colours the selected one.
        configureOrderTypeBtn();
        // A delivery order with the postmates flag at 1 gets a new quote on entry. The empty next
        // value makes the quote step set delivery with ASAP and repaint, instead of moving on to
        // payment.
        if (Parameters.getInstance().postmates ==1 ){
            if ( Parameters.getInstance().orderType == Parameters.OrderType.orderType_delivery) {
                GetQuoteIfPostmatesOrder(Parameters.getInstance().delivery_address, Parameters.getInstance().min_amount, Parameters.getInstance().delivery_fee, "", null);
            }
            else{
                adjustButton();
            }
        }
        else {
            adjustButton();
        }

    }


    /**
     * Opens PromoActivity with the cart and promo arrays as JSON text. promos must be non-null,
     * which holds once fetch_customer_promo has answered; the View Promo button and the promo
     * question both appear only after that.
     */
    public void viewPromos(){
        Intent nextPage = new Intent(getApplicationContext(), PromoActivity.class);
        nextPage.putExtra("items", items.toString());
        nextPage.putExtra("promos", promos.toString());
        startActivity(nextPage);
    }
    /**
     * Accepts a chosen time only if it lies in the future and the store is open then. A holiday
     * entry covering the day decides on its own; the weekly hours are checked only when
     * inHolidayHours answers NOT CONTAINED. Example: a holiday whose hours have no entry for that
     * weekday gives NOT CONTAINED, so the regular hours for that day apply.
     */
    public boolean verfitySelectTime(Calendar tmpCal){
        if (tmpCal.before(Calendar.getInstance()))
            return false;
        String ret = inHolidayHours(tmpCal);
        if (ret.equals("NOT CONTAINED")){
            if (inHours(tmpCal, Parameters.getInstance().hours).equals("VERIFIED"))
                return true;
            return false;
        }
        if (ret.equals("VERIFIED"))
            return true;
        return false;
    }

    /**
     * Walks tmpCal forward one hour at a time to the first open hour, stopping at 23:59:59 of the
     * day future_days ahead. The found calendar is stored as future_time itself, so afterwards the
     * caller's tmpCal and future_time are the same object. Example: future_days 1, a start at
     * Monday 21:10 and hours 09:00 to 21:00 daily. 22:10 and the night hours fail, and Tuesday
     * 09:10 passes because it is strictly after the 09:00 start. Returns false if nothing opens
     * before the end.
     */
    public boolean setAcceptableDefaultTime(Calendar tmpCal){
        Calendar endCal = Calendar.getInstance();
        endCal.add(Calendar.DATE, Parameters.getInstance().future_days);
        endCal.set(Calendar.HOUR_OF_DAY, 23);
        endCal.set(Calendar.MINUTE, 59);
        endCal.set(Calendar.SECOND, 59);
        endCal.set(Calendar.MILLISECOND, 0);

        while(tmpCal.before(endCal)){
            String ret = inHolidayHours(tmpCal);
            if (ret.equals("VERIFIED")){
                Parameters.getInstance().future_time = tmpCal;
                return true;
            }else if (ret.equals("NOT CONTAINED"))
                if (inHours(tmpCal, Parameters.getInstance().hours).equals("VERIFIED")){
                    Parameters.getInstance().future_time = tmpCal;
                    return true;
                }

            tmpCal.add(Calendar.HOUR_OF_DAY, 1);
        }

        return false;
    }

    /**
     * Finds the first holiday entry whose "MM/dd/yyyy ~ MM/dd/yyyy" range holds tmpCal, counted
     * from midnight of the first day to 23:59:59 of the last, and returns that entry's inHours
     * result. With no covering entry it returns NOT CONTAINED, so the weekly hours apply. A JSON
     * error on one entry is logged and the loop moves on to the next.
     */
    public String inHolidayHours(Calendar tmpCal){
        for (int i=0;i<Parameters.getInstance().holiday_hours.length();i++){
            try {
                JSONObject holiday_hours = Parameters.getInstance().holiday_hours.getJSONObject(i);
                String[] dates = holiday_hours.getString("date").split(" ~ ");
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
                Calendar cal1 = Calendar.getInstance();
                Calendar cal2 = Calendar.getInstance();
                try {
                    // A date that fails to parse leaves its calendar, and any calendar not yet
                    // set, at the current time; the exception is only logged.
                    cal1.setTime(sdf.parse(dates[0]));
                    cal1.set(Calendar.HOUR_OF_DAY, 0);
                    cal1.set(Calendar.MINUTE, 0);
                    cal1.set(Calendar.SECOND, 0);
                    cal1.set(Calendar.MILLISECOND, 0);

                    cal2.setTime(sdf.parse(dates[1]));
                    cal2.set(Calendar.HOUR_OF_DAY, 23);
                    cal2.set(Calendar.MINUTE, 59);
                    cal2.set(Calendar.SECOND, 59);
                    cal2.set(Calendar.MILLISECOND, 0);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Both ends are strict, so an instant exactly at the range's first midnight does
                // not count as inside.
                if (tmpCal.after(cal1) && tmpCal.before(cal2)){
                    String ret = inHours(tmpCal, holiday_hours.getJSONArray("hours"));
                    if (ret.equals("VERIFIED"))
                        return "VERIFIED";
                    if (ret.equals("NOT CONTAINED"))
                        return "NOT CONTAINED";
                    return "NOT VERIFIED";
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "NOT CONTAINED";
    }

    /**
     * Checks tmpCal against a list of hour entries. Each entry carries a 0/1 flag per lower-case
     * weekday name, plus operation_start and operation_end in minutes after midnight. Returns
     * VERIFIED as soon as a flagged entry's open span strictly holds tmpCal, and NOT CONTAINED
     * when no entry flags that weekday. Otherwise it returns NOT VERIFIED, including after a JSON
     * error such as an entry with no key for the weekday.
     */
    public String inHours(Calendar tmpCal, JSONArray hr){
        boolean founded = false;
        try {
            for(int i=0;i<hr.length();i++){
                // "EEEE" formats in English whatever the device's language, so the lower-cased
                // result equals the keys in the hours JSON, for example "tuesday".
                SimpleDateFormat format = new SimpleDateFormat("EEEE", Locale.US);
                String day = format.format(tmpCal.getTime());
                day = day.toLowerCase();
                JSONObject tmpFuture = hr.getJSONObject(i);
                if (tmpFuture.getInt(day) == 1){
                    Calendar sTime = Calendar.getInstance();
                    Calendar eTime = Calendar.getInstance();
                    sTime.setTime(tmpCal.getTime());
                    // Example: operation_start 570 gives 570/60 = 9 hours and 570%60 = 30 minutes,
                    // so 09:30 on tmpCal's date; seconds and milliseconds stay those of tmpCal.
                    sTime.set(Calendar.HOUR_OF_DAY, tmpFuture.getInt("operation_start")/60);
                    sTime.set(Calendar.MINUTE, tmpFuture.getInt("operation_start")%60);
                    eTime.setTime(tmpCal.getTime());
                    eTime.set(Calendar.HOUR_OF_DAY, tmpFuture.getInt("operation_end")/60);
                    eTime.set(Calendar.MINUTE, tmpFuture.getInt("operation_end")%60);

                    // An end earlier than the start is read as closing after midnight. Start 1200
                    // (20:00) with end 120 (02:00) becomes 20:00 on tmpCal's date to 02:00 the
                    // next day.
                    if (sTime.after(eTime)){
                        eTime.add(Calendar.DATE, 1);
                    }
                    if (tmpCal.before(eTime) && tmpCal.after(sTime)){
                        return "VERIFIED";
                    }
                    // The weekday matched but the time did not; recording this makes the final
                    // answer NOT VERIFIED rather than NOT CONTAINED.
                    founded = true;
                }
            }
            if (!founded)
                return "NOT CONTAINED";
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "NOT VERIFIED";
    }

    /**
     * Shows the future-order picker. The pickers read future_time, so when it is null
     * setAcceptableDefaultTime first searches from now for the first open hour. If no open hour
     * exists within future_days, an alert appears and the dialog does not open.
     */
    public void showDateTimeDialog(){
        // Create custom dialog object
        if (Parameters.getInstance().future_time == null && !setAcceptableDefaultTime(Calendar.getInstance())){
            AlertDialog.Builder builder = new AlertDialog.Builder(CartActivity.this);
            builder.setMessage("Can't place a future order at this time.");
            builder.setNegativeButton("Ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            builder.show();
            return;
        }
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_date_time);
        // Set dialog title
        dialog.setTitle("Please select time");
        // Only Cancel and OK close it, so a future_time set for the pickers never outlives it.
        dialog.setCancelable(false);
        dialog.show();

        final TimePicker tp = dialog.findViewById(R.id.time_picker);
        final DatePicker dp = dialog.findViewById(R.id.date_picker);

        Button back_button2 = dialog.findViewById(R.id.back_button2);
        // Cancel keeps an ASAP choice and otherwise returns the order time to none, then repaints
        // the buttons.
        back_button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (Parameters.getInstance().orderTime == Parameters.OrderTime.orderTime_asap){
                    Parameters.getInstance().setOrderTimeAsap();
                }
                else Parameters.getInstance().setOrderTimeNone();
                adjustButton();
            }
        });

        Button back_button = dialog.findViewById(R.id.back_button);
        // OK builds the chosen instant from the pickers on top of the current time, so seconds and
        // milliseconds come from now. A past time, or one outside opening hours, raises an alert
        // and leaves the dialog open. An accepted time becomes the Later order time and the dialog
        // closes.
        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar tmpCal = Calendar.getInstance();

                tmpCal.set(Calendar.HOUR_OF_DAY, tp.getCurrentHour());
                tmpCal.set(Calendar.MINUTE, tp.getCurrentMinute());
                tmpCal.set(Calendar.YEAR, dp.getYear());
                tmpCal.set(Calendar.MONTH, dp.getMonth());
                tmpCal.set(Calendar.DAY_OF_MONTH, dp.getDayOfMonth());

                // verfitySelectTime also rejects past times; the separate check below only gives
                // that case its own message.
                boolean ret = verfitySelectTime(tmpCal);

                if (tmpCal.before(Calendar.getInstance())){
                    AlertDialog.Builder builder = new AlertDialog.Builder(CartActivity.this);
                    builder.setMessage("The time can't be earlier than current time.");
                    builder.setNegativeButton("Ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    builder.show();
                    return;
                }
                if (!ret){
                    AlertDialog.Builder builder = new AlertDialog.Builder(CartActivity.this);
                    builder.setMessage("Please select another time when the restaurant is open.");
                    builder.setNegativeButton("Ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    builder.show();
                    return;
                }
                // showFutureView(true) repaints Now and Later and rewrites the Later caption with
                // the chosen time.
                Parameters.getInstance().setOrderTimeLater(tmpCal);
                showFutureView(true);
                dialog.dismiss();
            }
        });
        // future_time is non-null here, either from before or from the search at the top of this
        // method.
        tp.setCurrentHour(Parameters.getInstance().future_time.get(Calendar.HOUR_OF_DAY));
        tp.setCurrentMinute(Parameters.getInstance().future_time.get(Calendar.MINUTE));
        // The date picker runs from just before now to future_days days ahead. For example,
        // future_days 2 allows today through the day after tomorrow, up to the current clock time
        // on that last day.
        dp.setMinDate(System.currentTimeMillis() - 1000);
        dp.setMaxDate(System.currentTimeMillis() + Parameters.getInstance().future_days * 1000L*24*60*60);
        // Changing the date searches the chosen day from hour 0, keeping future_time's minutes,
        // for the first open hour. On success setAcceptableDefaultTime has already made the found
        // calendar future_time, and its date fields are then set back to the chosen day. On
        // failure future_time is unchanged and an alert says the store is closed.
        dp.init(Parameters.getInstance().future_time.get(Calendar.YEAR), Parameters.getInstance().future_time.get(Calendar.MONTH), Parameters.getInstance().future_time.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker datePicker, int year, int month, int dayOfMonth) {
                Calendar tmpCal = Calendar.getInstance();
                tmpCal.setTime(Parameters.getInstance().future_time.getTime());
                tmpCal.set(Calendar.HOUR_OF_DAY, 0);
                tmpCal.set(Calendar.YEAR, year);
                tmpCal.set(Calendar.MONTH, month);
                tmpCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                if (!setAcceptableDefaultTime(tmpCal))
                    MyAlert.okAlert(CartActivity.this,"", "Sorry, you can't place a future order on this date - the restaurant is closed.");
                else {
                    Parameters.getInstance().future_time.set(Calendar.YEAR, year);
                    Parameters.getInstance().future_time.set(Calendar.MONTH, month);
                    Parameters.getInstance().future_time.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                }
            }
        });
    }

    /**
     * Writes the Now and Later captions, and does nothing while the time row is hidden. Later
     * reads Unavailable when future orders are off, or the type is dine-in or delivery with the
     * postmates flag. With future_time set it shows that time; otherwise it shows the allowed
     * range, e.g. future_days 3 gives "Later: Up to 3 day(s)" and 0 gives "Later Today".
     */
    public void setFutureLabelText(){
        if (futureView.getVisibility() == View.VISIBLE) {
            if (Parameters.getInstance().future_toggle == 0 || (Parameters.getInstance().orderType == Parameters.OrderType.orderType_delivery && Parameters.getInstance().postmates > 0) || Parameters.getInstance().orderType == Parameters.OrderType.orderType_dinein) {
                later.setText("Later: Unavailable");
            } else if (Parameters.getInstance().future_time != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM d, hh:mm aa");
                String date = sdf.format(Parameters.getInstance().future_time.getTime());
                later.setText("Later: " + date);//set text of custom button
            } else {
                String late_str = "";
                if (Parameters.getInstance().future_days == 0)
                    late_str = "Later Today";
                else
                    late_str = "Later: Up to " + Parameters.getInstance().future_days + " day(s)";
                later.setText(late_str);//set text of custom button
            }
            // Now gains a wait estimate. Pickup and curbside use lead_time_pickup, so 15 gives
            // "ASAP: 15 mins". Delivery uses the quote's pm_duration when the postmates flag is
            // set, else lead_time_delivery, shown as "ASAP: 40 min wait" for 40. A zero lead time
            // leaves plain "Now".
            String now_str = "Now";
            if (Parameters.getInstance().orderType == Parameters.OrderType.orderType_pickup || Parameters.getInstance().orderType == Parameters.OrderType.orderType_curbside) {
                if (Parameters.getInstance().lead_time_pickup > 0) {
                    now_str = "ASAP: " + Parameters.getInstance().lead_time_pickup + " mins";
                }
            } else if (Parameters.getInstance().orderType == Parameters.OrderType.orderType_delivery) {
                int lead_time = 0;
                if (Parameters.getInstance().postmates > 0) {
                    lead_time = Parameters.getInstance().pm_duration;
                } else if (Parameters.getInstance().lead_time_delivery > 0) {
                    lead_time = Parameters.getInstance().lead_time_delivery;
                }
                if (lead_time > 0) {
                    now_str = "ASAP: " + lead_time + " min wait";
                }
            }
            now.setText(now_str);
        }
    }
    /**
     * Gets a delivery quote and then acts on next: "make_payment" sends accept_orders,
     * "do_checkout" places the order with the payment result in data, and any other value, in
     * practice the empty string, sets delivery with ASAP and repaints. When GetNewPostmatesQuote
     * returns false, no request is made and that step runs at once, the last case using the stored
     * address, minimum and fee.
     */
    protected void GetQuoteIfPostmatesOrder(String delivery_address, Float min_amount, Float delivery_fee, String next, Intent data) {
        if (!Parameters.getInstance().GetNewPostmatesQuote(Parameters.getInstance().address, delivery_address)){
            if (next.equals("make_payment")) {
                progressView.setVisibility(View.VISIBLE);
                progressView.bringToFront();
                DatabaseHandling mydb = new DatabaseHandling(CartActivity.this);
                String[] parms = new String[1];
                parms[0] = Parameters.getInstance().url+"?tag=accept_orders&restaurant_id="+Parameters.getInstance().store_id+"&lat="+Parameters.getInstance().mgps.getLatitude()+"&lng="+Parameters.getInstance().mgps.getLongitude();
                mydb.execute(parms);
            }
            else if (next.equals("do_checkout"))
            {
                checkoutAfterPayment(data);
            }
            else {
                Parameters.getInstance().setOrderTypeDelivery(Parameters.getInstance().delivery_address, Parameters.getInstance().min_amount, Parameters.getInstance().delivery_fee);
                Parameters.getInstance().setOrderTimeAsap();
                adjustButton();
                updateCart();
            }
            return;
        }
        // The request names the store address as pickup and the delivery address as drop-off, both
        // URL-encoded, under the customer's delivery_quotes path, and is sent with the stored API
        // key.
        String reqUrl = Parameters.getInstance().delivery_url+"/customers/"+Parameters.getInstance().pm_customer_id+"/delivery_quotes?pickup_address="+Uri.encode(Parameters.getInstance().address)+"&dropoff_address="+Uri.encode(delivery_address);
        RemoteApiAccess.callRestApi(this, Parameters.getInstance().pm_api_key, reqUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject quoteResp = new JSONObject(response);
                            // The quote id is later sent with the order as delivery_quote_id, and
                            // duration feeds the Now caption.
                            Parameters.getInstance().pm_quoteId = quoteResp.getString("id");
                            Parameters.getInstance().pm_duration = quoteResp.getInt("duration");
                            // An expiry that fails to parse leaves pm_expires as it was, and the
                            // failure is ignored.
                            try {
                                Parameters.getInstance().pm_expires = Parameters.parseRFC3339Date(quoteResp.getString("expires"));
                            } catch (ParseException e) {
                            } catch (IndexOutOfBoundsException e) {
                            }
                            // The fee arrives in cents, so 575 becomes 5.75. It replaces the fee
                            // passed in, while min_amount is kept.
                            Float fee = quoteResp.getInt("fee") / 100f;
                            Parameters.getInstance().setOrderTypeDelivery(delivery_address, min_amount, fee);
                            Parameters.getInstance().setOrderTimeAsap();
                            adjustButton();
                            updateCart();
                            // After a new quote the pending payment or checkout step is not
                            // resumed. A non-empty next only adds an alert, so the user reviews
                            // the changed fee and presses again.
                            if (!next.isEmpty()) {
                                MyAlert.okAlert(CartActivity.this, "Delivery Quote Updated", "You're delivery quote expired, please review the updated delivery fee and wait time.");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // With a non-empty next the progress view is hidden and the message speaks
                        // of an expired quote. The entry-time and address-validation calls pass an
                        // empty next and instead ask the user to check the address.
                        if (!next.isEmpty()) {
                            progressView.setVisibility(View.GONE);
                            MyAlert.okAlert(CartActivity.this, "Error Occurred", "You're delivery quote expired, and we were unable to get a new delivery quote.");
                        } else {
                            MyAlert.okAlert(CartActivity.this, "Error Occurred", "An error occurred getting you're delivery quote, please verify your delivery address does not have errors.");
                        }
                        // When a quote fails, the delivery selection is dropped. The order type
                        // goes back to lastOrderType, which validate_location saved before it
                        // switched to delivery. Once a quote was taken that is delivery itself,
                        // and no type stays chosen.
                        Parameters.getInstance().delivery_address = "";
                        Parameters.getInstance().min_amount = 0f;
                        Parameters.getInstance().delivery_fee = 0f;
                        Parameters.getInstance().orderType = Parameters.getInstance().lastOrderType == Parameters.OrderType.orderType_delivery ? Parameters.OrderType.orderType_none : Parameters.getInstance().lastOrderType;
                        adjustButton();
                        updateCart();
                    }
                });
    }
    /**
     * Each return to the screen clears promos and hides View Promo. For a signed-in user it then
     * refetches the default address and the customer's promos, which doWithData stores when they
     * arrive. The buttons and cart are then rebuilt from Parameters.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (Parameters.getInstance().user_id != 0){
            promos = null;
            viewPromo.setVisibility(View.INVISIBLE);
            DatabaseHandling mydb = new DatabaseHandling(CartActivity.this);
            String[] requestStr = new String[1];
            requestStr[0] = Parameters.getInstance().url+"?tag=get_default_address&user_id="+Parameters.getInstance().user_id;
            mydb.execute(requestStr);

            DatabaseHandling mydb2 = new DatabaseHandling(CartActivity.this);
            String[] requestStr2 = new String[1];
            requestStr2[0] = Parameters.getInstance().url+"?tag=fetch_customer_promo&user_id="+Parameters.getInstance().user_id+"&restaurant_id="+Parameters.getInstance().store_id;
            mydb2.execute(requestStr2);
        }
        else{
            promos = null;
            viewPromo.setVisibility(View.INVISIBLE);
        }

        adjustButton();
        updateCart();
    }
    /**
     * Switches the delivery button, and the pickup button when pickup is 1, off while a
     * validate_location request runs and back on when it answers.
     */
    public void enableDelivery(boolean enabled){
        if (Parameters.getInstance().pickup == 1){
            takeOut.setEnabled(enabled);
        }
        delivery.setEnabled(enabled);
    }
    /**
     * Shows an enabled button and sizes it from the screen width. With count 2 or 3 each button
     * gets widthPx/count - 20, e.g. 1080 px and 3 buttons give 340 px. With count 1 it takes the
     * full width, and with 4 the layout width is left as is. A button for a disabled type is
     * hidden.
     */
    private void _configureOrderTypeBtn(ImageButton button, Boolean enabled, int count) {
        if (button != null && enabled) {
            button.setVisibility(View.VISIBLE);
            DisplayMetrics display = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(display);
            int widthPx = display.widthPixels;
            if (count == 2 || count == 3) {
                button.getLayoutParams().width = (widthPx / count) -20;
            } else if (count == 1) {
                button.getLayoutParams().width = widthPx;
            }
        } else {
            button.setVisibility(View.GONE);
        }
    }
    /**
     * Counts the order types the store offers and lays out their buttons. A store with pickup
     * alone needs no choice: every button is hidden, and pickup becomes the order type if none is
     * set. Otherwise the visible buttons are chained with a ConstraintSet in the fixed order
     * takeout, curbside, delivery, dine-in, with 20 px margins at the parent edges. With four
     * types the layout's own constraints are kept.
     */
    private void configureOrderTypeBtn() {
        Boolean pickup = Parameters.getInstance().pickup > 0;
        Boolean curbside = Parameters.getInstance().curbside > 0;
        Boolean delivery = Parameters.getInstance().delivery > 0;
        Boolean dinein = Parameters.getInstance().dinein > 0;
        int count = 0;
        if (delivery) {
            count++;
        }
        if (curbside) {
            count++;
        }
        if (pickup) {
            count++;
        }
        if (dinein) {
            count++;
        }
        if (count == 1 && pickup) {
            takeOut.setVisibility(View.GONE);
            this.delivery.setVisibility(View.GONE);
            this.dinein.setVisibility(View.GONE);
            this.curbside.setVisibility(View.GONE);
            if (Parameters.getInstance().orderType == Parameters.OrderType.orderType_none)
                Parameters.getInstance().setOrderTypePickup();
            return;
        }
        else {
            this._configureOrderTypeBtn(takeOut, pickup, count);
            this._configureOrderTypeBtn(this.curbside, curbside, count);
            this._configureOrderTypeBtn(this.delivery, delivery, count);
            this._configureOrderTypeBtn(this.dinein, dinein, count);
        }
        // Default ids; each count branch below overwrites the ones it uses.
        int leftBtnId = R.id.cart_takeout_button;
        int midBtnId = R.id.cart_curbside_button;
        int rightBtnId = R.id.cart_delivery_button;
        int onlyBtnId = R.id.cart_delivery_button;

        // A single type other than pickup keeps its button, stretched between both parent edges.
        if (count == 1){
            if (pickup) onlyBtnId = R.id.cart_takeout_button;
            if (curbside) onlyBtnId = R.id.cart_curbside_button;
            if (delivery) onlyBtnId = R.id.cart_delivery_button;
            if (dinein) onlyBtnId = R.id.cart_dinein_button;
            ConstraintLayout constraintLayout = findViewById(R.id.cart_order_type_view);
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(constraintLayout);
            constraintSet.connect(onlyBtnId, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT ,20);
            constraintSet.connect(onlyBtnId, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT ,20);
            constraintSet.applyTo(constraintLayout);
        }
        else if (count == 2){
            if (pickup && curbside){
                leftBtnId = R.id.cart_takeout_button;
                rightBtnId = R.id.cart_curbside_button;
            }
            else if (pickup && delivery){
                leftBtnId = R.id.cart_takeout_button;
                rightBtnId = R.id.cart_delivery_button;
            }
            else if (pickup && dinein){
                leftBtnId = R.id.cart_takeout_button;
                rightBtnId = R.id.cart_dinein_button;
            }
            else if (curbside && delivery){
                leftBtnId = R.id.cart_curbside_button;
                rightBtnId = R.id.cart_delivery_button;
            }
            else if (curbside && dinein){
                leftBtnId = R.id.cart_curbside_button;
                rightBtnId = R.id.cart_dinein_button;
            }
            else {
                leftBtnId = R.id.cart_delivery_button;
                rightBtnId = R.id.cart_dinein_button;
            }

            ConstraintLayout constraintLayout = findViewById(R.id.cart_order_type_view);
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(constraintLayout);
            constraintSet.connect(leftBtnId, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT ,20);
            constraintSet.connect(leftBtnId, ConstraintSet.RIGHT, rightBtnId, ConstraintSet.LEFT, 0);
            constraintSet.connect(rightBtnId, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 20);
            constraintSet.applyTo(constraintLayout);
        }
        else if (count == 3){
            if (pickup && curbside && dinein){
                leftBtnId = R.id.cart_takeout_button;
                midBtnId = R.id.cart_curbside_button;
                rightBtnId = R.id.cart_dinein_button;
            }
            else if (pickup && curbside && delivery){
                leftBtnId = R.id.cart_takeout_button;
                midBtnId = R.id.cart_curbside_button;
                rightBtnId = R.id.cart_delivery_button;
            }
            else if (pickup && delivery && dinein){
                leftBtnId = R.id.cart_takeout_button;
                midBtnId = R.id.cart_delivery_button;
                rightBtnId = R.id.cart_dinein_button;
            }
            else {
                leftBtnId = R.id.cart_curbside_button;
                midBtnId = R.id.cart_delivery_button;
                rightBtnId = R.id.cart_dinein_button;
            }

            ConstraintLayout constraintLayout = findViewById(R.id.cart_order_type_view);
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(constraintLayout);
            constraintSet.connect(leftBtnId, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT ,20);
            constraintSet.connect(leftBtnId, ConstraintSet.RIGHT, midBtnId, ConstraintSet.LEFT, 0);
            constraintSet.connect(midBtnId, ConstraintSet.RIGHT, rightBtnId, ConstraintSet.LEFT, 0);
            constraintSet.connect(rightBtnId, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 20);
            constraintSet.applyTo(constraintLayout);
        }
    }

    /**
     * The selected type gets a filled background and a white icon. All other
     * visible buttons get the outlined theme style. Passing null outlines every button.
     */
    public void setSelectedButtonColorForButton(ImageButton btn){
        if (btn != null) {
            int[][] states = new int[][]{new int[]{android.R.attr.state_enabled}};
            int[] colors = new int[]{Color.WHITE};
            btn.setImageTintList(new ColorStateList(states, colors));
            btn.setBackground(getResources().getDrawable(R.drawable.button_rounded_corner));
        }
        // Buttons already hidden by the layout step keep their look; btn itself was styled above.
        for (ImageButton item: new ImageButton[]{takeOut, curbside, delivery, dinein}) {
            if (item != btn) {
                if (item.getVisibility() == View.GONE) {
                    continue;
                }
                item.setBackground(getResources().getDrawable(R.drawable.button_rounded_corner_border));
                item.setImageTintList(getResources().getColorStateList(R.color.apptheme_color));
            }
        }
    }

    /**
     * Paints Now and Later for the current order time: the chosen one is filled with white text
     * and the other is outlined. Later is greyed when future orders are off or allowLater is
     * false, unless Later is itself the chosen time. Ends by refreshing the captions.
     */
    void showFutureView(Boolean allowLater){
        if (Parameters.getInstance().orderTime == Parameters.OrderTime.orderTime_asap){
            now.setBackground(getResources().getDrawable(R.drawable.button_rounded_corner));
            now.setTextColor(Color.WHITE);
            if (Parameters.getInstance().future_toggle == 1 && allowLater){
                later.setBackground(getResources().getDrawable(R.drawable.button_rounded_corner_border));
                later.setTextColor(getResources().getColor(R.color.apptheme_color));
            }else {
                later.setBackground(getResources().getDrawable(R.drawable.button_rounded_corner_border_disabled));
                later.setTextColor(Color.GRAY);
            }
        }
        else if (Parameters.getInstance().orderTime == Parameters.OrderTime.orderTime_later){
            later.setBackground(getResources().getDrawable(R.drawable.button_rounded_corner));
            later.setTextColor(Color.WHITE);
            now.setBackground(getResources().getDrawable(R.drawable.button_rounded_corner_border));
            now.setTextColor(getResources().getColor(R.color.apptheme_color));
        }else {
            if (Parameters.getInstance().future_toggle == 1 && allowLater){
                later.setBackground(getResources().getDrawable(R.drawable.button_rounded_corner_border));
                later.setTextColor(getResources().getColor(R.color.apptheme_color));
            }else {
                later.setBackground(getResources().getDrawable(R.drawable.button_rounded_corner_border_disabled));
                later.setTextColor(Color.GRAY);
            }
            now.setBackground(getResources().getDrawable(R.drawable.button_rounded_corner_border));
            now.setTextColor(getResources().getColor(R.color.apptheme_color));
        }
        setFutureLabelText();
    }

    /**
     * Brings the screen in line with Parameters after any change of order type or time, then
     * rebuilds the cart. Leaving dine-in or delivery, as recorded in lastOrderType, resets the
     * order time to none and clears lastOrderType, so a time chosen under those types is not
     * carried into the new one. Example: lastOrderType delivery with orderType pickup gives time
     * none, and checkout then asks for a time again.
     */
    public void adjustButton(){
        if ((Parameters.getInstance().orderType != Parameters.OrderType.orderType_dinein && Parameters.getInstance().lastOrderType == Parameters.OrderType.orderType_dinein)||
                (Parameters.getInstance().orderType != Parameters.OrderType.orderType_delivery && Parameters.getInstance().lastOrderType == Parameters.OrderType.orderType_delivery)){
            Parameters.getInstance().setOrderTimeNone();
            Parameters.getInstance().lastOrderType = Parameters.OrderType.orderType_none;
        }
        // With no type chosen, no button is highlighted and the time row is hidden but keeps its
        // space.
        if (Parameters.getInstance().orderType == Parameters.OrderType.orderType_none){
            setSelectedButtonColorForButton(null);
            futureView.setVisibility(View.INVISIBLE);
        }
        else {
            futureView.setVisibility(View.VISIBLE);
            if (Parameters.getInstance().orderType == Parameters.OrderType.orderType_pickup){
                setSelectedButtonColorForButton(takeOut);
                showFutureView(true);
            }
            else if (Parameters.getInstance().orderType == Parameters.OrderType.orderType_curbside){
                setSelectedButtonColorForButton(curbside);
                showFutureView(true);
            }
            else if (Parameters.getInstance().orderType == Parameters.OrderType.orderType_delivery){
                setSelectedButtonColorForButton(delivery);
                // Delivery with the postmates flag at 1 is ASAP only, like dine-in below, so Later
                // is greyed.
                if (Parameters.getInstance().postmates == 1){
                    Parameters.getInstance().setOrderTimeAsap();
                    showFutureView(false);
                }
                else {
                    showFutureView(true);
                }
            }
            else if (Parameters.getInstance().orderType == Parameters.OrderType.orderType_dinein){
                setSelectedButtonColorForButton(dinein);
                Parameters.getInstance().setOrderTimeAsap();
                showFutureView(false);
            }

        }
        // Later is tappable only when the store allows future orders and the type is neither
        // dine-in nor delivery with the postmates flag at 1; under this rule a type of none also
        // leaves it enabled.
        if (Parameters.getInstance().future_toggle == 1 && Parameters.getInstance().orderType != Parameters.OrderType.orderType_dinein && (Parameters.getInstance().orderType != Parameters.OrderType.orderType_delivery || Parameters.getInstance().postmates != 1)) later.setEnabled(true);
        else later.setEnabled(false);

        updateCart();
    }
    /**
     * Pickup needs no extra input, so it is set and the screen repainted at once.
     */
    public void doTakeOut(){
        Parameters.getInstance().setOrderTypePickup();
        adjustButton();
    }
    /**
     * Dine-in needs the camera for the table scanner. On Android M and later, a missing permission
     * only triggers the request with code 100, and the scanner starts from its answer. Before M, the
     * permission is granted at install, so the scanner starts directly.
     */
    public void doDinein(){
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // If don't have permission so prompt the user.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                this.requestPermissions(new String[]{Manifest.permission.CAMERA}, 100);
            }else{
                StartScanningActivity();
            }
            return;
        } else{
            StartScanningActivity();
        }
    }
    /** The answer to doDinein's camera request (code 100): once granted, the scanner starts. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            StartScanningActivity();
    }
    /**
     * Opens the table scanner for a result. The request code also travels as an extra, and
     * onActivityResult expects result code 1 with a table_num extra to set dine-in.
     */
    private void StartScanningActivity() {
        Intent nextPage = new Intent(CartActivity.this, ScannerActivity.class);
        nextPage.putExtra("scanner_message", "Please scan the barcode on your table, or enter the table number manually.");
        nextPage.putExtra("permission_error_message", "Please enter your table number manually.");
        final int REQUEST_CODE = 23714;
        nextPage.putExtra("request_code", REQUEST_CODE);
        startActivityForResult(nextPage, REQUEST_CODE);
    }

    /**
     * Asks for a car description. An empty entry is refused with an alert and curbside is not set.
     * Text longer than 200 characters is cut to its first 200, so a 250-character entry keeps
     * characters 0 to 199.
     */
    private void GetCurbsideDesc() {
        final AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
        dlgAlert.setTitle("Enter Car Description");
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        dlgAlert.setView(input);
        dlgAlert.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String message = input.getText().toString();
                        if (!message.equals("")) {
                            if (message.length() > 200) {
                                message = message.substring(0, 200);
                            }
                            dialog.cancel();
                            Parameters.getInstance().setOrderTypeCurbside(message);
                            adjustButton();
                        } else {
                            dialog.cancel();
                            MyAlert.okAlert(CartActivity.this, "", "You must enter a car description to do curbside");
                        }
                    }
                });
        dlgAlert.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        dlgAlert.show();
    }

    /**
     * With a saved description the user either confirms it, and OK sets curbside with it, or
     * replaces it through GetCurbsideDesc. With none, the prompt opens directly.
     */
    public void doCurbside() {
        if (Parameters.getInstance().curbside_car_desc.equals("")) {
            GetCurbsideDesc();
        } else {
            final AlertDialog.Builder suggestions = new AlertDialog.Builder(this);
            suggestions.setMessage("Your Car Description is: "+Parameters.getInstance().curbside_car_desc).setCancelable(false).setPositiveButton("Change", new DialogInterface.OnClickListener(){
                public void onClick(final DialogInterface alert, final int i) {
                    GetCurbsideDesc();
                }}).setNegativeButton("OK", new DialogInterface.OnClickListener(){
                public void onClick(final DialogInterface alert, final int i) {
                    Parameters.getInstance().setOrderTypeCurbside(Parameters.getInstance().curbside_car_desc);
                    adjustButton();
                    alert.cancel();
                }
            });
            final AlertDialog alertDialog = suggestions.create();
            alertDialog.show();
        }
    }
    /**
     * With a stored address the dialog offers Change, which opens the source popup, or OK, which
     * just closes it. A new address takes effect through checkLocation and its validate_location
     * answer.
     */
    public void doDelivery(View view){
        if (Parameters.getInstance().delivery_address.equals("")){
            showDeliveryPopup(view);
        }else{
            final AlertDialog.Builder suggestions = new AlertDialog.Builder(this);
            suggestions.setMessage("Your Delivery Address is: "+Parameters.getInstance().delivery_address).setCancelable(false).setPositiveButton("Change", new DialogInterface.OnClickListener(){
                public void onClick(final DialogInterface alert, final int i) {
                    showDeliveryPopup(view);
                }}).setNegativeButton("OK", new DialogInterface.OnClickListener(){
                public void onClick(final DialogInterface alert, final int i) {
                    alert.cancel();
                }
            });
            final AlertDialog alertDialog = suggestions.create();
            alertDialog.show();
        }
    }
    /**
     * Builds the address-source popup. With no saved addresses, the default and saved entries are
     * hidden. Otherwise the default entry shows only when default_address has a street, city,
     * state and zip, and it is titled with its address_name. A JSON error during the check leaves
     * the entry as inflated.
     */
    public void showDeliveryPopup(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        popup.setOnMenuItemClickListener(this);
        popup.inflate(R.menu.menu_delivery_popup);
        if (location_count == 0) {
            popup.getMenu().findItem(R.id.delivery_default).setVisible(false);
            popup.getMenu().findItem(R.id.delivery_saved).setVisible(false);
        } else {
            try {
                if (default_address != null && default_address.getString("user_street").length() != 0 && default_address.getString("user_city").length() != 0&& default_address.getString("user_state").length() != 0&& default_address.getString("user_zipcode").length() != 0)
                    popup.getMenu().findItem(R.id.delivery_default).setTitle("Deliver to " + default_address.getString("address_name"));
                else
                    popup.getMenu().findItem(R.id.delivery_default).setVisible(false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        popup.show();
    }
    /**
     * Each delivery source either opens a screen whose result reaches onActivityResult or, for the
     * default address, validates at once. Unknown ids are still reported as handled.
     */
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.delivery_current:
                useCurrentLocation();
                return true;
            case R.id.delivery_default:
                useDefaultLocation();
                return true;
            case R.id.delivery_enter:
                useEnterLocation();
                return true;
            case R.id.delivery_saved:
                useSavedLocation();
                return true;
        }
        return true;
    }
    /**
     * get_current 1 asks LocationDetailActivity for the device location, while 0 asks for manual
     * entry; both answer with result code 2 and a location extra.
     */
    public void useCurrentLocation() {
        Intent nextPage = new Intent(CartActivity.this, LocationDetailActivity.class);
        nextPage.putExtra("get_current", 1);
        startActivityForResult(nextPage, CURRENT_LOCATION_REQUEST);
    }
    public void useEnterLocation() {
        Intent nextPage = new Intent(CartActivity.this, LocationDetailActivity.class);
        nextPage.putExtra("get_current", 0);
        startActivityForResult(nextPage, ENTER_LOCATION_REQUEST);
    }
    /**
     * Formats the default address as "<street> <suite>, <city>, <state> <zip>", with the suite
     * part only when present, and validates it. With the postmates flag at 1 and a suite,
     * pm_delivery_notes starts as "[Apt/Suite: <suite>] ", since the suite keeps its leading
     * space, and the phone prompt appends the user's notes after it. default_address must be
     * non-null, which the popup ensures by hiding this entry otherwise.
     */
    public void useDefaultLocation() {
        try {
            String apt = "";
            if (default_address.getString("user_suite").length()>0)
                apt = " "+default_address.getString("user_suite");
            selected_location = default_address.getString("user_street")+apt+", "+default_address.getString("user_city")+", "+default_address.getString("user_state")+" "+default_address.getString("user_zipcode");
            if ( Parameters.getInstance().postmates == 1 && !apt.isEmpty() ){
                Parameters.getInstance().pm_delivery_notes = "[Apt/Suite:"+apt+"] ";
            }
            checkLocation(selected_location);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void useSavedLocation() {
        Intent nextPage = new Intent(CartActivity.this, LocationSelectActivity.class);
        startActivityForResult(nextPage, SAVED_LOCATION_REQUEST);
    }
    /**
     * Shows the progress UI and hides the cart view.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIlevel 13 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is set before the fade and again when it ends, so the final state holds
            // even if the animation does not run to its end.
            cartView.setVisibility(show ? View.GONE : View.VISIBLE);
            cartView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    cartView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            progressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            cartView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Places the order from MakePaymentActivity's result. It expects the extras used (rewards
     * JSON), due, tax, method and card_id, with optional transaction_id plus transaction_tag, and
     * tips. Rewards are redeemed on items and earned points counted before items goes into the
     * order JSON. The request goes to tag=checkout with that JSON as a second parameter and is
     * answered in doWithData's checkout branch.
     */
    private void checkoutAfterPayment(Intent data) {
        showProgress(true);
        showProgressDialog();
        Bundle extras = data.getExtras();
        JSONObject reward_change = new JSONObject();
        try {
            // Text in used that does not parse is logged, and the order goes on with an empty
            // redemption object.
            reward_change = new JSONObject(extras.getString("used"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RewardsHelper.redeemRewards(reward_change, items);
        due = extras.getString("due");
        String tax = extras.getString("tax");
        method = extras.getString("method");
        String card_id = extras.getString("card_id");
        earnedPoints = RewardsHelper.pointsEarned(items);

        int user_id = Parameters.getInstance().user_id;
        int res_id = Parameters.getInstance().store_id;
        int corp_id = Parameters.getInstance().corporation_id;

        JSONObject orderParam = new JSONObject();
        try {
            orderParam.put("custom_app","1");
            orderParam.put("user_id", Integer.toString(user_id));
            orderParam.put("restaurant_id",Integer.toString(res_id));
            orderParam.put("rescorporation_id",Integer.toString(corp_id));
            orderParam.put("items", items);
            orderParam.put("tax",tax);
            orderParam.put("price",due);
            orderParam.put("payment_method",method);
            orderParam.put("reward_point_gained",Integer.toString(earnedPoints));
            orderParam.put("reward_point_used",Integer.toString(0));
            orderParam.put("redeemed",reward_change);
            orderParam.put("discount_type",Integer.toString(Parameters.getInstance().discount_type));
            orderParam.put("discount_amount",Float.toString(Parameters.getInstance().discount_amount));
            // future_time is sent only for a Later order, in local "yyyy-MM-dd HH:mm:ss" form.
            if (Parameters.getInstance().orderTime == Parameters.OrderTime.orderTime_later && Parameters.getInstance().future_time != null) {
                orderParam.put("future_time",new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Parameters.getInstance().future_time.getTime()));
            }
            // An empty card_id leaves the key out.
            if (card_id.length() > 0){
                orderParam.put("card_id",card_id);
            }
            if (extras.containsKey("transaction_id")) {
                orderParam.put("transaction_id",extras.getString("transaction_id"));
                orderParam.put("transaction_tag",extras.getString("transaction_tag"));
            }
            // order_type codes are 2 for delivery, 1 for pickup and curbside, and 0 for dine-in.
            // Curbside also sends curbside=1 with the car description, and dine-in sends the table
            // number. A type of none sends no order_type.
            if (Parameters.getInstance().orderType == Parameters.OrderType.orderType_delivery){
                orderParam.put("order_type","2");
                // With the postmates flag set, the notes and the quote id from
                // GetQuoteIfPostmatesOrder are sent too.
                if (Parameters.getInstance().postmates > 0) {
                    orderParam.put("delivery_notes", Parameters.getInstance().pm_delivery_notes);
                    orderParam.put("delivery_quote_id", Parameters.getInstance().pm_quoteId);
                }
                orderParam.put("pickup_address", Parameters.getInstance().address);
                orderParam.put("phone",Parameters.getInstance().delivery_phone);
                orderParam.put("deliver_address",Parameters.getInstance().delivery_address);
                orderParam.put("delivery_fee",Float.toString(Parameters.getInstance().delivery_fee));
                orderParam.put("delivery_charge",Float.toString(Parameters.getInstance().delivery_charge));
            }else if (Parameters.getInstance().orderType == Parameters.OrderType.orderType_curbside){
                orderParam.put("order_type","1");
                orderParam.put("curbside","1");
                orderParam.put("car_description",Parameters.getInstance().curbside_car_desc);
            }else if (Parameters.getInstance().orderType == Parameters.OrderType.orderType_dinein){
                orderParam.put("order_type","0");
                orderParam.put("table_number",Parameters.getInstance().table_num);
            }else if (Parameters.getInstance().orderType == Parameters.OrderType.orderType_pickup){
                orderParam.put("order_type","1");
            }
            if (Parameters.getInstance().device_token.length()>0){
                orderParam.put("android_device",Parameters.getInstance().device_token);
            }
            if (extras.containsKey("tips")){
                orderParam.put("tips",extras.getString("tips"));
            }
            if (Parameters.getInstance().appliedPromo.length() > 0){
                orderParam.put("promo_id", Parameters.getInstance().appliedPromo.getString("promo_id"));
            }
            DatabaseHandling mydb = new DatabaseHandling(CartActivity.this);
            String[] parms = new String[2];
            parms[0] = Parameters.getInstance().url+"?tag=checkout";
            parms[1] = orderParam.toString();
            mydb.execute(parms);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Routes results by request code. Result code 2 means success for the item editor, payment and
     * location screens, and each of those paths reads data; the scanner reports success as 1. A
     * delivery with the postmates flag refreshes its quote before the order is placed, passing
     * data on with "do_checkout".
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == UPDATE_REQUEST && resultCode == 2) {
            updateCart();
        }
        if (requestCode == PAY_REQUEST && resultCode == 2) {
            if (Parameters.getInstance().orderType == Parameters.OrderType.orderType_delivery && Parameters.getInstance().postmates > 0) {
                GetQuoteIfPostmatesOrder(Parameters.getInstance().delivery_address, Parameters.getInstance().min_amount, Parameters.getInstance().delivery_fee, "do_checkout", data);
            }
            else checkoutAfterPayment(data);
        }
        if ((requestCode == CURRENT_LOCATION_REQUEST || requestCode == ENTER_LOCATION_REQUEST|| requestCode == SAVED_LOCATION_REQUEST) && resultCode == 2){
            Bundle res = data.getExtras();
            selected_location = res.getString("location");
            checkLocation(selected_location);
        }
        if (requestCode == 23714 && resultCode == 1) {
            if (data != null) {
                Bundle res = data.getExtras();
                String table_num = res.getString("table_num");
                Parameters.getInstance().setOrderTypeDineIn(table_num);
                adjustButton();
            }
        }
    }
    /**
     * One dialog is built lazily and reused. The user cannot dismiss it, so it stays up until
     * hideProgressDialog runs on the checkout response.
     */
    private void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setMessage("Processing Order...");
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
        }

        mProgressDialog.show();
    }

    /**
     * hide() keeps the dialog object, so the next checkout shows the same one again.
     */
    private void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.hide();
        }
    }
    /**
     * Geocodes the typed address, takes the first of up to five matches and asks the server
     * whether those coordinates are inside the store's delivery range. The delivery buttons stay
     * off until the validate_location answer turns them back on. No match shows an address alert,
     * and a lookup failure (IOException) shows a retry alert; in both cases the buttons keep their
     * state.
     */
    public void checkLocation(String location){
        Geocoder fwdGeocoder;
        List<Address> fwdAddrs = null;
        fwdGeocoder = new Geocoder(this);
        try {
            fwdAddrs = fwdGeocoder.getFromLocationName(location, 5);
            if ((fwdAddrs != null) && (fwdAddrs.size() != 0)){
                Address fwdAddr = fwdAddrs.get(0);
                enableDelivery(false);
                DatabaseHandling mydb = new DatabaseHandling(CartActivity.this);
                String[] requestStr = new String[1];
                requestStr[0] = Parameters.getInstance().url+"?tag=validate_location&lat="+fwdAddr.getLatitude()+"&lng="+fwdAddr.getLongitude()+"&res_id="+Parameters.getInstance().store_id;
                mydb.execute(requestStr);
            }
            else{
                AlertDialog.Builder builder = new AlertDialog.Builder(CartActivity.this);
                builder.setTitle("Address Error");
                builder.setMessage("We cannot find your address, please input a valid address.");
                builder.setNegativeButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                builder.show();
            }
        } catch (IOException e) {
            e.printStackTrace();
            MyAlert.okAlert(CartActivity.this, "Address Error", "We could not look up your address, please try again.");
        }
    }
    /**
     * Handles every DatabaseHandling response of this screen. The response's "tag" decides the
     * branch. The progress UI is hidden first for every tag, including the background address and
     * promo fetches, while a store is chosen: hiding it shows the cart view.
     */
    @Override
    public void doWithData(JSONObject responseObject) throws JSONException {
        if (Parameters.getInstance().store_id != 0)
            showProgress(false);
        int success = responseObject.getInt("success");
        String tag = responseObject.getString("tag");
        // A successful checkout empties this store's cart and the applied promo, then opens the
        // confirmation screen. It passes the server's order data together with the points, method
        // and amount due kept here.
        if (tag.equals("checkout")){
            hideProgressDialog();
            if (success == 1){
                JSONArray list = new JSONArray();
                Parameters.getInstance().cartItems.put(Integer.toString(Parameters.getInstance().store_id), list);
                Parameters.getInstance().appliedPromo = new JSONObject();
                Intent nextPage = new Intent(getApplicationContext(), OrderConfirmationActivity.class);
                nextPage.putExtra("confirm", responseObject.getString("confirmation_number"));
                nextPage.putExtra("contents", responseObject.getString("order_contents"));
                nextPage.putExtra("newpoints", earnedPoints);
                nextPage.putExtra("points", responseObject.getInt("points"));
                nextPage.putExtra("method", method);
                nextPage.putExtra("id", responseObject.getInt("order_id"));
                nextPage.putExtra("wait_time", responseObject.getString("wait_time"));
                nextPage.putExtra("check_id", responseObject.getString("check_id"));
                nextPage.putExtra("tip_adjustable", responseObject.getInt("tip_adjustable"));
                nextPage.putExtra("total_price", due);
                nextPage.putExtra("delivery_tracking_url", responseObject.getString("delivery_tracking_url"));
                nextPage.putExtra("delivery_id", responseObject.getString("thirdparty_delivery_id"));
                startActivity(nextPage);
            }
            else{
                AlertDialog.Builder builder = new AlertDialog.Builder(CartActivity.this);
                // On failure a non-empty delivery_error explains a delivery setup problem; any
                // other failure is reported as a payment failure.
                if (!responseObject.getString("delivery_error").isEmpty())
                    builder.setMessage("There was an issue setting up the delivery. "+responseObject.getString("delivery_error"));
                else{
                    builder.setMessage("Payment Failed. Please try another card.");
                }
                builder.setNegativeButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                builder.show();
            }
        }else if (tag.equals("validate_location")){
            // When the address is in range and the postmates flag is set, the current type is
            // saved in lastOrderType and the type switched to delivery before the quote, so a
            // failed quote can restore it. The address, minimum and quoted fee are stored only
            // when the quote succeeds. Without the flag, the server's min_amount and delivery_fee
            // are used directly.
            if (success == 1){
                if (Parameters.getInstance().postmates > 0) {
                    Parameters.getInstance().lastOrderType = Parameters.getInstance().orderType;
                    Parameters.getInstance().orderType = Parameters.OrderType.orderType_delivery;
                    GetQuoteIfPostmatesOrder(selected_location, Float.parseFloat(responseObject.getString("min_amount")), Float.parseFloat(responseObject.getString("delivery_fee")), "", null);
                }else{
                    Parameters.getInstance().setOrderTypeDelivery(selected_location, Float.parseFloat(responseObject.getString("min_amount")), Float.parseFloat(responseObject.getString("delivery_fee")));
                    adjustButton();
                }
            }
            else{
                // Out of range clears the delivery notes, dropping any Apt/Suite prefix set by
                // useDefaultLocation.
                if (Parameters.getInstance().postmates == 1) {
                    Parameters.getInstance().pm_delivery_notes = "";
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(CartActivity.this);
                builder.setTitle("Location Out of Range");
                builder.setMessage("Sorry, this address location is not within the delivery range of this location.");
                builder.setNegativeButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                builder.show();
            }
            // Re-enables the buttons switched off by checkLocation, whatever the answer.
            enableDelivery(true);
        }else if (tag.equals("get_default_address")) {
            if (success == 1) {
                default_address = responseObject.getJSONObject("default_address");
                location_count = responseObject.getInt("count");
            }
        }else if (tag.equals("accept_orders")) {
            // A status pickup of 0 or 2 blocks a non-delivery ASAP order, and a delivery status of
            // 0 blocks an ASAP delivery; a set future_time skips both checks. When future orders
            // are allowed, the alert points to Later. Otherwise the distance rule is checked next.
            // Then a guest is sent to log in, a non-delivery order goes to payment, and a delivery
            // order first fetches the saved phone.
            JSONObject status = responseObject.getJSONObject("status");
            int pickup = status.getInt("pickup");
            int delivery = status.getInt("delivery");
            if ((pickup == 0 || pickup == 2) && Parameters.getInstance().orderType != Parameters.OrderType.orderType_delivery && Parameters.getInstance().future_time == null){
                if (Parameters.getInstance().future_toggle == 1){
                    MyAlert.okAlert(CartActivity.this, "Restuarant Closed", "Only future orders may be placed at this time.");
                    checkout.setEnabled(true);
                }
                else
                    MyAlert.okAlert(CartActivity.this, "Restuarant Closed", "This restuarant is currently not accepting orders. You may only view the menu and add items to the cart at this time.");
            }
            else if (delivery == 0 && Parameters.getInstance().orderType == Parameters.OrderType.orderType_delivery && Parameters.getInstance().future_time == null){
                if (Parameters.getInstance().future_toggle == 1){
                    MyAlert.okAlert(CartActivity.this, "Restuarant Closed", "Only future orders may be placed at this time.");
                    checkout.setEnabled(true);
                }
                else
                    MyAlert.okAlert(CartActivity.this, "Restuarant Closed", "This restuarant is currently not accepting orders. You may only view the menu and add items to the cart at this time.");
            }
            else{
                if (!checkDistanceInfo(responseObject.getJSONObject("distance"))){
                    checkout.setEnabled(true);
                    return;
                }
                payment_accepted = responseObject.getJSONObject("payments");
                if ( Parameters.getInstance().user_id == 0) {
                    Intent nextPage = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivity(nextPage);
                } else if (Parameters.getInstance().orderType != Parameters.OrderType.orderType_delivery) {
                    Intent nextPage = new Intent(getApplicationContext(), MakePaymentActivity.class);
                    nextPage.putExtra("accept", payment_accepted.toString());
                    startActivityForResult(nextPage, PAY_REQUEST);
                } else{
                    progressView.setVisibility(View.VISIBLE);
                    progressView.bringToFront();
                    DatabaseHandling mydb2 = new DatabaseHandling(CartActivity.this);
                    String[] parms2 = new String[1];
                    parms2[0] = Parameters.getInstance().url+"?tag=get_phone&user_id="+Parameters.getInstance().user_id;
                    mydb2.execute(parms2);
                }
            }
        }else if (tag.equals("get_phone")) {
            // If get_phone does not succeed, checkout stops here with no prompt.
            if (success == 1) {
                showPhoneAlert(responseObject.getString("phone"));
            }
        }else if (tag.equals("fetch_customer_promo")){
            // Each fetch updates the button; the question dialog is limited by promoAlert.
            promos = responseObject.getJSONArray("promos");
            if (promos.length()>0)
                viewPromo.setVisibility(View.VISIBLE);
            if (promos.length()>0 && !promoAlert){
                promoAlert = true;
                final AlertDialog.Builder suggestions = new AlertDialog.Builder(this);
                suggestions.setMessage("You have promo(s) available, do you want to use it?").setNegativeButton("NO", new DialogInterface.OnClickListener(){
                    public void onClick(final DialogInterface alert, final int i) {}
                }).setPositiveButton("YES", new DialogInterface.OnClickListener(){
                    public void onClick(final DialogInterface alert, final int i) {
                        viewPromos();
                    }
                });
                suggestions.show();
            }
        }
    }
    /**
     * Applies the store's ordering-distance rule from accept_orders; without distance_toggle 1
     * every position passes. Type 0 requires Parameters.inStoreId to be non-empty and to equal
     * store_id as a number. Type 1 allows a drive time up to req_time plus 15%, truncated:
     * req_time 30 gives 34, so 35 minutes fails. Other types scale distance by 3.28084 against
     * req_distance plus 15%: req_distance 90 gives 103, distance 30 scales to 98 and passes, and
     * 32 scales to 104 and fails. A JSON error fails the check.
     */
    public boolean checkDistanceInfo(JSONObject distanceToggle) {
        try {
            if (distanceToggle.getInt("distance_toggle") == 1){
                if (distanceToggle.getInt("distance_type_toggle") == 0){
                    if (Parameters.getInstance().inStoreId.length() == 0 || Integer.parseInt(Parameters.getInstance().inStoreId) != Parameters.getInstance().store_id) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage("This restaurant only accepts orders from customers whom are at the restaurant. Please turn your bluetooth on to submit an order.");
                        builder.setNegativeButton("Ok",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                        builder.show();
                        return false;
                    }
                }
                else if (distanceToggle.getInt("distance_type_toggle") == 1){
                    int req_time = (int)(distanceToggle.getInt("req_time")*1.15);
                    int map_result_time = distanceToggle.getInt("time");
                    if (map_result_time > req_time) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage("This restaurant only accepts orders from customers who are within "+ distanceToggle.getString("req_time")+" minutes drive time of their location.");
                        builder.setNegativeButton("Ok",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                        builder.show();
                        return false;
                    }
                }
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    int req_dis = (int)(distanceToggle.getInt("req_distance")*1.15);
                    int map_result_distance = (int)(distanceToggle.getInt("distance")*3.28084);
                    if (map_result_distance > req_dis) {
                        builder.setMessage("This restaurant only accepts orders from customers who are within "+ distanceToggle.getString("req_distance")+" feet of their location.");
                        builder.setNegativeButton("Ok",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                        builder.show();
                        return false;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    /**
     * Asks for the delivery phone number, prefilled with the saved one, plus optional notes when
     * the postmates flag is 1. OK needs exactly 14 characters, the length of "(555) 123-4567", or
     * the dialog is shown again. A valid number is kept in delivery_phone, the notes are appended
     * to pm_delivery_notes, and MakePaymentActivity opens with PAY_REQUEST.
     */
    public void showPhoneAlert(final String saved_phone){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Phone Number");
        if (Parameters.getInstance().orderType == Parameters.OrderType.orderType_delivery && Parameters.getInstance().postmates == 1) builder.setMessage("Please enter a phone number and optional delivery notes");
        else builder.setMessage("Please Enter your Phone Number for Delivery");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        input.setText(saved_phone);
        layout.addView(input);
        final EditText notesInput = new EditText(this);
        if (Parameters.getInstance().orderType == Parameters.OrderType.orderType_delivery && Parameters.getInstance().postmates == 1) {
            notesInput.setInputType(InputType.TYPE_CLASS_TEXT);
            notesInput.setHint("Optional Delivery Notes");
            layout.addView(notesInput);
        }
        builder.setView(layout);

        builder.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String number = input.getText().toString();
                        if (number.length() != 14){
                            showPhoneAlert(saved_phone);
                        }
                        else {
                            if (Parameters.getInstance().orderType == Parameters.OrderType.orderType_delivery && Parameters.getInstance().postmates == 1) {
                                Parameters.getInstance().pm_delivery_notes += notesInput.getText().toString();
                            }
                            Parameters.getInstance().delivery_phone = number;
                            Intent nextPage = new Intent(getApplicationContext(), MakePaymentActivity.class);
                            nextPage.putExtra("accept", payment_accepted.toString());
                            startActivityForResult(nextPage, PAY_REQUEST);
                        }
                    }
                });

        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        final AlertDialog dialog = builder.create();

        // The filter caps input at 14 characters, the formatted length, which leaves room for ten
        // digits.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(14)});
        input.addTextChangedListener(new TextWatcher() {
            // backspacingFlag marks a deletion so it is not reformatted. editedFlag marks the
            // watcher's own setText, which calls afterTextChanged again. cursorComplement is the
            // cursor's distance from the end before the change.
            private boolean backspacingFlag = false;
            private boolean editedFlag = false;
            private int cursorComplement;
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                cursorComplement = s.length()-input.getSelectionStart();
                // characters are being deleted
                if (count>after) {
                    backspacingFlag = true;
                } else {
                    backspacingFlag = false;
                }
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Reformats from the digits alone. Example: typing the seventh digit of 5551234 gives
            // "(555) 123-4", and the cursor keeps its distance from the end; three digits give
            // "(555) ". The nested call triggered by setText sees editedFlag, clears it and
            // changes nothing.
            public void afterTextChanged(Editable s) {
                String phone = s.toString().replaceAll("[^\\d]", "");
                if (!editedFlag) {
                    // format the digits as (XXX) XXX-XXXX
                    if(phone.length()>=6 && !backspacingFlag){
                        editedFlag = true;
                        String ans = "(" + phone.substring(0,3) + ") " + phone.substring(3,6) + "-" + phone.substring(6);
                        input.setText(ans);
                        input.setSelection(input.getText().length()-cursorComplement);//Cursor Position When complete text sets
                    }
                    else if(phone.length()>=3 && !backspacingFlag){
                        editedFlag = true;
                        String ans = "(" + phone.substring(0,3) + ") " + phone.substring(3);
                        input.setText(ans);
                        input.setSelection(input.getText().length()-cursorComplement);//Cursor Position While Entering Partial Text
                    }
                }else
                {
                    editedFlag = false;
                }
            }
        });

        // The keyboard action key saves the typed number through setPhoneRequest and closes the
        // dialog without opening payment. doWithData has no branch for the set_phone answer beyond
        // hiding the progress view.
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String number = input.getText().toString();
                setPhoneRequest(number);
                dialog.dismiss();
                return false;
            }
        });
        dialog.show();
    }

    /**
     * The number is URL-encoded because the formatted text contains brackets, a space and a dash.
     */
    public void setPhoneRequest(String phone){
        progressView.setVisibility(View.VISIBLE);
        progressView.bringToFront();
        DatabaseHandling mydb = new DatabaseHandling(CartActivity.this);
        String[] parms = new String[1];
        parms[0] = Parameters.getInstance().url+"?tag=set_phone&user_id="+Parameters.getInstance().user_id+"&phone="+ Uri.encode(phone);
        mydb.execute(parms);
    }

    /**
     * Opens the item customizer for a cart row. Row id 1 is the convenience charge from
     * updateConvCharge and cannot be edited. Before the entry is sent, menu data for the food is
     * written onto it: options and rules when it has options, plus its description, calorie range
     * and notes flag. The position lets the result update that row, and result 2 refreshes the
     * cart. A food missing from the menu makes getString throw, so nothing opens.
     */
    public void itemSelected(int pos){
        JSONObject item = null;
        try {
            item = items.getJSONObject(pos);
            if (item.getInt("id") == 1) return;
            JSONObject foodItem = findFoodInMenu(item.getInt("id"));
            if (!foodItem.isNull("options")){
                item.put("options", foodItem.getJSONArray("options"));
                item.put("out", foodItem.getJSONArray("out"));
                item.put("rules", foodItem.getJSONArray("rules"));
                item.put("attribute_rules", foodItem.getJSONArray("attribute_rules"));
                item.put("multi_rules", foodItem.getJSONArray("multi_rules"));
                item.put("food_entrees", foodItem.getJSONArray("entrees"));
                item.put("food_combos", foodItem.getJSONArray("combos"));
            }
            item.put("food_description", foodItem.getString("food_description"));
            item.put("cals_start", foodItem.getString("cals_start"));
            item.put("cals_end", foodItem.getString("cals_end"));
            item.put("notes_toggle", foodItem.getString("notes_toggle"));
            Intent nextPage = new Intent(getApplicationContext(), FoodCustomizeActivity.class);
            nextPage.putExtra("item", item.toString());
            nextPage.putExtra("position", pos);
            startActivityForResult(nextPage, UPDATE_REQUEST);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Searches Parameters.menu for food_id. A top-level entry holds foods directly when its
     * categories value is null, and otherwise holds sub-categories that each hold foods. The first
     * match is returned; with no match, or after a JSON error, the result is an empty object.
     */
    public JSONObject findFoodInMenu( int food_id ){
        JSONObject selected_food = null;
        try {
            for (int i=0;i<Parameters.getInstance().menu.length();i++) {
                JSONObject cat = Parameters.getInstance().menu.getJSONObject(i);
                if (cat.isNull("categories")){
                    JSONArray foods = cat.getJSONArray("foods");
                    for (int j = 0; j < foods.length(); j++) {
                        JSONObject food = foods.getJSONObject(j);
                        if (food.getInt("food_id") == food_id){
                            selected_food = food;
                            return selected_food;
                        }
                    }
                } else {
                    JSONArray categories = cat.getJSONArray("categories");
                    for (int index = 0; index < categories.length(); index++) {
                        JSONObject category = categories.getJSONObject(index);
                        JSONArray foods = category.getJSONArray("foods");
                        for (int j = 0; j < foods.length(); j++) {
                            JSONObject food = foods.getJSONObject(j);
                            if (food.getInt("food_id") == food_id){
                                selected_food = food;
                                return selected_food;
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }
    /**
     * Rebuilds the cart from Parameters and recomputes every figure, in a set order. The old
     * convenience row is removed, the promo re-applied, the check discount applied and rewards
     * reset with an empty redemption. Only then is the convenience charge added, so it is computed
     * after the discounts and is included in price. With no cart entry for the store, items
     * becomes an empty array and the list adapter is left as it was.
     */
    public void updateCart(){
        if (!Parameters.getInstance().cartItems.isNull(Integer.toString(Parameters.getInstance().store_id))){
            try {
                items = Parameters.getInstance().cartItems.getJSONArray(Integer.toString(Parameters.getInstance().store_id));
                listAdapter = new CartListAdapter(this,items,edit,fromFav);
                cartlist.setAdapter(listAdapter);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else{
            items = new JSONArray();
        }
        clearConvCharge();
        updatePromo();
        if (Parameters.getInstance().discount_amount > 0) {
            DiscountHelper.applyCheckDiscount(items, Parameters.getInstance().discount_type, Parameters.getInstance().discount_amount);
        }
        float discounts = OrderHelper.getTotalDiscountsOfItems(items);
        if (discounts > 0){
            discountLbl.setText(String.format(Locale.US, "%.2f", discounts));
            discountPreLbl.setVisibility(View.VISIBLE);
            discountLbl.setVisibility(View.VISIBLE);
        } else{
            discountPreLbl.setVisibility(View.INVISIBLE);
            discountLbl.setVisibility(View.INVISIBLE);
        }
        RewardsHelper.redeemRewards(new JSONObject(), items);
        updateConvCharge();
        float price = OrderHelper.getTotalPriceOfItems(items);
        // A non-empty cart enables checkout, unless the delivery minimum below is not met.
        if (items.length()>0){
            checkout.setEnabled(true);
            checkout.setText("Check Out");
            checkout.setBackgroundColor(Color.parseColor("#0e3939"));
        }
        else{
            checkout.setEnabled(false);
            checkout.setText("Check Out");
            checkout.setBackgroundColor(Color.parseColor("#d3d3d3"));
        }
        if (Parameters.getInstance().delivery_fee > 0){
            delivery_front.setVisibility(View.VISIBLE);
            delivery_lbl.setVisibility(View.VISIBLE);
            delivery_lbl.setText(String.format(Locale.US, "%.2f", Parameters.getInstance().delivery_fee));
        }
        else{
            delivery_front.setVisibility(View.GONE);
            delivery_lbl.setVisibility(View.GONE);
        }
        // A delivery minimum above the subtotal disables checkout and names the shortfall:
        // min_amount 25 with price 18.40 shows "Spend $6.60 more for Delivery".
        if (Parameters.getInstance().min_amount > 0){
            if (price < Parameters.getInstance().min_amount){
                float amount = Parameters.getInstance().min_amount - price;
                checkout.setEnabled(false);
                checkout.setText("Spend $"+String.format(Locale.US, "%.2f", amount)+" more for Delivery");
                checkout.setBackgroundColor(Color.RED);
                checkout.setTextColor(Color.WHITE);
            }
            else{
                checkout.setEnabled(true);
                checkout.setText("Check Out");
                checkout.setBackgroundColor(Color.parseColor("#0e3939"));
                checkout.setTextColor(Color.WHITE);
            }
        }
        subtotal.setText(String.format(Locale.US, "%.2f", price));
        // Tax adds the delivery fee's own tax to the items' tax, and the total is price plus that
        // tax plus the fee. Example: price 20.00, item tax 1.60 and fee 5.00 with a fee tax of
        // 0.40 give tax 2.00 and total 27.00.
        tax.setText(String.format(Locale.US, "%.2f", OrderHelper.getTotalTaxOfItems(items) + OrderHelper.getDeliveryFeeTax(Parameters.getInstance().delivery_fee)));
        total.setText(String.format(Locale.US, "%.2f", price + OrderHelper.getTotalTaxOfItems(items) + OrderHelper.getDeliveryFeeTax(Parameters.getInstance().delivery_fee) + Parameters.getInstance().delivery_fee));
    }
    /**
     * The applied promo is first cancelled on items, then redeemed again on the rebuilt items. If
     * it cannot be redeemed and its type is 2 or 3, the user is told to add the item and the promo
     * is dropped. An empty promo has no type key, so getInt throws and the catch only logs it.
     */
    public void updatePromo(){
        DiscountHelper.cancelRedeemPromo(Parameters.getInstance().appliedPromo, items);
        boolean redeemable = DiscountHelper.redeemPromo(Parameters.getInstance().appliedPromo, items);
        if (!redeemable){
            try {
                if (Parameters.getInstance().appliedPromo.getInt("type") == 2 || Parameters.getInstance().appliedPromo.getInt("type") == 3){
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("Please add this item first to redeem this promo.");
                    builder.setNegativeButton("Ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    builder.show();
                    Parameters.getInstance().appliedPromo = new JSONObject();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Removes the convenience row (id 1) added by the previous updateCart and hides its labels; if
     * several rows have id 1, only the last is removed.
     */
    public void clearConvCharge(){
        int conv_fee_index = -1;
        for (int i = 0;i<items.length();i++){
            try {
                if (items.getJSONObject(i).getInt("id") == 1)
                    conv_fee_index = i;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (conv_fee_index >= 0)
            items.remove(conv_fee_index);
        convPreLbl.setVisibility(View.INVISIBLE);
        convLbl.setVisibility(View.INVISIBLE);
    }
    /**
     * Computes the convenience charge from conv_fee_type. Type 1 is a percentage of the items'
     * total rounded half up to cents: 3% of 19.99 is 0.5997, and floor(59.97 + 0.5) / 100 gives
     * 0.60. Type 2 is a flat conv_fee_amount, added only when the cart has rows. A positive charge
     * is appended as a row with id "1", which clearConvCharge and itemSelected recognise because
     * getInt reads that string as 1.
     */
    public void updateConvCharge(){
        float value = 0;
        if (Parameters.getInstance().conv_fee_type == 1){
            value = OrderHelper.getTotalPriceOfItems(items)*(Parameters.getInstance().conv_fee_amount / 100);
            value = (float)Math.floor(value*100 + 0.5) / 100;
        }
        else if (Parameters.getInstance().conv_fee_type == 2){
            if (items.length() > 0){
                value = Parameters.getInstance().conv_fee_amount;
            }
        }
        if (value > 0){
            JSONObject conv_object = new JSONObject();
            try {
                conv_object.put("id", "1");
                conv_object.put("name", "Covenience Charge");
                conv_object.put("quantity", "1");
                conv_object.put("total_price", Float.toString(value));
                conv_object.put("base_price", Float.toString(value));
                conv_object.put("checked", new JSONObject());
                conv_object.put("notes", "");
                conv_object.put("entrees", new JSONObject());
                conv_object.put("combos", new JSONObject());
                conv_object.put("taxes", OrderHelper.getTaxesOfItem(1));
                conv_object.put("in_redeem", 1);
                conv_object.put("in_earn", 0);
                conv_object.put("image", "");
                items.put(conv_object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            convLbl.setText(String.format(Locale.US, "%.2f", value));
            convPreLbl.setVisibility(View.VISIBLE);
            convLbl.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds or removes pos from the selection and redraws the options menu, so Delete appears or
     * disappears.
     */
    public void editItemSelected(int pos, boolean checked){
        if (checked){
            selectedIndexes.add(pos);
        }
        else{
            selectedIndexes.remove(pos);
        }
        invalidateOptionsMenu();
    }
    /**
     * Whether the row at pos is selected in edit mode.
     */
    public boolean isItemSelected(int pos){
        return selectedIndexes.contains(pos);
    }
    /**
     * Deletes the selected positions from items, stores the result as this store's cart and
     * rebuilds the screen. The caller clears the selection afterwards, since the old positions no
     * longer match.
     */
    public void removeItems(){
        try {
            items = OrderHelper.removeAll(selectedIndexes, items);
            Parameters.getInstance().cartItems.put(Integer.toString(Parameters.getInstance().store_id), items);
            updateCart();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The cart menu exists only when a store is chosen. Delete shows while something is selected,
     * and the edit item reads Done during edit mode.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (Parameters.getInstance().store_id != 0){
            getMenuInflater().inflate(R.menu.menu_cart, menu);
            MenuItem delete = menu.findItem(R.id.action_delete);
            if (selectedIndexes.size() == 0){
                delete.setVisible(false);
            }
            else delete.setVisible(true);
            MenuItem edit_btn = menu.findItem(R.id.action_edit);
            if (edit){
                edit_btn.setTitle("Done");
            }
            else edit_btn.setTitle("Edit");
        }
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Edit toggles edit mode, drops any selection and rebuilds the adapter so the rows are
        // drawn for the new mode.
        if (id == R.id.action_edit) {
            selectedIndexes.clear();
            invalidateOptionsMenu();
            if (!edit)
                edit = true;
            else edit = false;
            listAdapter = new CartListAdapter(this,items,edit,fromFav);
            cartlist.setAdapter(listAdapter);
            return true;
        }
        if (id == R.id.action_delete) {
            removeItems();
            selectedIndexes.clear();
            invalidateOptionsMenu();
        }

        // The toolbar's home button closes the cart.
        if (id == android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

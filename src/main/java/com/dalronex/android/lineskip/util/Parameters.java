/*
 * Holds the app's shared state in one lazily created instance. That state covers the service URLs
 * and location from loadSettings, the user, the chosen store's settings and the order being built.
 * Screens read and write the public fields directly. The order type and order time go through
 * setters, so dependent fields are reset together. GetNewPostmatesQuote decides whether a stored
 * delivery quote can be reused, and parseRFC3339Date turns RFC 3339 strings into Dates.
 */
package com.dalronex.android.lineskip.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.dalronex.android.lineskip.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * App-wide state shared by the screens: the settings, the logged-in user, the chosen store with its
 * settings, the carts and the order type and time being built.
 */
public class Parameters {

    public enum OrderType { orderType_none, orderType_pickup, orderType_curbside, orderType_delivery, orderType_dinein, orderType_postmates }

    public enum OrderTime { orderTime_none, orderTime_asap, orderTime_later }

    private static Parameters instance;

    /**
     * Synchronized, so two threads asking at the same moment can't create two instances.
     */
    public static synchronized Parameters getInstance() {
        if (instance == null)
            instance = new Parameters();
        return instance;
    }

    // Settings: the backend and the outside services it stands beside.
    public String url;
    public String delivery_url;
    public String places_url;
    public String tokenize_url;
    public int corporation_id;

    public int user_id;
    public String device_token = "";
    public String inStoreId = "";
    public Location mgps;
    public JSONArray places = new JSONArray();
    public boolean singleLocation;
    public String merchant_token;

    // The chosen store.
    public int store_id;
    public String store_name = "";
    public String address = "";
    public Location coord;
    public JSONArray taxes = new JSONArray();
    public JSONArray hours = new JSONArray();
    public JSONArray holiday_hours = new JSONArray();
    public JSONArray menu;
    public JSONObject offered;
    public int pickup, curbside, delivery, dinein, postmates;
    public String curbside_instructions = "";
    public int accept_tips;
    public int account_level;
    public int lead_time_pickup, lead_time_delivery;
    public int future_toggle, future_days;
    public int earn_type, earn_ratio;
    public float min_expense;
    public int redeem_type, redeem_limit, redeem_amount;
    public int conv_fee_type;
    public float conv_fee_amount;
    public int discount_type;
    public float discount_amount;
    public String pm_customer_id = "";
    public String pm_api_key = "";

    // The order being built.
    public JSONObject cartItems = new JSONObject();
    public JSONObject favOrderChanged = new JSONObject();
    public JSONObject shopFavOrder = new JSONObject();
    public JSONObject appliedPromo = new JSONObject();
    public OrderType orderType = OrderType.orderType_none;
    public OrderType lastOrderType = OrderType.orderType_none;
    public OrderTime orderTime = OrderTime.orderTime_none;
    public Calendar future_time;
    public String delivery_address = "";
    public float min_amount;
    public float delivery_fee;
    public float delivery_charge;
    public String delivery_phone = "";
    public String curbside_car_desc = "";
    public String table_num = "";
    public String pm_quoteId;
    public int pm_duration;
    public Date pm_expires;
    public String pm_delivery_notes = "";
    /**
     * Addresses from the last quote check, compared by GetNewPostmatesQuote; being private, they
     * change only there.
     */
    private String pm_pickup_address, pm_dropoff_address;

    /**
     * Reads the settings: SharedPreferences "settings", with defaults from res/values/settings.xml.
     * Every service URL is built from the one "server" base.
     */
    public void loadSettings(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Preferences win over resource defaults; a server base S gives S + "/api", S +
        // "/delivery/v1", S + "/places" and S + "/tokenize".
        String server = prefs.getString("server", context.getString(R.string.server));
        url = server + "/api";
        delivery_url = server + "/delivery/v1";
        places_url = server + "/places";
        tokenize_url = server + "/tokenize";
        corporation_id = prefs.getInt("corporation_id", context.getResources().getInteger(R.integer.corporation_id));
        // Filled only when no location is set yet, so a later reload keeps a location already
        // stored; a latitude or longitude that isn't a number throws NumberFormatException.
        if (mgps == null) {
            mgps = new Location("settings");
            mgps.setLatitude(Double.parseDouble(prefs.getString("latitude", context.getString(R.string.latitude))));
            mgps.setLongitude(Double.parseDouble(prefs.getString("longitude", context.getString(R.string.longitude))));
        }
    }

    /** Any type but delivery drops the delivery address, minimum, fee and quote. */
    private void changeOrderType(OrderType type) {
        // lastOrderType always gets the previous type, even when the same type is set again.
        lastOrderType = orderType;
        orderType = type;
        // Other order fields, such as the car description or table number, are left as they are.
        if (type != OrderType.orderType_delivery) {
            pm_quoteId = null;
            delivery_address = "";
            min_amount = 0f;
            delivery_fee = 0f;
        }
    }

    public void setOrderTypeNone() {
        changeOrderType(OrderType.orderType_none);
    }

    public void setOrderTypePickup() {
        changeOrderType(OrderType.orderType_pickup);
    }

    public void setOrderTypeCurbside(String carDesc) {
        changeOrderType(OrderType.orderType_curbside);
        curbside_car_desc = carDesc;
    }

    public void setOrderTypeDineIn(String tableNum) {
        changeOrderType(OrderType.orderType_dinein);
        table_num = tableNum;
    }

    public void setOrderTypeDelivery(String address, float minAmount, float fee) {
        changeOrderType(OrderType.orderType_delivery);
        delivery_address = address;
        min_amount = minAmount;
        delivery_fee = fee;
    }

    public void setOrderTimeNone() {
        // Each time setter writes future_time, so it holds a time only after setOrderTimeLater.
        orderTime = OrderTime.orderTime_none;
        future_time = null;
    }

    public void setOrderTimeAsap() {
        orderTime = OrderTime.orderTime_asap;
        future_time = null;
    }

    public void setOrderTimeLater(Calendar time) {
        orderTime = OrderTime.orderTime_later;
        future_time = time;
    }

    /**
     * True when the stored delivery quote can't be used for these addresses: there is none, it has
     * expired, or it was asked for other addresses. The stored quote is then dropped.
     */
    public boolean GetNewPostmatesQuote(String pickupAddress, String dropoffAddress) {
        // All five conditions must hold; e.g. an unexpired quote asked for with the same pickup
        // address but a new dropoff address counts as not current.
        boolean current = pm_quoteId != null && pm_expires != null && pm_expires.after(new Date())
                && pickupAddress.equals(pm_pickup_address) && dropoffAddress.equals(pm_dropoff_address);
        // The new addresses are stored now, so once the caller stores the new quote's id and
        // expiry, the next call with these addresses finds the quote current.
        if (!current) {
            pm_quoteId = null;
            pm_pickup_address = pickupAddress;
            pm_dropoff_address = dropoffAddress;
        }
        return !current;
    }

    /**
     * Parses an RFC 3339 time such as "2026-12-17T10:30:00Z" or "2026-12-17T10:30:00.25-05:00".
     */
    public static Date parseRFC3339Date(String date) throws ParseException {
        // Trace for "...T10:30:00.25-05:00": the zone is the last six characters, "-05:00", turned
        // into "-0500". The time part loses those characters and its ".25" fraction, and
        // "...T10:30:00-0500" is parsed. A trailing Z or z gives zone +0000 instead.
        String s = date.trim().replace("z", "Z");
        String zone = s.endsWith("Z") ? "+0000" : s.substring(s.length() - 6).replace(":", "");
        String time = s.substring(0, s.length() - (s.endsWith("Z") ? 1 : 6));
        if (time.contains("."))
            time = time.substring(0, time.indexOf('.'));
        // Seconds are required and fractions are dropped, so the result has whole-second
        // precision; text that doesn't fit the pattern throws ParseException.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(time + zone);
    }
}

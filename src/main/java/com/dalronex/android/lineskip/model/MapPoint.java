/*
 * Holds one store's data as public fields with no behaviour: its identity and location, ordering
 * and delivery options, credentials, lead times, reward and fee settings, contact details and
 * distance. Taxes and hours are kept as raw JSON arrays. Other code fills and reads it by direct
 * field access.
 */
package com.dalronex.android.lineskip.model;

import android.graphics.Bitmap;
import android.location.Location;

import org.json.JSONArray;

public class MapPoint {
    public int store_id;
    public String name;
    public int corporation_id;
    public String place_id;
    public Location coord;
    public int accept_tips;
    public String types;
    public boolean isPartner;
    public String image;
    /**
     * Holds a decoded bitmap separately from the image string.
     */
    public Bitmap loadedImage;

    public String rating;

    public int price;
    public float min_expense;
    public int delivery, pickup, postmates, dinein;

    public String pm_customer_id;
    public String pm_api_key;

    public int lead_time_pickup;
    public int lead_time_delivery;

    public int account_level;
    public int earn_type;
    public int earn_ratio;

    public int redeem_type;
    public int redeem_limit;
    public int redeem_amount;

    public int conv_fee_type;
    public float conv_fee_amount;

    public int future_toggle;
    public int future_days;

    public String website;
    public String phone;

    public float distance;

    public int curbside;
    public String curbside_instructions;

    public JSONArray taxes;
    public JSONArray hours;
    public JSONArray holiday_hours;
}

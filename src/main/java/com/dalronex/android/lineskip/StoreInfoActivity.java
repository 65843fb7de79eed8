/*
 * Shows a partner store's details and starts its order. onCreate fills the name, address, order
 * types, hours and holiday hours from the shared Parameters, and everything else from the intent
 * extras. It also lists favourite orders when the extras carry them as a JSON array. The order
 * button sends a menu request through DatabaseHandling. doWithData then stores the returned menu
 * in Parameters and opens FoodCategoryActivity, or shows an alert when success isn't 1. priceLevel
 * and hours are static helpers, and NonPartnerActivity uses priceLevel too.
 */
package com.dalronex.android.lineskip;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.dalronex.android.lineskip.model.FavListAdapter;
import com.dalronex.android.lineskip.model.HolidayHoursListAdapter;
import com.dalronex.android.lineskip.util.DatabaseHandling;
import com.dalronex.android.lineskip.util.MyAlert;
import com.dalronex.android.lineskip.util.Parameters;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A partner store, whose settings the caller has put in Parameters; the extras carry what is only
 * shown (distance, phone, website, price, types, image, and favStore or favoriteOrders from Home).
 * "Start Order" loads the store's menu into Parameters.menu and opens FoodCategoryActivity.
 */
public class StoreInfoActivity extends AppCompatActivity implements DatabaseHandling.DataResponseCallbacks {

    /**
     * The order matters: it is the order the days appear in each hours line, and each name is also
     * the key of that day's flag in an hours entry.
     */
    private static final String[] DAYS = {"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"};

    private Button order;
    private ProgressBar loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_info);

        Bundle extras = getIntent().getExtras();
        Parameters params = Parameters.getInstance();
        ((TextView) findViewById(R.id.store_info_name)).setText(params.store_name);
        ((TextView) findViewById(R.id.store_info_address)).setText(params.address);
        ((TextView) findViewById(R.id.store_info_distance)).setText(String.format(Locale.US, "(%.2f miles)", extras.getFloat("distance")));
        ((TextView) findViewById(R.id.store_info_phone)).setText(extras.getString("phone"));
        ((TextView) findViewById(R.id.store_info_website)).setText(extras.getString("website"));
        ((TextView) findViewById(R.id.store_info_price)).setText(priceLevel(extras.getInt("price")));
        ((TextView) findViewById(R.id.store_info_types)).setText(extras.getString("types"));

        // The empty default lets a missing image extra skip Glide, so the layout's own image
        // stays.
        String image = extras.getString("image", "");
        if (image.length() > 0)
            Glide.with(this).load(image).into((ImageView) findViewById(R.id.store_info_image));

        // Opened from the favourite stores on Home: the store is marked as a favourite.
        if ("true".equals(extras.getString("favStore")))
            findViewById(R.id.store_info_favorite).setVisibility(View.VISIBLE);

        // The order types the store takes.
        String types = "";
        // Each type counts as offered when its value is above 0; e.g. pickup 1, curbside 0,
        // delivery 2 and dinein 0 give "Pickup, Delivery".
        if (params.pickup > 0)
            types += "Pickup";
        if (params.curbside > 0)
            types += (types.length() > 0 ? ", " : "") + "Curbside";
        if (params.delivery > 0)
            types += (types.length() > 0 ? ", " : "") + "Delivery";
        if (params.dinein > 0)
            types += (types.length() > 0 ? ", " : "") + "Dine-in";
        ((TextView) findViewById(R.id.store_info_order_types)).setText(types);

        ((TextView) findViewById(R.id.store_info_hours)).setText(hours(params.hours));
        ((ListView) findViewById(R.id.store_info_holiday_list)).setAdapter(new HolidayHoursListAdapter(this, params.holiday_hours));

        // The single store's favourite orders, handed on by Home.
        String favoriteOrders = extras.getString("favoriteOrders", "");
        // Malformed JSON is only logged, and the favourites list stays hidden.
        if (favoriteOrders.length() > 0) {
            try {
                ((ListView) findViewById(R.id.store_info_fav_list)).setAdapter(new FavListAdapter(this, new JSONArray(favoriteOrders)));
                findViewById(R.id.store_info_fav_view).setVisibility(View.VISIBLE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        loading = findViewById(R.id.store_info_loading);
        order = findViewById(R.id.store_info_order);
        order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button stays disabled until the reply arrives, so repeated taps can't send
                // more menu requests; doWithData enables it again.
                order.setEnabled(false);
                loading.setVisibility(View.VISIBLE);
                new DatabaseHandling(StoreInfoActivity.this).execute(Parameters.getInstance().url
                        + "?tag=menu&restaurant_id=" + Parameters.getInstance().store_id);
            }
        });
    }

    @Override
    public void doWithData(JSONObject data) throws JSONException {
        order.setEnabled(true);
        loading.setVisibility(View.GONE);
        // A failed request also arrives here, as success 0 from DatabaseHandling, and takes the
        // alert branch.
        if (data.getInt("success") == 1) {
            Parameters.getInstance().menu = data.getJSONArray("menu");
            startActivity(new Intent(this, FoodCategoryActivity.class));
        } else {
            MyAlert.okAlert(this, "Menu", "Sorry, the menu could not be loaded, please try again later.");
        }
    }

    /** Price level as dollar signs: 2 gives "$$". */
    static String priceLevel(int price) {
        String level = "";
        // A price of zero or below gives an empty string.
        for (int i = 0; i < price; i++)
            level += "$";
        return level;
    }

    /**
     * One line per opening-hours entry: the days it flags, then its times (minutes after midnight),
     * e.g. "Mon Tue 11:30 - 23:00".
     */
    static String hours(JSONArray hours) {
        String text = "";
        try {
            // A JSONException, e.g. from an entry without operation_start, stops the loop and
            // returns the lines built so far.
            for (int i = 0; i < hours.length(); i++) {
                JSONObject entry = hours.getJSONObject(i);
                if (text.length() > 0)
                    text += "\n";
                for (String day : DAYS)
                    if (entry.optInt(day) == 1)
                        text += day.substring(0, 1).toUpperCase(Locale.US) + day.substring(1, 3) + " ";
                int start = entry.getInt("operation_start"), end = entry.getInt("operation_end");
                // Example: start 690 and end 1380 give 690/60=11, 690%60=30 and 23, 0, so "11:30 -
                // 23:00"; the hour is not zero-padded.
                text += String.format(Locale.US, "%d:%02d - %d:%02d", start / 60, start % 60, end / 60, end % 60);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return text;
    }
}

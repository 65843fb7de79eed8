/*
 * Shows a place that takes no orders. onCreate fills the name and address from the shared
 * Parameters, and the distance, price level and types from the intent extras. It then starts a
 * GoogleSearch for the extras' "place_id", with this activity as its callback. When the search
 * answers, doWithDetail hides the spinner and replaces the name and address with the details'
 * values, adding phone and website; with no result it shows an alert instead.
 */
package com.dalronex.android.lineskip;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dalronex.android.lineskip.util.GoogleSearch;
import com.dalronex.android.lineskip.util.MyAlert;
import com.dalronex.android.lineskip.util.Parameters;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A place that is not a partner store, so it takes no orders: its name and address (put in
 * Parameters by the caller, then from the place's details), phone and website from the details,
 * and the distance, price level and types from the extras.
 */
public class NonPartnerActivity extends AppCompatActivity implements GoogleSearch.GoogleSearchCallbacks {

    private ProgressBar loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_non_partner);

        // Missing extras fall back to Bundle defaults: no distance shows "(0.00 miles)" and no
        // price gives an empty level.
        Bundle extras = getIntent().getExtras();
        ((TextView) findViewById(R.id.non_partner_name)).setText(Parameters.getInstance().store_name);
        ((TextView) findViewById(R.id.non_partner_address)).setText(Parameters.getInstance().address);
        ((TextView) findViewById(R.id.non_partner_distance)).setText(String.format(Locale.US, "(%.2f miles)", extras.getFloat("distance")));
        ((TextView) findViewById(R.id.non_partner_price)).setText(StoreInfoActivity.priceLevel(extras.getInt("price")));
        ((TextView) findViewById(R.id.non_partner_types)).setText(extras.getString("types"));

        loading = findViewById(R.id.non_partner_loading);
        // The lookup runs asynchronously, so until it answers the screen shows only the values set
        // above.
        new GoogleSearch(this).execute(extras.getString("place_id"));
    }

    @Override
    public void doWithDetail(JSONObject result) throws JSONException {
        // The spinner is hidden first so it goes away on both the failure path and the success
        // path.
        loading.setVisibility(View.GONE);
        if (result == null) {
            MyAlert.okAlert(this, "Place Details", "Sorry, the details of this place could not be found.");
            return;
        }
        ((TextView) findViewById(R.id.non_partner_name)).setText(result.optString("name"));
        ((TextView) findViewById(R.id.non_partner_address)).setText(result.optString("formatted_address"));
        ((TextView) findViewById(R.id.non_partner_phone)).setText(result.optString("formatted_phone_number"));
        ((TextView) findViewById(R.id.non_partner_website)).setText(result.optString("website"));
    }
}

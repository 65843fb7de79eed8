/*
 * Collects an address in five fields and returns it to the caller as result code 2, both as
 * separate extras and as one line built by oneLine. When asked, it first fills the fields by
 * reverse geocoding the position stored in Parameters, and the user can still edit them before
 * saving. oneLine is package-visible so that LocationSelectActivity builds its result string the
 * same way.
 */
package com.dalronex.android.lineskip;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.dalronex.android.lineskip.util.MyAlert;
import com.dalronex.android.lineskip.util.Parameters;

import java.io.IOException;
import java.util.List;

/**
 * An address form: street, suite, city, state and zip. With extra "get_current" 1 it starts
 * filled with the device's current address (Parameters.mgps through the Geocoder). Save returns
 * result 2 with "location" (the one-line address) and the "street", "suite", "city", "state" and
 * "zip" extras; a street and a city are required.
 */
public class LocationDetailActivity extends AppCompatActivity {
    private EditText street, suite, city, state, zip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_detail);
        street = findViewById(R.id.location_street);
        suite = findViewById(R.id.location_suite);
        city = findViewById(R.id.location_city);
        state = findViewById(R.id.location_state);
        zip = findViewById(R.id.location_zip);
        ((Button) findViewById(R.id.location_save)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        // Any other value, including a missing extra (read as 0), leaves the form empty, which is
        // what LocationsFragment asks for.
        if (getIntent().getIntExtra("get_current", 0) == 1)
            fillCurrentAddress();
    }

    private void fillCurrentAddress() {
        try {
            // Asks for at most one match at the stored latitude and longitude.
            List<Address> addresses = new Geocoder(this).getFromLocation(Parameters.getInstance().mgps.getLatitude(), Parameters.getInstance().mgps.getLongitude(), 1);
            if (addresses == null || addresses.isEmpty()) {
                MyAlert.okAlert(this, "Address Error", "We cannot find your current address, please enter it.");
                return;
            }
            Address a = addresses.get(0);
            // The house number (sub-thoroughfare) goes before the street name when there is one,
            // e.g. "12" and "Main St" give "12 Main St"; without it only the street name is used.
            // The suite field is never filled here.
            street.setText(a.getSubThoroughfare() == null ? a.getThoroughfare() : a.getSubThoroughfare() + " " + a.getThoroughfare());
            city.setText(a.getLocality());
            state.setText(a.getAdminArea());
            zip.setText(a.getPostalCode());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void save() {
        // Values are trimmed, so a field holding only spaces counts as empty in the check below.
        String st = street.getText().toString().trim(), su = suite.getText().toString().trim(), ci = city.getText().toString().trim();
        String sa = state.getText().toString().trim(), zi = zip.getText().toString().trim();
        if (st.isEmpty() || ci.isEmpty()) {
            MyAlert.okAlert(this, "", "Please enter a street and a city.");
            return;
        }
        Intent result = new Intent();
        result.putExtra("location", oneLine(st, su, ci, sa, zi));
        result.putExtra("street", st);
        result.putExtra("suite", su);
        result.putExtra("city", ci);
        result.putExtra("state", sa);
        result.putExtra("zip", zi);
        // Code 2 is the value LocationsFragment.onActivityResult tests for; backing out without
        // saving returns no data.
        setResult(2, result);
        finish();
    }

    /** "street[ suite], city, state zip", the form CartActivity builds from the default address. */
    static String oneLine(String street, String suite, String city, String state, String zip) {
        // Only the suite and its leading space are left out when the suite is empty; e.g. "12 Main
        // St", "Apt 4", "Springfield", "IL", "62701" give "12 Main St Apt 4, Springfield, IL
        // 62701".
        return street + (suite.isEmpty() ? "" : " " + suite) + ", " + city + ", " + state + " " + zip;
    }
}

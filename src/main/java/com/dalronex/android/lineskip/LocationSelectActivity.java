/*
 * Fetches the user's account address and saved locations, shows them through
 * DefaultLocationListAdapter, and returns the one that is tapped. The reply is kept in two fields
 * so the click listener can map a list position back to its JSON object: position 0 reads
 * accountLocation, and position n reads locations[n-1].
 */
package com.dalronex.android.lineskip;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.dalronex.android.lineskip.model.DefaultLocationListAdapter;
import com.dalronex.android.lineskip.util.DatabaseHandling;
import com.dalronex.android.lineskip.util.Parameters;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the user's addresses from fetch_locations: row 0 is the account address, the saved
 * locations follow. A tap returns result 2 with "location", the one-line address.
 */
public class LocationSelectActivity extends AppCompatActivity implements DatabaseHandling.DataResponseCallbacks {
    private ListView list;
    private ProgressBar loading;
    private JSONArray locations;
    private JSONObject accountLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_select);
        list = findViewById(R.id.location_select_list);
        loading = findViewById(R.id.location_select_loading);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Positions are shifted by one because the account address takes the first
                    // row.
                    JSONObject location = position == 0 ? accountLocation : locations.getJSONObject(position - 1);
                    Intent result = new Intent();
                    // Each of address, suite, city, state and zip must be present; a missing key
                    // throws, is logged, and the screen stays open without a result.
                    result.putExtra("location", LocationDetailActivity.oneLine(location.getString("address"), location.getString("suite"), location.getString("city"), location.getString("state"), location.getString("zip")));
                    setResult(2, result);
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        loading.setVisibility(View.VISIBLE);
        new DatabaseHandling(this).execute(Parameters.getInstance().url + "?tag=fetch_locations&user_id=" + Parameters.getInstance().user_id);
    }

    @Override
    public void doWithData(JSONObject data) throws JSONException {
        loading.setVisibility(View.GONE);
        // Both the tag and success must match; otherwise the spinner is hidden and the list stays
        // empty.
        if (data.getString("tag").equals("fetch_locations") && data.getInt("success") == 1) {
            locations = data.getJSONArray("locations");
            accountLocation = data.getJSONObject("account_address");
            // default_location is passed on so the adapter can mark the default.
            list.setAdapter(new DefaultLocationListAdapter(this, locations, data.getInt("default_location")));
        }
    }
}

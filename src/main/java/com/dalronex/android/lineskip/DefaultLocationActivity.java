/*
 * Lets the user pick which address is their default. The list shows the account address in row 0,
 * followed by the saved locations passed in the launching intent. A tap sends the choice to the
 * server through DatabaseHandling. The reply is handled in doWithData, which rebuilds the adapter
 * around the default id the server returned and releases the lock that selectDefault set, so only
 * one change request is pending at a time. The confirm button only closes the screen, because each
 * choice is sent as soon as it is tapped.
 */
package com.dalronex.android.lineskip;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.dalronex.android.lineskip.model.DefaultLocationListAdapter;
import com.dalronex.android.lineskip.util.DatabaseHandling;
import com.dalronex.android.lineskip.util.Parameters;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefaultLocationActivity extends AppCompatActivity implements DatabaseHandling.DataResponseCallbacks {
    private ListView mContentView;
    private ProgressBar mProgressView;
    private int defaultLocation;
    private JSONArray locations;
    private JSONObject accountLocation;
    private BaseAdapter listAdapter;
    /**
     * Set by selectDefault and cleared in doWithData; while it is true, further taps on the list
     * are ignored.
     */
    private boolean lockDefault = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_default_location);
        mContentView = findViewById(R.id.default_location_list);
        mProgressView = findViewById(R.id.default_location_loading);
        Button btnConfirm = findViewById(R.id.default_location_confirm);

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DefaultLocationActivity.this.finish();
            }
        });
        mContentView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectDefault(position);
            }
        });

        // The extras carry the locations and the account address as JSON text and the current
        // default as an int id; if either string does not parse, the stack trace is printed and
        // the list is left without an adapter.
        Bundle extras = getIntent().getExtras();
        try {
            locations = new JSONArray(extras.getString("locations"));
            accountLocation = new JSONObject(extras.getString("account_address"));
            defaultLocation = extras.getInt("default_location");
            listAdapter = new DefaultLocationListAdapter(this, locations, defaultLocation);
            mContentView.setAdapter(listAdapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void selectDefault(int index) {
        if(lockDefault) return;
        lockDefault = true;
        // Row 0 is the account address; the saved locations follow it
        int locationId = 0;
        if(index != 0) {
            try {
                // Rows are offset by one from the array, so tapping row 3 reads locations[2] and
                // sends its user_address_id.
                JSONObject location = locations.getJSONObject(index - 1);
                locationId = location.getInt("user_address_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The lock set above stays on until a reply reaches doWithData.
        new DatabaseHandling(this).execute(Parameters.getInstance().url + "?tag=default_location&user_id=" + Parameters.getInstance().user_id + "&location_id=" + locationId);
    }
    @Override
    public void doWithData(JSONObject data) throws JSONException {
        int success = data.getInt("success");
        String tag = data.getString("tag");
        // The lock below is released for any tag and for a failed reply too, so the user can tap
        // again; only a successful default_location reply moves the highlighted default.
        if (tag.equals("default_location")) {
            if (success == 1) {
                defaultLocation = data.getInt("default");
                // The adapter receives the default id through its constructor, so a new one is
                // built with the id the server returned.
                listAdapter = new DefaultLocationListAdapter(this, locations, defaultLocation);
                mContentView.setAdapter(listAdapter);
            }
        }
        lockDefault = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}

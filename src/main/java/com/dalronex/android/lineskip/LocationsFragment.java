/*
 * Manages the user's saved addresses as one section of MainActivity. Every change follows the same
 * cycle: a DatabaseHandling request shows the spinner, doWithData hides it, and a successful add
 * or delete triggers a new fetch_locations, whose reply replaces the cached locations, account
 * address and default index and rebuilds the adapter. Deletion starts outside the click listener:
 * the fragment hands itself to LocationsListAdapter and exposes deleteLocationAt, while
 * deleteIndex allows only one delete in flight. The cached data also feeds the Set Default screen.
 */
package com.dalronex.android.lineskip;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.dalronex.android.lineskip.model.LocationsListAdapter;
import com.dalronex.android.lineskip.util.DatabaseHandling;
import com.dalronex.android.lineskip.util.Parameters;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the account's address and the saved addresses, with the default marked. Saved addresses
 * can be deleted, a new one is typed in LocationDetailActivity, and "Set Default" opens
 * DefaultLocationActivity. The list is fetched again on every resume.
 */
public class LocationsFragment extends Fragment implements DatabaseHandling.DataResponseCallbacks {

    /**
     * Key for the drawer position that MainActivity uses to pick this section's title.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Request code for the add form, matched again in onActivityResult.
     */
    static final int ADD_LOCATION_REQUEST = 1;
    /**
     * The last fetched saved addresses; null until the first successful fetch, which is what
     * showProgress checks.
     */
    private JSONArray locations;
    private JSONObject accountAddress;
    private int defaultLocation;
    private ListView mContentView;
    private ProgressBar mProgressView;
    private Button setDefault;
    /**
     * -1 means no delete is in flight; deleteLocationAt ignores taps until the reply resets it.
     */
    private int deleteIndex = -1;

    /**
     * The section number travels in the fragment arguments, so it survives recreation.
     */
    public static LocationsFragment newInstance(int sectionNumber) {
        LocationsFragment fragment = new LocationsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_locations, container, false);
        mProgressView = rootView.findViewById(R.id.locations_loading);
        mContentView = rootView.findViewById(R.id.locations_list);
        setDefault = rootView.findViewById(R.id.locations_set_default);
        // Only the final row reacts here; a tap on any row above it does nothing.
        mContentView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The last row is "Add New Location".
                if (position == parent.getCount() - 1) {
                    Intent nextActivity = new Intent(getActivity(), LocationDetailActivity.class);
                    // 0 asks LocationDetailActivity for an empty form rather than one filled from
                    // the current position.
                    nextActivity.putExtra("get_current", 0);
                    startActivityForResult(nextActivity, ADD_LOCATION_REQUEST);
                }
            }
        });
        setDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent nextActivity = new Intent(getActivity(), DefaultLocationActivity.class);
                // The list and the account address are passed as JSON text, since a JSONObject
                // cannot be an Intent extra; the default index goes as an int.
                nextActivity.putExtra("locations", locations.toString());
                nextActivity.putExtra("account_address", accountAddress.toString());
                nextActivity.putExtra("default_location", defaultLocation);
                startActivity(nextActivity);
            }
        });
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        // The cast requires the host to be MainActivity; the section number chooses the action bar
        // title.
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
        ((MainActivity) getActivity()).restoreActionBar();
        // Reloading here also picks up a default changed in DefaultLocationActivity when the user
        // comes back.
        loadLocations();
    }

    private void loadLocations() {
        showProgress(true);
        new DatabaseHandling(this).execute(Parameters.getInstance().url + "?tag=fetch_locations&user_id=" + Parameters.getInstance().user_id);
    }

    /**
     * Asks before deleting the saved address at index (0-based in locations).
     */
    public void deleteLocationAt(final int index) {
        // A second tap while a delete is pending is ignored and shows no dialog.
        if (deleteIndex != -1) return;
        try {
            // index counts within locations, so the account address is not included; an
            // out-of-range index throws and is logged, and no dialog appears.
            final JSONObject location = locations.getJSONObject(index);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("Do you want to delete " + location.getString("address_name") + "?").setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Recorded only once the user confirms; "No" leaves deleteIndex at -1.
                            deleteIndex = index;
                            showProgress(true);
                            try {
                                new DatabaseHandling(LocationsFragment.this).execute(Parameters.getInstance().url + "?tag=delete_location&user_id="
                                        + Parameters.getInstance().user_id + "&user_address_id=" + location.getInt("user_address_id"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            builder.create().show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * LocationDetailActivity returns result code 2 with the typed address; it is saved with the
     * one-line address as its name.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as backing out of the form, adds nothing.
        if (requestCode == ADD_LOCATION_REQUEST && resultCode == 2) {
            Bundle res = data.getExtras();
            showProgress(true);
            // Every value is URL-encoded so spaces, commas and other characters in the address
            // survive the query string.
            new DatabaseHandling(this).execute(Parameters.getInstance().url + "?tag=add_location&user_id=" + Parameters.getInstance().user_id
                    + "&address_name=" + Uri.encode(res.getString("location")) + "&address=" + Uri.encode(res.getString("street"))
                    + "&suite=" + Uri.encode(res.getString("suite")) + "&city=" + Uri.encode(res.getString("city"))
                    + "&state=" + Uri.encode(res.getString("state")) + "&zip=" + Uri.encode(res.getString("zip")));
        }
    }

    @Override
    public void doWithData(JSONObject data) throws JSONException {
        // Hidden first for every reply; a successful add or delete shows it again through
        // loadLocations.
        showProgress(false);
        int success = data.getInt("success");
        String tag = data.getString("tag");
        if (tag.equals("fetch_locations")) {
            if (success == 1) {
                locations = data.getJSONArray("locations");
                accountAddress = data.getJSONObject("account_address");
                defaultLocation = data.getInt("default_location");
                // A failed fetch keeps the previous adapter and the cached data.
                mContentView.setAdapter(new LocationsListAdapter(getActivity(), locations, defaultLocation, this));
            }
        } else {
            // Cleared whatever the outcome, so the user can try again after a failed delete.
            if (tag.equals("delete_location")) deleteIndex = -1;
            // After an add or a delete the list and the default (a deleted default falls back to
            // the account's address) are fetched again.
            if (success == 1) loadLocations();
        }
    }

    private void showProgress(boolean show) {
        // The spinner and the list take turns; they are never shown together.
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mContentView.setVisibility(show ? View.GONE : View.VISIBLE);
        // Set-default passes the current list, so it waits for a successful fetch.
        setDefault.setEnabled(!show && locations != null);
    }
}

/*
 * Hosts the app's sections behind a navigation drawer and does the setup at launch. onCreate
 * builds the drawer rows, reads the last known device position into Parameters.mgps, loads the
 * settings and, on first creation only, sends the store search; doWithData stores the results and
 * then shows Home. selectItem swaps a section fragment into the container, and each section
 * reports its number back through onSectionAttached and restoreActionBar so the title follows the
 * drawer. Login state is read from Parameters.user_id on every resume, and the drawer is rebuilt
 * when it has changed.
 */
package com.dalronex.android.lineskip;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.dalronex.android.lineskip.model.NavigationDrawerAdapter;
import com.dalronex.android.lineskip.model.NavigationDrawerItem;
import com.dalronex.android.lineskip.util.DatabaseHandling;
import com.dalronex.android.lineskip.util.Parameters;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The start: a navigation drawer over the sections Home, Favorites, Payments and Locations. Before
 * the first section shows, it reads the settings and the device position and loads the
 * corporation's partner stores into Parameters.places. While logged out, a greyed section opens
 * LoginActivity instead.
 */
public class MainActivity extends AppCompatActivity implements DatabaseHandling.DataResponseCallbacks {

    /**
     * Request code for LoginActivity; the login outcome is picked up in onResume by comparing
     * user_id.
     */
    private static final int LOGIN_REQUEST = 1;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private ArrayList<NavigationDrawerItem> mItems = new ArrayList<>();
    private NavigationDrawerAdapter mAdapter;
    private ProgressBar loading;
    private CharSequence mTitle;
    /**
     * Drawer position of the section on screen; 1 is Home.
     */
    private int mSection = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerList = findViewById(R.id.navigation_drawer);
        loading = findViewById(R.id.main_loading);
        mTitle = getTitle();

        // Row 0 is a header with no name or icon, so drawer positions 1 to 4 match the section
        // numbers that onSectionAttached uses to index mItems.
        mItems.add(new NavigationDrawerItem("", 0, 0, 1));
        mItems.add(new NavigationDrawerItem("Home", R.drawable.drawer_home, R.drawable.drawer_home, 0));
        mItems.add(new NavigationDrawerItem("Favorites", R.drawable.drawer_favorites, R.drawable.drawer_favorites_disabled, 0));
        mItems.add(new NavigationDrawerItem("Payments", R.drawable.drawer_payments, R.drawable.drawer_payments_disabled, 0));
        mItems.add(new NavigationDrawerItem("Locations", R.drawable.drawer_locations, R.drawable.drawer_locations_disabled, 0));
        mDrawerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        buildDrawer();
        // The toggle ties the action bar's home button to opening and closing the drawer.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Parameters params = Parameters.getInstance();
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // Only enabled providers are asked, and the first one with a cached fix is used; no
            // new fix is requested.
            for (String provider : manager.getProviders(true)) {
                Location last = manager.getLastKnownLocation(provider);
                if (last != null) {
                    params.mgps = last;
                    break;
                }
            }
        } else {
            // The permission is requested but not waited for, so the search below uses whatever
            // mgps Parameters already holds.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        }
        // Settings are loaded before the search because its URL and corporation_id come from
        // Parameters.
        params.loadSettings(this);

        // On recreation the fragment manager restores the section on screen, so the search and the
        // switch to Home are not repeated.
        if (savedInstanceState == null) {
            loading.setVisibility(View.VISIBLE);
            new DatabaseHandling(this).execute(params.url + "?tag=corporate_search_restaurant&query=all&lat="
                    + params.mgps.getLatitude() + "&lng=" + params.mgps.getLongitude()
                    + "&rescorporation_id=" + params.corporation_id);
        }
    }

    /**
     * The corporation's stores: places keeps the partner stores (those with a restaurant_id). With
     * one store, that store is the chosen one.
     */
    @Override
    public void doWithData(JSONObject data) throws JSONException {
        loading.setVisibility(View.GONE);
        if (data.getString("tag").equals("corporate_search_restaurant") && data.getInt("success") == 1) {
            JSONArray found = data.getJSONArray("places");
            JSONArray places = new JSONArray();
            for (int i = 0; i < found.length(); i++) {
                // Stores whose restaurant_id is an empty string are dropped; e.g. three results
                // with one id among them give places of length one.
                if (found.getJSONObject(i).getString("restaurant_id").length() > 0)
                    places.put(found.getJSONObject(i));
            }
            Parameters.getInstance().places = places;
            // With exactly one partner store it is chosen automatically; with more, store_id keeps
            // its previous value.
            if (places.length() == 1)
                Parameters.getInstance().store_id = places.getJSONObject(0).getInt("restaurant_id");
        }
        // Runs even when the search failed, so Home appears once any reply arrives.
        selectItem(1);
    }

    private void buildDrawer() {
        mAdapter = new NavigationDrawerAdapter(this, R.layout.list_item_navigation_drawer, mItems);
        // Rows are enabled only while a user id is set; this flag also gates selectItem.
        mAdapter.enabled = Parameters.getInstance().user_id != 0;
        mDrawerList.setAdapter(mAdapter);
        mDrawerList.setItemChecked(mSection, true);
    }

    private void selectItem(int position) {
        mDrawerLayout.closeDrawer(mDrawerList);
        // While logged out only Home opens; any other tap, including the header row, keeps the
        // current row checked and opens login.
        if (!mAdapter.enabled && position != 1) {
            mDrawerList.setItemChecked(mSection, true);
            startActivityForResult(new Intent(this, LoginActivity.class), LOGIN_REQUEST);
            return;
        }
        Fragment fragment;
        // While logged in, position 0 falls through to HomeFragment.
        if (position == 2)
            fragment = FavoriteFragment.newInstance(position);
        else if (position == 3)
            fragment = PaymentsFragment.newInstance(position);
        else if (position == 4)
            fragment = LocationsFragment.newInstance(position);
        else
            fragment = HomeFragment.newInstance(position);
        mSection = position;
        mDrawerList.setItemChecked(position, true);
        // replace removes the previous section fragment from the container.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    public void onSectionAttached(int sectionNumber) {
        mTitle = mItems.get(sectionNumber).ItemName;
    }

    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt only when the login state differs from the one the drawer was built with, e.g.
        // after LoginActivity sets user_id.
        if (mAdapter.enabled != (Parameters.getInstance().user_id != 0))
            buildDrawer();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer indicator with the drawer's restored open or closed state.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle handles the home button first; other items fall through to the default
        // handling.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }
}

/*
 * Shows the places passed in the launching intent on two swipeable tabs, a Google map and a list,
 * and turns a tap on one into a store selection. onCreate parses the "places" extra, moves partner
 * places (non-empty restaurant_id) ahead of the rest, and keeps them with the search terms in
 * fields that both fragments read. On a tap, either fragment copies the place's settings into the
 * Parameters singleton and opens StoreInfoActivity for a partner or NonPartnerActivity otherwise.
 * It then sends the search terms and the chosen name and address to the server as search history.
 * The pager and the action-bar tabs keep each other's selection in step.
 */
package com.dalronex.android.lineskip;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dalronex.android.lineskip.model.GoogleInfoWindowAdapter;
import com.dalronex.android.lineskip.model.MapPoint;
import com.dalronex.android.lineskip.model.StoreSelectListAdapter;
import com.dalronex.android.lineskip.util.DatabaseHandling;
import com.dalronex.android.lineskip.util.Parameters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own tab listener, so a tapped action-bar tab moves the pager; the nested fragments
 * read places and searchTerms straight from this activity after they are re-created.
 */
public class StoreSelectActivity extends AppCompatActivity implements ActionBar.TabListener {

    /**
     * Supplies the two pages; its page count also decides how many tabs onCreate adds.
     */
    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;
    /**
     * The intent's places, sorted with partners first; the same instance goes to both fragments,
     * so a list row's position is its index here.
     */
    private JSONArray places;
    /**
     * Search text from the intent, sent with the chosen place by submitSearch in either fragment.
     */
    private String searchTerms;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_select);

        final ActionBar actionBar = getSupportActionBar();
        // Tab navigation mode must be set for the tabs added below to show.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        mViewPager = findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // Swiping selects the matching tab, which calls onTabSelected and sets the pager to the
        // page it already shows.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                actionBar.setSelectedNavigationItem(position);
            }
        });

        // Tabs are added in page order, so tab position i matches page i, which both listeners
        // rely on.
        for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
            actionBar.addTab(
                    actionBar.newTab()
                            .setText(mSectionsPagerAdapter.getPageTitle(i))
                            .setTabListener(this));
        }


        // The "places" extra is a JSON array string. If parsing throws, places stays null; if
        // sorting throws, places keeps the unsorted array. In both cases searchTerms stays unset,
        // and the exception is only printed.
        Bundle extras = getIntent().getExtras();
        try {
            places = new JSONArray(extras.getString("places"));
            places = sortJsonArray(places);
            searchTerms = extras.getString("searchTerms");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * sort json array so that partnered retailers appears on top
     * @param jsonArr json Array type
     * @return sorted json Array
     * @throws JSONException
     */
    public static JSONArray sortJsonArray(JSONArray jsonArr) throws JSONException {
        // Copies the objects into a list, because JSONArray has no sort of its own.
        List<JSONObject> jsons = new ArrayList<JSONObject>();
        for (int i = 0; i < jsonArr.length(); i++) {
            jsons.add(jsonArr.getJSONObject(i));
        }

        // Collections.sort is stable, so partners keep their incoming order among themselves and
        // so do non-partners; e.g. [grey A, green B, grey C, green D] becomes [B, D, A, C].
        Collections.sort(jsons, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject arg0, JSONObject arg1) {
                try {
                    // Two partners compare equal, so their relative order is kept.
                    if(arg0.getString("restaurant_id").length() > 0 && arg1.getString("restaurant_id").length() > 0) {
                        return 0;
                    }
                    else {
                        // A non-partner sorts after a partner; the mirror case below returns -1.
                        if(arg0.getString("restaurant_id").length() == 0 && arg1.getString("restaurant_id").length() > 0) {
                            return 1;
                        }
                        else if(arg0.getString("restaurant_id").length() > 0 && arg1.getString("restaurant_id").length() == 0) {
                            return -1;
                        }
                        else {
                            return 0;
                        }
                    }
                } catch (JSONException e) {
                    // A place without restaurant_id throws here and then compares equal to
                    // whatever it is compared with.
                    e.printStackTrace();
                    return 0;
                }
            }
        });


        // Builds a new array from the sorted list; the array passed in keeps its own order.
        return new JSONArray(jsons);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_store_select, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the cart item is handled here; every other item goes to the superclass.
        if (id == R.id.action_cart) {
            startActivity(new Intent(this, CartActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // Tab position equals page index because onCreate added the tabs in page order.
        mViewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

    }

    /**
     * Builds the map page for index 0 and the list page for any other index, both from the
     * activity's places and searchTerms as they are when a page is built.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.

            switch (position) {
                // FragmentPagerAdapter calls getItem only when the fragment manager holds no
                // fragment for that page, so fragments restored after re-creation skip newInstance
                // and arrive with null fields.
                case 0:
                    return MapFragment.newInstance(places,searchTerms);
                default:
                    return StoreListFragment.newInstance(places,searchTerms);
            }
        }

        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are upper-cased using the device's default locale.
            Locale l = Locale.getDefault();
            switch (position) {
                case 0:
                    return getString(R.string.store_select_tab1).toUpperCase(l);
                case 1:
                    return getString(R.string.store_select_tab2).toUpperCase(l);
            }

            // Reached only for positions other than 0 and 1, which getCount never yields.
            return null;
        }
    }


    /**
     * Map page: one marker per place, with each marker's details kept in dataPairs; a tap on a
     * marker's info window selects that place.
     */
    public static class MapFragment extends Fragment implements OnMapReadyCallback, DatabaseHandling.DataResponseCallbacks {

        /**
         * Set in onMapReady; placeMarks needs it, so placeMarks must not run before the map is
         * ready.
         */
        private GoogleMap mMap;
        private JSONArray places;
        private String searchTerms;
        /**
         * Maps each marker to the data the info window adapter shows and the click handler copies;
         * onMapReady creates it empty before any marker is placed.
         */
        HashMap <Marker, MapPoint> dataPairs;

        /**
         * places and searchTerms are stored as plain fields and shared with the activity, not put
         * in an arguments Bundle; a re-created fragment takes them in onActivityCreated.
         */
        public static MapFragment newInstance(JSONArray places, String searchTerms) {
            MapFragment fragment = new MapFragment();
            fragment.places = places;
            fragment.searchTerms = searchTerms;
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // The layout holds the child map fragment with id map that onActivityCreated looks up.
            return inflater.inflate(R.layout.fragment_store_select_map, container, false);
        }

        /**
         * Empty body, so the server's reply to submitSearch is not acted on here.
         */
        @Override
        public void doWithData(JSONObject json) throws JSONException {

        }



        /**
         * Manipulates the map once available.
         * This callback is triggered when the map is ready to be used.
         */
        @Override
        public void onMapReady(GoogleMap googleMap) {
            mMap = googleMap;

            // setMyLocationEnabled needs location permission, so the location layer is turned on
            // only when it is already granted; the button setting below is applied either way.
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mMap.setMyLocationEnabled(true);
            }

            mMap.getUiSettings().setMyLocationButtonEnabled(true);

            // Must exist before placeMarks, which puts each marker's data into it; the adapter
            // below is then given this same map.
            dataPairs = new HashMap<>();

            try {
                // A JSONException stops marker placement at the failing place; markers added
                // before it stay on the map, and the adapter and click listener below are still
                // installed.
                placeMarks();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            mMap.setInfoWindowAdapter(new GoogleInfoWindowAdapter(getActivity(), dataPairs));

            try {
                for(int i = 0; i < places.length(); i++) {
                    JSONObject place = places.getJSONObject(i);
                    double lat = place.getDouble("lat");
                    double lng = place.getDouble("lng");
                    Iterator<Map.Entry<Marker, MapPoint>> it = dataPairs.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<Marker, MapPoint> pair = it.next();

                        Marker nikJayMarker = pair.getKey();

                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat,lng),11));
                        nikJayMarker.showInfoWindow();

                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


            mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    MapPoint data = dataPairs.get(marker);
                    // A marker placeMarks added before it threw has no data.
                    if (data == null)
                        return;

                    // Partner path: clears the delivery address, minimum amount and delivery fee
                    // left from any earlier selection, then copies every MapPoint setting into
                    // Parameters.
                    if (data.isPartner){
                        Parameters.getInstance().delivery_address = "";
                        Parameters.getInstance().min_amount = 0;
                        Parameters.getInstance().delivery_fee = 0;
                        Parameters.getInstance().corporation_id = data.corporation_id;
                        Parameters.getInstance().store_id = data.store_id;
                        Parameters.getInstance().earn_type = data.earn_type;
                        Parameters.getInstance().earn_ratio = data.earn_ratio;
                        Parameters.getInstance().redeem_type = data.redeem_type;
                        Parameters.getInstance().redeem_limit = data.redeem_limit;
                        Parameters.getInstance().redeem_amount = data.redeem_amount;
                        Parameters.getInstance().min_expense = data.min_expense;
                        Parameters.getInstance().coord = data.coord;
                        // The address comes from the marker's snippet; the name is the bare one,
                        // as on the list path (the marker's title adds the distance).
                        Parameters.getInstance().address = marker.getSnippet();
                        Parameters.getInstance().store_name = data.name;

                        Parameters.getInstance().delivery = data.delivery;
                        Parameters.getInstance().postmates = data.postmates;
                        Parameters.getInstance().pm_customer_id = data.pm_customer_id;
                        Parameters.getInstance().pm_api_key = data.pm_api_key;
                        Parameters.getInstance().pickup = data.pickup;
                        Parameters.getInstance().curbside = data.curbside;
                        Parameters.getInstance().curbside_instructions = data.curbside_instructions;
                        Parameters.getInstance().dinein = data.dinein;
                        Parameters.getInstance().future_toggle = data.future_toggle;
                        Parameters.getInstance().future_days = data.future_days;
                        Parameters.getInstance().hours = data.hours;
                        Parameters.getInstance().holiday_hours = data.holiday_hours;
                        Parameters.getInstance().taxes = data.taxes;
                        Parameters.getInstance().conv_fee_type = data.conv_fee_type;
                        Parameters.getInstance().conv_fee_amount = data.conv_fee_amount;
                        Parameters.getInstance().accept_tips = data.accept_tips;
                        Parameters.getInstance().account_level = data.account_level;
                        Parameters.getInstance().lead_time_delivery = data.lead_time_delivery;
                        Parameters.getInstance().lead_time_pickup = data.lead_time_pickup;

                        // Distance, phone, website, price, types and image go to the next screen
                        // as extras, not through Parameters.
                        Intent mIntent = new Intent(getActivity(), StoreInfoActivity.class);
                        mIntent.putExtra("distance", data.distance);
                        mIntent.putExtra("phone", data.phone);
                        mIntent.putExtra("website", data.website);
                        mIntent.putExtra("price", data.price);
                        mIntent.putExtra("types", data.types);
                        mIntent.putExtra("image", data.image);
                        startActivity(mIntent);

                    } else {
                        // A zero store id marks the selection as a non-partner place. The
                        // app's corporation id stays: Home, Favorites and search go on using it.
                        Parameters.getInstance().store_id = 0;
                        Parameters.getInstance().address = marker.getSnippet();
                        Parameters.getInstance().store_name = data.name;
                        Parameters.getInstance().coord = data.coord;

                        // The non-partner screen gets the Google place id, so it can show the
                        // place without a store id.
                        Intent mIntent = new Intent(getActivity(), NonPartnerActivity.class);
                        mIntent.putExtra("distance", data.distance);
                        mIntent.putExtra("price", data.price);
                        mIntent.putExtra("types", data.types);
                        mIntent.putExtra("place_id", data.place_id);
                        startActivity(mIntent);

                    }

                    // Runs after both branches because submitSearch reads the just-set store_name
                    // and address back from Parameters.
                    submitSearch();
                }
            });

        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            // Both the data check and getMapAsync wait for the activity, because a restored
            // fragment reads its data from the activity's fields.
            super.onActivityCreated(savedInstanceState);
            // A fragment the FragmentManager re-created (e.g. on rotation) takes the activity's data.
            if (places == null) {
                places = ((StoreSelectActivity) getActivity()).places;
                searchTerms = ((StoreSelectActivity) getActivity()).searchTerms;
            }

            // The map is a child fragment of this one, so it is found through the child fragment
            // manager; getMapAsync later calls onMapReady on this fragment.
            SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                    .findFragmentById(R.id.map);

            mapFragment.getMapAsync(this);



        }

        /**
         * set markers in google map according to data in JsonArray
         * @throws JSONException
         */
        public void placeMarks() throws JSONException {
            // Removes markers from any earlier call before adding one marker per place.
            mMap.clear();

            for(int i = 0; i < places.length(); i++) {
                JSONObject place = places.getJSONObject(i);
                String name = place.getString("name");
                String address = place.getString("address");
                double lat = place.getDouble("lat");
                double lng = place.getDouble("lng");

                // The provider strings only label the two Location objects; distanceTo uses just
                // their coordinates.
                Location location = new Location("google");
                location.setLatitude(lat);
                location.setLongitude(lng);

                // The user's position comes from Parameters.mgps, read again for each place.
                Location currentLocation = new Location("android");
                currentLocation.setLatitude(Parameters.getInstance().mgps.getLatitude());
                currentLocation.setLongitude(Parameters.getInstance().mgps.getLongitude());

                // distanceTo returns meters; dividing by 1609.344 gives miles, e.g. 3218.688 m
                // gives 2.0 and the title reads "Name (2.00 miles)".
                float distance = currentLocation.distanceTo(location) / 1609.344f;

                JSONArray arrayTypes = place.getJSONArray("types");
                String types = "";

                // Joins the types with " ," between items, e.g. [cafe, bakery] becomes "cafe
                // ,bakery"; an empty array gives an empty string.
                for (int j = 0; j < arrayTypes.length(); j++) {
                    if (j > 0)
                        types += " ,";

                    types += arrayTypes.getString(j);
                }

                // Locale.US keeps a dot as the decimal mark in the title whatever the device
                // locale.
                MarkerOptions markerOptions = new MarkerOptions()
                        .position(new LatLng(lat, lng))
                        .title(name + " (" + String.format(Locale.US,"%.2f", distance) + " miles)")
                        .snippet(address);


                // A non-empty restaurant_id marks a partner, drawn with the green icon; other
                // places get the grey one.
                if (place.getString("restaurant_id").length() > 0) {
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.google_map_green_th));
                } else {
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.google_map_grey_th));
                }

                Marker nikJayMarker = mMap.addMarker(markerOptions);

                // Partner data needs many more keys; a missing key throws and ends placement at
                // this place, after its marker is already on the map.
                if (place.getString("restaurant_id").length() > 0) {
                    // Each partner place resets the order type and time in Parameters, even before
                    // any selection is made.
                    Parameters.getInstance().setOrderTypeNone();
                    Parameters.getInstance().setOrderTimeNone();
                    MapPoint point = new MapPoint();
                    point.name = name;
                    point.store_id = place.getInt("restaurant_id");
                    point.corporation_id = place.getInt("rescorporation_id");
                    point.price = place.getInt("price");
                    point.rating = place.getString("rating");
                    point.types = types;
                    point.distance = distance;
                    point.earn_type = place.getInt("earn_type");
                    point.earn_ratio = place.getInt("earn_ratio");
                    point.redeem_type = place.getInt("redeem_type");
                    point.redeem_limit = place.getInt("redeem_limit");
                    point.redeem_amount = place.getInt("redeem_amount");
                    // min_expense and conv_fee_amount arrive as strings and are parsed to float.
                    point.min_expense = Float.parseFloat(place.getString("min_expense"));
                    point.coord = location;
                    point.phone = place.getString("phone");
                    point.website = place.getString("website");
                    point.hours = place.getJSONArray("hours");
                    point.holiday_hours = place.getJSONArray("holiday_hours");
                    point.delivery = place.getInt("delivery");
                    point.postmates = place.getInt("postmates");
                    point.pm_customer_id = place.getString("postmates_cust_id");
                    point.pm_api_key = place.getString("postmates_api_key");
                    point.pickup = place.getInt("pickup");
                    point.curbside = place.getInt("curbside");
                    point.curbside_instructions = place.getString("curbside_instructions");
                    point.dinein = place.getInt("contactless_order_toggle");
                    point.place_id = place.getString("place_id");
                    point.isPartner = true;
                    point.image = place.getString("image");
                    point.future_toggle = place.getInt("future_toggle");
                    point.future_days = place.getInt("future_days");
                    point.taxes = place.getJSONArray("taxes");
                    point.conv_fee_type = place.getInt("conv_fee_type");
                    point.conv_fee_amount = Float.parseFloat(place.getString("conv_fee_amount"));
                    point.accept_tips = place.getInt("accept_online_tips");
                    point.account_level = place.getInt("account_level");

                    // Only lead_time_delivery is checked; when it is present, lead_time_pickup is
                    // read too and must also exist.
                    if (place.has("lead_time_delivery")) {
                        point.lead_time_delivery = place.getInt("lead_time_delivery");
                        point.lead_time_pickup = place.getInt("lead_time_pickup");
                    } else {
                        point.lead_time_delivery = 0;
                        point.lead_time_pickup = 0;
                    }


                    dataPairs.put(nikJayMarker, point);
                } else {
                    // A non-partner keeps only what its path needs: name, price, place id,
                    // location, distance and types.
                    MapPoint point = new MapPoint();
                    point.name = name;
                    point.price = place.getInt("price");
                    point.place_id = place.getString("place_id");
                    point.coord = location;
                    point.distance = distance;
                    point.types = types;
                    point.isPartner = false;
                    dataPairs.put(nikJayMarker, point);
                }


                // The first place, which the sort makes a partner whenever any partner exists,
                // centres the camera, zooms to level 11 and opens its info window.
                if (i == 0){
                    CameraUpdate zoom = CameraUpdateFactory.newLatLng(new LatLng(lat,lng));
                    mMap.moveCamera(zoom);
                    zoom = CameraUpdateFactory.zoomTo(11);
                    mMap.animateCamera(zoom);
                    nikJayMarker.showInfoWindow();
                }

            }
        }


        /**
         * store search info to database
         */
        public void submitSearch() {
            // Only the search terms, name and address are percent-encoded by Uri.encode; the
            // coordinates go in as plain decimal text.
            String target_url = Parameters.getInstance().url +
                    "?tag=add_search_history" +
                    "&search_terms=" + Uri.encode(searchTerms) +
                    "&search_select_name=" + Uri.encode(Parameters.getInstance().store_name) +
                    "&search_select_address=" + Uri.encode(Parameters.getInstance().address) +
                    "&latitude=" + Parameters.getInstance().mgps.getLatitude() +
                    "&longitude=" + Parameters.getInstance().mgps.getLongitude();

            // The fragment is passed as the callbacks, and its doWithData has an empty body.
            new DatabaseHandling(this).execute(target_url);

        }


    }

    /**
     * List page: StoreSelectListAdapter builds the rows from places, and a tapped row is read
     * again from its JSON object rather than from prebuilt objects.
     */
    public static class StoreListFragment extends ListFragment implements AdapterView.OnItemClickListener, DatabaseHandling.DataResponseCallbacks {

        private JSONArray places;
        private String searchTerms;
        private StoreSelectListAdapter adapter;

        public static StoreListFragment newInstance(JSONArray places, String searchTerms) {
            StoreListFragment fragment = new StoreListFragment();
            fragment.places = places;
            fragment.searchTerms = searchTerms;
            return fragment;
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_store_select_list, container, false);
        }

        @Override
        public void doWithData(JSONObject json) throws JSONException {

        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // As on the map page, a re-created fragment has null fields and takes places and
            // searchTerms from the activity.
            if (places == null) {
                places = ((StoreSelectActivity) getActivity()).places;
                searchTerms = ((StoreSelectActivity) getActivity()).searchTerms;
            }
            // The adapter gets the same places array, so a row's position is its index in places,
            // which onItemClick relies on.
            adapter = new StoreSelectListAdapter(getActivity(), places);
            setListAdapter(adapter);

            getListView().setOnItemClickListener(this);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            Location location, currentLocation;
            String name, address;

            double lat;
            double lng;

            JSONObject place;
            try {
                // Every value below is read from the JSON at tap time, so a missing key surfaces
                // only when its row is tapped.
                place = places.getJSONObject(position);

                name = place.getString("name");
                address = place.getString("address");

                JSONArray arrayTypes = place.getJSONArray("types");
                String types = "";

                // Same join as on the map, e.g. [cafe, bakery] gives "cafe ,bakery".
                for (int i = 0; i < arrayTypes.length(); i++) {
                    String type = arrayTypes.getString(i);

                    if (i > 0)
                        types += " ,";

                    types += type;
                }

                lat = place.getDouble("lat");
                lng = place.getDouble("lng");

                location = new Location("google");
                location.setLatitude(lat);
                location.setLongitude(lng);

                currentLocation = new Location("android");
                currentLocation.setLatitude(Parameters.getInstance().mgps.getLatitude());
                currentLocation.setLongitude(Parameters.getInstance().mgps.getLongitude());

                // Meters to miles, as on the map: 1609.344 m gives 1.0.
                float distance = currentLocation.distanceTo(location) / 1609.344f;

                // Partner check as on the map: a non-empty restaurant_id.
                if (place.getString("restaurant_id").length() > 0) {
                    Parameters.getInstance().setOrderTypeNone();
                    Parameters.getInstance().setOrderTimeNone();
                    Parameters.getInstance().corporation_id = place.getInt("rescorporation_id");
                    Parameters.getInstance().store_id = place.getInt("restaurant_id");
                    Parameters.getInstance().earn_type = place.getInt("earn_type");
                    Parameters.getInstance().earn_ratio = place.getInt("earn_ratio");
                    Parameters.getInstance().redeem_type = place.getInt("redeem_type");
                    Parameters.getInstance().redeem_limit = place.getInt("redeem_limit");
                    Parameters.getInstance().redeem_amount = place.getInt("redeem_amount");
                    Parameters.getInstance().min_expense = Float.parseFloat(place.getString("min_expense"));
                    Parameters.getInstance().coord = location;
                    Parameters.getInstance().address = address;
                    Parameters.getInstance().store_name = name;
                    Parameters.getInstance().delivery = place.getInt("delivery");
                    Parameters.getInstance().postmates = place.getInt("postmates");
                    Parameters.getInstance().pm_customer_id = place.getString("postmates_cust_id");
                    Parameters.getInstance().pm_api_key = place.getString("postmates_api_key");
                    Parameters.getInstance().pickup = place.getInt("pickup");
                    Parameters.getInstance().curbside = place.getInt("curbside");
                    Parameters.getInstance().curbside_instructions = place.getString("curbside_instructions");
                    Parameters.getInstance().dinein = place.getInt("contactless_order_toggle");
                    Parameters.getInstance().future_toggle = place.getInt("future_toggle");
                    Parameters.getInstance().future_days = place.getInt("future_days");
                    Parameters.getInstance().hours = place.getJSONArray("hours");
                    Parameters.getInstance().holiday_hours = place.getJSONArray("holiday_hours");
                    Parameters.getInstance().taxes = place.getJSONArray("taxes");
                    Parameters.getInstance().conv_fee_type = place.getInt("conv_fee_type");
                    Parameters.getInstance().conv_fee_amount = Float.parseFloat(place.getString("conv_fee_amount"));
                    Parameters.getInstance().accept_tips = place.getInt("accept_online_tips");
                    Parameters.getInstance().account_level = place.getInt("account_level");
                    // When lead_time_delivery is absent, both lead times become 0, as on the map.
                    if (place.has("lead_time_delivery")) {
                        Parameters.getInstance().lead_time_delivery = place.getInt("lead_time_delivery");
                        Parameters.getInstance().lead_time_pickup = place.getInt("lead_time_pickup");
                    } else {
                        Parameters.getInstance().lead_time_delivery = 0;
                        Parameters.getInstance().lead_time_pickup = 0;
                    }


                    // The same extras as the map's partner path, read here straight from the JSON.
                    Intent mIntent = new Intent(getActivity(), StoreInfoActivity.class);
                    mIntent.putExtra("distance", distance);
                    mIntent.putExtra("phone", place.getString("phone"));
                    mIntent.putExtra("website", place.getString("website"));
                    mIntent.putExtra("price", place.getInt("price"));
                    mIntent.putExtra("types", types);
                    mIntent.putExtra("image", place.getString("image"));

                    startActivity(mIntent);

                } else {
                    // A zero store id marks a non-partner place. Only name, address and
                    // coordinates are set for it; the app's corporation id stays.
                    Parameters.getInstance().store_id = 0;
                    Parameters.getInstance().store_name = name;
                    Parameters.getInstance().address = address;
                    Parameters.getInstance().coord = location;

                    Intent mIntent = new Intent(getActivity(), NonPartnerActivity.class);
                    mIntent.putExtra("distance", distance);
                    mIntent.putExtra("price", place.getInt("price"));
                    mIntent.putExtra("types", types);
                    mIntent.putExtra("place_id", place.getString("place_id"));

                    startActivity(mIntent);
                }

                // Inside the try, so it runs only when every key above was read. A JSONException
                // leaves Parameters with the fields set before it, and then no activity starts and
                // no search is logged.
                submitSearch();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }


        /**
         * store search info to database.
         */
        public void submitSearch() {
            // Same request as the map page's submitSearch, built from this fragment's searchTerms
            // and the Parameters values just set.
            String target_url = Parameters.getInstance().url +
                    "?tag=add_search_history" +
                    "&search_terms=" + Uri.encode(searchTerms) +
                    "&search_select_name=" + Uri.encode(Parameters.getInstance().store_name) +
                    "&search_select_address=" + Uri.encode(Parameters.getInstance().address) +
                    "&latitude=" + Parameters.getInstance().mgps.getLatitude() +
                    "&longitude=" + Parameters.getInstance().mgps.getLongitude();

            new DatabaseHandling(this).execute(target_url);

        }
    }
}

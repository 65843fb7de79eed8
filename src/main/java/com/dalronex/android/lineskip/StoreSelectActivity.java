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

public class StoreSelectActivity extends AppCompatActivity implements ActionBar.TabListener {

    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;
    private JSONArray places;
    private String searchTerms;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_select);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // Keeps the selected tab in step when the user swipes between pages. onTabSelected does
        // the reverse.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                actionBar.setSelectedNavigationItem(position);
            }
        });

        // One tab per pager page. The count and titles come from SectionsPagerAdapter, so adding a
        // page there adds a tab here.
        for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
            actionBar.addTab(
                    actionBar.newTab()
                            .setText(mSectionsPagerAdapter.getPageTitle(i))
                            .setTabListener(this));
        }


        // places and searchTerms are handed to both fragments when the pager creates them. If the
        // "places" extra fails to parse, places stays null.
        Bundle extras = getIntent().getExtras();
        try {
            // "places" must hold a JSON array string, and the array is reordered so partners come
            // first.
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
        List<JSONObject> jsons = new ArrayList<JSONObject>();
        for (int i = 0; i < jsonArr.length(); i++) {
            jsons.add(jsonArr.getJSONObject(i));
        }

        // Collections.sort is stable, so this comparator only moves entries with a non-empty
        // restaurant_id ahead of those without. Within each group the original order is kept. For
        // example, ids ["", "12", "", "7"] for A, B, C, D sort to B, D, A, C. A missing
        // restaurant_id makes compare return 0, so that pair is left as it is.
        Collections.sort(jsons, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject arg0, JSONObject arg1) {
                try {
                    if(arg0.getString("restaurant_id").length() > 0 && arg1.getString("restaurant_id").length() > 0) {
                        return 0;
                    }
                    else {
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
                    e.printStackTrace();
                    return 0;
                }
            }
        });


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

        // The cart button opens CartActivity. Every other item goes to the superclass.
        if (id == R.id.action_cart) {
            Intent mIntent = new Intent(this, CartActivity.class);
            startActivity(mIntent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        mViewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Page 0 is the map. Every other position gets the store list.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.

            switch (position) {
                case 0:
                    return MapFragment.newInstance(places,searchTerms);
                default:
                    return StoreListFragment.newInstance(places,searchTerms);
            }
        }

        /**
         * Must match the cases in getItem and getPageTitle. getPageTitle returns null for any
         * position past 1.
         */
        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Locale l = Locale.getDefault();
            switch (position) {
                case 0:
                    // Titles are upper-cased with the default locale, so casing follows the device
                    // language.
                    return getString(R.string.store_select_tab1).toUpperCase(l);
                case 1:
                    return getString(R.string.store_select_tab2).toUpperCase(l);
            }

            return null;
        }
    }


    /**
     * Map tab: places one marker per place and routes info window taps to the partner or
     * non-partner screen.
     */
    public static class MapFragment extends Fragment implements OnMapReadyCallback, DatabaseHandling.DataResponseCallbacks {

        private GoogleMap mMap;
        private JSONArray places;
        private String searchTerms;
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
            View rootView = inflater.inflate(R.layout.fragment_store_select_map, container, false);


            return rootView;
        }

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

            // setMyLocationEnabled needs location permission, so the blue-dot layer is switched on
            // only when fine location is granted. Without the layer, the my-location button has
            // nothing to show.
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mMap.setMyLocationEnabled(true);
            }

            mMap.getUiSettings().setMyLocationButtonEnabled(true);

            // dataPairs must exist before placeMarks fills it. The info window adapter and the
            // click listener below look up the same map, keyed by the Marker objects that
            // addMarker returned.
            dataPairs = new HashMap<>();

            try {
                // placeMarks needs mMap to be assigned first. If it throws partway, the markers
                // added so far stay and later places get none.
                placeMarks();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            mMap.setInfoWindowAdapter(new GoogleInfoWindowAdapter(getActivity(), dataPairs));

            try {
                // Each pass moves the camera to that place at zoom 11, so the camera ends on the
                // last place in the list. The break means only the first entry in HashMap
                // iteration order opens its info window, and that order need not follow the list
                // order.
                for(int i = 0; i < places.length(); i++) {
                    JSONObject obj = places.getJSONObject(i);
                    double lat = obj.getDouble("lat");
                    double lng = obj.getDouble("lng");
                    Iterator it = dataPairs.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<Marker, MapPoint> pair = (Map.Entry)it.next();

                        Marker nikJayMarker = pair.getKey();

                        CameraUpdate upd = CameraUpdateFactory.newLatLngZoom(new LatLng(lat,lng),11);
                        mMap.moveCamera(upd);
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

                    // Partners copy every store setting into the shared Parameters singleton and
                    // open StoreInfoActivity. Other places pass only distance, price, types and
                    // place_id to NonPartnerActivity.
                    if (data.isPartner){
                        // The map path clears the delivery address, minimum amount and delivery
                        // fee before opening a partner store.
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

                        Intent mIntent = new Intent(getActivity(), NonPartnerActivity.class);
                        mIntent.putExtra("distance", data.distance);
                        mIntent.putExtra("price", data.price);
                        mIntent.putExtra("types", data.types);
                        mIntent.putExtra("place_id", data.place_id);
                        startActivity(mIntent);

                    }

                    // submitSearch reads store_name and address from Parameters, so it must run
                    // after both branches have written them.
                    submitSearch();
                }
            });

        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // A fragment the FragmentManager re-created (e.g. on rotation) takes the activity's data.
            if (places == null) {
                places = ((StoreSelectActivity) getActivity()).places;
                searchTerms = ((StoreSelectActivity) getActivity()).searchTerms;
            }

            // The map lives in a child fragment declared by R.id.map in fragment_store_select_map.
            // onMapReady is called once the map is available.
            SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                    .findFragmentById(R.id.map);

            mapFragment.getMapAsync(this);



        }

        /**
         * set markers in google map according to data in JsonArray
         * @throws JSONException
         */
        public void placeMarks() throws JSONException {
            // Removes markers from earlier calls. dataPairs is not cleared here.
            mMap.clear();

            for(int i = 0; i < places.length(); i++) {
                JSONObject obj = places.getJSONObject(i);
                String name = obj.getString("name");
                String address = obj.getString("address");
                double lat = obj.getDouble("lat");
                double lng = obj.getDouble("lng");

                // The provider strings only label the Location objects. distanceTo uses just the
                // coordinates set on them.
                Location location = new Location("google");
                location.setLatitude(lat);
                location.setLongitude(lng);

                Location l1 = new Location("android");
                l1.setLatitude(Parameters.getInstance().mgps.getLatitude());
                l1.setLongitude(Parameters.getInstance().mgps.getLongitude());

                // distanceTo gives metres and 1609.344 metres make one mile, so 3218.688 m becomes
                // 2.00 miles.
                float distance = l1.distanceTo(location) / 1609.344f;

                JSONArray arrayTypes = obj.getJSONArray("types");
                String types = "";

                // Joins type names with " ," (space, then comma), so ["cafe", "bakery"] becomes
                // "cafe ,bakery".
                for (int j = 0; j < arrayTypes.length(); j++) {
                    if (j > 0)
                        types += " ,";

                    String type = arrayTypes.getString(j);
                    types += type;
                }

                MarkerOptions mOption = new MarkerOptions()
                        .position(new LatLng(lat, lng))
                        .title(name + " (" + String.format(Locale.US,"%.2f", distance) + " miles)")
                        .snippet(address);


                // A non-empty restaurant_id string marks a partner store: a green icon for
                // partners, grey for others. The same test drives sorting and the click routing.
                if (obj.getString("restaurant_id").length() > 0) {
                    mOption.icon(BitmapDescriptorFactory.fromResource(R.drawable.google_map_green_th));
                } else {
                    mOption.icon(BitmapDescriptorFactory.fromResource(R.drawable.google_map_grey_th));
                }

                Marker nikJayMarker = mMap.addMarker(mOption);

                // Resets order type and time for every partner place while the markers are built,
                // before any store is chosen.
                if (obj.getString("restaurant_id").length() > 0) {
                    Parameters.getInstance().setOrderTypeNone();
                    Parameters.getInstance().setOrderTimeNone();
                    MapPoint pnt = new MapPoint();
                    pnt.name = name;
                    // getInt also accepts a numeric string, which is how restaurant_id is tested
                    // for emptiness above and read as a number here.
                    pnt.store_id = obj.getInt("restaurant_id");
                    pnt.corporation_id = obj.getInt("rescorporation_id");
                    pnt.price = obj.getInt("price");
                    pnt.rating = obj.getString("rating");
                    pnt.types = types;
                    pnt.distance = distance;
                    pnt.earn_type = obj.getInt("earn_type");
                    pnt.earn_ratio = obj.getInt("earn_ratio");
                    pnt.redeem_type = obj.getInt("redeem_type");
                    pnt.redeem_limit = obj.getInt("redeem_limit");
                    pnt.redeem_amount = obj.getInt("redeem_amount");
                    // min_expense and conv_fee_amount arrive as strings and are parsed to float. A
                    // non-numeric value throws NumberFormatException, which the JSONException
                    // catch does not handle.
                    pnt.min_expense = Float.parseFloat(obj.getString("min_expense"));
                    pnt.coord = location;
                    pnt.phone = obj.getString("phone");
                    pnt.website = obj.getString("website");
                    pnt.hours = obj.getJSONArray("hours");
                    pnt.holiday_hours = obj.getJSONArray("holiday_hours");
                    pnt.delivery = obj.getInt("delivery");
                    pnt.postmates = obj.getInt("postmates");
                    pnt.pm_customer_id = obj.getString("postmates_cust_id");
                    pnt.pm_api_key = obj.getString("postmates_api_key");
                    pnt.pickup = obj.getInt("pickup");
                    pnt.curbside = obj.getInt("curbside");
                    pnt.curbside_instructions = obj.getString("curbside_instructions");
                    // dinein is read from the contactless_order_toggle key, and accept_tips is
                    // read from accept_online_tips.
                    pnt.dinein = obj.getInt("contactless_order_toggle");
                    pnt.place_id = obj.getString("place_id");
                    pnt.isPartner = true;
                    pnt.image = obj.getString("image");
                    pnt.future_toggle = obj.getInt("future_toggle");
                    pnt.future_days = obj.getInt("future_days");
                    pnt.taxes = obj.getJSONArray("taxes");
                    pnt.conv_fee_type = obj.getInt("conv_fee_type");
                    pnt.conv_fee_amount = Float.parseFloat(obj.getString("conv_fee_amount"));
                    pnt.accept_tips = obj.getInt("accept_online_tips");
                    pnt.account_level = obj.getInt("account_level");

                    // Only lead_time_delivery is checked. When it is present, lead_time_pickup
                    // must be present too, or getInt throws and ends placeMarks. When it is
                    // absent, both lead times become 0.
                    if (obj.has("lead_time_delivery")) {
                        pnt.lead_time_delivery = obj.getInt("lead_time_delivery");
                        pnt.lead_time_pickup = obj.getInt("lead_time_pickup");
                    } else {
                        pnt.lead_time_delivery = 0;
                        pnt.lead_time_pickup = 0;
                    }


                    dataPairs.put(nikJayMarker, pnt);
                } else {
                    MapPoint pnt = new MapPoint();
                    pnt.name = name;
                    pnt.price = obj.getInt("price");
                    pnt.place_id = obj.getString("place_id");
                    pnt.coord = location;
                    pnt.distance = distance;
                    pnt.types = types;
                    pnt.isPartner = false;
                    dataPairs.put(nikJayMarker, pnt);
                }


                // The first place after sorting, a partner when there is one, centres the map. The
                // map then animates to zoom 11 and shows its info window.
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
            // Builds a GET-style query string. Text values go through Uri.encode, and latitude and
            // longitude are appended as plain doubles.
            String target_url = Parameters.getInstance().url +
                    "?tag=add_search_history" +
                    "&search_terms=" + Uri.encode(searchTerms) +
                    "&search_select_name=" + Uri.encode(Parameters.getInstance().store_name) +
                    "&search_select_address=" + Uri.encode(Parameters.getInstance().address) +
                    "&latitude=" + Parameters.getInstance().mgps.getLatitude() +
                    "&longitude=" + Parameters.getInstance().mgps.getLongitude();

            // This fragment is the callback, but doWithData is empty, so the server response is
            // not used.
            DatabaseHandling dbh = new DatabaseHandling(this);
            dbh.execute(target_url);

        }


    }

    /**
     * List tab: shows the same places array and routes row taps the same way as the map, reading
     * fields straight from the JSON.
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
            View rootView = inflater.inflate(R.layout.fragment_store_select_list, container, false);



            return rootView;
        }

        @Override
        public void doWithData(JSONObject json) throws JSONException {

        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            if (places == null) {
                places = ((StoreSelectActivity) getActivity()).places;
                searchTerms = ((StoreSelectActivity) getActivity()).searchTerms;
            }
            adapter = new StoreSelectListAdapter(getActivity(), places);
            setListAdapter(adapter);

            getListView().setOnItemClickListener(this);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            Location l1, l2;
            String name, address;

            double lat;
            double lng;

            JSONObject obj;
            try {
                // position indexes places directly, the same array passed to the list adapter.
                obj = places.getJSONObject(position);

                name = obj.getString("name");
                address = obj.getString("address");

                JSONArray arrayTypes = obj.getJSONArray("types");
                String types = "";

                for (int i = 0; i < arrayTypes.length(); i++) {
                    String type = arrayTypes.getString(i);

                    if (i > 0)
                        types += " ,";

                    types += type;
                }

                lat = obj.getDouble("lat");
                lng = obj.getDouble("lng");

                l1 = new Location("google");
                l1.setLatitude(lat);
                l1.setLongitude(lng);

                l2 = new Location("android");
                l2.setLatitude(Parameters.getInstance().mgps.getLatitude());
                l2.setLongitude(Parameters.getInstance().mgps.getLongitude());

                float distance = l2.distanceTo(l1) / 1609.344f;

                if (obj.getString("restaurant_id").length() > 0) {
                    Parameters.getInstance().setOrderTypeNone();
                    Parameters.getInstance().setOrderTimeNone();
                    Parameters.getInstance().corporation_id = obj.getInt("rescorporation_id");
                    Parameters.getInstance().store_id = obj.getInt("restaurant_id");
                    Parameters.getInstance().earn_type = obj.getInt("earn_type");
                    Parameters.getInstance().earn_ratio = obj.getInt("earn_ratio");
                    Parameters.getInstance().redeem_type = obj.getInt("redeem_type");
                    Parameters.getInstance().redeem_limit = obj.getInt("redeem_limit");
                    Parameters.getInstance().redeem_amount = obj.getInt("redeem_amount");
                    Parameters.getInstance().min_expense = Float.parseFloat(obj.getString("min_expense"));
                    Parameters.getInstance().coord = l1;
                    Parameters.getInstance().address = address;
                    Parameters.getInstance().store_name = name;
                    Parameters.getInstance().delivery = obj.getInt("delivery");
                    Parameters.getInstance().postmates = obj.getInt("postmates");
                    Parameters.getInstance().pm_customer_id = obj.getString("postmates_cust_id");
                    Parameters.getInstance().pm_api_key = obj.getString("postmates_api_key");
                    Parameters.getInstance().pickup = obj.getInt("pickup");
                    Parameters.getInstance().curbside = obj.getInt("curbside");
                    Parameters.getInstance().curbside_instructions = obj.getString("curbside_instructions");
                    Parameters.getInstance().dinein = obj.getInt("contactless_order_toggle");
                    Parameters.getInstance().future_toggle = obj.getInt("future_toggle");
                    Parameters.getInstance().future_days = obj.getInt("future_days");
                    Parameters.getInstance().hours = obj.getJSONArray("hours");
                    Parameters.getInstance().holiday_hours = obj.getJSONArray("holiday_hours");
                    Parameters.getInstance().taxes = obj.getJSONArray("taxes");
                    Parameters.getInstance().conv_fee_type = obj.getInt("conv_fee_type");
                    Parameters.getInstance().conv_fee_amount = Float.parseFloat(obj.getString("conv_fee_amount"));
                    Parameters.getInstance().accept_tips = obj.getInt("accept_online_tips");
                    Parameters.getInstance().account_level = obj.getInt("account_level");
                    // When lead_time_delivery is absent, both lead times become 0, as on the map.
                    if (obj.has("lead_time_delivery")) {
                        Parameters.getInstance().lead_time_delivery = obj.getInt("lead_time_delivery");
                        Parameters.getInstance().lead_time_pickup = obj.getInt("lead_time_pickup");
                    } else {
                        Parameters.getInstance().lead_time_delivery = 0;
                        Parameters.getInstance().lead_time_pickup = 0;
                    }


                    Intent mIntent = new Intent(getActivity(), StoreInfoActivity.class);
                    mIntent.putExtra("distance", distance);
                    mIntent.putExtra("phone", obj.getString("phone"));
                    mIntent.putExtra("website", obj.getString("website"));
                    mIntent.putExtra("price", obj.getInt("price"));
                    mIntent.putExtra("types", types);
                    mIntent.putExtra("image", obj.getString("image"));

                    startActivity(mIntent);

                } else {
                    // A zero store id marks a non-partner place. Only name, address and
                    // coordinates are set for it; the app's corporation id stays.
                    Parameters.getInstance().store_id = 0;
                    Parameters.getInstance().store_name = name;
                    Parameters.getInstance().address = address;
                    Parameters.getInstance().coord = l1;

                    Intent mIntent = new Intent(getActivity(), NonPartnerActivity.class);
                    mIntent.putExtra("distance", distance);
                    mIntent.putExtra("price", obj.getInt("price"));
                    mIntent.putExtra("types", types);
                    mIntent.putExtra("place_id", obj.getString("place_id"));

                    startActivity(mIntent);
                }

                // Runs after Parameters is updated, because the search URL reads store_name and
                // address from it.
                submitSearch();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }


        /**
         * store search info to database.
         */
        public void submitSearch() {
            String target_url = Parameters.getInstance().url +
                    "?tag=add_search_history" +
                    "&search_terms=" + Uri.encode(searchTerms) +
                    "&search_select_name=" + Uri.encode(Parameters.getInstance().store_name) +
                    "&search_select_address=" + Uri.encode(Parameters.getInstance().address) +
                    "&latitude=" + Parameters.getInstance().mgps.getLatitude() +
                    "&longitude=" + Parameters.getInstance().mgps.getLongitude();

            DatabaseHandling dbh = new DatabaseHandling(this);
            dbh.execute(target_url);

        }
    }
}

/*
 * Shows the saved orders for one favorite location and lets the user open, delete or shop from
 * them. onCreate parses the "favorite" JSON extra, shows its address as the title and requests
 * that location's favorite orders. doWithData, the DatabaseHandling callback, hides the spinner
 * and branches on the reply's "tag". Deleting takes two steps: onOrderDelete asks for confirmation
 * and records deleteIndex, then the delete_favorite_order reply removes that row and resets
 * deleteIndex to -1. The shop button copies the favorite's store settings into the shared
 * Parameters singleton and opens StoreInfoActivity.
 */
package com.dalronex.android.lineskip;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dalronex.android.lineskip.model.FavOrderListAdapter;
import com.dalronex.android.lineskip.util.DatabaseHandling;
import com.dalronex.android.lineskip.util.OrderHelper;
import com.dalronex.android.lineskip.util.Parameters;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteDetailActivity extends AppCompatActivity implements DatabaseHandling.DataResponseCallbacks,
        FavOrderListAdapter.FavOrderCallbacks, AdapterView.OnItemClickListener {

    /**
     * Orders from the get_favorite_orders reply; list positions index straight into it, so it must
     * be replaced together with the adapter.
     */
    private JSONArray favorders;
    private FavOrderListAdapter adapter;
    private ListView orderList;
    private TextView empty;
    private ProgressBar loading;
    private Button shop;
    private Button history;
    private JSONObject favorite;
    private String corp_name;
    /**
     * -1 means no delete is in flight; it holds the confirmed row while the delete request runs,
     * and other delete taps are ignored until the reply resets it.
     */
    private int deleteIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite_detail);
        orderList = findViewById(R.id.fav_order_list);
        empty = findViewById(R.id.fav_order_list_empty);
        loading = findViewById(R.id.fav_order_loading);
        TextView title = findViewById(R.id.fav_corp_name);
        shop = findViewById(R.id.fav_shop);
        history = findViewById(R.id.fav_history);
        orderList.setOnItemClickListener(this);
        shop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findLoc();
            }
        });
        history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent to_history = new Intent(FavoriteDetailActivity.this, FavHistoryActivity.class);
                to_history.putExtra("corp_name", corp_name);
                startActivity(to_history);
            }
        });
        // The "favorite" extra must be a JSON string; any JSONException skips the remaining steps
        // and is only printed, so the orders request may never be sent.
        Bundle extras = getIntent().getExtras();
        try {
            favorite = new JSONObject(extras.getString("favorite"));
            corp_name = favorite.getString("address");
            title.setText(corp_name);
            int rescorporationId = favorite.getInt("rescorporation_id");
            // The spinner stays visible until doWithData hides it.
            loading.setVisibility(View.VISIBLE);
            // The reply to this request is handled in doWithData under the tag
            // "get_favorite_orders".
            new DatabaseHandling(FavoriteDetailActivity.this).execute(Parameters.getInstance().url + "?tag=get_favorite_orders&user_id=" + Parameters.getInstance().user_id
                    + "&rescorporation_id=" + rescorporationId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // The adapter is built from favorders, so a list position is also an index into it.
            JSONObject order = favorders.getJSONObject(position);
            Intent to_detail = new Intent(getApplicationContext(), OrderContentActivity.class);
            to_detail.putExtra("order_contents", order.getString("order_contents"));
            startActivity(to_detail);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * finish() runs first, so this screen closes even if a key is missing; the JSONException then
     * stops the copy partway, leaving Parameters partly updated and no store screen opened.
     */
    public void findLoc()
    {
        finish();
        try {
            String name = favorite.getString("name");
            String address = favorite.getString("address");
            Double lat = favorite.getDouble("lat");
            Double lng = favorite.getDouble("lng");
            Location loc = new Location("google");
            loc.setLatitude(lat);
            loc.setLongitude(lng);
            // The user's position comes from Parameters mgps and is compared with the favorite's
            // lat/lng.
            Location current_loc = new Location("android");
            current_loc.setLatitude(Parameters.getInstance().mgps.getLatitude());
            current_loc.setLongitude(Parameters.getInstance().mgps.getLongitude());
            // distanceTo returns metres, and 1609.344 is metres per mile, so 3218.688 m becomes
            // 2.0 miles.
            float distance = (current_loc.distanceTo(loc)/1609.344f);
            // Order type and order time are reset before the new store's values are written.
            Parameters.getInstance().setOrderTypeNone();
            Parameters.getInstance().setOrderTimeNone();
            Parameters.getInstance().store_id = favorite.getInt("restaurant_id");
            Parameters.getInstance().earn_type = favorite.getInt("earn_type");
            Parameters.getInstance().earn_ratio = favorite.getInt("earn_ratio");
            Parameters.getInstance().redeem_type = favorite.getInt("redeem_type");
            Parameters.getInstance().redeem_limit = favorite.getInt("redeem_limit");
            Parameters.getInstance().redeem_amount = favorite.getInt("redeem_amount");
            // min_expense and conv_fee_amount arrive as strings and are parsed, e.g. "7.50"
            // becomes 7.5f.
            Parameters.getInstance().min_expense = Float.parseFloat(favorite.getString("min_expense"));
            Parameters.getInstance().coord = loc;
            Parameters.getInstance().address = address;
            Parameters.getInstance().store_name = name;
            Parameters.getInstance().pickup = favorite.getInt("pickup");
            Parameters.getInstance().delivery  = favorite.getInt("delivery");
            Parameters.getInstance().postmates = favorite.getInt("postmates");
            Parameters.getInstance().pm_customer_id = favorite.getString("postmates_cust_id");
            Parameters.getInstance().pm_api_key = favorite.getString("postmates_api_key");
            Parameters.getInstance().curbside = favorite.getInt("curbside");
            Parameters.getInstance().curbside_instructions = favorite.getString("curbside_instructions");
            // dinein is filled from the contactless_order_toggle key.
            Parameters.getInstance().dinein = favorite.getInt("contactless_order_toggle");
            Parameters.getInstance().future_toggle = favorite.getInt("future_toggle");
            Parameters.getInstance().future_days = favorite.getInt("future_days");
            Parameters.getInstance().hours = favorite.getJSONArray("hours");
            Parameters.getInstance().holiday_hours = favorite.getJSONArray("holiday_hours");
            Parameters.getInstance().taxes = favorite.getJSONArray("taxes");
            Parameters.getInstance().conv_fee_type = favorite.getInt("conv_fee_type");
            Parameters.getInstance().conv_fee_amount = Float.parseFloat(favorite.getString("conv_fee_amount"));
            Parameters.getInstance().accept_tips = favorite.getInt("accept_online_tips");
            Parameters.getInstance().account_level = favorite.getInt("account_level");
            Intent to_store_detail = new Intent(this, StoreInfoActivity.class);
            to_store_detail.putExtra("distance", distance);
            to_store_detail.putExtra("phone", favorite.getString("phone"));
            to_store_detail.putExtra("website", favorite.getString("website"));
            to_store_detail.putExtra("price", favorite.getInt("price"));
            // No cuisine types are available here, so an empty string is passed.
            to_store_detail.putExtra("types", "");
            to_store_detail.putExtra("image", favorite.getString("image"));
            startActivity(to_store_detail);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onOrderDelete(final int index) {
        if(deleteIndex == -1) {
            try {
                final JSONObject order = favorders.getJSONObject(index);
                AlertDialog.Builder order_delete = new AlertDialog.Builder(this);
                order_delete.setMessage("Do you want to delete " + order.getString("order_name") + "?").setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The index is recorded only on Yes, so doWithData knows which row
                                // to remove when the reply arrives.
                                deleteIndex = index;
                                loading.setVisibility(View.VISIBLE);
                                DatabaseHandling db = new DatabaseHandling(FavoriteDetailActivity.this);
                                try {
                                    // order_contents is URI-encoded because it is free text inside
                                    // the query string; the other values are ints.
                                    db.execute(Parameters.getInstance().url + "?tag=delete_favorite_order&favorite_order_id="
                                            + order.getInt("favorite_order_id") + "&order_contents=" + Uri.encode(order.getString("order_contents"))
                                            + "&favorite_rescorporation_id=" + order.getInt("favorite_rescorporation_id")
                                            + "&user_id=" + Parameters.getInstance().user_id);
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
                order_delete.create().show();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void doWithData(JSONObject data) throws JSONException {
        int success = data.getInt("success");
        String tag = data.getString("tag");
        loading.setVisibility(View.INVISIBLE);
        if(tag.equals("get_favorite_orders") && success == 1)
        {
            favorders = data.getJSONArray("orders");
            // An empty array leaves the empty-list view showing and no adapter set.
            if(favorders.length() > 0)
            {
                empty.setVisibility(View.INVISIBLE);
                adapter = new FavOrderListAdapter(FavoriteDetailActivity.this, favorders, this);
                orderList.setAdapter(adapter);
            }
        }
        else if(tag.equals("search_restaurant"))
        {
            // The shop button is enabled again whether the search succeeded or failed.
            shop.setEnabled(true);
            if(success == 1) {
                // On success, the cart, favorite-order state and store_id are cleared before
                // StoreSelectActivity opens with the places and corp_name as search terms.
                finish();
                Parameters.getInstance().cartItems = new JSONObject();
                Parameters.getInstance().favOrderChanged = new JSONObject();
                Parameters.getInstance().shopFavOrder = new JSONObject();
                Parameters.getInstance().store_id = 0;
                JSONArray places = data.getJSONArray("places");
                Intent to_store_select = new Intent(FavoriteDetailActivity.this, StoreSelectActivity.class);
                to_store_select.putExtra("places", places.toString());
                to_store_select.putExtra("searchTerms", corp_name);
                startActivity(to_store_select);
            }
            else {
                // The Ok button only dismisses the alert.
                AlertDialog.Builder ad = new AlertDialog.Builder(this);
                ad.setTitle("Search Failed");
                ad.setMessage("Sorry, an error happened, please try again later.");
                ad.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
                ad.show();
            }
        }
        else if(tag.equals("delete_favorite_order"))
        {
            if(success == 1) {
                // The returned array replaces favorders, and a new adapter is built over it so
                // positions match the list again; an empty result shows the empty-list view.
                favorders = OrderHelper.remove(deleteIndex, favorders);
                if(favorders.length() == 0) empty.setVisibility(View.VISIBLE);
                adapter = new FavOrderListAdapter(FavoriteDetailActivity.this, favorders, this);
                orderList.setAdapter(adapter);
            }
            // Reset whether or not the delete succeeded, so the user can try again.
            deleteIndex = -1;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}

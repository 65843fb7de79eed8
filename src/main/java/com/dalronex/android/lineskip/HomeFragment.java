/*
 * Runs the home screen for one restaurant corporation: it shows the user's favourites and tracked
 * orders and lets the user search the corporation's stores or enter its only store. Every server
 * call goes through a DatabaseHandling task built with this fragment. Replies are handled in
 * doWithData, which branches on the reply's tag to fill the lists, update the shared Parameters
 * singleton or open another activity. Whether the corporation has a single location is decided in
 * onCreateView from the Parameters places, and that choice picks the layouts, buttons, requests
 * and adapters used everywhere else. A centre block and a top block trade places through two
 * translate animations, and their listeners keep onTop in step with what is visible.
 */
package com.dalronex.android.lineskip;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalronex.android.lineskip.model.FavCorpListAdapter;
import com.dalronex.android.lineskip.model.FavOrderListAdapter;
import com.dalronex.android.lineskip.model.OrderTrackingListAdapter;
import com.dalronex.android.lineskip.util.DatabaseHandling;
import com.dalronex.android.lineskip.util.FavOrderHelper;
import com.dalronex.android.lineskip.util.MyAlert;
import com.dalronex.android.lineskip.util.OrderHelper;
import com.dalronex.android.lineskip.util.Parameters;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements DataResponseCallbacks so that server replies arrive in doWithData. Implements
 * FavOrderCallbacks so that the favourite-order adapter can ask for an entry to be deleted through
 * onOrderDelete.
 */
public class HomeFragment extends Fragment implements DatabaseHandling.DataResponseCallbacks, FavOrderListAdapter.FavOrderCallbacks {

    /**
     * Argument key written by newInstance and read back in onAttach and onResume to tell
     * MainActivity which section is showing.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Block shown in the middle of the screen. moveViewToScreenTop animates it upward, and
     * UpAnimationListener then hides it and shows topView in its place.
     */
    public View centerView;
    public View favView;
    public View orderView;
    /**
     * Block shown at the top of the screen once favourites exist. DownAnimationListener hides it
     * again when the screen returns to the centre state.
     */
    public View topView;
    /**
     * Set when the search bar is tapped. UpAnimationListener reads it so that the keyboard is left
     * alone after a move started by that tap.
     */
    public boolean searching;
    /**
     * True after the up animation ends and false after the down one. A search-bar tap while
     * already on top does nothing, and the init replies use this flag to pick which move to run.
     */
    public boolean onTop;
    /**
     * Request code passed to startActivityForResult in addTip and matched again in
     * onActivityResult.
     */
    public static final int COLLECT_TIPS_REQUEST = 5;
    private ListView favList;
    /**
     * Favourites from the last init reply. In single-location mode they are favourite orders;
     * otherwise they are favourite restaurants. List positions index straight into this array, and
     * it is null until the first reply arrives.
     */
    private JSONArray favPlaces;
    /**
     * Tracked orders from the last init reply, indexed by orderList position when an order is
     * tapped.
     */
    private JSONArray orders;
    private ListView orderList;
    private BaseAdapter favAdapter;
    private BaseAdapter orderAdapter;
    private ImageButton chooseBtn;
    private ImageButton topChooseBtn;
    private AutoCompleteTextView centerSearchBar;
    /**
     * A value of -1 means no deletion is pending. It is set to the chosen position when the user
     * confirms, used to remove that entry when the server answers, and then reset. While it is not
     * -1, deleteFav ignores further requests.
     */
    private int deleteIndex = -1;
    private RelativeLayout root;
    private TextView favEmpty;
    private TextView ordersEmpty;
    private ProgressBar loading;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private String searchTerms;
    private AnimationDrawable logoAnimation;
    /**
     * Favourite order whose detail request is in flight. The order_detail reply carries only the
     * details, so this keeps the original entry to hand to addFavToCart.
     */
    private JSONObject proceesOrder;

    //Used For Single Location
    private JSONObject restaurant;

    /**
     * Stores the section number in the fragment arguments. onAttach and onResume call
     * getArguments().getInt on it, so the fragment expects to be created through this method.
     */
    public static HomeFragment newInstance(int sectionNumber) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Tells the server that the customer has arrived for the given order id. The reply, under the
     * tag curbside_customer_arrived, refreshes the lists and shows a success or failure alert.
     */
    public void setArrived(String order_id)
    {
        String url = Parameters.getInstance().url + "?tag=curbside_customer_arrived&order_id=" + order_id;

        DatabaseHandling task = new DatabaseHandling(this);

        task.execute(new String[] { url});

    }

    /**
     * Opens the tip screen for a check, passing the amount due and a starting tip of 0.00. The
     * result comes back to onActivityResult under COLLECT_TIPS_REQUEST, where only a tip above
     * zero is sent on to the server.
     */
    public void addTip(String check_id, String due)
    {
            Intent intent = new Intent(getActivity(),
                    CollectTipsActivity.class);
            intent.putExtra("check_id",check_id);
            intent.putExtra("due", due);
            intent.putExtra("tips", "0.00");
            startActivityForResult(intent,COLLECT_TIPS_REQUEST);

    }

    /**
     * Empty public constructor used by newInstance; the section number is supplied through the
     * arguments rather than here.
     */
    public HomeFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Each new view starts with onTop false, so the first reply that brings favourites runs
        // the up animation.
        onTop = false;

        // The window is not resized when the keyboard opens, so root keeps the measured height
        // that both move methods subtract from the display height.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
                        | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Chooses single- or multi-location mode from the number of places. With zero places the
        // flag keeps whatever value it already had. Everything below that branches on
        // singleLocation depends on this being set first.
        if(Parameters.getInstance().places.length() > 1)
        {
            Parameters.getInstance().singleLocation = false;
        }else if (Parameters.getInstance().places.length() == 1)
        {
            Parameters.getInstance().singleLocation = true;
        }

        View rootView = inflater.inflate(R.layout.fragment_home, container,
                false);

        // Spinner shown while a single-mode favourite request, a delete or an onResume reload
        // runs; doWithData hides it on any reply.
        loading = rootView.findViewById(R.id.fav_places_loading);

        orderList = rootView
                .findViewById(R.id.order_tracking_list);

        ordersEmpty = rootView.findViewById(R.id.home_orders_empty);

        // Pull-to-refresh reloads favourites and orders, and doWithData stops the indicator
        // whenever any reply arrives.
        mSwipeRefreshLayout = rootView.findViewById(R.id.order_swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        refresh();
                    }
                }
        );
        centerView = rootView.findViewById(R.id.home_center_view);

        //take favorite orders layout based on single or multiple corporation
        if(Parameters.getInstance().singleLocation){
            // In single mode the favourites are orders shown in their own list, so the adapter
            // chosen in doWithData has to match this choice of list.
            favView = rootView.findViewById(R.id.home_fav_view_single);
            favEmpty = rootView.findViewById(R.id.home_fav_empty_single);
            favList = rootView.findViewById(R.id.fav_order_list_single);

        }else {
            favView = rootView.findViewById(R.id.home_fav_view);
            favEmpty = rootView.findViewById(R.id.home_fav_empty);
            favList = rootView.findViewById(R.id.fav_corp_list);
        }

        orderView = rootView.findViewById(R.id.home_order_view);
        topView = rootView.findViewById(R.id.home_top_view);

        // Each mode uses its own pair of choose buttons, one in the centre and one at the top, and
        // sets the other mode's pair to gone.
        if(Parameters.getInstance().singleLocation)
        {
            chooseBtn = rootView
                .findViewById(R.id.single_home_choose_location);
            topChooseBtn = rootView
                .findViewById(R.id.single_home_choose_location_top);

            ImageButton discChooseBtn = rootView
                    .findViewById(R.id.home_choose_location);
            ImageButton discChooseBtnTop = rootView
                    .findViewById(R.id.home_choose_location_top);

            discChooseBtn.setVisibility(View.GONE);
            discChooseBtnTop.setVisibility(View.GONE);

        }else
        {
            chooseBtn = rootView
                    .findViewById(R.id.home_choose_location);
            topChooseBtn = rootView
                    .findViewById(R.id.home_choose_location_top);

            ImageButton discChooseBtn = rootView
                    .findViewById(R.id.single_home_choose_location);
            ImageButton discChooseBtnTop = rootView
                    .findViewById(R.id.single_home_choose_location_top);

            discChooseBtn.setVisibility(View.GONE);
            discChooseBtnTop.setVisibility(View.GONE);
        }


        // The layout whose measured height the move methods compare with the display height.
        root = rootView
                .findViewById(R.id.home_layout);

        // In single mode the first load starts here. onResume also calls refresh when user_id is
        // non-zero, so two init requests can be in flight at once.
        if(Parameters.getInstance().singleLocation)
        {
            refresh();
        }


        // Both choose buttons do the same thing. In single mode they enter the only store; in
        // multi mode they search with the query "all", and the store list opens when the search
        // reply arrives.
        chooseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(Parameters.getInstance().singleLocation)
                {
                    //we need to enter the store if this is true
                    //as the middle button is clicked for single corps

                    enterStore();

                }else {
                    doSearch("all");
                }

            }

        });

        topChooseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(Parameters.getInstance().singleLocation)
                {
                    enterStore();

                }else {
                    doSearch("all");
                }

            }

        });

        // A favourite tap means different things in each mode. In single mode it re-orders a saved
        // order; in multi mode it opens the saved restaurant.
        favList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int postion, long id) {


                if(Parameters.getInstance().singleLocation)
                {
                    // The offered menu is set by the reply to the menu request sent at the end of
                    // onCreateView. Until that reply arrives, a tap only shows a waiting message.
                    if(Parameters.getInstance().offered==null){
                        //menu isn't loaded yet
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                        alertDialogBuilder.setMessage(("Menu is still loading..."));
                        alertDialogBuilder.setNegativeButton("Ok",new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,int which) {
                            }
                        });
                        alertDialogBuilder.show();
                    }
                    else{
                        // The spinner stays up until any reply reaches doWithData. The tapped
                        // order is kept in proceesOrder and its contents are sent URL-encoded; the
                        // order_detail reply then adds it to the cart.
                        loading.setVisibility(View.VISIBLE);
                        try {
                            JSONObject order = favPlaces.getJSONObject(postion);
                            proceesOrder = order;
                            DatabaseHandling task = new DatabaseHandling(
                                    HomeFragment.this);
                            String url = Parameters.getInstance().url
                                    + "?tag=order_detail" + "&order_contents=" + Uri.encode(order.getString("order_contents")) + "&user_id="
                                    + Parameters.getInstance().user_id;
                            task.execute(new String[]{url});

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }


                }else {
                    try {
                        // Copies the tapped restaurant's settings into the Parameters singleton,
                        // then opens StoreInfoActivity with display extras. A missing key throws
                        // JSONException and the screen does not open, but any fields written
                        // before that key keep their new values.
                        JSONObject place = favPlaces.getJSONObject(postion);

                    String name = place.getString("name");
                    String address = place.getString("address");
                    double lat = place.getDouble("lat");
                    double lng = place.getDouble("lng");
                    Location coord = new Location("google");
                    coord.setLatitude(lat);
                    coord.setLongitude(lng);
                    Location loc = new Location("android");
                    loc.setLatitude(Parameters.getInstance().mgps.getLatitude());
                    loc.setLongitude(Parameters.getInstance().mgps.getLongitude());
                    // distanceTo gives the metres between the device position held in mgps and the
                    // store. Dividing by 1609.344 metres per mile gives miles; for example,
                    // 3218.688 m becomes 2.0.
                    float distance = loc.distanceTo(coord)
                            / (float) 1609.344;

                    // ORDERING OPTIONS
                    Parameters.getInstance().setOrderTypeNone();
                    // Order type and time are cleared so that choices made for another store do
                    // not carry over.
                    Parameters.getInstance().setOrderTimeNone();

                    Parameters.getInstance().store_id = place
                            .getInt("restaurant_id");

                    Parameters.getInstance().earn_type = place.getInt("earn_type");
                    Parameters.getInstance().earn_ratio = place.getInt("earn_ratio");

                    Parameters.getInstance().redeem_type = place.getInt("redeem_type");
                    Parameters.getInstance().redeem_limit = place.getInt("redeem_limit");
                    Parameters.getInstance().redeem_amount = place.getInt("redeem_amount");
                    // min_expense and, further down, conv_fee_amount arrive as strings and are
                    // parsed to floats.
                    Parameters.getInstance().min_expense = Float.parseFloat(place.getString("min_expense"));


                    Parameters.getInstance().coord = coord;
                    Parameters.getInstance().address = address;
                    Parameters.getInstance().store_name = name;
                    Parameters.getInstance().taxes = place
                            .getJSONArray("taxes");
                    Parameters.getInstance().delivery = place
                            .getInt("delivery");

                    Parameters.getInstance().postmates = place
                            .getInt("postmates");
                    Parameters.getInstance().pm_customer_id = place
                            .getString("postmates_cust_id");
                    Parameters.getInstance().pm_api_key = place
                            .getString("postmates_api_key");

                    Parameters.getInstance().pickup = place
                            .getInt("pickup");

                    Parameters.getInstance().curbside = place
                            .getInt("curbside");

                    Parameters.getInstance().curbside_instructions = place
                            .getString("curbside_instructions");


                    // Dine-in availability is read from the contactless_order_toggle key.
                    Parameters.getInstance().dinein = place.getInt("contactless_order_toggle");

                    Parameters.getInstance().future_toggle = place.getInt("future_toggle");
                    Parameters.getInstance().future_days = place.getInt("future_days");

                    Parameters.getInstance().hours = place
                            .getJSONArray("hours");
                    Parameters.getInstance().holiday_hours = place
                            .getJSONArray("holiday_hours");

                    Parameters.getInstance().conv_fee_type = place.getInt("conv_fee_type");
                    Parameters.getInstance().conv_fee_amount = Float.parseFloat(place.getString("conv_fee_amount"));

                    Parameters.getInstance().accept_tips = place.getInt("accept_online_tips");
                    Parameters.getInstance().account_level = place.getInt("account_level");

                    // Lead times are optional. Both are read only when lead_time_delivery is
                    // present; otherwise the previous store's values remain in Parameters.
                    if(place.has("lead_time_delivery"))
                    {
                        Parameters.getInstance().lead_time_delivery = place.getInt("lead_time_delivery");
                        Parameters.getInstance().lead_time_pickup = place.getInt("lead_time_pickup");

                    }

                    Intent intent = new Intent(getActivity(),
                            StoreInfoActivity.class);
                    intent.putExtra("distance", distance);
                    intent.putExtra("phone",
                            place.getString("phone"));
                    intent.putExtra("website",
                            place.getString("website"));
                    intent.putExtra("price", place.getInt("price"));
                    intent.putExtra("types", "");
                    intent.putExtra("image",
                            place.getString("image"));
                    // favStore marks this launch as coming from a saved favourite restaurant,
                    // whereas enterStore sends favoriteOrders instead.
                    intent.putExtra("favStore",
                            "true");
                    startActivity(intent);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    };
                }


            }

        });

        // Opens the order history detail for the tapped tracked order, passing its fields as
        // string extras and accept as an int. A missing key stops the launch.
        orderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int postion, long id) {
                try {
                    JSONObject order = orders.getJSONObject(postion);

                    Intent intent = new Intent(getActivity(), HistoryDetailActivity.class);
                    intent.putExtra("content", order.getString("order_contents"));
                    intent.putExtra("price", order.getString("total_price"));
                    intent.putExtra("tax", order.getString("tax"));
                    intent.putExtra("date", order.getString("order_date"));
                    intent.putExtra("payment", order.getString("payment_method"));
                    intent.putExtra("store", order.getString("restaurant_name"));
                    intent.putExtra("conf", order.getString("confirmation_number"));
                    intent.putExtra("address", order.getString("address"));
                    intent.putExtra("accept", order.getInt("accept"));
                    intent.putExtra("reason", order.getString("reason"));

                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }

        });


        centerSearchBar = rootView
                .findViewById(R.id.home_search);
        // With a TYPE_NULL raw input type the bar serves as a tap target. A tap in the centre
        // state sets searching and animates the centre block to the top.
        centerSearchBar.setRawInputType(InputType.TYPE_NULL);
        centerSearchBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!onTop) {
                    searching = true;
                    moveViewToScreenTop(centerView);
                }
            }
        });

        // ORDERING OPTIONS
        Parameters.getInstance().setOrderTimeNone();
        // Every new view clears the order type and time, whatever the last store screen set.
        Parameters.getInstance().setOrderTypeNone();

        //Request offered menu and all menu for items from fav orders
        if(Parameters.getInstance().singleLocation)
    {
        // Single mode also loads the store's menus for re-ordering favourites: the menu reply sets
        // Parameters offered and the get_res_menu reply sets Parameters menu. Both requests use
        // store_id, so it must already be set when the view is created.
        DatabaseHandling task = new DatabaseHandling(
                HomeFragment.this);
        String url = Parameters.getInstance().url
                + "?tag=menu"+"&restaurant_id="
                + Parameters.getInstance().store_id;
        task.execute(new String[]{url});
        DatabaseHandling task1 = new DatabaseHandling(
                HomeFragment.this);
        String url1 = Parameters.getInstance().url
                + "?tag=get_res_menu"+"&restaurant_id="
                + Parameters.getInstance().store_id;
        task1.execute(new String[]{url1});
    }

        return rootView;
    }

    /**
     * Saves the query for StoreSelectActivity and asks for this corporation's stores that match it
     * near the GPS position in mgps. The reply is handled under corporate_search_restaurant.
     */
    public void doSearch(String query) {
        searchTerms = query;
        RelativeLayout homeLayout = this.getView().findViewById(R.id.home_layout);

        DatabaseHandling task = new DatabaseHandling(HomeFragment.this);
        String url = Parameters.getInstance().url
                + "?tag=corporate_search_restaurant&query="
                + Uri.encode(query) + "&lat="
                + Parameters.getInstance().mgps.getLatitude() + "&lng="
                + Parameters.getInstance().mgps.getLongitude()
                + "&rescorporate_id="
                + Parameters.getInstance().corporation_id;

        task.execute(new String[] { url});

    }

    /**
     * Copies the single store's settings from restaurant into Parameters. These are the same
     * fields the multi-mode favourite tap sets, except store_id, which single mode already holds.
     * doWithData calls this right after restaurant is assigned, so restaurant must not be null.
     */
    public void initializeRestaurant()
    {
        try{

        String name = restaurant.getString("name");
        String address = restaurant.getString("address");
        double lat = restaurant.getDouble("lat");
        double lng = restaurant.getDouble("lng");
        Location coord = new Location("google");
        coord.setLatitude(lat);
        coord.setLongitude(lng);
        Location loc = new Location("android");
        loc.setLatitude(Parameters.getInstance().mgps.getLatitude());
        loc.setLongitude(Parameters.getInstance().mgps.getLongitude());

        // ORDERING OPTIONS
        Parameters.getInstance().setOrderTypeNone();
        Parameters.getInstance().setOrderTimeNone();

        Parameters.getInstance().earn_type = restaurant.getInt("earn_type");
        Parameters.getInstance().earn_ratio = restaurant.getInt("earn_ratio");
        Parameters.getInstance().redeem_type = restaurant.getInt("redeem_type");
        Parameters.getInstance().redeem_limit = restaurant.getInt("redeem_limit");
        Parameters.getInstance().redeem_amount = restaurant.getInt("redeem_amount");
        Parameters.getInstance().min_expense = Float.parseFloat(restaurant.getString("min_expense"));


        Parameters.getInstance().coord = coord;
        Parameters.getInstance().address = address;
        Parameters.getInstance().store_name = name;
        Parameters.getInstance().taxes = restaurant.getJSONArray("taxes");
        Parameters.getInstance().conv_fee_type = restaurant.getInt("conv_fee_type");
        Parameters.getInstance().conv_fee_amount = Float.parseFloat(restaurant.getString("conv_fee_amount"));
        Parameters.getInstance().delivery = restaurant.getInt("delivery");

        Parameters.getInstance().postmates = restaurant
                .getInt("postmates");
        Parameters.getInstance().pm_customer_id = restaurant
                .getString("postmates_cust_id");
        Parameters.getInstance().pm_api_key = restaurant
                .getString("postmates_api_key");

        Parameters.getInstance().pickup = restaurant.getInt("pickup");
        Parameters.getInstance().dinein = restaurant.getInt("contactless_order_toggle");
        Parameters.getInstance().curbside = restaurant.getInt("curbside");
        Parameters.getInstance().curbside_instructions = restaurant.getString("curbside_instructions");

        Parameters.getInstance().future_toggle = restaurant.getInt("future_toggle");
        Parameters.getInstance().future_days = restaurant.getInt("future_days");

        Parameters.getInstance().hours = restaurant.getJSONArray("hours");
        Parameters.getInstance().holiday_hours = restaurant.getJSONArray("holiday_hours");

        Parameters.getInstance().accept_tips = restaurant.getInt("accept_online_tips");
        Parameters.getInstance().account_level = restaurant.getInt("account_level");

        // As in the favourite tap, lead times change only when the reply includes them.
        if(restaurant.has("lead_time_delivery"))
        {
            Parameters.getInstance().lead_time_delivery = restaurant.getInt("lead_time_delivery");
            Parameters.getInstance().lead_time_pickup = restaurant.getInt("lead_time_pickup");

        }

    }catch (JSONException e) {
        e.printStackTrace();
    }


    }

    //enterStore is open when the corporate account is single
    public void enterStore(){

    // Takes the first and only place, works out its distance in miles as the favourite tap does,
    // and opens StoreInfoActivity. Store settings are not set here; in single mode
    // initializeRestaurant fills them when the refresh reply arrives. Favourite orders are passed
    // as a JSON string, or as an empty string if none have loaded yet.
    try {
                // ORDERING OPTIONS
        Parameters.getInstance().setOrderTimeNone();
        Parameters.getInstance().setOrderTypeNone();

        //corporate account is single so we have one store
        JSONObject place = Parameters.getInstance().places.getJSONObject(0);

        double lat = place.getDouble("lat");
        double lng = place.getDouble("lng");
        Location coord = new Location("google");
        coord.setLatitude(lat);
        coord.setLongitude(lng);
        Location loc = new Location("android");
        loc.setLatitude(Parameters.getInstance().mgps.getLatitude());
        loc.setLongitude(Parameters.getInstance().mgps.getLongitude());
        float distance = loc.distanceTo(coord) / (float) 1609.344;

        Intent intent = new Intent(getActivity(),StoreInfoActivity.class);
        intent.putExtra("distance", distance);
        intent.putExtra("phone",place.getString("phone"));
        intent.putExtra("website",place.getString("website"));
        intent.putExtra("price", place.getInt("price"));
        intent.putExtra("types", "");
        intent.putExtra("image", place.getString("image"));
        intent.putExtra("favoriteOrders", (favPlaces!=null)?favPlaces.toString():"");
        startActivity(intent);

} catch (JSONException e) {
        e.printStackTrace();
} ;

}

    /**
     * Asks the user to confirm deleting the favourite at index, and does nothing while another
     * deletion is pending. On Yes the index is recorded and a delete request is sent; the reply
     * clears deleteIndex. On No nothing is recorded.
     */
    public void deleteFav(int index) {
        if (deleteIndex == -1) {
            try {

                if(Parameters.getInstance().singleLocation)
                {
                    // Single mode deletes a saved order identified by its id, contents and
                    // corporation id, and names it by order_name. The other branch deletes a saved
                    // restaurant by restaurant_id and names it by name.
                    final JSONObject temp = favPlaces.getJSONObject(index);

                    final int finalIndex = index;
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder
                            .setMessage(
                                    ("Do you want to delete " + temp
                                            .getString("order_name") + "?"))
                            .setCancelable(false)
                            .setPositiveButton("Yes",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog, int id) {
                                            // deleteIndex is set only on confirmation, so a
                                            // cancelled dialog never blocks later deletes.
                                            deleteIndex = finalIndex;
                                            loading.setVisibility(View.VISIBLE);
                                            DatabaseHandling task = new DatabaseHandling(HomeFragment.this);

                                            try {
                                                String url = Parameters.getInstance().url
                                                        + "?tag=delete_favorite_order"+"&favorite_order_id="
                                                        + temp.getInt("favorite_order_id")+"&order_contents="+Uri.encode(temp.getString("order_contents"))+"&favorite_rescorporation_id="
                                                        + temp.getInt("favorite_rescorporation_id") + "&user_id="
                                                        + Parameters
                                                        .getInstance().user_id;
                                                task.execute(new String[]{url});
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }).setNegativeButton("No",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alertDialog = alertDialogBuilder
                            .create();
                    alertDialog.show();
                }else {

                    final JSONObject temp = favPlaces.getJSONObject(index);

                    final int finalIndex = index;
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder
                            .setMessage(
                                    ("Do you want to delete " + temp
                                            .getString("name") + "?"))
                            .setCancelable(false)
                            .setPositiveButton("Yes",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog, int id) {
                                            deleteIndex = finalIndex;
                                            loading.setVisibility(View.VISIBLE);
                                            DatabaseHandling task = new DatabaseHandling(HomeFragment.this);

                                            try {
                                                String url = Parameters.getInstance().url
                                                        + "?tag=corporate_delete_favorite&restaurant_id="
                                                        + temp.getInt("restaurant_id") + "&user_id="
                                                        + Parameters
                                                        .getInstance().user_id;
                                                task.execute(new String[]{url});
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }).setNegativeButton("No",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alertDialog = alertDialogBuilder
                            .create();
                    alertDialog.show();
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reloads favourites and orders. Single mode sends corporate_init_single_main with store_id,
     * so the reply also carries the store; multi mode sends corporate_init_main. Both requests
     * carry user_id and corporation_id.
     */
    public void refresh() {

        DatabaseHandling task = new DatabaseHandling(
                HomeFragment.this);

        //takes different url link based on single or multiple corporation
        String url;
        if(Parameters.getInstance().singleLocation){
            url = Parameters.getInstance().url
                    + "?tag=corporate_init_single_main" + "&user_id="
                    + Parameters.getInstance().user_id + "&rescorporation_id="
                    + Parameters.getInstance().corporation_id+"&restaurant_id="
                    + Parameters.getInstance().store_id;
        }else{
            url = Parameters.getInstance().url
                    + "?tag=corporate_init_main" + "&user_id="
                    + Parameters.getInstance().user_id + "&rescorporation_id="
                    + Parameters.getInstance().corporation_id;
        }

        task.execute(new String[]{url});

    }

    /**
     * Animates view so that it is centred horizontally and its top meets the gap between the
     * display height and root's measured height. Example: a 1080x1920 display with root 1800 high
     * gives a gap of 120, and a view 880 wide at (100, 900) gets x = 540 - 440 - 100 = 0 and y =
     * 120 - 900 = -780. Fill-after is not set, so the view snaps back when the animation ends and
     * UpAnimationListener swaps the blocks.
     */
    public void moveViewToScreenTop(View view) {

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        int keyboardHeight = dm.heightPixels - root.getMeasuredHeight();

        if (view != null) {
            int[] locs = new int[2];
            view.getLocationOnScreen(locs);

            int x_cord = dm.widthPixels / 2 - view.getMeasuredWidth() / 2 - locs[0];
            int y_cord = keyboardHeight - locs[1];

            TranslateAnimation a = new TranslateAnimation(0, x_cord, 0, y_cord);
            a.setDuration(500);
            a.setAnimationListener(new UpAnimationListener());
            view.startAnimation(a);
        }

    }

    /**
     * Moves back only when there are no favourites; with favourites the top state is kept. It
     * hides favView, then animates view so that its middle lines up with the display's middle less
     * the same gap. Example: a display 1920 high, a view 200 high and a gap of 120 give y = 960 -
     * 100 - 120 = 740.
     */
    public void moveViewToScreenCenter(View view) {

        if (favPlaces == null || favPlaces.length() < 1) {
            favView.setVisibility(View.GONE);

            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

            int keyboardHeight = dm.heightPixels - root.getMeasuredHeight();

            if (view != null) {
                int[] locs = new int[2];
                view.getLocationOnScreen(locs);
                int x_cord = dm.widthPixels / 2 - view.getMeasuredWidth() / 2
                        - locs[0];
                int y_cord = dm.heightPixels / 2 - view.getMeasuredHeight() / 2
                        - keyboardHeight;

                TranslateAnimation a = new TranslateAnimation(0, x_cord, 0,
                        y_cord);
                a.setDuration(500);
                a.setAnimationListener(new DownAnimationListener());
                view.startAnimation(a);
            }
        }

    }

    /**
     * Handles every reply: it reads success and tag, and hides the spinner and refresh indicator
     * whatever the tag. Only while the fragment still has a view does it re-enable every control
     * under home_layout and branch on the tag. Tags that match no branch are ignored.
     */
    @Override
    public void doWithData(JSONObject data) throws JSONException {

        // A missing success or tag key throws JSONException, which this method passes on to its
        // caller.
        int success = data.getInt("success");
        String tag = data.getString("tag");
        loading.setVisibility(View.GONE);
        mSwipeRefreshLayout.setRefreshing(false);

        if (getView() != null) {
            //enable all Controls
            disableEnableControls(true, getView().findViewById(R.id.home_layout));

            // Single-mode init reply: stores the favourites, orders and store, and fills
            // Parameters from the store before the lists are rebuilt.
            if (tag.equals("corporate_init_single_main")) {
                if (success == 1) {
                    favPlaces = data.getJSONArray("favorites");
                    orders = data.getJSONArray("orders");
                    restaurant = data.getJSONObject("restaurant");
                    initializeRestaurant();

                    // The orders block is shown only when there is at least one tracked order, and
                    // hidden otherwise.
                    if (orders.length() > 0) {
                        orderView.setVisibility(View.VISIBLE);
                        orderAdapter = new OrderTrackingListAdapter(
                                getActivity(), this, orders);
                        orderList.setAdapter(orderAdapter);
                    } else {
                        orderView.setVisibility(View.GONE);
                    }

                    // With favourites, the list is filled and the centre block is moved to the top
                    // if it is not there already. Without favourites, favView is hidden and the
                    // top block is moved back. The adapter follows singleLocation:
                    // FavOrderListAdapter for orders, FavCorpListAdapter for restaurants.
                    if (favPlaces.length() > 0) {

                        if(Parameters.getInstance().singleLocation){
                            favAdapter = new FavOrderListAdapter(
                                    getActivity(), favPlaces, this, -1);

                        }else {
                            favAdapter = new FavCorpListAdapter(getActivity(),
                                    favPlaces, this);
                        }


                        favList.setAdapter(favAdapter);
                        if (!onTop)
                            moveViewToScreenTop(centerView);
                    } else {
                        favView.setVisibility(View.GONE);
                        if (onTop)
                            moveViewToScreenCenter(topView);
                    }

                }
            }

            else if (tag.equals("corporate_init_main")) {
                // Multi-mode init reply: the lists are handled as in the single-mode branch, but
                // there is no store object, so Parameters is left untouched.
                if (success == 1) {
                    favPlaces = data.getJSONArray("favorites");
                    orders = data.getJSONArray("orders");

                    if (orders.length() > 0) {
                        orderView.setVisibility(View.VISIBLE);
                        orderAdapter = new OrderTrackingListAdapter(
                                getActivity(), this, orders);
                        orderList.setAdapter(orderAdapter);
                    } else {
                        orderView.setVisibility(View.GONE);
                    }

                    if (favPlaces.length() > 0) {

                        if(Parameters.getInstance().singleLocation){
                            favAdapter = new FavOrderListAdapter(getActivity(), favPlaces, this, -1);
                        }else {
                            favAdapter = new FavCorpListAdapter(getActivity(), favPlaces, this);
                        }


                        favList.setAdapter(favAdapter);
                        if (!onTop)
                            moveViewToScreenTop(centerView);
                    } else {
                        favView.setVisibility(View.GONE);
                        if (onTop)
                            moveViewToScreenCenter(topView);
                    }

                }
            } else if (tag.equals("corporate_search_restaurant")) {
                // A search reply first returns the top block to the centre, which happens only
                // when there are no favourites, and clears the search bar text.
                if (onTop)
                    moveViewToScreenCenter(topView);

                centerSearchBar.setText("");

                if (success == 1) {

                    // A successful search starts a fresh store choice. The cart, changed favourite
                    // orders and shop favourite order are replaced by empty objects, store_id is
                    // zeroed in multi mode, and order type and time are cleared before
                    // StoreSelectActivity opens with the places found.
                    Parameters.getInstance().cartItems = new JSONObject();
                    Parameters.getInstance().favOrderChanged = new JSONObject();
                    Parameters.getInstance().shopFavOrder = new JSONObject();

                    if (Parameters.getInstance().singleLocation == false)
                        Parameters.getInstance().store_id = 0;

                    Parameters.getInstance().setOrderTimeNone();
                    Parameters.getInstance().setOrderTypeNone();

                    JSONArray places = data.getJSONArray("places");

                    Intent intent = new Intent(getActivity(),
                            StoreSelectActivity.class);
                    intent.putExtra("places", places.toString());
                    intent.putExtra("searchTerms", searchTerms);

                    startActivity(intent);
                } else {
                    // A failed search shows a generic alert, and the user can tap a choose button
                    // to try again.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setTitle(("Search Failed"));
                    alertDialogBuilder.setMessage(("Sorry, an error happened, please try again later."));
                    alertDialogBuilder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {


                        }
                    });
                    alertDialogBuilder.show();
                }
            } else if (tag.equals("corporate_delete_favorite")) {

                if (success == 1) {
                    // favPlaces is replaced by the result of OrderHelper.remove for deleteIndex
                    // and bound to a new adapter. When the last favourite is gone, the top block
                    // moves back to the centre.
                    favPlaces = OrderHelper.remove(deleteIndex, favPlaces);

                    if(Parameters.getInstance().singleLocation){
                        favAdapter = new FavOrderListAdapter(getActivity(), favPlaces, this, -1);
                    }else {
                        favAdapter = new FavCorpListAdapter(getActivity(), favPlaces, this);
                    }



                    favList.setAdapter(favAdapter);

                    if(favPlaces.length()==0){
                        moveViewToScreenCenter(topView);
                    }

                }

                // Reset on any reply to this tag, successful or not, so a failed delete never
                // blocks later ones.
                deleteIndex = -1;
            } else if (tag.equals("menu")) {

                // The offered menu is what favourite orders are checked and repriced against.
                Parameters.getInstance().offered = FavOrderHelper.getOffered(data.getJSONArray("menu"));

            }else if (tag.equals("get_res_menu")) {

                // Full menu of the store, kept in Parameters alongside the offered menu.
                Parameters.getInstance().menu = data.getJSONArray("menu");

            }else if (tag.equals("delete_favorite_order")) {

                // Same removal and rebinding as for a deleted restaurant, applied to a deleted
                // favourite order.
                if (success == 1) {
                    favPlaces = OrderHelper.remove(deleteIndex, favPlaces);

                    if(Parameters.getInstance().singleLocation){
                        favAdapter = new FavOrderListAdapter(getActivity(), favPlaces, this, -1);
                    }else {
                        favAdapter = new FavCorpListAdapter(getActivity(), favPlaces, this);
                    }

                    favList.setAdapter(favAdapter);

                    if(favPlaces.length()==0){
                        moveViewToScreenCenter(topView);
                    }

                }

                // Cleared whatever the result, as for restaurant deletes.
                deleteIndex = -1;
            }else if (tag.equals("order_detail")) {

                // The detail reply and the kept proceesOrder go to FavOrderHelper, which adds the
                // favourite to the cart. Nothing happens when the reply reports failure.
                if (success == 1) {

                    FavOrderHelper favOrderHelper = new FavOrderHelper(getActivity());
                    favOrderHelper.addFavToCart(data.getJSONArray("orderdetail"),proceesOrder);
                }
            }

            else if(tag.equals("curbside_customer_arrived"))
            {
                // The lists reload whether or not the notice reached the store, and then an alert
                // reports the outcome.
                refresh();
                if(success==1)
                {
                    MyAlert.okAlert(getContext(),"","Thanks for letting us know you've arrived, you're food will be out shortly.");
                }else
                {
                    MyAlert.okAlert(getContext(),"","We were unable to notify the restaurant that you arrived, please call the restaurant to let them know you are here. ");
                }


            }else if(tag.equals("tip_adjust_check"))
            {
                // As with the arrival notice, the lists reload first and then an alert says
                // whether the tip was added.
                refresh();
                if(success==1)
                {
                    MyAlert.okAlert(getContext(),"","Tip Added - Thank You!");
                }else
                {
                    MyAlert.okAlert(getContext(),"","Unfortunately the tip could not be added - Please try again later");
                }
            }
        }

    }

    /**
     * Completes the move up: sets onTop, replaces the centre block with the top block, hides the
     * keyboard unless the move came from a search-bar tap, and shows favView only when favourites
     * exist.
     */
    private class UpAnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationEnd(Animation animation) {
            onTop = true;
            centerView.setVisibility(View.INVISIBLE);
            topView.setVisibility(View.VISIBLE);
            View view = getActivity().getCurrentFocus();
            if (!searching && view != null) {
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            if (favPlaces != null && favPlaces.length() > 0)
                favView.setVisibility(View.VISIBLE);
            else
                favView.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

    }

    /**
     * Completes the move down: clears onTop, replaces the top block with the centre block, and
     * hides the keyboard whenever some view holds focus.
     */
    private class DownAnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationEnd(Animation animation) {
            onTop = false;
            topView.setVisibility(View.INVISIBLE);
            centerView.setVisibility(View.VISIBLE);

            View view = getActivity().getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

    }

    /**
     * Recursively sets the enabled state of every descendant of vg, though not of vg itself.
     * doWithData calls it with true on each reply while a view exists.
     */
    private void disableEnableControls(boolean enable, ViewGroup vg){
        for ( int i = 0; i < vg.getChildCount(); i++ ){
            View child = vg.getChildAt(i);
            child.setEnabled(enable);
            if ( child instanceof ViewGroup ){
                disableEnableControls( enable, (ViewGroup)child);
            }
        }
    }

    /**
     * Tells the host which section is showing. The host must be a MainActivity, and the arguments
     * must hold the section number set by newInstance.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(getArguments().getInt(
                ARG_SECTION_NUMBER));
    }

    /**
     * Callback from the favourite-order adapter; it goes through the same confirmation dialog as
     * any other delete.
     */
    @Override
    public void onOrderDelete(int index) {
        deleteFav(index);
    }

    /**
     * On each resume the fragment re-announces its section and restores the action bar. With a
     * non-zero user_id it shows the spinner and reloads; otherwise nothing is loaded and the top
     * block is moved back if it is up.
     */
    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity) getActivity()).onSectionAttached(getArguments().getInt(
                ARG_SECTION_NUMBER));
        ((MainActivity) getActivity()).restoreActionBar();
        if (Parameters.getInstance().user_id != 0) {
            loading.setVisibility(View.VISIBLE);
            refresh();
        } else {
            if (onTop)
                moveViewToScreenCenter(topView);
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Handles the tip screen's result. Only result code 1 with data counts, and only a tip that
     * parses above 0.0 sends tip_adjust_check with the store id, check id, tip and final total
     * from the returned extras. For example, tips "2.50" sends a request, while "0.00" sends
     * nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case COLLECT_TIPS_REQUEST:
                if (resultCode == 1) {
                    if (data != null) {
                        Bundle rdata = data.getExtras();
                        String tips = rdata.getString("tips");
                        if(Float.parseFloat(tips)>0.0f)
                        {
                            String check_id = rdata.getString("check_id");
                            String finaltotal = rdata.getString("finaltotal");
                            DatabaseHandling task = new DatabaseHandling(HomeFragment.this);
                            String url = Parameters.getInstance().url + "?tag=tip_adjust_check&restaurant_id="
                                    +Parameters.getInstance().store_id+"&check_id="+check_id+"&tip_amount="+tips + "&total_amount="+finaltotal;
                            task.execute(new String[] { url});

                        }

                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }


    }

}

/*
 * Shows a list of orders from a JSON array and picks one of four layouts per row from the curbside
 * flag, the order type and whether a third-party delivery id exists. It then fills in the
 * restaurant, address, time and progress labels. Row buttons pass curbside arrival and tipping to
 * the owning fragment, which is cast to HomeFragment. For a third-party delivery, AddPostmatesTip
 * first fetches the delivery status and passes the tip on only when the status is delivered.
 * Tracking links go through openWebPage, which asks the user to confirm before starting a browser
 * intent.
 */
package com.dalronex.android.lineskip.model;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dalronex.android.lineskip.HomeFragment;
import com.dalronex.android.lineskip.R;
import com.dalronex.android.lineskip.util.MyAlert;
import com.dalronex.android.lineskip.util.Parameters;
import com.dalronex.android.lineskip.util.RemoteApiAccess;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderTrackingListAdapter extends BaseAdapter {
    Context context;
    JSONArray rowItem;
    /**
     * Cast to HomeFragment when an arrival or tip action runs, so it must be one for those buttons
     * to work.
     */
    Fragment fragment;

    public OrderTrackingListAdapter(Context context, Fragment fragment, JSONArray item) {
        this.context = context;
        this.rowItem = item;
        this.fragment = fragment;
    }

    /**
     * Asks for confirmation, then opens the URL in a web browser.
     *
     * @param url      The URL to open
     */
    public void openWebPage(final String url) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // With setCancelable(false), pressing back does not dismiss the dialog; it closes only
        // through Yes or No.
        builder.setMessage("Do you want to open this link in browser?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, final int id) {

                        // ACTION_VIEW with the parsed URI lets the system choose an app to handle
                        // the link, started from the adapter's context.
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(url));
                        context.startActivity(intent);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });

        builder.create().show();
    }

    @Override
    public int getCount() {
        if (rowItem == null)
            return 0;
        else
            return rowItem.length();
    }

    @Override
    public JSONObject getItem(int position) {
        JSONObject obj = null;
        try {
            obj = rowItem.getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Determine order type first.
        Parameters.OrderType orderType = Parameters.OrderType.orderType_none;
        // Fallback layout for any order that matches none of the three branches below, for example
        // order_type 1, or order_type 2 with an empty delivery id.
        int layoutId = R.layout.list_item_my_order;
        // If reading the JSON fails, this recycled view is returned as it is, or without one the
        // layout chosen so far, unfilled.
        View v = convertView;
        try {
            JSONObject obj = getItem(position);
            // Read before the type checks because an empty id keeps an order_type 2 order off the
            // third-party delivery layout.
            final String delivery_id = obj.getString("thirdparty_delivery_id");

            // The curbside flag is checked first, so a curbside order takes the curbside layout
            // whatever its order_type.
            if (obj.getInt("curbside") == 1) {
                layoutId = R.layout.list_item_my_curbside_order;
                orderType = Parameters.OrderType.orderType_curbside;
            }
            else if (obj.getInt("order_type") == 0) {
                layoutId = R.layout.list_item_my_dinein_order;
                orderType = Parameters.OrderType.orderType_dinein;
            }
            else if (obj.getInt("order_type") == 2 && !delivery_id.isEmpty()) {
                layoutId = R.layout.list_item_my_postmates_order;
                orderType = Parameters.OrderType.orderType_postmates;
            }
            // Final copy for the tip listener, because orderType is reassigned above and an
            // anonymous class cannot capture it.
            final Parameters.OrderType clickedOrderType = orderType;

            final String order_id = obj.getString("order_id");
            final String check_id = obj.getString("check_id");
            final String total_price = obj.getString("total_price");
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // On success a fresh view of the chosen layout is always inflated, because rows may
            // need different layouts.
            v = mInflater.inflate(layoutId, null);

            TextView restaurantView = v.findViewById(R.id.order_res_name);
            TextView addressView = v.findViewById(R.id.order_res_address);

            TextView readyTimeView = v.findViewById(R.id.order_ready_time);
            TextView orderedView = v.findViewById(R.id.my_order_ordered);
            TextView inPrepView = v.findViewById(R.id.my_order_inprep);
            TextView readyView = v.findViewById(R.id.my_order_ready);

            restaurantView.setText(obj.getString("restaurant_name"));
            addressView.setText(obj.getString("address"));

            // Every key read here must exist for every order type; a missing one throws
            // JSONException and sends the row to the fallback at the end, even if that type never
            // uses the value.
            final String readyTime = obj.getString("ready_time");
            final String estTime = obj.getString("est_time");
            final String orderDate = obj.getString("order_date");
            final String customer_id = obj.getString("postmates_cust_id");
            final String api_key = obj.getString("postmates_api_key");


            if (orderType == Parameters.OrderType.orderType_curbside) {
                final Button arrivedButton = v.findViewById(R.id.my_order_arrived);
                // Arrival can be reported only while curbside_arrived reads as the text "null",
                // which is what getString gives for a JSON null.
                if (obj.getString("curbside_arrived").equals("null")) {
                    arrivedButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Set the current user as having arrived at this order.
                            ((HomeFragment) fragment).setArrived(order_id);
                        }
                    });
                }
                else {
                    // Once arrival is recorded, the button is disabled and switched to the clear
                    // rounded background.
                    arrivedButton.setEnabled(false);
                    arrivedButton.setBackground(context.getResources().getDrawable(R.drawable.button_rounded_corner_clear));
                }
            }
            else if (orderType == Parameters.OrderType.orderType_dinein || orderType == Parameters.OrderType.orderType_postmates) {
                final Button tipButton = v.findViewById(R.id.my_add_tip);
                final int tip_adjustable = obj.getInt("tip_adjustable");
                // Only a tip_adjustable value of 1 enables tipping; any other value disables the
                // button and relabels it.
                if (tip_adjustable == 1) {
                    // Third-party delivery orders check the delivery status remotely before
                    // tipping, while dine-in orders go straight to the fragment.
                    tipButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Add tip to check.
                            if (clickedOrderType == Parameters.OrderType.orderType_postmates)
                                AddPostmatesTip(api_key, customer_id, delivery_id, check_id, total_price);
                            else
                                ((HomeFragment) fragment).addTip(check_id, total_price);
                        }
                    });
                }
                else {
                    tipButton.setEnabled(false);
                    tipButton.setBackground(context.getResources().getDrawable(R.drawable.button_rounded_corner_clear));
                    tipButton.setText("Thank You!");
                }

                if (orderType == Parameters.OrderType.orderType_postmates) {
                    // Tracking button.
                    Button trackButton = v.findViewById(R.id.my_track_order);

                    final String tracking_url = obj.getString("delivery_tracking_url");
                    // An empty tracking URL leaves the track button with no listener, so tapping
                    // it does nothing.
                    if (!tracking_url.isEmpty()) {
                        trackButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openWebPage(tracking_url);
                            }
                        });
                    }
                }
            }

            // Dine-in rows show only the order date and return here, skipping the status switch.
            if (orderType == Parameters.OrderType.orderType_dinein) {
                if (orderDate.length() > 0) {
                    // The pattern follows the default locale and time zone; text that does not
                    // match throws ParseException, which is only logged, and the label keeps its
                    // layout text.
                    SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    try {
                        Date dt = parser.parse(orderDate);
                        if (dt != null)
                            readyTimeView.setText("Order Date: " + new SimpleDateFormat("MMM dd hh:mm a").format(dt.getTime()));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                else
                    readyTimeView.setText("Order Date: Unavailable");

                return v;
            }

            // Status 0 shows the estimated time, 1 shows the parsed ready time, and any other
            // value greys the three progress labels without changing the time text.
            int status = obj.getInt("status");
            switch (status) {
                case 0:
                    if (estTime.length() > 0)
                        readyTimeView.setText("Est. Ready: " + estTime);
                    else
                        readyTimeView.setText("Est. Ready Time Unavailable");

                    // Third-party delivery rows get only the time text; their progress labels stay
                    // as inflated.
                    if (orderType != Parameters.OrderType.orderType_postmates) {
                        int accept = obj.getInt("accept");
                        // accept 0 highlights the ordered label, 1 highlights the in-prep label,
                        // and any other value, such as 2, marks the order Declined in red.
                        if (accept == 0) {
                            orderedView.setText("Ordered");
                            orderedView.setTextColor(Color.parseColor("#004795"));
                            inPrepView.setTextColor(Color.LTGRAY);
                            readyView.setTextColor(Color.LTGRAY);
                        } else if (accept == 1) {
                            orderedView.setText("Ordered");
                            orderedView.setTextColor(Color.LTGRAY);
                            inPrepView.setTextColor(Color.parseColor("#FFA500"));
                            readyView.setTextColor(Color.LTGRAY);
                        } else {
                            orderedView.setText("Declined");
                            orderedView.setTextColor(Color.RED);
                            inPrepView.setTextColor(Color.LTGRAY);
                            readyView.setTextColor(Color.LTGRAY);
                        }
                    }
                    break;

                case 1: {
                    SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    try {
                        // readyTime must use the same yyyy-MM-dd HH:mm:ss pattern; if parsing
                        // fails, the error is only logged and the label keeps its layout text.
                        Date dt = parser.parse(readyTime);
                        if (dt != null)
                            readyTimeView.setText("Ready on: " + new SimpleDateFormat("MMM dd hh:mm a").format(dt.getTime()));
                        else
                            readyTimeView.setText("Ready Time Unavailable");
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    if (orderType != Parameters.OrderType.orderType_postmates) {
                        orderedView.setTextColor(Color.LTGRAY);
                        inPrepView.setTextColor(Color.LTGRAY);
                        readyView.setTextColor(Color.GREEN);
                    }
                    break;
                }

                default:

                    if (orderType != Parameters.OrderType.orderType_postmates) {
                        orderedView.setTextColor(Color.LTGRAY);
                        inPrepView.setTextColor(Color.LTGRAY);
                        readyView.setTextColor(Color.LTGRAY);
                    }
                    break;
            }

            // Normal exit; the code below runs only after a JSONException.
            return v;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // layoutId holds whatever the branches set before the exception, so a curbside order with
        // a later missing key still gets the curbside layout, empty.
        if (v == null)
            v = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutId, null);

        return v;
    }

    /**
     * Fetches the delivery from the delivery service and forwards the tip to HomeFragment only when
     * the status is "delivered". A network or HTTP error shows a generic alert. A reply without a
     * status is only logged.
     */
    public void AddPostmatesTip(String api_key, String customer_id, String delivery_id, final String check_id, final String totalPrice) {
        // The path is built from the configured base URL, the customer id and the delivery id; the
        // key travels separately through callRestApi.
        String url = Parameters.getInstance().delivery_url + "/customers/" + customer_id + "/deliveries/" + delivery_id;
        RemoteApiAccess.callRestApi(context, api_key, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String strResponse) {
                        // A tip can only be added once the delivery is complete.
                        try {
                            JSONObject obj = new JSONObject(strResponse);
                            String status = obj.getString("status");
                            if (status.equals("delivered"))
                                ((HomeFragment) fragment).addTip(check_id, totalPrice);
                            else
                                MyAlert.okAlert(context, "", "A tip cannot be added until the delivery is complete. Please try again when your order is delivered.");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        MyAlert.okAlert(context, "", "A tip cannot be added to the this order.");
                    }
                });
    }
}

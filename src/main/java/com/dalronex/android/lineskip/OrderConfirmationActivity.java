/*
 * Shows the outcome of a just-placed order: confirmation number, live status, estimated ready
 * time, loyalty-points progress, and buttons whose labels and visibility depend on the order type
 * read from the shared Parameters singleton. onCreate copies that order type into a local before
 * clearing the singleton's order time and type, and every click listener uses the copy. Button
 * actions send query-string requests through DatabaseHandling, and the replies come back to
 * doWithData, which branches on the reply's "tag". Tips go through CollectTipsActivity and return
 * in onActivityResult, which sends a tip_adjust_check request; for some delivery orders a REST
 * call first checks that the delivery is complete.
 */
package com.dalronex.android.lineskip;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dalronex.android.lineskip.util.DatabaseHandling;
import com.dalronex.android.lineskip.util.MyAlert;
import com.dalronex.android.lineskip.util.Parameters;
import com.dalronex.android.lineskip.util.RemoteApiAccess;
import com.dalronex.android.lineskip.util.RewardsHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements DataResponseCallbacks and passes itself to every DatabaseHandling it creates, so all
 * server replies for this screen arrive in doWithData and must carry a "tag" naming the request
 * they answer.
 */
public class OrderConfirmationActivity extends AppCompatActivity implements DatabaseHandling.DataResponseCallbacks {

    /**
     * Taken from the "contents" extra in onCreate and kept as a field because the add-favorite and
     * update-favorite requests run later, from dialog callbacks, and both send it URL-encoded.
     */
    private String orderContents;
    private Button addFav;
    private Button arrived;
    private Button refresh;
    private TextView status;
    private ProgressBar inProgress;
    private TextView esttime;

    /**
     * Request code passed to startActivityForResult in addTip and matched again in
     * onActivityResult to recognise the tip screen's answer.
     */
    public final static int COLLECT_TIPS_REQUEST = 5;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_confirmation);

        TextView confirm = findViewById(R.id.order_confirmation_number);
        status = findViewById(R.id.order_status);
        esttime = findViewById(R.id.order_est_time);
        refresh = findViewById(R.id.order_refresh);
        TextView rewards = findViewById(R.id.order_rewards);
        TextView nextFree = findViewById(R.id.order_next_free);
        ImageView rewardsProgress = findViewById(R.id.order_rewards_progress);

        addFav = findViewById(R.id.order_add_fav);
        arrived = findViewById(R.id.order_arrived);
        Button directions = findViewById(R.id.order_get_directions);
        inProgress = findViewById(R.id.order_fav_progress);
        TextView curbsideInstructions = findViewById(R.id.order_curbside_instructions);

        // The launching intent must carry extras; Bundle.getInt returns 0 for a missing key, so an
        // absent "tip_adjustable" counts as not adjustable and hides Add Tip for delivery orders.
        Bundle extras = getIntent().getExtras();
        final int tipAdjustable = extras.getInt("tip_adjustable");
        final String delivery_id = extras.getString("delivery_id");

        // Dine-in has no destination, so directions are hidden; for delivery with a positive
        // postmates value the same button becomes order tracking, which the click handler below
        // maps to opening the tracking URL.
        if (Parameters.getInstance().orderType ==  Parameters.OrderType.orderType_dinein) {
            directions.setVisibility(View.GONE);
        } else {
            directions.setVisibility(View.VISIBLE);

            if (Parameters.getInstance().orderType ==  Parameters.OrderType.orderType_delivery && Parameters.getInstance().postmates > 0) {
                directions.setText("Track Order");
            }
        }

        // The arrived button plays one of three roles: curbside arrival notice, Add Tip for
        // dine-in or for delivery when postmates is exactly 1 and the tip is adjustable, or hidden
        // in every other case.
        if (Parameters.getInstance().orderType ==  Parameters.OrderType.orderType_curbside) {
            curbsideInstructions.setText(Parameters.getInstance().curbside_instructions);
            arrived.setText("I've Arrived!");
        }
        else {
            curbsideInstructions.setVisibility(View.GONE);
            if (
                Parameters.getInstance().orderType ==  Parameters.OrderType.orderType_dinein
                ||
                (
                      Parameters.getInstance().orderType ==  Parameters.OrderType.orderType_delivery
                      &&
                      Parameters.getInstance().postmates == 1
                      &&
                      tipAdjustable == 1
                )
            ) {

                arrived.setText("Add Tip");
            }
            else {
                arrived.setVisibility(View.GONE);
            }
        }
        // Captured before the two reset calls below; once they run, the singleton no longer holds
        // this order's type, so the listeners must use this final copy.
        final Parameters.OrderType orderType = Parameters.getInstance().orderType;

        Parameters.getInstance().setOrderTimeNone();
        Parameters.getInstance().setOrderTypeNone();

        confirm.setText(extras.getString("confirm"));
        status.setText("Ordered");

        // An empty wait time from the caller shows "Unavailable" rather than a blank field.
        String wait_time = extras.getString("wait_time");
        if (wait_time.length() > 0) {
            esttime.setText(wait_time);
        }
        else {
            esttime.setText("Unavailable");
        }


        String check_id = extras.getString("check_id");
        String total_price = extras.getString("total_price");
        int newpoints = extras.getInt("newpoints");
        int points = extras.getInt("points");
        String method = extras.getString("method");



        // Rewards views are filled only when this order earned points; with zero new points they
        // keep their layout defaults.
        if (newpoints > 0) {
            rewardsProgress.setVisibility(View.VISIBLE);

            // For pay-later methods the points are described as earned once paid rather than
            // already credited.
            if (method.equals("Pay at Pickup") || method.equals("Cash on Delivery")) {
                rewards.setText("You will earn " + newpoints + " new point(s) once this order has been paid for at pick up!");
            }
            else {
                rewards.setText("You have " + newpoints + " new point(s)");
            }
            int rewardlimit = Parameters.getInstance().redeem_limit;
            int rewardamount = Parameters.getInstance().redeem_amount;

            // redeem_type: 1 = cash reward, 2 = free item, 3 = dynamic reward list
            if (rewardlimit > 0 && rewardamount > 0  && Parameters.getInstance().redeem_type != 3) {
                int remain = 0;


                // rewardlimit is already checked to be positive, so the modulo and the division
                // below cannot divide by zero.
                remain = points % rewardlimit;
                //then get the % of complete from tier

                float fraction = (float) remain / (float) rewardlimit;
                float percent = fraction * 100.0f;


                rewardsProgress.setImageDrawable(RewardsHelper.getImage(this, (int)percent));

                remain = rewardlimit - remain;
                // Only redeem types 1 and 2 set the next-reward text; any other value leaves
                // nextFree as laid out.
                if (Parameters.getInstance().redeem_type == 1) {
                    nextFree.setText(remain + " more point(s) until your next $" + rewardamount + "!");
                }
                else if (Parameters.getInstance().redeem_type == 2) {
                    nextFree.setText(remain + " more point(s) until your next free item!");
                }
            }
            else if (Parameters.getInstance().redeem_type == 3) {

                String foodName = "";
                int remain = 0;
                // Starts at 100, so when there is no next reward (nextReward is null) the image
                // shows a full bar and the text is cleared.
                int percent = 100;
                // Dynamic path: the next reward object is read for its "points" threshold and
                // "food_name". Example: 40 points against a 50-point reward gives fraction 0.8,
                // percent 80 and remain 10, shown as "10 more points until" plus the food name.
                JSONObject nextReward = RewardsHelper.getNextReward(points);

                if (nextReward != null) {
                    try {
                        float fraction = (float) points / (float) nextReward.getInt("points");
                        percent = (int)(fraction * 100.0f);
                        remain = nextReward.getInt("points") - points;

                        foodName = nextReward.getString("food_name");
                    } catch (JSONException e) {
                        // On a missing key the bar drops to 0, and the text still uses whatever
                        // remain and foodName were read before the failing key (defaults 0 and
                        // empty).
                        percent = 0;
                    }
                    nextFree.setText(remain + " more points until " + foodName);
                } else {
                    nextFree.setText("");
                }

                rewardsProgress.setImageDrawable(RewardsHelper.getImage(this, percent));
            }

        }

        orderContents = extras.getString("contents");

        // favOrderChanged and shopFavOrder are keyed by the store id as a string. A "YES" flag is
        // reset to "NO" first, so the prompt is shown once; then a stored favorite for this store
        // triggers the update prompt and hides addFav, while no stored favorite shows addFav. A
        // missing or non-"YES" flag hides addFav and drops the store's favorite entry.
        try {
            if (!Parameters.getInstance().favOrderChanged.isNull(Integer.toString(Parameters.getInstance().store_id)) && Parameters.getInstance().favOrderChanged.getString(Integer.toString(Parameters.getInstance().store_id)).equals("YES")){
                Parameters.getInstance().favOrderChanged.put(Integer.toString(Parameters.getInstance().store_id), "NO");
                if (!Parameters.getInstance().shopFavOrder.isNull(Integer.toString(Parameters.getInstance().store_id))) {
                    addFav.setVisibility(View.INVISIBLE);
                    final JSONObject favorder = Parameters.getInstance().shopFavOrder.getJSONObject(Integer.toString(Parameters.getInstance().store_id));
                    AlertDialog.Builder alert = new AlertDialog.Builder(OrderConfirmationActivity.this);
                    // setCancelable(false) forces a Yes or No answer, and both answers remove the
                    // store's entry from shopFavOrder, so the favorite is consumed either way.
                    alert.setTitle("Update Favorite").setMessage("would you like to update this favorite order " + favorder.getString("order_name") + "?").setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            inProgress.setVisibility(View.VISIBLE);
                            DatabaseHandling db = new DatabaseHandling(OrderConfirmationActivity.this);
                            try {
                                // The update request sends the favorite's name, the new contents
                                // URL-encoded, the favorite's stored "order_contents" as
                                // order_path, and the user id; favorder is a final local, so its
                                // values are still available after the map entry is removed.
                                db.execute(Parameters.getInstance().url + "?tag=update_favorite_order&order_name=" + Uri.encode(favorder.getString("order_name")) + "&order_contents=" + Uri.encode(orderContents) + "&order_path=" + favorder.getString("order_contents")+  "&user_id=" + Parameters.getInstance().user_id);
                            } catch (JSONException e){
                                e.printStackTrace();
                            }
                            Parameters.getInstance().shopFavOrder.remove(Integer.toString(Parameters.getInstance().store_id));
                        }
                    }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            Parameters.getInstance().shopFavOrder.remove(Integer.toString(Parameters.getInstance().store_id));
                            dialog.cancel();
                        }
                    });
                    final AlertDialog alertDialog = alert.create();
                    alertDialog.show();

                } else {
                    addFav.setVisibility(View.VISIBLE);
                }
            } else {
                addFav.setVisibility(View.INVISIBLE);
                Parameters.getInstance().shopFavOrder.remove(Integer.toString(Parameters.getInstance().store_id));
            }
        }catch (JSONException e){
            e.printStackTrace();
        }


        // Read once and captured by the refresh and arrived listeners; a missing "id" extra yields
        // 0.
        final int order_id = extras.getInt("id");
        final String trackingUrl = extras.getString("delivery_tracking_url");


        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled until the get_order_status reply re-enables it in doWithData, so
                // repeated taps cannot queue overlapping status requests.
                refresh.setEnabled(false);
                inProgress.setVisibility(View.VISIBLE);


                DatabaseHandling db = new DatabaseHandling(OrderConfirmationActivity.this);
                db.execute(Parameters.getInstance().url + "?tag=get_order_status&order_id=" + order_id + "&user_id=" + Parameters.getInstance().user_id);
            }
        });

        addFav.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                showAddFavDialog();
            }
        });

        directions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Uses the captured orderType, because the singleton's order type was reset to
                // none in onCreate.
                if (orderType ==  Parameters.OrderType.orderType_delivery && Parameters.getInstance().postmates > 0) {
                    openWebPage(trackingUrl);
                }
                else {
                    AlertDialog.Builder alert = new AlertDialog.Builder(OrderConfirmationActivity.this);
                    alert.setMessage("Do you want to start Google Maps to get directions?").setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            // The store address is URL-encoded into the daddr parameter, and
                            // ACTION_VIEW lets the system choose the app that handles the maps
                            // URL.
                            Intent i = new Intent(	android.content.Intent.ACTION_VIEW,
                                    Uri.parse("http://maps.google.com/maps?daddr="+ Uri.encode(Parameters.getInstance().address)+"&directionsmode=driving"));
                            startActivity(i);
                        }
                    }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                        }
                    });
                    final AlertDialog alertDialog = alert.create();
                    alertDialog.show();

                }
            }
        });


        arrived.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // The branches match the visible labels set in onCreate: curbside sends the
                // arrival notice, delivery with postmates equal to 1 checks delivery status before
                // tipping, and the remaining visible case, dine-in, opens the tip screen directly.
                if (orderType ==  Parameters.OrderType.orderType_curbside) {
                    DatabaseHandling db = new DatabaseHandling(OrderConfirmationActivity.this);
                    // The reply is handled under the curbside_customer_arrived tag, which disables
                    // the button whatever the outcome.
                    db.execute(Parameters.getInstance().url + "?tag=curbside_customer_arrived&order_id=" +  order_id);
                }
                else if (orderType ==  Parameters.OrderType.orderType_delivery && Parameters.getInstance().postmates == 1) {
                    AddPostmatesTip(Parameters.getInstance().pm_customer_id, delivery_id, check_id, total_price);
                }
                else {
                    addTip(check_id, total_price);
                }
            }
        });

        // Shown when store_id equals this one value or account_level is 1; it is informational
        // only, onCreate has already finished setting up, and Ok just closes it.
        if (Parameters.getInstance().store_id == 454 || Parameters.getInstance().account_level == 1) {
            AlertDialog.Builder alert = new AlertDialog.Builder(OrderConfirmationActivity.this);
            alert.setMessage("This restaurant is currently in the testing process, no order(s) will be placed.");
            alert.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {

                }
            });
            alert.show();
        }
    }

    /**
     * Opens the tip screen with the check id, the amount due and a starting tip of "0.00"; the
     * chosen tip comes back in onActivityResult under COLLECT_TIPS_REQUEST.
     */
    public void addTip(String checkid, String due) {

        Intent intent = new Intent(OrderConfirmationActivity.this, CollectTipsActivity.class);
        intent.putExtra("check_id", checkid);
        intent.putExtra("due", due);
        intent.putExtra("tips", "0.00");

        startActivityForResult(intent, COLLECT_TIPS_REQUEST);
    }

    /**
     * Asks for a nickname and sends it with addFavRequest; an empty name opens a fresh copy of
     * this dialog instead of sending, from both the Ok button and the keyboard action.
     */
    public void showAddFavDialog()
    {
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Input Name");
        alert.setMessage("Please Enter a Nickname for the Order");

        // Set an EditText view to get user input
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        alert.setView(input);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString();
                if(value.length() == 0){
                    showAddFavDialog();
                } else {

                    addFavRequest(value);
                }
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Do nothing.
            }
        });


        final AlertDialog dialog = alert.create();

        input.setOnEditorActionListener(new EditText.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String value = input.getText().toString();
                if(value.length() == 0){
                    showAddFavDialog();
                } else {

                    addFavRequest(value);
                }
                // Only dialog button clicks close an AlertDialog by themselves, so the
                // keyboard-action path must dismiss it explicitly; returning false leaves the key
                // event unconsumed.
                dialog.dismiss();
                return false;
            }
        });
        dialog.show();
    }

    /**
     * Fetches the delivery record from delivery_url under the customer and delivery ids using
     * pm_api_key. Only a "status" of "delivered" opens the tip screen; any other status shows a
     * wait message, unparsable JSON is only logged with no message, and a request error shows a
     * cannot-tip alert.
     */
    public void AddPostmatesTip(String customer_id, final String delivery_id, final String check_id, final String total_price) {
        String url = Parameters.getInstance().delivery_url + "/customers/" + customer_id + "/deliveries/" + delivery_id;

        RemoteApiAccess.callRestApi(OrderConfirmationActivity.this, Parameters.getInstance().pm_api_key, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getString("status").equals("delivered")) {
                        addTip(check_id, total_price);
                    }
                    else {
                        MyAlert.okAlert(OrderConfirmationActivity.this,
                                "",
                                "A tip cannot be added until the delivery is complete. Please try again when your order is delivered.");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                MyAlert.okAlert(OrderConfirmationActivity.this,
                        "",
                        "A tip cannot be added to the this order.");
            }
        });
    }

    /**
     * Asks before handing the URL to the system with ACTION_VIEW, since that leaves the app; No
     * just closes the dialog.
     */
    public void openWebPage(final String url) {
        AlertDialog.Builder alert = new AlertDialog.Builder(OrderConfirmationActivity.this);
        alert.setMessage("Do you want to open this link in browser?").setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                Intent i = new Intent(	android.content.Intent.ACTION_VIEW,
                        Uri.parse(url));
                startActivity(i);
            }
        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
            }
        });
        final AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    /**
     * The button stays disabled until the add_favorite_order reply re-enables it in doWithData;
     * both the order contents and the chosen name are URL-encoded.
     */
    public void addFavRequest(String ordername){
        addFav.setEnabled(false);
        DatabaseHandling db = new DatabaseHandling(this);
        db.execute(Parameters.getInstance().url + "?tag=add_favorite_order&user_id=" + Parameters.getInstance().user_id + "&rescorporation_id=" + Parameters.getInstance().corporation_id
                             + "&order_contents=" + Uri.encode(orderContents) +
                             "&order_name=" + Uri.encode(ordername));
    }


    /**
     * No menu resource is inflated, so the options menu has no items of its own.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }


    @Override
    public void doWithData(JSONObject rootObject) throws JSONException {
        // Both keys are required in every reply; a missing one throws JSONException to the caller
        // before any view changes.
        int success = rootObject.getInt("success");
        String tag = rootObject.getString("tag");

        // The spinner is hidden for every tag, since refresh and favorite update both show it
        // before their requests.
        inProgress.setVisibility(View.GONE);

        if (tag.equals( "add_favorite_order" )){
            addFav.setEnabled(true);
            if (success == 1){
                addFav.setVisibility(View.INVISIBLE);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Success")
                        .setMessage("Favorite Order Added");
                builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                builder.show();
            } else if (success == 2) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Name Already Exists")
                        .setMessage("Please Enter a Different Name for the Order");
                builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        showAddFavDialog();
                    }
                });
                builder.show();
            }
        } else if(tag.equals("get_order_status")) {
            refresh.setEnabled(true);
            if (success == 1) {

                int current_status = rootObject.getInt("status");
                final int accept = rootObject.getInt("accept");
                final String reason = rootObject.getString("reason");

                // Minutes from now until the order is ready. Example: 15 adds 15 × 60000 = 900000
                // ms to the current time, formatted with the pattern below; zero or less keeps the
                // previous estimate text.
                int ready_time = rootObject.getInt("estimate_ready");

                if (ready_time > 0) {
                    SimpleDateFormat df = new SimpleDateFormat("MMM dd hh:mm a");
                    Calendar cal=Calendar.getInstance();
                    long time = cal.getTime().getTime();
                    long finishMillis = time + ready_time*60000;
                    Date finishTime = new Date(finishMillis);
                    String finishTimeString = df.format(finishTime);
                    esttime.setText(finishTimeString);
                }

                // Status 0 is refined by accept (0 ordered, 1 in prep, anything else declined); 1
                // is ready and 3 picked up, while 2 and unknown codes leave the label and colour
                // as they were.
                switch (current_status){
                    case 0 :{
                        if(accept == 0) {
                            status.setText("Ordered");
                            status.setTextColor(Color.parseColor("#004795"));
                        } else if(accept == 1){
                            status.setText("In Prep");
                            status.setTextColor(Color.parseColor("#FFA500"));
                        }else{
                            status.setText("Declined");
                            status.setTextColor(Color.RED);

                            // The decline reason is shown only when the status label is tapped,
                            // and the listener is attached only when the server sent a non-empty
                            // reason.
                            if (reason.length() > 0) {
                                status.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(OrderConfirmationActivity.this);
                                        builder.setTitle("Decline Reason").setMessage(reason);
                                        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        });
                                        builder.show();
                                    }
                                });
                            }
                        }
                        break;
                    }
                    case 1 :{
                        status.setText("Ready");
                        status.setTextColor(Color.GREEN);
                        break;
                    }
                    case 2:
                        break;
                    case 3:{
                        status.setText("Picked Up");
                        status.setTextColor(Color.LTGRAY);
                        break;
                    }
                    default:
                        break;
                }
            }
        } else if(tag.equals( "update_favorite_order" )){
            // Failure of a favorite update shows no message; only the spinner, hidden above,
            // changes.
            if (success == 1){
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Success")
                        .setMessage("Favorite Order Updated");
                builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                builder.show();

            }
        } else if(tag.equals("curbside_customer_arrived")) {
            // Disabled whatever the result, so the arrival notice is sent only once; on failure
            // the message tells the customer to phone the restaurant instead.
            arrived.setEnabled(false);
            arrived.setBackground(getResources().getDrawable(R.drawable.button_rounded_corner_border_disabled));
            arrived.setText("I've Arrived!");
            if (success == 1) {
                MyAlert.okAlert(OrderConfirmationActivity.this, "", "Thanks for letting us know you've arrived, you're food will be out shortly.");
            } else {
                MyAlert.okAlert(OrderConfirmationActivity.this, "", "We were unable to notify the restaurant that you arrived, please call the restaurant to let them know you've arrived.");
            }
        }
        else if(tag.equals("tip_adjust_check")) {
            // On success the button is disabled and relabeled so the same check cannot be tipped
            // twice; any other result is reported as the delivery still being in progress.
            if (success == 1) {
                MyAlert.okAlert(OrderConfirmationActivity.this, "", "Tip Added - Thank You!");
                arrived.setEnabled(false);
                arrived.setBackground(getResources().getDrawable(R.drawable.button_rounded_corner_border_disabled));
                arrived.setText("Thank You!");


            } else {
                MyAlert.okAlert(OrderConfirmationActivity.this, "Delivery in Progress", "Please wait until your order has been delivered to add your tip.");
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Goes to the parent activity with FLAG_ACTIVITY_CLEAR_TOP instead of the default back
        // behaviour, so any activities above the parent in the task are cleared rather than
        // returned to.
        Intent upIntent = NavUtils.getParentActivityIntent(this);
        upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(upIntent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // action_settings is consumed here with no further action; any other item goes to the
            // superclass.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
            case (COLLECT_TIPS_REQUEST) : {
                // The tip screen reports success with result code 1, not RESULT_OK, and must
                // return a numeric "tips" string, because Float.parseFloat throws on anything
                // else. Example: "2.50" sends a tip_adjust_check request, while "0.00" sends
                // nothing.
                if (resultCode == 1 && data != null) {
                    // Send the chosen tip for the check to the server
                    Bundle tips = data.getExtras();
                    String user_set_tips = tips.getString("tips");

                    if (Float.parseFloat(user_set_tips) > 0) {
                        String check_id = tips.getString("check_id");
                        String total_price = tips.getString("finaltotal");

                        DatabaseHandling db = new DatabaseHandling(this);
                        // Sends the store id, check id, tip and "finaltotal" from the tip screen's
                        // result; the reply is handled under the tip_adjust_check tag in
                        // doWithData.
                        db.execute(Parameters.getInstance().url + "?tag=tip_adjust_check&restaurant_id=" + Parameters.getInstance().store_id + "&check_id=" + check_id + "&tip_amount=" + user_set_tips + "&total_amount=" + total_price);
                    }
                }
                break;
            }
            default : {
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }


}

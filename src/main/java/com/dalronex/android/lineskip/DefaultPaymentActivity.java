/*
 * Lets the user choose a default payment method and a default credit card from a two-group
 * expandable list built from the JSON card list in the launching intent. Taps go to selectDefault,
 * which either handles them on the spot or sends a default_method or default_card request through
 * DatabaseHandling. doWithData then stores the value the server returned and rebuilds the list.
 * Both kinds of request share lockDefault, so only one is pending at a time. The class also reacts
 * to Google Play Services connection failures and to wallet activity results, showing toasts for
 * errors and hiding the progress dialog whenever a result comes back.
 */
package com.dalronex.android.lineskip;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wallet.WalletConstants;
import com.dalronex.android.lineskip.model.DefaultPaymentListAdapter;
import com.dalronex.android.lineskip.payment.Constants;
import com.dalronex.android.lineskip.payment.FullWalletConfirmationButtonFragment;
import com.dalronex.android.lineskip.util.DatabaseHandling;
import com.dalronex.android.lineskip.util.Parameters;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefaultPaymentActivity extends AppCompatActivity implements
        DatabaseHandling.DataResponseCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    private final static String TAG = "DefaultPaymentActivity";

    private ProgressDialog mProgressDialog;
    private ExpandableListView mContentView;
    /**
     * defaultCredit holds the card_id of the default card and defaultSeg the index of the default
     * payment method; both go to the adapter to mark the current choices.
     */
    private int defaultCredit, defaultSeg;
    private JSONArray creditCards, debitCards, bankAccounts;
    private ExpandableListAdapter listAdapter;
    /**
     * Set when a request is sent and cleared in doWithData, or cleared straight away for taps that
     * send nothing.
     */
    private boolean lockDefault = false;
    /**
     * Only while this is true does row 4 of group 0 open the progress dialog.
     */
    private boolean isReadyToPay = false;

    private GoogleApiClient mGoogleApiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_default_payment);
        mContentView = findViewById(R.id.default_payment_listexp);
        Button btnConfirm = findViewById(R.id.default_payment_confirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DefaultPaymentActivity.this.finish();
            }
        });

        Bundle extras = getIntent().getExtras();
        try {
            creditCards = new JSONArray(extras.getString("credit_cards"));
            // Debit cards and bank accounts start as empty arrays and nothing here fills them, so
            // the adapter is given empty lists for both.
            debitCards = new JSONArray();
            bankAccounts = new JSONArray();
            defaultSeg = extras.getInt("default_seg");
            defaultCredit = extras.getInt("default_credit");
            listAdapter = new DefaultPaymentListAdapter(this, creditCards, debitCards, bankAccounts, defaultCredit, defaultSeg);
            mContentView.setAdapter(listAdapter);
            // Both groups are opened so the methods and the cards show without an extra tap.
            mContentView.expandGroup(0);
            mContentView.expandGroup(1);
            mContentView.setOnChildClickListener(
                    new ExpandableListView.OnChildClickListener() {
                        @Override
                        public boolean onChildClick(ExpandableListView parent, View v,
                                                    int groupPosition, int childPosition, long id) {
                            selectDefault(groupPosition, childPosition);
                            // Returning true marks the click as handled by this listener.
                            return true;
                        }
                    }
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.e(TAG, "onConnectionFailed:" + connectionResult.getErrorMessage());
        Toast.makeText(this, "Google Play Services error", Toast.LENGTH_SHORT).show();
    }

    /**
     * The dialog is created once, on first use; hideProgressDialog only hides it, so the same
     * instance is shown again next time.
     */
    private void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setMessage("Loading...");
        }
        mProgressDialog.show();
    }

    private void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.hide();
        }
    }

    public void selectDefault(int group, int index) {
        if(lockDefault) return;
        lockDefault = true;
        // Group 0 holds the payment methods, group 1 the credit cards
        if(group == 0) {
            // Rows 2 and 3 send nothing, and row 4 only opens the progress dialog; each of these
            // clears the lock at once because no reply will come to clear it.
            if(index == 2 || index == 3) {
                lockDefault = false;
                return;
            } else if( index == 4 ) {
                if(isReadyToPay)
                    showProgressDialog();
                lockDefault = false;
                return;
            }
            // Any other row's index is sent as the method number, so tapping row 1 sends method=1,
            // and the default the server returns becomes defaultSeg.
            new DatabaseHandling(this).execute(Parameters.getInstance().url + "?tag=default_method&user_id=" + Parameters.getInstance().user_id + "&method=" + index);
        } else if(group == 1) {
            try {
                // The child position in group 1 maps one to one onto creditCards.
                JSONObject creditCard = creditCards.getJSONObject(index);
                // Selecting the current default card clears the default
                if(creditCard.getInt("card_id") == defaultCredit)
                    new DatabaseHandling(this).execute(Parameters.getInstance().url + "?tag=default_card&user_id=" + Parameters.getInstance().user_id + "&card_id=" + 0);
                else
                    new DatabaseHandling(this).execute(Parameters.getInstance().url + "?tag=default_card&user_id=" + Parameters.getInstance().user_id + "&card_id=" + creditCard.getInt("card_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any returned result dismisses the progress dialog first, whatever the request code.
        hideProgressDialog();
        switch (requestCode) {
            case Constants.REQUEST_CODE_CHANGE_MASKED_WALLET:
                if (resultCode == RESULT_OK && data.hasExtra(WalletConstants.EXTRA_MASKED_WALLET)) {

                }
                break;
            case FullWalletConfirmationButtonFragment.REQUEST_CODE_RESOLVE_ERR:
            case FullWalletConfirmationButtonFragment.REQUEST_CODE_RESOLVE_LOAD_FULL_WALLET:
                break;
            // Request code 1 carries an error code in the result intent; if that extra is missing,
            // 0 is used, which falls to the generic message.
            case 1:
                handleError(data.getIntExtra(WalletConstants.EXTRA_ERROR_CODE, 0));
                break;
            default:
                // Unrecognised request codes are passed to the superclass.
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    protected void handleError(int errorCode) {
        switch (errorCode) {
            // Only the spending limit error gets its own message; every other code, including 0,
            // is shown in the generic Android Pay message along with its number.
            case WalletConstants.ERROR_CODE_SPENDING_LIMIT_EXCEEDED:
                Toast.makeText(this, "Way too much!!", Toast.LENGTH_LONG).show();
                break;
            default:
                Toast.makeText(this,
                        "Android Pay is unavailable\n"
                                + "Error code: " + errorCode,
                        Toast.LENGTH_LONG)
                        .show();
                break;
        }
    }

    @Override
    public void doWithData(JSONObject data) throws JSONException {
        int success = data.getInt("success");
        String tag = data.getString("tag");
        // Each tag updates only its own field and keeps the other default; for example, a
        // default_card reply of 12 sets defaultCredit to 12 while defaultSeg stays as it was.
        if (tag.equals("default_card")) {
            if (success == 1) {
                defaultCredit = data.getInt("default");
                listAdapter = new DefaultPaymentListAdapter(this, creditCards, debitCards, bankAccounts, defaultCredit, defaultSeg);
                // A fresh adapter starts with its groups collapsed, so both are expanded again to
                // keep the list looking the same.
                mContentView.setAdapter(listAdapter);
                mContentView.expandGroup(0);
                mContentView.expandGroup(1);
            }
        } else if (tag.equals("default_method")) {
            if (success == 1) {
                defaultSeg = data.getInt("default");
                listAdapter = new DefaultPaymentListAdapter(this, creditCards, debitCards, bankAccounts, defaultCredit, defaultSeg);
                mContentView.setAdapter(listAdapter);
                mContentView.expandGroup(0);
                mContentView.expandGroup(1);
            }
        }
        // Released for any tag and for failed replies, so the user can try again.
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

/*
 * Shows the order total and a wallet fragment in selection-details mode, built from the masked
 * wallet passed in the launching intent. Results from Google Play Services arrive in
 * onActivityResult. Error-resolution and full-wallet codes go to the confirmation button fragment.
 * A changed masked wallet replaces the stored one and is pushed to that same fragment. Error
 * results become toasts. transactionComplete ends the activity and returns a result code and
 * message to the caller.
 */
package com.dalronex.android.lineskip.payment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.WalletConstants;
import com.google.android.gms.wallet.fragment.SupportWalletFragment;
import com.google.android.gms.wallet.fragment.WalletFragmentInitParams;
import com.google.android.gms.wallet.fragment.WalletFragmentMode;
import com.google.android.gms.wallet.fragment.WalletFragmentOptions;
import com.google.android.gms.wallet.fragment.WalletFragmentStyle;
import com.dalronex.android.lineskip.R;

public class ConfirmationActivity extends AppCompatActivity {

	private SupportWalletFragment mWalletFragment;
	private MaskedWallet mMaskedWallet;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_confirmation);
		
		TextView tv = findViewById(R.id.confirmation_total);
		// The masked wallet must be read before createAndAddWalletFragment runs, because the
		// fragment's init params use it. The total arrives as a ready-formatted string under the
		// "total" key.
		mMaskedWallet = getIntent().getParcelableExtra(Constants.EXTRA_MASKED_WALLET);
		tv.setText("Total Charge: $" + getIntent().getStringExtra("total"));
		createAndAddWalletFragment();
	}
	
	private void createAndAddWalletFragment() {
        WalletFragmentStyle walletFragmentStyle = new WalletFragmentStyle()
                .setMaskedWalletDetailsTextAppearance(
                        R.style.BikestoreWalletFragmentDetailsTextAppearance)
                .setMaskedWalletDetailsHeaderTextAppearance(
                        R.style.BikestoreWalletFragmentDetailsHeaderTextAppearance)
                .setMaskedWalletDetailsBackgroundColor(
                        Color.parseColor("#F0F0F0"));



        // Takes the environment from Constants, so the fragment talks to the production wallet
        // service.
        WalletFragmentOptions walletFragmentOptions =
                WalletFragmentOptions.newBuilder()
                        .setEnvironment(Constants.WALLET_ENVIRONMENT)
                        .setFragmentStyle(walletFragmentStyle)
                        .setTheme(WalletConstants.THEME_LIGHT)
                        .setMode(WalletFragmentMode.SELECTION_DETAILS)
                        .build();

        mWalletFragment = SupportWalletFragment.newInstance(walletFragmentOptions);

        String accName = getString(R.string.account_name);
        // Registering REQUEST_CODE_CHANGE_MASKED_WALLET in the init params makes a user's change
        // of payment selection come back to onActivityResult under that code.
        WalletFragmentInitParams.Builder startParamsBuilder = WalletFragmentInitParams.newBuilder()
                .setMaskedWallet(mMaskedWallet)
                .setMaskedWalletRequestCode(Constants.REQUEST_CODE_CHANGE_MASKED_WALLET)
                .setAccountName(accName);

        mWalletFragment.initialize(startParamsBuilder.build());

        // Add the wallet fragment to the UI
        FragmentManager fragmentManager = getSupportFragmentManager();
        // replace rather than add means a re-created activity swaps the new fragment into the
        // container instead of stacking a second one.
        fragmentManager.beginTransaction()
                .replace(R.id.dynamic_wallet_masked_wallet_fragment, mWalletFragment)
                .commit();
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown.
		return false;
	}
	@Override
    /**
     * Handles resulting activities from requests made to Google Play Services.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        // Both codes belong to the confirmation button fragment, so the result is passed on to it
        // only when the layout contains it.
        case FullWalletConfirmationButtonFragment.REQUEST_CODE_RESOLVE_ERR:
        case FullWalletConfirmationButtonFragment.REQUEST_CODE_RESOLVE_LOAD_FULL_WALLET:
            // Get a reference to the FullWalletConfirmationButtonFragment
            Fragment fragment = getResultTargetFragment();
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
            break;
        case Constants.REQUEST_CODE_CHANGE_MASKED_WALLET:
            // If the response does not contain a masked wallet, then we can
            // assume that the request was canceled by the user
            if (resultCode == RESULT_OK && data.hasExtra(WalletConstants.EXTRA_MASKED_WALLET)) {
                mMaskedWallet =
                        data.getParcelableExtra(WalletConstants.EXTRA_MASKED_WALLET);
                Fragment target = getResultTargetFragment();
                // Pass the response onwards
                ((FullWalletConfirmationButtonFragment) target)
                        .updateMaskedWallet(mMaskedWallet);
            }
            break;
        case 1:
            // The error code defaults to 0 when the extra is absent. Like every code except the
            // spending limit, that ends in the generic message.
            handleError(data.getIntExtra(WalletConstants.EXTRA_ERROR_CODE, 0));
            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
            break;
        }
    }

    protected void handleError(int errorCode) {
        // Only the spending-limit code gets its own text. Every other value, listed or not, shows
        // the generic text with the number on a second line, for example "Error code: 0".
        switch (errorCode) {
            case WalletConstants.ERROR_CODE_SPENDING_LIMIT_EXCEEDED:
                Toast.makeText(this, "Way too much!!", Toast.LENGTH_LONG).show();
                break;
            case WalletConstants.ERROR_CODE_INVALID_PARAMETERS:
            case WalletConstants.ERROR_CODE_AUTHENTICATION_FAILURE:
            case WalletConstants.ERROR_CODE_BUYER_ACCOUNT_ERROR:
            case WalletConstants.ERROR_CODE_MERCHANT_ACCOUNT_ERROR:
            case WalletConstants.ERROR_CODE_SERVICE_UNAVAILABLE:
            case WalletConstants.ERROR_CODE_UNSUPPORTED_API_VERSION:
            case WalletConstants.ERROR_CODE_UNKNOWN:
            default:
                // unrecoverable error
                String errorMessage = "Android Pay is unavailable" + "\nError code: " + errorCode;
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                break;
        }
    }
	/**
     * Gets the fragment that is the target of the request.
     * @return the {@link FullWalletConfirmationButtonFragment}
     */
    public Fragment getResultTargetFragment() {
        // Looks the fragment up by its layout id, so it returns null when the current layout
        // doesn't contain it.
        FragmentManager fragmentManager = getSupportFragmentManager();
        return fragmentManager.findFragmentById(R.id.full_wallet_confirmation_button_fragment);
    }
    public void transactionComplete(String result, String result_msg) {
    	// result must be non-null. "ERROR" gives result code 2 and any other value gives 1; both
    	// put result_msg under "message" before finishing.
    	if (result.equals("ERROR")) {
	    	Intent i = new Intent();
	    	i.putExtra("message", result_msg);
	    	setResult(2, i);
	    	finish();
    	} else {
	    	Intent i = new Intent();
	    	i.putExtra("message", result_msg);
	    	setResult(1, i);
	    	finish();
    	}
    }
}

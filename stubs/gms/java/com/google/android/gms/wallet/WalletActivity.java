// Stand-in for Google Wallet's own screen (see Wallet): it closes at once with
// WalletConstants.RESULT_ERROR and ERROR_CODE_BUYER_ACCOUNT_ERROR, as a wallet without a payment
// method answers.
package com.google.android.gms.wallet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class WalletActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(WalletConstants.RESULT_ERROR, new Intent().putExtra(WalletConstants.EXTRA_ERROR_CODE, WalletConstants.ERROR_CODE_BUYER_ACCOUNT_ERROR));
        finish();
    }
}

// Stand-in for Google Wallet's payments API (see WalletConstants). Asked for the full wallet, this
// wallet, which holds no payment method, answers the asking activity under the request code it
// was given, through WalletActivity, with an error result: it never pays.
package com.google.android.gms.wallet;

import android.app.Activity;
import android.content.Intent;

public class Wallet {
    public static final PaymentsApi Payments = new PaymentsApi();

    public static class PaymentsApi {
        public void loadFullWallet(Activity activity, MaskedWallet maskedWallet, int requestCode) {
            activity.startActivityForResult(new Intent(activity, WalletActivity.class), requestCode);
        }
    }
}

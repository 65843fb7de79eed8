// Stand-in for Google Wallet's fragment modes (see WalletConstants).
package com.google.android.gms.wallet.fragment;

public class WalletFragmentMode {
    public static final int SELECTION_DETAILS = 1;
}

// Stand-in for Google Wallet's SupportWalletFragment (see WalletConstants): shows the masked
// wallet's details as plain text; this stand-in wallet holds no payment.
package com.google.android.gms.wallet.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class SupportWalletFragment extends Fragment {
    private WalletFragmentOptions options;
    private WalletFragmentInitParams params;

    public static SupportWalletFragment newInstance(WalletFragmentOptions options) {
        SupportWalletFragment fragment = new SupportWalletFragment();
        fragment.options = options;
        return fragment;
    }

    public void initialize(WalletFragmentInitParams params) {
        this.params = params;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView details = new TextView(inflater.getContext());
        if (options != null && options.style != null) {
            details.setTextAppearance(options.style.textAppearance);
            details.setBackgroundColor(options.style.backgroundColor);
        }
        // Shows only the account name and a fixed "No payment method" line, never reading the
        // masked wallet or request code, unlike the real fragment, which draws the wallet
        // service's own view.
        details.setText("Wallet: " + (params == null || params.accountName == null ? "" : params.accountName)
                + "\nNo payment method");
        return details;
    }
}

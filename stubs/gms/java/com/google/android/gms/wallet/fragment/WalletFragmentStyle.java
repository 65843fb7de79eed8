// Stand-in for Google Wallet's fragment style (see WalletConstants).
package com.google.android.gms.wallet.fragment;

/**
 * Keeps only three masked-wallet detail values in fields, whereas the Wallet library's style class
 * has many more setters.
 */
public class WalletFragmentStyle {
    int textAppearance, headerTextAppearance, backgroundColor;

    public WalletFragmentStyle setMaskedWalletDetailsTextAppearance(int style) {
        textAppearance = style;
        return this;
    }

    public WalletFragmentStyle setMaskedWalletDetailsHeaderTextAppearance(int style) {
        headerTextAppearance = style;
        return this;
    }

    public WalletFragmentStyle setMaskedWalletDetailsBackgroundColor(int color) {
        backgroundColor = color;
        return this;
    }
}

// Stand-in for Google Wallet's fragment start parameters (see WalletConstants).
package com.google.android.gms.wallet.fragment;

import com.google.android.gms.wallet.MaskedWallet;

public class WalletFragmentInitParams {
    MaskedWallet maskedWallet;
    int maskedWalletRequestCode;
    String accountName;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final WalletFragmentInitParams params = new WalletFragmentInitParams();

        public Builder setMaskedWallet(MaskedWallet wallet) {
            params.maskedWallet = wallet;
            return this;
        }

        public Builder setMaskedWalletRequestCode(int requestCode) {
            params.maskedWalletRequestCode = requestCode;
            return this;
        }

        public Builder setAccountName(String accountName) {
            params.accountName = accountName;
            return this;
        }

        public WalletFragmentInitParams build() {
            return params;
        }
    }
}

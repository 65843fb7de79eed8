// Stand-in for Google Wallet's MaskedWallet (see WalletConstants): the buyer's chosen payment,
// masked; this stand-in wallet holds none.
package com.google.android.gms.wallet;

import android.os.Parcel;
import android.os.Parcelable;

public class MaskedWallet implements Parcelable {

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<MaskedWallet> CREATOR = new Creator<MaskedWallet>() {
        public MaskedWallet createFromParcel(Parcel source) {
            return new MaskedWallet();
        }

        public MaskedWallet[] newArray(int size) {
            return new MaskedWallet[size];
        }
    };
}

package com.dalronex.android.lineskip.payment;

import androidx.fragment.app.Fragment;

import com.google.android.gms.wallet.MaskedWallet;

// SCAFFOLD: to be written (see its issue).
public class FullWalletConfirmationButtonFragment extends Fragment {
    public void updateMaskedWallet(MaskedWallet wallet) {
    }
}

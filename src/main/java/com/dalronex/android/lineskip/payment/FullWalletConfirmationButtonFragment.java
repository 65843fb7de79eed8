package com.dalronex.android.lineskip.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.dalronex.android.lineskip.R;
import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;

/**
 * The confirm button of ConfirmationActivity. It asks the wallet for the full wallet of the masked
 * one; the wallet answers ConfirmationActivity, which hands results 1003 (an error resolved, so it
 * asks again) and 1004 (the full wallet) on to this fragment. The screen then ends through
 * transactionComplete: paid, or "ERROR" with the wallet's error code.
 */
public class FullWalletConfirmationButtonFragment extends Fragment {
    public static final int REQUEST_CODE_RESOLVE_ERR = 1003;
    public static final int REQUEST_CODE_RESOLVE_LOAD_FULL_WALLET = 1004;
    private MaskedWallet mMaskedWallet;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMaskedWallet = getActivity().getIntent().getParcelableExtra(Constants.EXTRA_MASKED_WALLET);
        View confirm = inflater.inflate(R.layout.fragment_full_wallet_confirmation_button, container, false);
        confirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                confirm();
            }
        });
        return confirm;
    }

    public void updateMaskedWallet(MaskedWallet wallet) {
        mMaskedWallet = wallet;
    }

    private void confirm() {
        Wallet.Payments.loadFullWallet(getActivity(), mMaskedWallet, REQUEST_CODE_RESOLVE_LOAD_FULL_WALLET);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ConfirmationActivity activity = (ConfirmationActivity) getActivity();
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_RESOLVE_ERR) {
            confirm();
        } else if (resultCode == Activity.RESULT_OK) {
            activity.transactionComplete("SUCCESS", "Paid with Android Pay");
        } else {
            int errorCode = data == null ? 0 : data.getIntExtra(WalletConstants.EXTRA_ERROR_CODE, 0);
            activity.transactionComplete("ERROR", "Android Pay did not take the payment.\nError code: " + errorCode);
        }
    }
}

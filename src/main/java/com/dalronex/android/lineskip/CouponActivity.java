package com.dalronex.android.lineskip;

import androidx.appcompat.app.AppCompatActivity;

// SCAFFOLD: to be written (see its issue).
public class CouponActivity extends AppCompatActivity {
    public void itemSelected(int position, boolean wasChecked) {
    }

    public void addQuantity(int position) {
    }

    public void minusQuantity(int position) {
    }
}

package com.dalronex.android.lineskip;

import androidx.appcompat.app.AppCompatActivity;

// SCAFFOLD: to be written (see its issue).
public class StoreInfoActivity extends AppCompatActivity {
}

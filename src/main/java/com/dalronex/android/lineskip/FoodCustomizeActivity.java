package com.dalronex.android.lineskip;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

// SCAFFOLD: to be written (see its issue).
public class FoodCustomizeActivity extends AppCompatActivity {
    public void updatePrice() {
    }

    public boolean checkAttributesSelected(JSONObject checked) {
        return true;
    }
}

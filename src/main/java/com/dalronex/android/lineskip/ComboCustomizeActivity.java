package com.dalronex.android.lineskip;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AppCompatActivity;

import com.dalronex.android.lineskip.model.ComboCustomizeListAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chooses a combo's items with ComboCustomizeListAdapter. Started with "subs", "selected_subs" and
 * "combo_id" (request 2); Done returns the chosen "selected_subs" with the "combo_id", result 2.
 */
public class ComboCustomizeActivity extends AppCompatActivity {
    private ComboCustomizeListAdapter adapter;
    private JSONObject selectedSubs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_combo_customize);
        ExpandableListView list = findViewById(R.id.combo_customize_list);
        try {
            selectedSubs = new JSONObject(getIntent().getStringExtra("selected_subs"));
            adapter = new ComboCustomizeListAdapter(this, new JSONArray(getIntent().getStringExtra("subs")), selectedSubs);
        } catch (JSONException e) {
            e.printStackTrace();
            finish();
            return;
        }
        list.setAdapter(adapter);
        for (int i = 0; i < adapter.getGroupCount(); i++)
            list.expandGroup(i);
        ((Button) findViewById(R.id.combo_customize_done)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                result.putExtra("selected_subs", selectedSubs.toString());
                result.putExtra("combo_id", getIntent().getStringExtra("combo_id"));
                setResult(2, result);
                finish();
            }
        });
    }

    /**
     * Request 1 returns an item of a sub customized in FoodCustomizeActivity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FoodCustomizeActivity.UPDATE_REQUEST && resultCode == 2) {
            try {
                FoodCustomizeActivity.putEntry(selectedSubs, data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            adapter.notifyDataSetChanged();
        }
    }
}

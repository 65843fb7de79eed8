package com.dalronex.android.lineskip;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dalronex.android.lineskip.model.HistoryDetailListAdapter;
import com.dalronex.android.lineskip.util.DatabaseHandling;
import com.dalronex.android.lineskip.util.Parameters;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One order from the tracking list or the history: its store, date, confirmation number, payment
 * and, for a declined order, the reason. Its items and totals show after order_detail.
 */
public class HistoryDetailActivity extends AppCompatActivity implements DatabaseHandling.DataResponseCallbacks {

    private ProgressBar loading;
    private ListView list;
    private String price;
    private String tax;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_detail);
        loading = findViewById(R.id.history_detail_loading);
        list = findViewById(R.id.history_detail_list);

        Bundle extras = getIntent().getExtras();
        price = extras.getString("price");
        tax = extras.getString("tax");
        ((TextView) findViewById(R.id.history_detail_store)).setText(extras.getString("store"));
        ((TextView) findViewById(R.id.history_detail_address)).setText(extras.getString("address"));
        ((TextView) findViewById(R.id.history_detail_date)).setText(extras.getString("date"));
        ((TextView) findViewById(R.id.history_detail_conf)).setText("Confirmation #: " + extras.getString("conf"));
        ((TextView) findViewById(R.id.history_detail_payment)).setText("Payment: " + extras.getString("payment"));
        // accept 0 is ordered and 1 accepted; any other value is a declined order.
        if (extras.getInt("accept") > 1) {
            TextView reason = findViewById(R.id.history_detail_reason);
            reason.setText("Declined: " + extras.getString("reason"));
            reason.setVisibility(View.VISIBLE);
        }

        loading.setVisibility(View.VISIBLE);
        new DatabaseHandling(this).execute(Parameters.getInstance().url + "?tag=order_detail&user_id="
                + Parameters.getInstance().user_id + "&order_contents=" + Uri.encode(extras.getString("content")));
    }

    /**
     * Without the items (a failed request) the list still shows the totals.
     */
    @Override
    public void doWithData(JSONObject data) throws JSONException {
        loading.setVisibility(View.GONE);
        JSONArray items = data.getInt("success") == 1 ? data.getJSONArray("orderdetail") : new JSONArray();
        list.setAdapter(new HistoryDetailListAdapter(this, items, price, tax));
    }
}

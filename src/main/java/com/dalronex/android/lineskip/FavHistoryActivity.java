/*
 * Shows the user's past orders for one store, named by corp_name in the intent, as a paged list.
 * onCreate asks for page 1 and loadMore for each later page. doWithData appends each reply's rows
 * to the historys array and sets adapter.hasNext from the size of that page. The progress bar's
 * visibility doubles as the in-flight marker: it is shown when a request goes out and hidden when
 * any reply comes back, and onItemClick will not load more while it is visible. Tapping an order
 * row opens HistoryDetailActivity with that order's fields.
 */
package com.dalronex.android.lineskip;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dalronex.android.lineskip.model.HistoryListAdapter;
import com.dalronex.android.lineskip.util.DatabaseHandling;
import com.dalronex.android.lineskip.util.Parameters;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavHistoryActivity extends AppCompatActivity
        implements DatabaseHandling.DataResponseCallbacks, AdapterView.OnItemClickListener {
    private ListView mContentView;
    private ProgressBar mProgressView;
    private TextView empty;

    /**
     * Rows from every page are appended here in order, so any list position below its length
     * indexes straight into it.
     */
    private JSONArray historys;
    private HistoryListAdapter adapter;
    private String corpName;
    /**
     * The page last requested; loadMore increments it before sending, so the second request asks
     * for page 2.
     */
    private int page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fav_history);
        mProgressView = findViewById(R.id.history_loading);
        mContentView = findViewById(R.id.history_list);
        empty = findViewById(R.id.history_empty);
        mContentView.setOnItemClickListener(this);
        Bundle extras = getIntent().getExtras();
        corpName = extras.getString("corp_name");
        mProgressView.setVisibility(View.VISIBLE);

        historys = new JSONArray();
        adapter = new HistoryListAdapter(this, historys);
        // hasNext stays false until a reply shows there may be more pages.
        adapter.hasNext = false;
        mContentView.setAdapter(adapter);

        // The store name is URL-encoded so spaces and symbols in it survive as the search
        // parameter.
        new DatabaseHandling(this).execute(Parameters.getInstance().url + "?tag=history&user_id=" + Parameters.getInstance().user_id + "&page=" + page + "&search=" + Uri.encode(corpName));
    }

    public void loadMore() {
        page++;
        mProgressView.setVisibility(View.VISIBLE);
        new DatabaseHandling(this).execute(Parameters.getInstance().url + "?tag=history&user_id=" + Parameters.getInstance().user_id + "&page=" + page + "&search=" + Uri.encode(corpName));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(position < historys.length()) {
            try {
                // Every field is read with getString or getInt, so an order missing any one of
                // them throws, has its trace printed, and opens nothing.
                JSONObject history = historys.getJSONObject(position);
                Intent it = new Intent(this, HistoryDetailActivity.class);
                it.putExtra("content", history.getString("order_contents"));
                it.putExtra("price", history.getString("total_price"));
                it.putExtra("tax", history.getString("tax"));
                it.putExtra("date", history.getString("order_date"));
                it.putExtra("payment", history.getString("payment_method"));
                it.putExtra("store", history.getString("restaurant_name"));
                it.putExtra("conf", history.getString("confirmation_number"));
                it.putExtra("address", history.getString("address"));
                // accept is passed as an int, while all the other fields go as strings.
                it.putExtra("accept", history.getInt("accept"));
                it.putExtra("reason", history.getString("reason"));
                startActivity(it);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            // The row after the last entry loads the next page, once the one before has arrived
            if(adapter.hasNext && mProgressView.getVisibility() != View.VISIBLE) {
                loadMore();
            }
        }
    }

    @Override
    public void doWithData(JSONObject data) throws JSONException {
        int success = data.getInt("success");
        String tag = data.getString("tag");
        // Hidden before the tag and success checks, so even a failed reply lets the user tap for
        // the next page again.
        mProgressView.setVisibility(View.GONE);
        if (tag.equals("history")) {
            if (success == 1) {
                JSONArray historysRet = data.getJSONArray("historys");
                // Shown when the first page comes back with no rows.
                if(historysRet.length() == 0 && historys.length() == 0) empty.setVisibility(View.VISIBLE);
                // A page of 10 or more rows means another page may follow; for example, 10 rows
                // set hasNext to true, while 7 set it to false and stop further loading.
                if(historysRet.length() > 9)
                    adapter.hasNext = true;
                else
                    adapter.hasNext = false;
                for(int i = 0; i < historysRet.length(); i++) {
                    // New rows go after the existing ones, keeping the server's order across
                    // pages.
                    historys.put(historysRet.getJSONObject(i));
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}

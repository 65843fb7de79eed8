package com.dalronex.android.lineskip;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dalronex.android.lineskip.util.MyAlert;

import java.util.Locale;

/**
 * Asks for a tip on a check (OrderConfirmationActivity and HomeFragment, with "check_id", "due" and
 * "tips"). The user picks a share of the amount due or types an amount. Add Tip returns result 1
 * with "tips", "check_id" and "finaltotal" (due plus tip, for example 20.00 and 3.00 give "23.00").
 * A negative or non-numeric tip is refused.
 */
public class CollectTipsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collect_tips);
        Bundle extras = getIntent().getExtras();
        final String checkId = extras.getString("check_id");
        final String due = extras.getString("due");
        final EditText tip = findViewById(R.id.tips_amount);
        tip.setText(extras.getString("tips"));
        ((TextView) findViewById(R.id.tips_due)).setText("Amount Due: $" + due);

        int[] buttons = {R.id.tips_15, R.id.tips_18, R.id.tips_20};
        final int[] percents = {15, 18, 20};
        for (int i = 0; i < buttons.length; i++) {
            final int percent = percents[i];
            ((Button) findViewById(buttons[i])).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    tip.setText(String.format(Locale.US, "%.2f", Float.parseFloat(due) * percent / 100));
                }
            });
        }
        ((Button) findViewById(R.id.tips_submit)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                float tips;
                try {
                    tips = Float.parseFloat(tip.getText().toString());
                } catch (NumberFormatException e) {
                    tips = -1;
                }
                if (!(tips >= 0) || Float.isInfinite(tips)) {
                    MyAlert.okAlert(CollectTipsActivity.this, "Invalid Tip", "Please enter a tip of 0 or more.");
                    return;
                }
                Intent result = new Intent();
                result.putExtra("tips", String.format(Locale.US, "%.2f", tips));
                result.putExtra("check_id", checkId);
                result.putExtra("finaltotal", String.format(Locale.US, "%.2f", Float.parseFloat(due) + tips));
                setResult(1, result);
                finish();
            }
        });
    }
}

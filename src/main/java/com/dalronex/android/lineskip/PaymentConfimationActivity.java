/*
 * Shows the total charge and payment method passed in as "total" and "payment" extras and, when
 * the button is pressed, returns result code 1 to the caller and closes.
 */
package com.dalronex.android.lineskip;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class PaymentConfimationActivity extends AppCompatActivity {

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payment_confimation);
		
		TextView total = findViewById(R.id.confirmation_total);
		Button proceed = findViewById(R.id.confirmation_button);
		
		Bundle extras = getIntent().getExtras();
		
		
		total.setText("Total Charge: $" + extras.getString("total") + "\nPayment Method: " + extras.getString("payment"));
		
		proceed.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// Result code 1 with an empty intent is the only result set here; leaving by back
				// keeps the default canceled result.
				setResult(1, new Intent());
				finish();
			}
		});
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}

}

package com.dalronex.android.lineskip;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.dalronex.android.lineskip.payment.EnvProperties;
import com.dalronex.android.lineskip.payment.ProdEnvProperties;
import com.dalronex.android.lineskip.util.DatabaseHandling;
import com.dalronex.android.lineskip.util.MyAlert;
import com.dalronex.android.lineskip.util.Parameters;
import com.dalronex.android.lineskip.util.TokenizePayment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds a credit card: the card is tokenized with the payment gateway (TokenizePayment, for the
 * merchant of Parameters.merchant_token), then the token is saved with the backend and the screen
 * closes. The payments list fetches the cards again when it shows.
 */
public class AddCardActivity extends AppCompatActivity implements TokenizePayment.TokenResponseCallbacks,
        DatabaseHandling.DataResponseCallbacks {

    private EditText number, expiry, cvv, name, nickname;
    private Button save;
    private String cardNumber, cardType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_card);
        number = findViewById(R.id.add_card_number);
        expiry = findViewById(R.id.add_card_expiry);
        cvv = findViewById(R.id.add_card_cvv);
        name = findViewById(R.id.add_card_name);
        nickname = findViewById(R.id.add_card_nickname);
        save = findViewById(R.id.add_card_save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cardNumber = number.getText().toString().replaceAll("[ -]", "");
                if (cardNumber.isEmpty() || expiry.getText().toString().trim().isEmpty()
                        || cvv.getText().toString().trim().isEmpty() || name.getText().toString().trim().isEmpty()) {
                    MyAlert.okAlert(AddCardActivity.this, "Add Card", "Please enter the card number, expiry date, CVV and name on the card.");
                    return;
                }
                cardType = cardType(cardNumber);
                save.setEnabled(false);
                EnvProperties env = new ProdEnvProperties(AddCardActivity.this);
                new TokenizePayment(AddCardActivity.this).execute(env.getUrl() + "?callback=cb&apikey=" + Uri.encode(env.getApiKey())
                        + "&js_security_key=" + Uri.encode(env.getPublicKey()) + "&ta_token=" + Uri.encode(Parameters.getInstance().merchant_token)
                        + "&type=FDToken&credit_card.type=" + Uri.encode(cardType)
                        + "&credit_card.cardholder_name=" + Uri.encode(name.getText().toString().trim())
                        + "&credit_card.card_number=" + Uri.encode(cardNumber)
                        + "&credit_card.exp_date=" + Uri.encode(expiry.getText().toString().trim())
                        + "&credit_card.cvv=" + Uri.encode(cvv.getText().toString().trim()));
            }
        });
    }

    /** The brand from the number's first digits, in the names the card lists show. */
    private static String cardType(String number) {
        if (number.startsWith("4"))
            return "Visa";
        if (number.matches("(5[1-5]|2[2-7]).*"))
            return "Mastercard";
        if (number.matches("3[47].*"))
            return "American Express";
        if (number.matches("6(011|5).*"))
            return "Discover";
        return "Credit Card";
    }

    @Override
    public void tokenizedForMerchant(String response) throws JSONException {
        if (response.equals("(null)")) {
            save.setEnabled(true);
            MyAlert.okAlert(this, "Card Declined", "The card could not be verified. Please check the card details.");
            return;
        }
        new DatabaseHandling(this).execute(Parameters.getInstance().url + "?tag=add_card&user_id=" + Parameters.getInstance().user_id
                + "&token=" + Uri.encode(response) + "&card_type=" + Uri.encode(cardType)
                + "&last_four=" + cardNumber.substring(cardNumber.length() - 4)
                + "&nickname=" + Uri.encode(nickname.getText().toString().trim())
                + "&cardholder_name=" + Uri.encode(name.getText().toString().trim())
                + "&exp_date=" + Uri.encode(expiry.getText().toString().trim()));
    }

    @Override
    public void doWithData(JSONObject data) throws JSONException {
        save.setEnabled(true);
        if (data.getString("tag").equals("add_card")) {
            if (data.getInt("success") == 1)
                finish();
            else
                MyAlert.okAlert(this, "Add Card", "The card could not be saved. Please try again.");
        }
    }
}

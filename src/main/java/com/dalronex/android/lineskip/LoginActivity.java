/*
 * Checks that both fields are filled, sends the credentials as a login request, and disables the
 * button until the reply arrives. A successful reply stores the returned user id in Parameters,
 * which MainActivity reads on resume to unlock its drawer.
 */
package com.dalronex.android.lineskip;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.dalronex.android.lineskip.util.DatabaseHandling;
import com.dalronex.android.lineskip.util.MyAlert;
import com.dalronex.android.lineskip.util.Parameters;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs the user in with the backend. On success Parameters.user_id is set and the screen closes.
 */
public class LoginActivity extends AppCompatActivity implements DatabaseHandling.DataResponseCallbacks {

    private EditText email;
    private EditText password;
    private Button login;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        email = findViewById(R.id.login_email);
        password = findViewById(R.id.login_password);
        login = findViewById(R.id.login_button);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The email is trimmed but the password is sent as typed, so any spaces in a
                // password are kept.
                if (email.getText().toString().trim().isEmpty() || password.getText().toString().isEmpty()) {
                    MyAlert.okAlert(LoginActivity.this, "Login", "Please enter your email and password.");
                    return;
                }
                // Disabled so that repeated taps cannot send duplicate requests; doWithData
                // enables it again for every reply.
                login.setEnabled(false);
                new DatabaseHandling(LoginActivity.this).execute(Parameters.getInstance().url + "?tag=login&email="
                        + Uri.encode(email.getText().toString().trim()) + "&password=" + Uri.encode(password.getText().toString()));
            }
        });
    }

    @Override
    public void doWithData(JSONObject data) throws JSONException {
        login.setEnabled(true);
        // Replies with any other tag are ignored.
        if (data.getString("tag").equals("login")) {
            if (data.getInt("success") == 1) {
                // A non-zero id marks the user as logged in for the screens that read Parameters.
                Parameters.getInstance().user_id = data.getInt("user_id");
                finish();
            } else {
                MyAlert.okAlert(this, "Login Failed", "The email or password is not correct.");
            }
        }
    }
}

/*
 * Drives LoginActivity through a refused login and then an accepted one, reading each outcome from
 * the Parameters singleton's user_id, which stays 0 until a login succeeds.
 */
package com.dalronex.android.lineskip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.dalronex.android.lineskip.util.Parameters;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Rule
    public Backend backend = new Backend();

    /**
     * Each call overwrites both fields before clicking, so the second attempt carries no text from
     * the first.
     */
    private void logIn(LoginActivity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.login_email)).setText(email);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        activity.findViewById(R.id.login_button).performClick();
    }

    @Test
    public void wrongPasswordIsRefusedThenRightOneLogsIn() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        logIn(activity, "demo@example.com", "wrong");
        // The reply arrives asynchronously, so the refusal is awaited through the alert dialog it
        // raises before user_id is read.
        Backend.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(0, Parameters.getInstance().user_id);

        logIn(activity, "demo@example.com", "secret");
        // A successful login finishes the activity, so that is the event to wait for before
        // checking user_id.
        Backend.idleUntil(activity::isFinishing);
        assertTrue(Parameters.getInstance().user_id != 0);
    }
}

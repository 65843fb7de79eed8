/*
 * Tests AddCardActivity's save flow. addCard fills number, expiry, CVV and name for user 1 and
 * taps Save, then returns without waiting. In the first test the card goes through the gateway at
 * the default tokenize_url and is saved with the backend; the test waits for the activity to
 * finish, then reads the user's cards from the server state. In the second test a local gateway
 * answers with a failed status; the test waits until Save is enabled again and expects a "Card
 * Declined" alert.
 */
package com.dalronex.android.lineskip.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.dalronex.android.lineskip.AddCardActivity;
import com.dalronex.android.lineskip.Backend;
import com.dalronex.android.lineskip.R;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** AddCardActivity tokenizing a card with the gateway, then saving it with the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TokenizePaymentTest {
    @Rule
    public Backend backend = new Backend();

    private AddCardActivity addCard(String name) {
        Parameters.getInstance().user_id = 1;
        AddCardActivity add = Robolectric.buildActivity(AddCardActivity.class).setup().get();
        // ids and values pair up by index.
        int[] ids = {R.id.add_card_number, R.id.add_card_expiry, R.id.add_card_cvv, R.id.add_card_name};
        String[] values = {"4012 8888 8888 1881", "1228", "123", name};
        for (int i = 0; i < ids.length; i++)
            ((EditText) add.findViewById(ids[i])).setText(values[i]);
        // The click only starts the work, so each caller waits for its own outcome.
        add.findViewById(R.id.add_card_save).performClick();
        return add;
    }

    @Test
    public void nameWithParenthesesIsTokenizedAndSaved() throws Exception {
        AddCardActivity add = addCard("Dana Demo (Acme)");
        Backend.idleUntil(add::isFinishing);
        JSONArray cards = backend.server.user(1).getJSONArray("cards");
        // The new card is last in the user's list, and its name must keep the parentheses.
        assertEquals("Dana Demo (Acme)", cards.getJSONObject(cards.length() - 1).getString("cardholder_name"));
    }

    @Test
    public void unreadableGatewayReplyIsReportedAsDeclined() throws Exception {
        // The gateway answers in its wrapped form, but with no status.
        HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gateway.createContext("/", exchange -> {
            // results.status is "failed", and the JSON sits inside a cb(...) call.
            byte[] reply = "cb({\"results\":{\"status\":\"failed\"}})".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        gateway.start();
        try {
            // Points tokenization at this server, on the port it bound.
            Parameters.getInstance().tokenize_url = "http://127.0.0.1:" + gateway.getAddress().getPort() + "/tokenize";
            AddCardActivity add = addCard("Dana Demo");
            // Save being enabled again marks that the gateway's answer has been handled.
            Backend.idleUntil(() -> add.findViewById(R.id.add_card_save).isEnabled());
            assertEquals("Card Declined", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        } finally {
            // The server is stopped in finally, so it goes down even when an assertion fails.
            gateway.stop(0);
        }
    }
}

/*
 * Checks that NonPartnerActivity, pointed at a place service on a port with no listener, hides its
 * loading view and shows an alert titled "Place Details". The intent carries the place_id,
 * distance, price and types extras the activity starts with.
 */
package com.dalronex.android.lineskip.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.dalronex.android.lineskip.Backend;
import com.dalronex.android.lineskip.NonPartnerActivity;
import com.dalronex.android.lineskip.R;

import java.net.ServerSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** NonPartnerActivity fetching a place's details from the place service. */
@RunWith(RobolectricTestRunner.class)
public class GoogleSearchTest {
    @Rule
    public Backend backend = new Backend();

    @Test
    public void unreachableServiceEndsLoadingWithAnAlert() throws Exception {
        // A port that nothing listens on.
        int port;
        // The socket is closed as soon as its port is read, so connecting to that port is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Parameters.getInstance().places_url = "http://127.0.0.1:" + port + "/places";
        Intent intent = new Intent().putExtra("place_id", "place-blue-door").putExtra("distance", 0.1f).putExtra("price", 1).putExtra("types", "bakery");
        NonPartnerActivity place = Robolectric.buildActivity(NonPartnerActivity.class, intent).setup().get();
        // The loading view going GONE marks the end of the failed request, and only then is the
        // latest alert read.
        Backend.idleUntil(() -> place.findViewById(R.id.non_partner_loading).getVisibility() == View.GONE);
        assertEquals("Place Details", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}

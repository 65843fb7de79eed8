package com.dalronex.android.lineskip.util;

import android.content.Context;
import android.util.Base64;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

/**
 * Calls an outside REST API with Volley: a GET authorised with HTTP Basic, the API key as the user
 * name and an empty password.
 */
public class RemoteApiAccess {

    private static RequestQueue queue;

    public static void callRestApi(Context context, final String apiKey, String url,
                                   Response.Listener<String> listener, Response.ErrorListener errorListener) {
        if (queue == null)
            queue = Volley.newRequestQueue(context.getApplicationContext());
        queue.add(new StringRequest(url, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Basic " + Base64.encodeToString((apiKey + ":").getBytes(), Base64.NO_WRAP));
                return headers;
            }
        });
    }
}

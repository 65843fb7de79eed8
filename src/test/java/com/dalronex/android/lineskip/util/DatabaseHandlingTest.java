/*
 * Tests DatabaseHandling against a local HTTP server that echoes each request back as JSON: the
 * tag from the query, success 1, the HTTP method and the raw body. send runs one request and idles
 * the main looper until the callback has added a reply to the shared list, then takes that reply
 * off. The single test does a GET, a POST and then a request after stopping the server, in that
 * order, since the stop is what makes the third request fail.
 */
package com.dalronex.android.lineskip.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlingTest {
    private HttpServer server;
    private String base;
    private final List<JSONObject> replies = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // For "tag=menu&restaurant_id=3" the regex keeps "menu"; a query with no tag= is left
            // whole by replaceAll.
            String tag = exchange.getRequestURI().getQuery().replaceAll(".*tag=([^&]*).*", "$1");
            byte[] reply;
            try {
                reply = new JSONObject().put("tag", tag).put("success", 1).put("method", exchange.getRequestMethod())
                        .put("body", body).toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                // The handler may throw only IOException, so the checked JSONException is wrapped
                // in one.
                throw new IOException(e);
            }
            // Sending the exact byte length gives the client a fixed-length body rather than a
            // chunked one.
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private JSONObject send(String... params) throws InterruptedException {
        new DatabaseHandling(replies::add).execute(params);
        // Waits at most about 5 seconds (500 rounds of 10 ms), idling the main looper each round
        // so a callback posted there can run. If no reply comes, remove(0) throws
        // IndexOutOfBoundsException.
        for (int i = 0; i < 500 && replies.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return replies.remove(0);
    }

    @Test
    public void getPostAndFailureReachTheCallback() throws Exception {
        JSONObject get = send(base + "/api?tag=menu&restaurant_id=3");
        assertEquals("menu", get.getString("tag"));
        assertEquals("GET", get.getString("method"));

        // A second argument is sent as the request body, which makes the request a POST.
        JSONObject post = send(base + "/api?tag=checkout", "{\"items\":[]}");
        assertEquals("POST", post.getString("method"));
        assertEquals("{\"items\":[]}", post.getString("body"));

        server.stop(0);
        // The connection fails here, yet the callback must still get success 0 and the tag taken
        // from the URL.
        JSONObject failed = send(base + "/api?tag=history&page=1");
        assertEquals(0, failed.getInt("success"));
        assertEquals("history", failed.getString("tag"));
    }
}

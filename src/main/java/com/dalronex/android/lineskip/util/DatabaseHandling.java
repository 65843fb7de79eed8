/*
 * Runs one HTTP request per task in the background and passes the parsed JSON reply to a callback
 * on the UI thread. doInBackground opens params[0], POSTs params[1] as JSON when it is given, and
 * reads the whole body. Any exception becomes a reply object with success 0 and the URL's tag, so
 * the callback always receives an object.
 */
package com.dalronex.android.lineskip.util;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one request to the backend off the UI thread and hands the JSON reply to the callback on
 * the UI thread. execute(url) sends a GET; execute(url, body) POSTs the JSON body. A request that
 * fails gives the callback success 0 with the request's tag.
 */
public class DatabaseHandling extends AsyncTask<String, Void, JSONObject> {

    public interface DataResponseCallbacks {
        void doWithData(JSONObject data) throws JSONException;
    }

    private DataResponseCallbacks dCallback;

    public DatabaseHandling(DataResponseCallbacks callback) {
        dCallback = callback;
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(params[0]).openConnection();
            // Connecting must finish within 15 s and each read within 30 s, so a dead server ends
            // in the failure reply instead of hanging.
            con.setConnectTimeout(15000);
            con.setReadTimeout(30000);
            if (params.length > 1) {
                con.setDoOutput(true);
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = con.getOutputStream();
                out.write(params[1].getBytes("UTF-8"));
                out.close();
            }
            // For an HTTP error status this call throws, so error replies also take the failure
            // path.
            InputStream in = con.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; )
                body.write(buffer, 0, n);
            in.close();
            // A body that isn't a JSON object throws here and is also reported as failed.
            return new JSONObject(body.toString("UTF-8"));
        } catch (Exception e) {
            Log.e("DatabaseHandling", "request failed: " + e);
            JSONObject failed = new JSONObject();
            try {
                failed.put("success", 0);
                // E.g. "?tag=menu&restaurant_id=7" gives "menu", which lets a callback shared by
                // several requests tell which one failed; a URL without a tag leaves the key out.
                failed.put("tag", Uri.parse(params[0]).getQueryParameter("tag"));
            } catch (JSONException ignored) {
            }
            return failed;
        }
    }

    @Override
    protected void onPostExecute(JSONObject data) {
        try {
            // A JSONException from the callback, such as one for a missing key, is logged and not
            // rethrown.
            dCallback.doWithData(data);
        } catch (JSONException e) {
            Log.e("DatabaseHandling", "reply not understood: " + e);
        }
    }
}

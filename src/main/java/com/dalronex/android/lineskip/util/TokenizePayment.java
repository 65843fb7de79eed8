package com.dalronex.android.lineskip.util;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

// Tokenize Payment

public class TokenizePayment extends AsyncTask<String, Void, String> {
    /**
     * Receives either the token value or the literal "(null)" on a failure response.
     */
    public interface TokenResponseCallbacks {
        void tokenizedForMerchant(String response) throws JSONException;
    }
    private TokenizePayment.TokenResponseCallbacks dCallback = null;
    public TokenizePayment (TokenizePayment.TokenResponseCallbacks callback) {
        this.dCallback = callback;
    }
    @Override

    protected String doInBackground(String... urls) {
        // Only the first URL is fetched.
        return GET(urls[0]);
    }
    // onPostExecute parses the wrapped JSON response and passes the token to the callback.
    @Override
    protected void onPostExecute(String result) {
        // The body is expected to wrap its JSON in parentheses. The text between the first "(" and
        // the last ")" is parsed, so "cb({...})" yields "{...}".
        int start = result.indexOf("(");
        int end = result.lastIndexOf(")");
        // This also covers "" left by a failed fetch and the "Did not work!" text.
        if (start < 0 || end <= start) {
            // no wrapped JSON in the response: report failure
            try {
                if (dCallback != null)
                    dCallback.tokenizedForMerchant("(null)");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }
        String json = result.substring(start+1,end);
        JSONObject reply = null;
        try {
            reply = new JSONObject(json);
            if (dCallback != null) {
                // A token is passed on only for status 201 with results.status "success". If
                // parsing throws, the callback gets "(null)" below.
                if (reply.getInt("status")==201 && reply.getJSONObject("results").has("status") && reply.getJSONObject("results").getString("status").equals("success")) {//201: successfully token
                   String token = reply.getJSONObject("results").has("token") ? reply.getJSONObject("results").getJSONObject("token").getString("value") : "(null)";
                    dCallback.tokenizedForMerchant(token);
                } else {
                    dCallback.tokenizedForMerchant ("(null)");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            try {
                if (dCallback != null)
                    dCallback.tokenizedForMerchant("(null)");
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
        }
    }

    private String GET (String url) {
        InputStream inputStream;
        String result = "";
        try {
            inputStream = new DataLoader().secureLoadData(url, false).getEntity().getContent();
            if(inputStream != null)
                result = convertInputStreamToString(inputStream);
            else
                result = "Did not work!";
        } catch (Exception e) {
            Log.d("InputStream", String.valueOf(e.getLocalizedMessage()));
        }
        return result;
    }

    private String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String result = "";
        String line = "";

        // readLine drops line breaks, so the lines are joined with no separator.
        try {
            while((line= bufferedReader.readLine()) != null){
                result += line;
            }
        } finally {
            inputStream.close();
        }
        return result;
    }
}

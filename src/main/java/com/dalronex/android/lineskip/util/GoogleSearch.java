package com.dalronex.android.lineskip.util;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches Places details for a place id off the UI thread. It passes the "result" object to the
 * callback, or null when status is not "OK" or the request fails.
 */
public class GoogleSearch extends
AsyncTask<String, Void, String> {

	public static interface GoogleSearchCallbacks {

		public abstract void doWithDetail(JSONObject json) throws JSONException;

	}

	private GoogleSearchCallbacks gCallback;
	public GoogleSearch(GoogleSearchCallbacks callback){
		gCallback = callback;
	}
	@Override
	protected String doInBackground(String... urls) {

		// Only the first argument is used, inserted as placeid without encoding.
		return GET(urls[0]);
	}
	// onPostExecute displays the results of the AsyncTask.
	@Override
	protected void onPostExecute(String result) {
		try {
			// If the request failed, GET returns "", this throws, and the callback gets null
			// below.
			JSONObject json = new JSONObject(result);
			if(json.getString("status").equals("OK")){
				gCallback.doWithDetail(json.getJSONObject("result"));
			}else{
				gCallback.doWithDetail(null);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			try {
				gCallback.doWithDetail(null);
			} catch (JSONException e2) {
				e2.printStackTrace();
			}
		}
	}

	private String GET(String url) {
		InputStream inputStream = null;
		HttpURLConnection con = null;
		String result = "";
		try {

			url = Parameters.getInstance().places_url + "/details/json?placeid="+url+"&key=YOUR_GOOGLE_API_KEY&language=en";
			con = (HttpURLConnection) new URL(url)
			.openConnection();
			inputStream = con.getInputStream();

			// convert inputstream to string
			if (inputStream != null)
				result = convertInputStreamToString(inputStream);
			else
				result = "Did not work!";

		} catch (Exception e) {
			Log.d("InputStream", String.valueOf(e.getLocalizedMessage()));
		} finally {
			if (con != null)
				con.disconnect();
		}

		return result;
	}

	private String convertInputStreamToString(InputStream inputStream)
			throws IOException {
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
				inputStream));
		String line = "";
		String result = "";
		// Lines are joined without separators, which leaves the JSON intact.
		while ((line = bufferedReader.readLine()) != null)
			result += line;

		inputStream.close();
		return result;

	}

}

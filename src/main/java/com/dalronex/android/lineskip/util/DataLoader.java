package com.dalronex.android.lineskip.util;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import java.io.IOException;

/**
 * Loads a URL with a GET through the Apache HTTP client. Every caller passes false for the flag,
 * which changes nothing here.
 */
public class DataLoader {

    public HttpResponse secureLoadData(String url, boolean flag) throws IOException {
        return new DefaultHttpClient().execute(new HttpGet(url));
    }
}

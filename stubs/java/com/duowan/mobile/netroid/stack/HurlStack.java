// Replacement for Netroid's HttpURLConnection stack: opens the connections of a download.
package com.duowan.mobile.netroid.stack;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.SSLSocketFactory;

public class HurlStack {

    private final String userAgent;

    /**
     * Ignores the SSL socket factory, which Netroid applies to HTTPS connections.
     */
    public HurlStack(String userAgent, SSLSocketFactory sslSocketFactory) {
        this.userAgent = userAgent;
    }

    public HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("User-Agent", userAgent);
        return connection;
    }
}

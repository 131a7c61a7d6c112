/*
 * Sends one HTTP request with the Apache client and returns the status and body as a map of
 * strings. A POST carries headers plus either a URL-encoded form or a JSON entity. A GET appends
 * the parameters to the URL as a query string. The response stream is read fully into text, and a
 * failure while sending or reading yields null instead of a map.
 */
package se.welriro.swedebeat.api;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class HTTPClient {

    /**
     * Both lists must be non-null because they are sized or iterated without checks, and only the
     * exact strings "POST" and "GET" build a request. On success the map holds "responseCode" as a
     * decimal string, such as "200", and "responseData", so callers must check for null.
     */
    public static HashMap<String, String> makeHttpRequest(String url,
            String method,
            List<NameValuePair> params,
            List<NameValuePair> headerValues,
            StringEntity jsonStringEntity) {

        String tag = HTTPClient.class.getSimpleName();

        HttpResponse response = null;
        InputStream is = null;
        HashMap<String, String> result = new HashMap<String, String>();

        try {
            // check for request method
            if ("POST".equals(method)) {
                // request method is POST
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(url);

                for (NameValuePair nv : headerValues) {
                    httpPost.addHeader(nv.getName(), nv.getValue());
                }

                if (params.size() > 0) {
                    httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                }

                // This entity is set after the form entity, so when both are supplied the JSON
                // body replaces the form body.
                if (jsonStringEntity != null) {
                    httpPost.setEntity(jsonStringEntity);
                }

                response = httpClient.execute(httpPost);

            } else if ("GET".equals(method)) {
                // request method is GET
                DefaultHttpClient httpClient = new DefaultHttpClient();

                if (params.size() > 0) {
                    // Form-style encoding is used, so a parameter q with value "a b" turns url x
                    // into x?q=a+b.
                    url += "?" + URLEncodedUtils.format(params, "utf-8");
                }
                System.out.println(url);
                HttpGet httpGet = new HttpGet(url);

                for (NameValuePair nv : headerValues) {
                    httpGet.addHeader(nv.getName(), nv.getValue());
                }

                response = httpClient.execute(httpGet);

            }
            System.out.println(url);
            // A response exists only after a POST or GET, and its status code is stored before the
            // body is read.
            if (response != null) {
                result.put("responseCode", Integer.toString(response.getStatusLine().getStatusCode()));
                Log.v("Network Response Code: ", Integer.toString(response.getStatusLine().getStatusCode()));
                HttpEntity httpEntity = response.getEntity();
                is = httpEntity.getContent();
            }

        } catch (UnsupportedEncodingException e) {
            // Network and encoding failures end here with null, so the caller gets no partly
            // filled map.
            Log.v("Exception:", e.toString());
            return null;
        } catch (ClientProtocolException e) {
            Log.v("Exception:", e.toString());
            return null;
        } catch (IOException e) {
            Log.v("Exception:", e.toString());
            return null;
        }

        try {
            // The body is read line by line with "\n" added after each line, so CRLF endings
            // become LF and a non-empty body always ends with a newline.
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    is, "utf-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
            }
            is.close();
            result.put("responseData", sb.toString());

            Log.v(tag, "Code: " + result.get("responseCode"));
            Log.v(tag, "Data: " + result.get("responseData"));
            return result;
        } catch (Exception e) {
            // Read failures also return null, after an attempt to close the stream.
            Log.v("Exception:", e.toString());
            try {
                is.close();
            } catch (IOException closing) {
                Log.v("Exception:", closing.toString());
            }
            return null;
        }
    }


}

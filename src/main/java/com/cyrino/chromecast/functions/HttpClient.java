/*
 * Opens HTTP connections and fetches response text, building each request the same way: 15-second
 * connect and read timeouts, an optional User-Agent, extra headers given as a JSON object string,
 * and a url-encoded POST body when parameters are given, or a plain GET otherwise. openConnection
 * follows redirects and returns a connection only for HTTP 200. openConnectionNoRedirect leaves
 * the response entirely to its caller. fetchText reads the whole body through readStream and
 * disconnects whenever a connection was opened. No state is kept between calls, so one instance
 * can serve any number of requests.
 */
package com.cyrino.chromecast.functions;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpClient {

    /**
     * Returns a connection whose request has already been sent and answered with HTTP 200, ready
     * for the caller to read and later disconnect. Any other status, a thrown exception or a
     * failed body write gives null instead. HttpURLConnection connects lazily, so for a GET it is
     * the response-code call below that actually sends the request.
     */
    public HttpURLConnection openConnection(String url, HashMap<String, String> params, String customHeaders, String userAgentString) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // Set custom User-Agent if not empty, otherwise use default
            if (userAgentString != null && !userAgentString.equals("")) {
                conn.setRequestProperty("User-Agent", userAgentString);
            }
            if (customHeaders != null && !customHeaders.equals("")) {
                JSONObject customHeadersJSON;
                try {
                    // Headers come as a JSON object; Range and User-Agent entries are skipped
                    customHeadersJSON = new JSONObject(customHeaders);
                    // The key check lower-cases with a fixed locale, so "RANGE" is skipped as well
                    // as "range" whatever the device language. Each value is sent in its
                    // toString() form, so {"X-Num": 5} sends the header X-Num: 5.
                    for (int i = 0; i < customHeadersJSON.length(); i++) {
                        if (!customHeadersJSON.names().getString(i).toLowerCase(Locale.ENGLISH).equals("range") && !customHeadersJSON.names().getString(i).toLowerCase(Locale.ENGLISH).equals("user-agent")) {
                            conn.setRequestProperty(customHeadersJSON.names().getString(i), customHeadersJSON.get(customHeadersJSON.names().getString(i)).toString());
                        }
                    }
                } catch (JSONException e) {
                    // A malformed header string is only logged, and the request still goes out
                    // with its User-Agent but without the no-cache default below.
                    e.printStackTrace();
                }
            } else {
                // Only requests without caller headers get this header; passing any non-empty
                // header string, even one that fails to parse, drops it.
                conn.setRequestProperty("Cache-Control", "no-cache");
            }
            // A non-empty params map turns the request into a POST carrying buildQuery's output.
            // getOutputStream opens the connection, so every header has to be set before this
            // point; setting one afterwards throws.
            if (params != null && !params.isEmpty()) {
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(buildQuery(params));
                writer.flush();
                writer.close();
                os.close();
            } else {
                conn.setRequestMethod("GET");
            }

            // This call sends a pending GET and blocks until the status line arrives or the
            // 15-second read timeout expires.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return conn;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any other answer frees its connection here
        if (conn != null) {
            conn.disconnect();
        }
        return null;
    }

    /**
     * Builds the request without following redirects and without checking the status, so the
     * caller can read a 3xx code and its Location header itself. For a POST the body is already
     * written on return; for a GET nothing is sent until the caller asks for the response. Any
     * exception or OutOfMemoryError during setup gives null.
     */
    public HttpURLConnection openConnectionNoRedirect(String url, HashMap<String, String> params, String customHeaders, String userAgentString) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (userAgentString != null && !userAgentString.equals("")) {
                conn.setRequestProperty("User-Agent", userAgentString);
            }
            if (customHeaders != null && !customHeaders.equals("")) {
                JSONObject customHeadersJSON;
                try {
                    customHeadersJSON = new JSONObject(customHeaders);
                    for (int i = 0; i < customHeadersJSON.length(); i++) {
                        if (!customHeadersJSON.names().getString(i).toLowerCase(Locale.ENGLISH).equals("range") && !customHeadersJSON.names().getString(i).toLowerCase(Locale.ENGLISH).equals("user-agent")) {
                            conn.setRequestProperty(customHeadersJSON.names().getString(i), customHeadersJSON.get(customHeadersJSON.names().getString(i)).toString());
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                conn.setRequestProperty("Cache-Control", "no-cache");
            }
            if (params != null && !params.isEmpty()) {
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(buildQuery(params));
                writer.flush();
                writer.close();
                os.close();
            } else {
                conn.setRequestMethod("GET");
            }
        } catch (Exception | OutOfMemoryError e) {
            conn = null;
            e.printStackTrace();
        }
        return conn;
    }

    /**
     * Returns the body as UTF-8 text, or the literal string "error" for any status other than 200
     * and for any failure, so callers detect failure by comparing with that string. The body is
     * read completely before the finally block disconnects.
     */
    public String fetchText(String url, HashMap<String, String> params, String customHeaders, String userAgentString) {
        HttpURLConnection conn = null;
        String responseString;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (userAgentString != null && !userAgentString.equals("")) {
                conn.setRequestProperty("User-Agent", userAgentString);
            }
            if (customHeaders != null && !customHeaders.equals("")) {
                JSONObject customHeadersJSON;
                try {
                    customHeadersJSON = new JSONObject(customHeaders);
                    for (int i = 0; i < customHeadersJSON.length(); i++) {
                        if (!customHeadersJSON.names().getString(i).toLowerCase(Locale.ENGLISH).equals("range") && !customHeadersJSON.names().getString(i).toLowerCase(Locale.ENGLISH).equals("user-agent")) {
                            conn.setRequestProperty(customHeadersJSON.names().getString(i), customHeadersJSON.get(customHeadersJSON.names().getString(i)).toString());
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                conn.setRequestProperty("Cache-Control", "no-cache");
            }
            if (params != null && !params.isEmpty()) {
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(buildQuery(params));
                writer.flush();
                writer.close();
                os.close();
            } else {
                conn.setRequestMethod("GET");
            }
            int responseCode = conn.getResponseCode();
            // Only HTTP 200 is success: a redirect left unfollowed (between http and https) is an
            // error, not the content asked for
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream responseStream = conn.getInputStream();
                responseString = readStream(responseStream);
                // A failed close keeps the text already read
                try {
                    responseStream.close();
                } catch (Exception | OutOfMemoryError e) {
                    e.printStackTrace();
                }
            } else {
                responseString = "error";
            }
        } catch (Exception | OutOfMemoryError e) {
            responseString = "error";
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return responseString;
    }

    /**
     * Joins the params as key=value pairs separated by &, each side URL-encoded as UTF-8 with
     * spaces becoming +. For example {"q": "a b", "n": "1&2"} gives q=a+b&n=1%262, with the pairs
     * in HashMap iteration order rather than insertion order. A null key or value makes URLEncoder
     * throw, and the calling method's catch turns that into a failed request.
     */
    private String buildQuery(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first) {
                first = false;
            } else {
                result.append("&");
            }
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return result.toString();
    }

    /**
     * Reads the stream line by line as UTF-8 through a 512-character buffer and joins the lines
     * with \n, so "a\r\nb\r\n" becomes "a\nb". A read error or OutOfMemoryError keeps whatever was
     * read so far. Once the reader exists, it and the stream beneath it are closed in every case.
     */
    public String readStream(InputStream stream) {
        BufferedReader reader;
        StringBuilder result = new StringBuilder();
        try {
            reader = new BufferedReader(
                    new InputStreamReader(stream, "UTF-8"), 512);
            String line;
            try {
                while ((line = reader.readLine()) != null) {
                    result.append(line).append("\n");
                }
            } catch (Exception | OutOfMemoryError e) {
                e.printStackTrace();
            } finally {
                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // trim() also removes leading blank lines and leading spaces of the first line, not only
        // the final \n appended above.
        return result.toString().trim();
    }

}

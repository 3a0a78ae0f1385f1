/*
 * Sends a push token and its channel type as a URL-encoded form POST to the welcome-message
 * endpoint under APIUrl. APIUrl is a non-final static that is read only when each request is
 * built, so a base URL assigned beforehand takes effect. The request runs on a new thread per
 * call; the response code or any exception is only logged.
 */
package com.norrelin.aworker;

import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class HttpUtils {
    public static String APIUrl = "https://api." + MyApplication.Domain + "/v1";

    /**
     * Announces a newly saved push token to the API. Runs on its own thread, since callers are on
     * the main thread; a failure is only logged.
     */
    public static void sendWelcomMessage(final String token, final String type) {
        new Thread() {
            @Override
            public void run() {
                try {
                    // Encoding each value in UTF-8 keeps an & or = inside the token or type from
                    // splitting the form into extra fields.
                    byte[] body = ("mobile_id=" + URLEncoder.encode(token, "UTF-8")
                            + "&mobile_type=" + URLEncoder.encode(type, "UTF-8")).getBytes("UTF-8");
                    HttpURLConnection connection = (HttpURLConnection) new URL(APIUrl + "/welcome-message").openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = connection.getOutputStream();
                    out.write(body);
                    out.close();
                    // getResponseCode sends the request and blocks this thread until the reply
                    // arrives; the response body is never read.
                    Log.i(MyApplication.TAG, "welcome message answered " + connection.getResponseCode());
                    connection.disconnect();
                } catch (Exception e) {
                    Log.i(MyApplication.TAG, "welcome message error " + e);
                }
            }
        }.start();
    }
}

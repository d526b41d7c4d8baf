/*
 * Sends one form POST per requestPost call on a fresh thread, with headers taken from Plugin, and
 * reads the response as UTF-8 text. Each outcome is posted back through runOnUiThread, whether it
 * is a 2xx body, an error body, another I/O failure or a timeout. So the Listener's methods run on
 * the activity's UI thread, never on the worker.
 */
package com.dorlavia.plugin.common;

import android.app.Activity;

import com.dorlavia.plugin.Plugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Posts one call's fields on a background thread and hands the outcome to its listener on the
 * activity's UI thread.
 */
public class ApiLoader {
    /** Connect and read timeout, in milliseconds. */
    private static final int TIMEOUT = 10000;

    public interface Listener {
        void onHttpSuccess(String body);

        void onHttpError(String body);

        void onHttpTimeout();
    }

    private final Activity activity;
    private final Listener listener;

    public ApiLoader(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Posts data form-encoded in UTF-8, with the app ID and the unique user ID in the headers
     * App-ID and Unique-User-ID. When the system property dorlavia.server is set, it replaces the
     * scheme and host of url.
     */
    public void requestPost(final String url, final Map<String, String> data) {
        // The IDs and the target are fixed on the calling thread before the worker starts, so a
        // Plugin.init made meanwhile does not change this request.
        final String appID = Plugin.getAppID();
        final String uniquUserID = Plugin.getUniquUserID();
        String server = System.getProperty("dorlavia.server");
        // Only a lowercase scheme, its :// and the host up to the first slash are replaced, so the
        // path stays. With the property set to server S, a url whose path is /v4/ranking/season
        // becomes S followed by /v4/ranking/season.
        final String target = server == null ? url : url.replaceFirst("^[a-z]+://[^/]+", server);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
                    connection.setConnectTimeout(TIMEOUT);
                    connection.setReadTimeout(TIMEOUT);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    connection.setRequestProperty("App-ID", appID);
                    connection.setRequestProperty("Unique-User-ID", uniquUserID);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(formEncode(data).getBytes(StandardCharsets.UTF_8));
                    }
                    int status = connection.getResponseCode();
                    // Only 2xx counts as success; a 401 or 404 sends the error stream's text to
                    // onHttpError.
                    if (status >= 200 && status < 300) {
                        deliver(true, read(connection.getInputStream()));
                    } else {
                        deliver(false, read(connection.getErrorStream()));
                    }
                } catch (SocketTimeoutException e) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onHttpTimeout();
                        }
                    });
                } catch (IOException e) {
                    // A refused connection or other I/O failure passes the exception's toString
                    // text, not a server body.
                    deliver(false, String.valueOf(e));
                }
            }
        }).start();
    }

    private void deliver(final boolean success, final String body) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    listener.onHttpSuccess(body);
                } else {
                    listener.onHttpError(body);
                }
            }
        });
    }

    /**
     * Joins URL-encoded key=value pairs with & in the map's iteration order, and a null value is
     * sent as the text null. For example, uid=board and score=1200 give uid=board&score=1200. A
     * space becomes +, and an empty map gives an empty body.
     */
    private static String formEncode(Map<String, String> data) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> field : data.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(field.getValue()), "UTF-8"));
        }
        return form.toString();
    }

    private static String read(InputStream in) throws IOException {
        // getErrorStream may return null when the server sent no body, and that becomes "".
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            // Decoding once after all the reads keeps a multi-byte character intact even when it
            // straddles two 4096-byte reads.
            return bytes.toString("UTF-8");
        }
    }
}

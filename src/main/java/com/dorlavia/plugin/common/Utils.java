/*
 * Stateless helpers that read one member from JSON text, give the current time in seconds and make
 * a Base64 HMAC-SHA256 signature.
 */
package com.dorlavia.plugin.common;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * JSON lookup, time stamp and signing helpers shared by the calls.
 */
public class Utils {
    /**
     * Returns the member key of the JSON object text, or null when it is missing or the text is
     * no JSON object.
     */
    public static Object jsonValue(String key, String text) {
        try {
            // opt gives null for an absent key and the catch gives null for text that is not an
            // object, so callers cannot tell these apart. A member holding JSON null comes back as
            // JSONObject.NULL.
            return new JSONObject(text).opt(key);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The current Unix time in seconds, as text.
     */
    public static String currentTimeStamp() {
        // Integer division drops the milliseconds, so 12999 ms gives "12".
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    /**
     * The HMAC-SHA256 of data keyed with key, in Base64 with no line break.
     */
    public static String Base64SHA256(String data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}

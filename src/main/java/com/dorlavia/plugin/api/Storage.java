/*
 * Saves and loads key/value entries through two static methods that post signed forms and report
 * results under the STORAGE_SAVE and STORAGE_LOAD tags. Each builds an ApiLoader with callbacks
 * first, then takes one timestamp, signs the app ID, service key, unique user ID, storage key and
 * ts, and posts. Outcomes go to the given listener, or to Plugin.sendMessage when it is null;
 * unlike the ranking calls, a timeout is reported as "10". load adds a hash check on the response
 * before passing its value on.
 */
package com.dorlavia.plugin.api;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.common.ApiLoader;
import com.dorlavia.plugin.common.OnSendMessageListener;
import com.dorlavia.plugin.common.Utils;

import java.util.HashMap;
import java.util.Map;

public class Storage {

    /**
     * Stores value under key; success reports "0", an HTTP error reports the body's "message"
     * field, and a timeout reports "10".
     */
    public static void save(final String key, final String value, Boolean isPrivate,
                            final OnSendMessageListener listener) {

        ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String body) {
                if (listener == null) {
                    Plugin.sendMessage("STORAGE_SAVE", "success", String.valueOf(0));
                } else {
                    listener.onSendMessage("STORAGE_SAVE", "success", String.valueOf(0));
                }
            }

            @Override
            public void onHttpError(String body) {
                if (listener == null) {
                    Plugin.sendMessage("STORAGE_SAVE", "fail", String.valueOf(Utils.jsonValue("message", body)));
                } else {
                    listener.onSendMessage("STORAGE_SAVE", "fail", String.valueOf(Utils.jsonValue("message", body)));
                }
            }

            @Override
            public void onHttpTimeout() {
                if (listener == null) {
                    Plugin.sendMessage("STORAGE_SAVE", "fail", String.valueOf(10));
                } else {
                    listener.onSendMessage("STORAGE_SAVE", "fail", String.valueOf(10));
                }
            }
        });

        String ts = Utils.currentTimeStamp();
        Map<String, String> data = new HashMap<>();
        data.put("skey", key);
        data.put("svalue", value);
        // isPrivate is unboxed by the conditional, so a null Boolean throws NullPointerException
        // here before any request is made; true posts "on" and false posts "off".
        data.put("private", isPrivate ? "on" : "off");
        data.put("ts", ts);
        // Only the storage key and ts are signed; value and the private flag are posted unsigned.
        String hashKey = String.format("%s%s%s%s%s",
                Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(),
                key, ts);
        data.put("hash", Utils.Base64SHA256(hashKey, Plugin.getSecretKey()));

        apiLoader.requestPost("https://storage-api.dorlavia.com/v3/storage/save", data);
    }

    /**
     * Reads the entry for key and forwards the response's "value" text only after a hash inside it
     * matches one computed locally.
     */
    public static void load(final String key, final OnSendMessageListener listener) {
        ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String body) {
                String value = String.valueOf(Utils.jsonValue("value", body));
                // The hash is read from inside the extracted value text, not from the top-level
                // body.
                String hash = Utils.jsonValue("hash", value).toString();
                // This local key hides the method's key parameter; it joins only the app ID,
                // service key and unique user ID, so neither the storage key nor ts affects the
                // expected hash.
                String key = String.format("%s%s%s",
                        Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID());
                String compareHash = Utils.Base64SHA256(key, Plugin.getSecretKey());
                // On a match the whole value text, hash field included, is forwarded; on a
                // mismatch the payload is "11".
                if (hash.equals(compareHash)) {
                    if (listener == null) {
                        Plugin.sendMessage("STORAGE_LOAD", "success", value);
                    } else {
                        listener.onSendMessage("STORAGE_LOAD", "success", value);
                    }
                } else {
                    if (listener == null) {
                        Plugin.sendMessage("STORAGE_LOAD", "fail", String.valueOf(11));
                    } else {
                        listener.onSendMessage("STORAGE_LOAD", "fail", String.valueOf(11));
                    }
                }
            }

            @Override
            public void onHttpError(String body) {
                if (listener == null) {
                    Plugin.sendMessage("STORAGE_LOAD", "fail", String.valueOf(Utils.jsonValue("message", body)));
                } else {
                    listener.onSendMessage("STORAGE_LOAD", "fail", String.valueOf(Utils.jsonValue("message", body)));
                }
            }

            @Override
            public void onHttpTimeout() {
                if (listener == null) {
                    Plugin.sendMessage("STORAGE_LOAD", "fail", String.valueOf(10));
                } else {
                    listener.onSendMessage("STORAGE_LOAD", "fail", String.valueOf(10));
                }
            }
        });

        String ts = Utils.currentTimeStamp();
        Map<String, String> data = new HashMap<>();
        data.put("skey", key);
        data.put("ts", ts);
        // The request signature uses the same five-part layout as save, built from the storage key
        // and ts.
        String hashKey = String.format("%s%s%s%s%s",
                Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(),
                key, ts);
        data.put("hash", Utils.Base64SHA256(hashKey, Plugin.getSecretKey()));

        apiLoader.requestPost("https://storage-api.dorlavia.com/v3/storage/load", data);
    }
}

/*
 * Keeps the host app's Activity, keys, user ID and receiver in static fields shared by the whole
 * process. ApiLoader reads the app ID and user ID from here on every post, so init must run before
 * any call.
 */
package com.dorlavia.plugin;

import android.app.Activity;

import com.dorlavia.plugin.common.OnSendMessageListener;

/**
 * The start: the host app calls init once with its Activity, the app's keys, the user and the
 * receiver that gets every result a call reports without a listener of its own.
 */
public class Plugin {
    private static Activity activity;
    private static String appID;
    private static String serviceKey;
    private static String secretKey;
    private static String uniquUserID;
    private static OnSendMessageListener receiver;

    /**
     * Every call overwrites all six values, so a later init switches user, keys and receiver for
     * every call after it, as JobsTest does in startAs.
     */
    public static void init(Activity activity, String appID, String serviceKey, String secretKey,
                            String uniquUserID, OnSendMessageListener listener) {
        Plugin.activity = activity;
        Plugin.appID = appID;
        Plugin.serviceKey = serviceKey;
        Plugin.secretKey = secretKey;
        Plugin.uniquUserID = uniquUserID;
        Plugin.receiver = listener;
    }

    /**
     * Hands a result to the host app's receiver.
     */
    public static void sendMessage(String tag, String result, String value) {
        // receiver is null until init has run, so a result reported before then throws
        // NullPointerException.
        receiver.onSendMessage(tag, result, value);
    }

    public static Activity getActivity() {
        return activity;
    }

    public static String getAppID() {
        return appID;
    }

    public static String getServiceKey() {
        return serviceKey;
    }

    public static String getSecretKey() {
        return secretKey;
    }

    public static String getUniquUserID() {
        return uniquUserID;
    }
}

/*
 * The host app implements this and hands it to Plugin.init; Plugin.sendMessage calls it.
 */
package com.dorlavia.plugin.common;

/**
 * Receives each call's single report: its tag, "success" or "fail", and a value.
 */
public interface OnSendMessageListener {
    void onSendMessage(String tag, String result, String value);
}

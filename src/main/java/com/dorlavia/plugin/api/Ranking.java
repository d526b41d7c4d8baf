/*
 * Wraps six ranking requests, each a static method that posts a signed form and reports the
 * outcome under a fixed message tag: RANKING_SEASON, RANKING_RECORD, RANKING_LIST or
 * RANKING_PERSONAL. Every method runs in the same order: build an ApiLoader with its callbacks,
 * take one timestamp, fill the form, sign it, then call requestPost. The signature input joins app
 * ID, service key, unique user ID, uid and ts with no separators, and record also inserts the
 * score before ts. Results go to the given OnSendMessageListener, or to Plugin.sendMessage when
 * the listener is null, as a tag, a "success" or "fail" status and a payload string.
 */
package com.dorlavia.plugin.api;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.common.ApiLoader;
import com.dorlavia.plugin.common.OnSendMessageListener;
import com.dorlavia.plugin.common.Utils;

import java.util.HashMap;
import java.util.Map;

public class Ranking {
    /**
     * Asks for season data for uid; the success payload is the "value" field of the response body
     * as text, failures carry the body's "message" field, and a timeout carries the literal
     * "timeout".
     */
    public static void season(String uid, final OnSendMessageListener listener) {
        // The callbacks are wired before the request is sent; listener is final so the anonymous
        // class can capture it, and a null listener sends every outcome through Plugin.sendMessage
        // instead.
        ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String body) {
                if (listener == null) {
                    Plugin.sendMessage("RANKING_SEASON", "success", Utils.jsonValue("value", body).toString());
                } else {
                    listener.onSendMessage("RANKING_SEASON", "success", Utils.jsonValue("value", body).toString());
                }
            }

            @Override
            public void onHttpError(String body) {

                if (listener == null) {
                    // String.valueOf turns a null lookup result into the text "null" instead of
                    // throwing, unlike the toString call on the success path.
                    Plugin.sendMessage("RANKING_SEASON", "fail", String.valueOf(Utils.jsonValue("message", body)));
                } else {
                    listener.onSendMessage("RANKING_SEASON", "fail", String.valueOf(Utils.jsonValue("message", body)));
                }
            }

            @Override
            public void onHttpTimeout() {

                if (listener == null) {
                    Plugin.sendMessage("RANKING_SEASON", "fail", "timeout");
                } else {
                    listener.onSendMessage("RANKING_SEASON", "fail", "timeout");
                }
            }
        });

        // One timestamp is taken and used both as the posted ts and inside the signed key, so the
        // two always agree.
        String ts = Utils.currentTimeStamp();
        Map<String, String> postData = new HashMap<>();

        postData.put("uid", uid);
        postData.put("ts", ts);
        // Example with uid "u1" and ts "123": the key is the app ID, service key and unique user
        // ID followed by "u1123"; because the parts are joined without separators, nothing in the
        // key marks where uid ends and ts begins.
        String key = String.format("%s%s%s%s%s",
                Plugin.getAppID(),
                Plugin.getServiceKey(),
                Plugin.getUniquUserID(),
                uid,
                ts);
        // The hash comes from Utils.Base64SHA256 over the joined key with Plugin.getSecretKey() as
        // its second argument, and is posted next to the plain fields.
        postData.put("hash", Utils.Base64SHA256(key, Plugin.getSecretKey()));

        apiLoader.requestPost("https://api.dorlavia.com/v4/ranking/season", postData);
    }

    /**
     * Submits a score for uid together with playerData; success reports "0" rather than anything
     * taken from the response body.
     */
    public static void record(String uid, Long score, String playerData, final OnSendMessageListener listener) {


        ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String body) {

                if (listener == null) {
                    Plugin.sendMessage("RANKING_RECORD", "success", String.valueOf(0));
                } else {
                    listener.onSendMessage("RANKING_RECORD", "success", String.valueOf(0));
                }
            }

            @Override
            public void onHttpError(String body) {

                if (listener == null) {
                    Plugin.sendMessage("RANKING_RECORD", "fail", String.valueOf(Utils.jsonValue("message", body)));
                } else {
                    listener.onSendMessage("RANKING_RECORD", "fail", String.valueOf(Utils.jsonValue("message", body)));
                }
            }

            @Override
            public void onHttpTimeout() {

                if (listener == null) {
                    Plugin.sendMessage("RANKING_RECORD", "fail", "timeout");
                } else {
                    listener.onSendMessage("RANKING_RECORD", "fail", "timeout");
                }
            }
        });

        String ts = Utils.currentTimeStamp();
        Map<String, String> postData = new HashMap<>();

        postData.put("uid", uid);
        // String.valueOf on the Long gives "42" for 42 and "null" for a null score, and the same
        // text goes into the signed key below.
        postData.put("score", String.valueOf(score));
        postData.put("player_data", playerData);
        postData.put("ts", ts);
        // Six parts here: the score sits between uid and ts, so uid "u1", score 42 and ts "123"
        // end the key with "u142123"; playerData is posted but not signed.
        String key = String.format("%s%s%s%s%s%s",
                Plugin.getAppID(),
                Plugin.getServiceKey(),
                Plugin.getUniquUserID(),
                uid,
                String.valueOf(score),
                ts);
        postData.put("hash", Utils.Base64SHA256(key, Plugin.getSecretKey()));

        apiLoader.requestPost("https://api.dorlavia.com/v4/ranking/record", postData);
    }

    /**
     * Requests the ranking order for uid capped at limit, with no season field; it shares the
     * RANKING_LIST tag and endpoint with the four-argument overload, so a receiver cannot tell the
     * two apart by tag.
     */
    public static void list(String uid, int limit, final OnSendMessageListener listener) {

        ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String body) {

                if (listener == null) {
                    Plugin.sendMessage("RANKING_LIST", "success", Utils.jsonValue("value", body).toString());
                } else {
                    listener.onSendMessage("RANKING_LIST", "success", Utils.jsonValue("value", body).toString());
                }
            }

            @Override
            public void onHttpError(String body) {

                if (listener == null) {
                    Plugin.sendMessage("RANKING_LIST", "fail", String.valueOf(Utils.jsonValue("message", body)));
                } else {
                    listener.onSendMessage("RANKING_LIST", "fail", String.valueOf(Utils.jsonValue("message", body)));
                }
            }

            @Override
            public void onHttpTimeout() {

                if (listener == null) {
                    Plugin.sendMessage("RANKING_LIST", "fail", "timeout");
                } else {
                    listener.onSendMessage("RANKING_LIST", "fail", "timeout");
                }
            }
        });

        String ts = Utils.currentTimeStamp();
        Map<String, String> postData = new HashMap<>();

        postData.put("uid", uid);
        postData.put("limit", String.valueOf(limit));
        postData.put("ts", ts);
        // limit is posted but left out of the signed key, which has the same shape as the one in
        // season.
        String key = String.format("%s%s%s%s%s",
                Plugin.getAppID(),
                Plugin.getServiceKey(),
                Plugin.getUniquUserID(),
                uid,
                ts);

        postData.put("hash", Utils.Base64SHA256(key, Plugin.getSecretKey()));
        apiLoader.requestPost("https://api.dorlavia.com/v4/ranking/order", postData);
    }

    /**
     * Same as the three-argument list but also posts season; both int values are sent as decimal
     * text, such as 3 as "3".
     */
    public static void list(String uid, int season, int limit, final OnSendMessageListener listener) {
        ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String body) {

                if (listener == null) {
                    Plugin.sendMessage("RANKING_LIST", "success", Utils.jsonValue("value", body).toString());
                } else {
                    listener.onSendMessage("RANKING_LIST", "success", Utils.jsonValue("value", body).toString());
                }
            }

            @Override
            public void onHttpError(String body) {

                if (listener == null) {
                    Plugin.sendMessage("RANKING_LIST", "fail", String.valueOf(Utils.jsonValue("message", body)));
                } else {
                    listener.onSendMessage("RANKING_LIST", "fail", String.valueOf(Utils.jsonValue("message", body)));
                }
            }

            @Override
            public void onHttpTimeout() {

                if (listener == null) {
                    Plugin.sendMessage("RANKING_LIST", "fail", "timeout");
                } else {
                    listener.onSendMessage("RANKING_LIST", "fail", "timeout");
                }
            }
        });

        String ts = Utils.currentTimeStamp();
        Map<String, String> postData = new HashMap<>();

        postData.put("uid", uid);
        postData.put("season", String.valueOf(season));
        postData.put("limit", String.valueOf(limit));
        postData.put("ts", ts);
        // Neither season nor limit is part of the signed key, so the hash equals what the
        // three-argument list would compute for the same uid and ts.
        String key = String.format("%s%s%s%s%s",
                Plugin.getAppID(),
                Plugin.getServiceKey(),
                Plugin.getUniquUserID(),
                uid,
                ts);
        postData.put("hash", Utils.Base64SHA256(key, Plugin.getSecretKey()));

        apiLoader.requestPost("https://api.dorlavia.com/v4/ranking/order", postData);
    }

    /**
     * Fetches the personal ranking entry for uid under the RANKING_PERSONAL tag, with the same
     * success, error and timeout payloads as season.
     */
    public static void personal(String uid, final OnSendMessageListener listener) {
        ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String body) {

                if (listener == null) {
                    Plugin.sendMessage("RANKING_PERSONAL", "success", Utils.jsonValue("value", body).toString());
                } else {
                    listener.onSendMessage("RANKING_PERSONAL", "success", Utils.jsonValue("value", body).toString());
                }
            }

            @Override
            public void onHttpError(String body) {

                if (listener == null) {
                    Plugin.sendMessage("RANKING_PERSONAL", "fail", String.valueOf(Utils.jsonValue("message", body)));
                } else {
                    listener.onSendMessage("RANKING_PERSONAL", "fail", String.valueOf(Utils.jsonValue("message", body)));
                }
            }

            @Override
            public void onHttpTimeout() {

                if (listener == null) {
                    Plugin.sendMessage("RANKING_PERSONAL", "fail", "timeout");
                } else {
                    listener.onSendMessage("RANKING_PERSONAL", "fail", "timeout");
                }
            }
        });

        String ts = Utils.currentTimeStamp();
        Map<String, String> postData = new HashMap<>();

        postData.put("uid", uid);
        postData.put("ts", ts);
        String key = String.format("%s%s%s%s%s",
                Plugin.getAppID(),
                Plugin.getServiceKey(),
                Plugin.getUniquUserID(),
                uid,
                ts);
        postData.put("hash", Utils.Base64SHA256(key, Plugin.getSecretKey()));

        apiLoader.requestPost("https://api.dorlavia.com/v4/ranking/personal", postData);
    }

    /**
     * Season-specific variant of personal; it posts to the same endpoint and adds only a season
     * field.
     */
    public static void personal(String uid, int season, final OnSendMessageListener listener) {
        ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String body) {

                if (listener == null) {
                    Plugin.sendMessage("RANKING_PERSONAL", "success", Utils.jsonValue("value", body).toString());
                } else {
                    listener.onSendMessage("RANKING_PERSONAL", "success", Utils.jsonValue("value", body).toString());
                }
            }

            @Override
            public void onHttpError(String body) {

                if (listener == null) {
                    Plugin.sendMessage("RANKING_PERSONAL", "fail", String.valueOf(Utils.jsonValue("message", body)));
                } else {
                    listener.onSendMessage("RANKING_PERSONAL", "fail", String.valueOf(Utils.jsonValue("message", body)));
                }
            }

            @Override
            public void onHttpTimeout() {

                if (listener == null) {
                    Plugin.sendMessage("RANKING_PERSONAL", "fail", "timeout");
                } else {
                    listener.onSendMessage("RANKING_PERSONAL", "fail", "timeout");
                }
            }
        });

        String ts = Utils.currentTimeStamp();
        Map<String, String> postData = new HashMap<>();

        postData.put("uid", uid);
        postData.put("season", String.valueOf(season));
        postData.put("ts", ts);
        // season is again posted unsigned; the key covers the app ID, service key, unique user ID,
        // uid and ts only.
        String key = String.format("%s%s%s%s%s",
                Plugin.getAppID(), Plugin.getServiceKey(),
                Plugin.getUniquUserID(), uid, ts);
        postData.put("hash", Utils.Base64SHA256(key, Plugin.getSecretKey()));

        apiLoader.requestPost("https://api.dorlavia.com/v4/ranking/personal", postData);
    }
}

/*
 * Wraps the postbox endpoints of a remote HTTP API as static calls: each method builds a form map,
 * signs it, posts it through ApiLoader and reports the outcome under its own tag. Every request
 * carries a timestamp "ts" and a "hash" made by Utils.Base64SHA256 over the joined app ID, service
 * key, unique user ID, some call-specific fields and ts, with Plugin.getSecretKey() as the second
 * argument. Results go to the caller's OnSendMessageListener, or to Plugin.sendMessage when that
 * listener is null, as a tag, "fail" or "success", and a payload. itemUse and multiItemUse also
 * recompute a digest over the response before accepting it.
 */
package com.dorlavia.plugin.api;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.common.ApiLoader;
import com.dorlavia.plugin.common.OnSendMessageListener;
import com.dorlavia.plugin.common.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 우편함 관련
 */
@SuppressWarnings("unused")
public class Postbox {
    /**
     * Posts to the item endpoint with a body of only ts and hash, the digest covering app ID,
     * service key, user ID and ts; success forwards the response's "value" field as text.
     */
    public static void item(final OnSendMessageListener listener) {
        // The callbacks are handed to ApiLoader before requestPost runs, and each one picks its
        // sink by checking the captured listener for null.
        final ApiLoader loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpTimeout() {
                // 결과 전달
                if (listener == null) {
                    // Unlike the other methods, a timeout here sends the literal "timeout" rather
                    // than the numeric code 10.
                    Plugin.sendMessage("POSTBOX", "fail", "timeout");
                } else {
                    listener.onSendMessage("POSTBOX", "fail", "timeout");
                }
            }

            @Override
            public void onHttpError(String text) {
                // 결과 전달
                if (listener == null) {
                    // If the "message" lookup gives null, String.valueOf passes the text "null" as
                    // the fail payload.
                    Plugin.sendMessage("POSTBOX", "fail", String.valueOf(Utils.jsonValue("message", text)));
                } else {
                    listener.onSendMessage("POSTBOX", "fail", String.valueOf(Utils.jsonValue("message", text)));
                }
            }

            @Override
            public void onHttpSuccess(String text) {
                // 결과 전달
                if (listener == null) {
                    // The success payload is the "value" field of the response, turned to text by
                    // toString.
                    Plugin.sendMessage("POSTBOX", "success", Utils.jsonValue("value", text).toString());
                } else {
                    listener.onSendMessage("POSTBOX", "success", Utils.jsonValue("value", text).toString());
                }
            }
        });

        // 생성
        String ts = Utils.currentTimeStamp();
        Map<String, String> data = new HashMap<>();
        data.put("ts", ts);
        // The parts are joined with no separator, so the digest depends on both the values and
        // their order; for example app ID "A", key "K", user "U" and ts "T" give the input "AKUT".
        data.put("hash", Utils.Base64SHA256(String.format(
                "%s%s%s%s"
                , Plugin.getAppID()
                , Plugin.getServiceKey()
                , Plugin.getUniquUserID()
                , ts)
                , Plugin.getSecretKey()));

        // 전송
        loader.requestPost("https://api.dorlavia.com/v4/postbox/item", data);
    }

    /**
     * Uses one postbox entry named by uid; the request digest puts uid between the user ID and ts,
     * and the reply is accepted only when its own "hash" matches a digest over the three IDs and
     * the reply's uid and item_code.
     */
    public static void itemUse(final String uid, final OnSendMessageListener listener) {
        final ApiLoader loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpTimeout() {
                // 결과 전달
                if (listener == null) {
                    // Timeouts report code 10 as the fail payload; code 11, below, marks a reply
                    // whose digest does not match.
                    Plugin.sendMessage("POSTBOX_ITEM_USE", "fail", String.valueOf(10));
                } else {
                    listener.onSendMessage("POSTBOX_ITEM_USE", "fail", String.valueOf(10));
                }
            }

            @Override
            public void onHttpError(String text) {
                // 결과 전달
                if (listener == null) {
                    Plugin.sendMessage("POSTBOX_ITEM_USE", "fail", String.valueOf(Utils.jsonValue("message", text)));
                } else {
                    listener.onSendMessage("POSTBOX_ITEM_USE", "fail", String.valueOf(Utils.jsonValue("message", text)));
                }
            }

            // The signed fields sit inside the response's "value" object, so that text is parsed
            // again for hash, uid and item_code.
            @Override
            public void onHttpSuccess(String text) {
                // null 처리
                String value = String.valueOf(Utils.jsonValue("value", text));

                // 해시값 비교
                String hash = Utils.jsonValue("hash", value).toString();
                // The expected digest is built from the reply's uid and item_code, not the
                // request's uid or ts; for example reply uid "7" and item_code "gem" append "7gem"
                // after the three IDs.
                String compareHash = Utils.Base64SHA256(String.format(
                        "%s%s%s%s%s"
                        , Plugin.getAppID()
                        , Plugin.getServiceKey()
                        , Plugin.getUniquUserID()
                        , Utils.jsonValue("uid", value).toString()
                        , Utils.jsonValue("item_code", value).toString())
                        , Plugin.getSecretKey());

                // 해시값이 같지 않으면 오류 출력
                if (!hash.equals(compareHash)) {
                    // 결과 전달
                    if (listener == null) {
                        // A mismatch sends code 11 as the only report for this response.
                        Plugin.sendMessage("POSTBOX_ITEM_USE", "fail", String.valueOf(11));
                    } else {
                        listener.onSendMessage("POSTBOX_ITEM_USE", "fail", String.valueOf(11));
                    }

                    // Returning here keeps a reply that fails the digest check from also being
                    // reported as success.
                    return;
                }

                // 결과 전달
                if (listener == null) {
                    // On a match the whole "value" text, hash included, is forwarded unchanged as
                    // the success payload.
                    Plugin.sendMessage("POSTBOX_ITEM_USE", "success", value);
                } else {
                    listener.onSendMessage("POSTBOX_ITEM_USE", "success", value);
                }
            }
        });

        // 생성
        String ts = Utils.currentTimeStamp();
        Map<String, String> data = new HashMap<>();
        // uid goes into the body and into the request digest, so both carry the same string.
        data.put("uid", uid);
        data.put("ts", ts);
        data.put("hash", Utils.Base64SHA256(String.format(
                "%s%s%s%s%s"
                , Plugin.getAppID()
                , Plugin.getServiceKey()
                , Plugin.getUniquUserID()
                , uid
                , ts)
                , Plugin.getSecretKey()));

        // 전송
        loader.requestPost("https://api.dorlavia.com/v4/postbox/item_use", data);
    }

    /**
     * Uses several entries in one request; uids is passed through as one string whose format is
     * left to the caller, and the request digest covers only the three IDs and ts.
     */
    public static void multiItemUse(final String uids, final OnSendMessageListener listener) {
        final ApiLoader loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpTimeout() {
                // 결과 전달
                if (listener == null) {
                    Plugin.sendMessage("POSTBOX_MULTI_ITEM_USE", "fail", String.valueOf(10));
                } else {
                    listener.onSendMessage("POSTBOX_MULTI_ITEM_USE", "fail", String.valueOf(10));
                }
            }

            @Override
            public void onHttpError(String text) {
                // 결과 전달
                if (listener == null) {
                    Plugin.sendMessage("POSTBOX_MULTI_ITEM_USE", "fail", String.valueOf(Utils.jsonValue("message", text)));
                } else {
                    listener.onSendMessage("POSTBOX_MULTI_ITEM_USE", "fail", String.valueOf(Utils.jsonValue("message", text)));
                }
            }

            @Override
            public void onHttpSuccess(String text) {
                // null 처리
                String value = String.valueOf(Utils.jsonValue("value", text));

                // 해시값 비교
                String hash = Utils.jsonValue("hash", value).toString();
                // The expected reply digest uses just the three IDs and no field from the reply,
                // so it is the same for every reply to a given user and key.
                String compareHash = Utils.Base64SHA256(String.format(
                        "%s%s%s"
                        , Plugin.getAppID()
                        , Plugin.getServiceKey()
                        , Plugin.getUniquUserID())
                        , Plugin.getSecretKey());

                // 해시값이 같지 않으면 오류 출력
                if (!hash.equals(compareHash)) {
                    // 결과 전달
                    if (listener == null) {
                        Plugin.sendMessage("POSTBOX_MULTI_ITEM_USE", "fail", String.valueOf(11));
                    } else {
                        listener.onSendMessage("POSTBOX_MULTI_ITEM_USE", "fail", String.valueOf(11));
                    }

                    return;
                }

                // 결과 전달
                if (listener == null) {
                    // The success payload is the raw "value" text, left for the receiver to parse.
                    Plugin.sendMessage("POSTBOX_MULTI_ITEM_USE", "success", value);
                } else {
                    listener.onSendMessage("POSTBOX_MULTI_ITEM_USE", "success", value);
                }
            }
        });

        // 생성
        String ts = Utils.currentTimeStamp();
        Map<String, String> data = new HashMap<>();
        // uids travels in the body only; the digest below has the same inputs as the ones in item
        // and clear.
        data.put("uids", uids);
        data.put("ts", ts);
        data.put("hash", Utils.Base64SHA256(String.format(
                "%s%s%s%s"
                , Plugin.getAppID()
                , Plugin.getServiceKey()
                , Plugin.getUniquUserID()
                , ts)
                , Plugin.getSecretKey()));

        // 전송
        loader.requestPost("https://api.dorlavia.com/v4/postbox/multi_item_use", data);
    }

    /**
     * Sends an item with code, count, optional message and expiry days in the body, while the
     * digest covers the three IDs, itemCode and ts; success reports "0" and does not read the
     * response body.
     */
    public static void itemSend(
            final String itemCode,
            final int itemCount,
            final String itemMessage,
            final int expireDay,
            final OnSendMessageListener listener) {
        final ApiLoader loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpTimeout() {
                // 결과 전달
                if (listener == null) {
                    Plugin.sendMessage("POSTBOX_ITEM_SEND", "fail", String.valueOf(10));
                } else {
                    listener.onSendMessage("POSTBOX_ITEM_SEND", "fail", String.valueOf(10));
                }
            }

            @Override
            public void onHttpError(String text) {
                // 결과 전달
                if (listener == null) {
                    Plugin.sendMessage("POSTBOX_ITEM_SEND", "fail", String.valueOf(Utils.jsonValue("message", text)));
                } else {
                    listener.onSendMessage("POSTBOX_ITEM_SEND", "fail", String.valueOf(Utils.jsonValue("message", text)));
                }
            }

            @Override
            public void onHttpSuccess(String text) {
                // 결과 전달
                if (listener == null) {
                    Plugin.sendMessage("POSTBOX_ITEM_SEND", "success", String.valueOf(0));
                } else {
                    listener.onSendMessage("POSTBOX_ITEM_SEND", "success", String.valueOf(0));
                }
            }
        });

        // 생성
        String ts = Utils.currentTimeStamp();
        Map<String, String> data = new HashMap<>();
        data.put("item_code", itemCode);
        // Ints go out as decimal text, e.g. itemCount 3 becomes "3" and expireDay -1 becomes "-1";
        // no range check is made here.
        data.put("item_count", String.valueOf(itemCount));
        // A null message leaves the key out of the body rather than sending an empty or "null"
        // value.
        if (itemMessage != null) {
            data.put("item_message", itemMessage);
        }
        data.put("item_expire_day", String.valueOf(expireDay));
        data.put("ts", ts);
        data.put("hash", Utils.Base64SHA256(String.format(
                "%s%s%s%s%s"
                , Plugin.getAppID()
                , Plugin.getServiceKey()
                , Plugin.getUniquUserID()
                , itemCode
                , ts)
                , Plugin.getSecretKey()));

        // 전송
        loader.requestPost("https://api.dorlavia.com/v4/postbox/item_send", data);
    }

    /**
     * Works like itemSend but addressed to friendUuid, which is put in the body and placed in the
     * digest before itemCode.
     */
    public static void itemFriendSend(
            final String friendUuid,
            final String itemCode,
            final int itemCount,
            final String itemMessage,
            final int expireDay,
            final OnSendMessageListener listener) {
        final ApiLoader loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpTimeout() {
                // 결과 전달
                if (listener == null) {
                    Plugin.sendMessage("POSTBOX_ITEM_FRIEND_SEND", "fail", String.valueOf(10));
                } else {
                    listener.onSendMessage("POSTBOX_ITEM_FRIEND_SEND", "fail", String.valueOf(10));
                }
            }

            @Override
            public void onHttpError(String text) {
                // 결과 전달
                if (listener == null) {
                    Plugin.sendMessage("POSTBOX_ITEM_FRIEND_SEND", "fail", String.valueOf(Utils.jsonValue("message", text)));
                } else {
                    listener.onSendMessage("POSTBOX_ITEM_FRIEND_SEND", "fail", String.valueOf(Utils.jsonValue("message", text)));
                }
            }

            @Override
            public void onHttpSuccess(String text) {
                // 결과 전달
                if (listener == null) {
                    Plugin.sendMessage("POSTBOX_ITEM_FRIEND_SEND", "success", String.valueOf(0));
                } else {
                    listener.onSendMessage("POSTBOX_ITEM_FRIEND_SEND", "success", String.valueOf(0));
                }
            }
        });

        // 생성
        String ts = Utils.currentTimeStamp();
        Map<String, String> data = new HashMap<>();
        data.put("friend_uuid", friendUuid);
        data.put("item_code", itemCode);
        data.put("item_count", String.valueOf(itemCount));
        if (itemMessage != null) {
            data.put("item_message", itemMessage);
        }
        data.put("item_expire_day", String.valueOf(expireDay));
        data.put("ts", ts);
        // Six parts in this order; for example friendUuid "f1" and itemCode "gem" put "f1gem"
        // between the user ID and ts.
        data.put("hash", Utils.Base64SHA256(String.format(
                "%s%s%s%s%s%s"
                , Plugin.getAppID()
                , Plugin.getServiceKey()
                , Plugin.getUniquUserID()
                , friendUuid
                , itemCode
                , ts)
                , Plugin.getSecretKey()));

        // 전송
        loader.requestPost("https://api.dorlavia.com/v4/postbox/item_send_friend", data);
    }

    /**
     * Posts to the clear endpoint with just ts and hash, signed like item, and reports "0" on
     * success; unlike item, a timeout sends code 10.
     */
    public static void clear(final OnSendMessageListener listener) {
        final ApiLoader loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpTimeout() {
                // 결과 전달
                if (listener == null) {
                    Plugin.sendMessage("POSTBOX_CLEAR", "fail", String.valueOf(10));
                } else {
                    listener.onSendMessage("POSTBOX_CLEAR", "fail", String.valueOf(10));
                }
            }

            @Override
            public void onHttpError(String text) {
                // 결과 전달
                if (listener == null) {
                    Plugin.sendMessage("POSTBOX_CLEAR", "fail", String.valueOf(Utils.jsonValue("message", text)));
                } else {
                    listener.onSendMessage("POSTBOX_CLEAR", "fail", String.valueOf(Utils.jsonValue("message", text)));
                }
            }

            @Override
            public void onHttpSuccess(String text) {
                // 결과 전달
                if (listener == null) {
                    Plugin.sendMessage("POSTBOX_CLEAR", "success", String.valueOf(0));
                } else {
                    listener.onSendMessage("POSTBOX_CLEAR", "success", String.valueOf(0));
                }
            }
        });

        // 생성
        String ts = Utils.currentTimeStamp();
        Map<String, String> data = new HashMap<>();
        data.put("ts", ts);
        data.put("hash", Utils.Base64SHA256(String.format(
                "%s%s%s%s"
                , Plugin.getAppID()
                , Plugin.getServiceKey()
                , Plugin.getUniquUserID()
                , ts)
                , Plugin.getSecretKey()));

        // 전송
        loader.requestPost("https://api.dorlavia.com/v4/postbox/clear", data);
    }

    /**
     * Registers productUid with an offset; offset is sent in the body but left out of the digest,
     * which covers the three IDs, productUid and ts.
     */
    public static void subscriptionRegister(
            final String productUid, final long offset, final OnSendMessageListener listener) {
        final ApiLoader loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpTimeout() {
                // 결과 전달
                if (listener == null) {
                    Plugin.sendMessage("POSTBOX_SUBSCRIPTION_REGISTER", "fail", String.valueOf(10));
                } else {
                    listener.onSendMessage("POSTBOX_SUBSCRIPTION_REGISTER", "fail", String.valueOf(10));
                }
            }

            @Override
            public void onHttpError(String text) {
                // 결과 전달
                if (listener == null) {
                    Plugin.sendMessage("POSTBOX_SUBSCRIPTION_REGISTER", "fail", String.valueOf(Utils.jsonValue("message", text)));
                } else {
                    listener.onSendMessage("POSTBOX_SUBSCRIPTION_REGISTER", "fail", String.valueOf(Utils.jsonValue("message", text)));
                }
            }

            @Override
            public void onHttpSuccess(String text) {
                // 결과 전달
                if (listener == null) {
                    Plugin.sendMessage("POSTBOX_SUBSCRIPTION_REGISTER", "success", String.valueOf(0));
                } else {
                    listener.onSendMessage("POSTBOX_SUBSCRIPTION_REGISTER", "success", String.valueOf(0));
                }
            }
        });

        // 생성
        String ts = Utils.currentTimeStamp();
        Map<String, String> data = new HashMap<>();
        data.put("product_uid", productUid);
        // A long offset such as 86400000 is sent as "86400000"; String.valueOf keeps the full
        // 64-bit range, sign included.
        data.put("offset", String.valueOf(offset));
        data.put("ts", ts);
        data.put("hash", Utils.Base64SHA256(String.format(
                "%s%s%s%s%s"
                , Plugin.getAppID()
                , Plugin.getServiceKey()
                , Plugin.getUniquUserID()
                , productUid
                , ts)
                , Plugin.getSecretKey()));

        // 전송
        loader.requestPost("https://api.dorlavia.com/v4/postbox/subscription_register", data);
    }

    /**
     * Signed the same way as subscriptionRegister, over the three IDs, productUid and ts, but with
     * no offset in the body; success reports "0".
     */
    public static void subscriptionCancel(final String productUid, final OnSendMessageListener listener) {
        final ApiLoader loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpTimeout() {
                // 결과 전달
                if (listener == null) {
                    Plugin.sendMessage("POSTBOX_SUBSCRIPTION_CANCEL", "fail", String.valueOf(10));
                } else {
                    listener.onSendMessage("POSTBOX_SUBSCRIPTION_CANCEL", "fail", String.valueOf(10));
                }
            }

            @Override
            public void onHttpError(String text) {
                // 결과 전달
                if (listener == null) {
                    Plugin.sendMessage("POSTBOX_SUBSCRIPTION_CANCEL", "fail", String.valueOf(Utils.jsonValue("message", text)));
                } else {
                    listener.onSendMessage("POSTBOX_SUBSCRIPTION_CANCEL", "fail", String.valueOf(Utils.jsonValue("message", text)));
                }
            }

            @Override
            public void onHttpSuccess(String text) {
                // 결과 전달
                if (listener == null) {
                    Plugin.sendMessage("POSTBOX_SUBSCRIPTION_CANCEL", "success", String.valueOf(0));
                } else {
                    listener.onSendMessage("POSTBOX_SUBSCRIPTION_CANCEL", "success", String.valueOf(0));
                }
            }
        });

        // 생성
        String ts = Utils.currentTimeStamp();
        Map<String, String> data = new HashMap<>();
        data.put("product_uid", productUid);
        data.put("ts", ts);
        data.put("hash", Utils.Base64SHA256(String.format(
                "%s%s%s%s%s"
                , Plugin.getAppID()
                , Plugin.getServiceKey()
                , Plugin.getUniquUserID()
                , productUid
                , ts)
                , Plugin.getSecretKey()));

        // 전송
        loader.requestPost("https://api.dorlavia.com/v4/postbox/subscription_cancel", data);
    }
}

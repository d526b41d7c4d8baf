/*
 * Plays a host app. It calls Plugin.init with a receiver that prints and counts each report, makes
 * three writes and waits until three reports arrive. Then it makes three reads and waits until
 * six.
 */
package com.dorlavia.plugin;

import android.app.Activity;

import com.dorlavia.plugin.api.Postbox;
import com.dorlavia.plugin.api.Ranking;
import com.dorlavia.plugin.api.Storage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The README's example: the host app's part, run against the back end stand-in. Surefire skips
 * it by default; run it with -Dtest=Example -Ddorlavia.server=http://127.0.0.1:PORT.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicInteger results = new AtomicInteger();
        Plugin.init(activity, "example-app", "service-key", "secret-key", "player-1",
                (tag, result, value) -> {
                    System.out.println(tag + " " + result + " " + value);
                    results.incrementAndGet();
                });

        Storage.save("level", "7", false, null);
        Ranking.record("board", 1200L, "player one", null);
        Postbox.itemSend("gem", 3, "welcome", 7, null);
        // The reads start only after the writes have reported, because each call posts from its
        // own thread and the six could otherwise reach the server in any order.
        waitFor(results, 3);
        Storage.load("level", null);
        Ranking.list("board", 10, null);
        Postbox.item(null);
        waitFor(results, 6);
    }

    private static void waitFor(AtomicInteger results, int count) throws InterruptedException {
        // After 30 s the loop just ends; nothing asserts the count, so missing reports do not fail
        // the test.
        long deadline = System.currentTimeMillis() + 30000;
        while (results.get() < count && System.currentTimeMillis() < deadline) {
            // Runs the queued runOnUiThread tasks that carry reports to the receiver; under
            // Robolectric they run only when the main looper is idled.
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }
}

/*
 * Runs each Ranking, Postbox and Storage job against a BackendStub started on a free port.
 * ApiLoader reaches it because dorlavia.server replaces each url's scheme and host. Reports go to
 * received through the receiver given to Plugin.init. next idles the main looper until one is
 * there and takes the oldest, so expect and success check reports in arrival order. Each test gets
 * a new backend, a new activity and an init as alice, and the property is cleared afterwards.
 */
package com.dorlavia.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dorlavia.plugin.api.Postbox;
import com.dorlavia.plugin.api.Ranking;
import com.dorlavia.plugin.api.Storage;
import com.dorlavia.stub.BackendStub;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Every job of the library, called as an app calls it, against the back end stand-in. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * BackendStub and Plugin.init get the same keys, so the hashes the client sends pass the
     * backend's check.
     */
    private static final String SERVICE_KEY = "service-key";
    private static final String SECRET_KEY = "secret-key";

    /**
     * Filled by the receiver inside the looper tasks that await runs, and drained by next.
     */
    private final List<String[]> received = new ArrayList<>();
    private BackendStub backend;
    private Activity activity;

    @Before
    public void startBackend() throws Exception {
        // Port 0 lets the system choose a free port, which backend.port() then reports.
        backend = new BackendStub(0, SERVICE_KEY, SECRET_KEY);
        point("http://127.0.0.1:" + backend.port());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        startAs("alice");
    }

    @After
    public void stopBackend() {
        backend.stop();
        System.clearProperty("dorlavia.server");
    }

    private void point(String server) {
        System.setProperty("dorlavia.server", server);
    }

    private void startAs(String user) {
        Plugin.init(activity, "app", SERVICE_KEY, SECRET_KEY, user,
                (tag, result, value) -> received.add(new String[]{tag, result, value}));
    }

    /** Runs the UI thread until results has an entry, or gives up after 20 s. */
    private static void await(List<?> results) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        // Polls every 5 ms and returns either way when time runs out; next then fails with "no
        // result reported".
        while (results.isEmpty() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
    }

    /** Takes the receiver's next result. */
    private String[] next() throws InterruptedException {
        await(received);
        assertFalse("no result reported", received.isEmpty());
        // remove(0) takes reports oldest first.
        return received.remove(0);
    }

    private void expect(String tag, String result, String value) throws InterruptedException {
        assertArrayEquals(new String[]{tag, result, value}, next());
    }

    private JSONObject success(String tag) throws Exception {
        // One comparison checks tag and result together, e.g. "STORAGE_LOAD success", before the
        // value is parsed as a JSON object.
        String[] report = next();
        assertEquals(tag + " success", report[0] + " " + report[1]);
        return new JSONObject(report[2]);
    }

    @Test
    public void startSignsWithItsKeysAndReportsToTheCallersListenerElseTheReceiver() throws Exception {
        List<String> own = new ArrayList<>();
        // With a listener of its own, the report goes only to that listener, so received stays
        // empty.
        Ranking.season("board", (tag, result, value) -> own.add(tag + " " + result + " " + value));
        await(own);
        assertEquals("RANKING_SEASON success {\"uid\":\"board\",\"season\":1}", own.get(0));
        assertTrue(received.isEmpty());

        // Only the secret differs from the backend's, so the request's hash fails the check. With
        // a null listener, the receiver gets "fail" with the server's message.
        Plugin.init(activity, "app", SERVICE_KEY, "another-secret", "alice",
                (tag, result, value) -> received.add(new String[]{tag, result, value}));
        Ranking.season("board", null);
        expect("RANKING_SEASON", "fail", "hash mismatch");
    }

    @Test
    public void seasonOfABoard() throws Exception {
        Ranking.season("board", null);
        assertEquals(1, success("RANKING_SEASON").getInt("season"));
    }

    @Test
    public void recordThenOrderBestFirstAtMostLimit() throws Exception {
        Ranking.record("board", 50L, "alice-data", null);
        expect("RANKING_RECORD", "success", "0");
        startAs("bob");
        // Bob's 80 beats alice's 50, so a limit of 1 leaves bob alone. The four-argument list puts
        // alice second, with rank 2.
        Ranking.record("board", 80L, "bob-data", null);
        expect("RANKING_RECORD", "success", "0");

        Ranking.list("board", 1, null);
        JSONArray best = new JSONArray(next()[2]);
        assertEquals(1, best.length());
        assertEquals("bob", best.getJSONObject(0).getString("unique_user_id"));

        Ranking.list("board", 1, 10, null);
        String[] report = next();
        assertEquals("RANKING_LIST", report[0]);
        JSONArray order = new JSONArray(report[2]);
        assertEquals(2, order.length());
        assertEquals("alice-data", order.getJSONObject(1).getString("player_data"));
        assertEquals(2, order.getJSONObject(1).getInt("rank"));
    }

    @Test
    public void personalEntryWithAndWithoutSeason() throws Exception {
        Ranking.personal("board", null);
        // Alice has no entry before recording, so personal fails first.
        expect("RANKING_PERSONAL", "fail", "no ranking entry");

        Ranking.record("board", 70L, "alice-data", null);
        // Drops the record's report so the next success reads the personal one.
        next();
        Ranking.personal("board", null);
        assertEquals(70, success("RANKING_PERSONAL").getLong("score"));
        Ranking.personal("board", 1, null);
        assertEquals(1, success("RANKING_PERSONAL").getInt("rank"));
    }

    @Test
    public void sendThenListThenUseOneItem() throws Exception {
        Postbox.itemSend("gem", 3, "welcome", 7, null);
        expect("POSTBOX_ITEM_SEND", "success", "0");

        Postbox.item(null);
        JSONObject item = new JSONArray(next()[2]).getJSONObject(0);
        assertEquals("welcome", item.getString("item_message"));

        // The first use spends the uid taken from the listing. The second use finds it gone and
        // fails, naming that uid.
        Postbox.itemUse(item.getString("uid"), null);
        assertEquals("gem", success("POSTBOX_ITEM_USE").getString("item_code"));
        Postbox.itemUse(item.getString("uid"), null);
        expect("POSTBOX_ITEM_USE", "fail", "no such item: " + item.getString("uid"));
    }

    @Test
    public void multiItemUseThenClear() throws Exception {
        Postbox.itemSend("gem", 1, null, 7, null);
        Postbox.itemSend("coin", 2, null, 7, null);
        Postbox.itemSend("key", 1, null, 7, null);
        // Each send runs on its own thread, so the three reports may come in any order; they are
        // only drained before listing.
        next();
        next();
        next();
        Postbox.item(null);
        JSONArray items = new JSONArray(next()[2]);

        // Two uids joined by a comma are used in one call. The third item remains until clear,
        // after which the list is "[]".
        Postbox.multiItemUse(items.getJSONObject(0).getString("uid") + "," + items.getJSONObject(1).getString("uid"), null);
        assertEquals(2, success("POSTBOX_MULTI_ITEM_USE").getJSONArray("items").length());

        Postbox.clear(null);
        expect("POSTBOX_CLEAR", "success", "0");
        Postbox.item(null);
        expect("POSTBOX", "success", "[]");
    }

    @Test
    public void itemReachesTheFriendsPostbox() throws Exception {
        Postbox.itemFriendSend("bob", "gift", 1, "from alice", 3, null);
        expect("POSTBOX_ITEM_FRIEND_SEND", "success", "0");
        // The item was sent as alice; after startAs("bob") the listing is bob's own postbox.
        startAs("bob");
        Postbox.item(null);
        assertEquals("gift", new JSONArray(next()[2]).getJSONObject(0).getString("item_code"));
    }

    @Test
    public void subscriptionRegisterThenCancel() throws Exception {
        Postbox.subscriptionRegister("monthly", 3600L, null);
        expect("POSTBOX_SUBSCRIPTION_REGISTER", "success", "0");
        Postbox.subscriptionCancel("monthly", null);
        expect("POSTBOX_SUBSCRIPTION_CANCEL", "success", "0");
        // Cancel succeeds once; a second cancel of the same product finds nothing registered.
        Postbox.subscriptionCancel("monthly", null);
        expect("POSTBOX_SUBSCRIPTION_CANCEL", "fail", "no such subscription");
    }

    @Test
    public void saveThenLoad() throws Exception {
        Storage.load("level", null);
        expect("STORAGE_LOAD", "fail", "no such key");

        Storage.save("level", "7", true, null);
        expect("STORAGE_SAVE", "success", "0");
        Storage.load("level", null);
        JSONObject loaded = success("STORAGE_LOAD");
        assertEquals("7", loaded.getString("svalue"));
        // The save's flag true is expected back as private "on".
        assertEquals("on", loaded.getString("private"));
    }

    @Test
    public void responseWhoseHashDoesNotMatchFailsWith11() throws Exception {
        // This server answers every path with 200 and a body whose hash is "forged". So the three
        // calls that are expected to fail with "11" fail on the body, not on the status.
        HttpServer forger = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        forger.createContext("/", exchange -> {
            byte[] body = "{\"value\":{\"uid\":\"1\",\"item_code\":\"gem\",\"hash\":\"forged\"}}"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        forger.start();
        point("http://127.0.0.1:" + forger.getAddress().getPort());
        try {
            Postbox.itemUse("1", null);
            expect("POSTBOX_ITEM_USE", "fail", "11");
            Postbox.multiItemUse("1", null);
            expect("POSTBOX_MULTI_ITEM_USE", "fail", "11");
            Storage.load("level", null);
            expect("STORAGE_LOAD", "fail", "11");
        } finally {
            // Stops the forger even when an expectation fails.
            forger.stop(0);
        }
    }

    @Test
    public void silentServerTimesOutAndNoServerFails() throws Exception {
        // Nothing ever accepts on this socket, yet a backlog of 10 lets connections complete. So
        // both requests wait until ApiLoader's 10 s read timeout, which falls inside await's 20 s.
        // They run on separate threads, so the assertion puts the RANKING report first whatever
        // the arrival order.
        try (ServerSocket silent = new ServerSocket(0, 10, java.net.InetAddress.getLoopbackAddress())) {
            point("http://127.0.0.1:" + silent.getLocalPort());
            Ranking.season("board", null);
            Storage.save("level", "7", false, null);
            String first = String.join(" ", next());
            String second = String.join(" ", next());
            assertEquals("RANKING_SEASON fail timeout|STORAGE_SAVE fail 10",
                    first.startsWith("RANKING") ? first + "|" + second : second + "|" + first);
        }
        int closedPort;
        // Binding and then closing a socket leaves a port with nothing listening, so the
        // connection is refused and ApiLoader's IOException path reports the failure. The test
        // expects "null" as the value.
        try (ServerSocket gone = new ServerSocket(0)) {
            closedPort = gone.getLocalPort();
        }
        point("http://127.0.0.1:" + closedPort);
        Postbox.clear(null);
        expect("POSTBOX_CLEAR", "fail", "null");
    }
}

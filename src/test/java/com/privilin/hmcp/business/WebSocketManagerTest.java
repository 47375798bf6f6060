/*
 * Robolectric tests that drive WebSocketManager against a local WebSocket server started on port
 * 0. Network threads post events to the main Looper, and the tests drain it by hand: await idles
 * it until a condition holds, settle waits and then idles once, and idleFor advances Looper time
 * so heartbeat and ping2 tasks fire without real waiting. One Recorder implements every listener
 * and logs each callback as a short string, and Countly events are read back from the log.
 */
package com.privilin.hmcp.business;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.gson.Gson;
import com.privilin.hmcp.HmcpManager;
import com.privilin.hmcp.beans.WebSocketConfig;
import com.privilin.hmcp.business.WebSocketManager.WebSocketType;
import com.privilin.hmcp.enums.ErrorType;
import com.privilin.hmcp.listeners.HmcpPlayerListener;
import com.privilin.hmcp.listeners.WebSocketObserver;
import com.privilin.hmcp.stubs.CloudServerStandIn;
import com.privilin.hmcp.utils.FrameNetDelayInfo;
import com.privilin.hmcp.websocket.WebSocketConnection;
import com.privilin.hmcp.widgets.BaseVideoView;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.Framedata;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class WebSocketManagerTest {
    /**
     * A text whose countly field is itself JSON, with event_id "9" and data "d". Each connection
     * type should record it as "9: <type>;d".
     */
    private static final String COUNTLY_TEXT = "{\"countly\":\"{\\\"event_id\\\":\\\"9\\\",\\\"data\\\":\\\"d\\\"}\"}";

    private Server server;
    private WebSocketManager manager;
    private final Recorder r = new Recorder();

    @Before
    public void setUp() throws InterruptedException {
        server = new Server();
        server.start();
        // Blocks until the server thread has bound its port, so url() returns a real port.
        server.started.await();
        manager = new WebSocketManager(RuntimeEnvironment.getApplication());
        // Errors the manager reports land in the same event list as the connection callbacks, so
        // their order can be asserted.
        manager.mPlayerListener = r;
    }

    @After
    public void tearDown() throws InterruptedException {
        // The manager disconnects before the server stops so no late client events cross tests.
        // The RTC flag lives in a process-wide singleton, so it must be reset here.
        manager.disconnect();
        server.stop(1000);
        HmcpManager.getInstance().setRtcStream(false);
    }

    @Test
    public void accessConnectionTalksAndKeepsItsHeartbeat() throws Exception {
        manager.connect2Access(server.url(), r);
        // Both sides must see the open: the connect callback, and the server's connection list.
        await(() -> r.has("connect false") && server.getConnections().size() == 1);
        manager.sendTextMessage(WebSocketType.TYPE_ACCESS, "up");
        // The server replies to a text with the same text, so "up" comes back through
        // onTextMessage.
        await(() -> r.has("text up"));
        assertTrue(server.texts.contains("up"));

        // Advances the Looper by one default heartbeat interval of 10 s, so exactly one empty ping
        // goes out and its pong comes back.
        idleFor(10);
        await(() -> r.has("heartbeat"));
        assertEquals(1, BaseVideoView.getPingCount());
        assertEquals(1, BaseVideoView.getPongCount());
        // Each heartbeat step is recorded under event 14004 with the socket's tag and the state
        // name.
        assertEquals(1, countly("14004: tag:" + manager.mAccessSocket.getTag() + ";SEND_PING_SUCCESS"));
        assertEquals(1, countly("14004: tag:" + manager.mAccessSocket.getTag() + ";RECEIVE_PANG_SUCCESS use time : "));

        // A close from the server must arrive as onDisconnect with its code and reason, and with
        // true for isNeedReconnect.
        server.getConnections().forEach(c -> c.close(1000, "bye"));
        await(() -> r.has("disconnect 1000 bye true"));
        // Connecting again after the remote close opens a new connection, reported as connect
        // false.
        manager.connect2Access(server.url(), r);
        await(() -> r.count("connect false") == 2);
        // A user disconnect still reports the close, but with an empty reason and false, so the
        // two spaces in the expected text are deliberate.
        manager.disconnect2Access();
        await(() -> r.count("disconnect 1000") == 2);
        assertEquals("disconnect 1000  false", r.events.get(r.events.size() - 1));
    }

    @Test
    public void accessHeartbeatLossReconnectsInPlace() throws Exception {
        manager.connect2Access(server.url(), r);
        await(() -> r.has("connect false"));
        WebSocketConnection socket = manager.mAccessSocket;
        // With pings dropped the server sends no pongs, so every heartbeat from here on times out.
        server.dropPings = true;
        // Forty seconds of Looper time cover at least three heartbeat intervals. The test then
        // expects exactly three 13503 events, and a reconnect on the same WebSocketConnection
        // reported as connect true instead of any disconnect.
        for (int i = 0; i < 4; i++) {
            idleFor(10);
        }
        await(() -> r.has("connect true"));
        assertEquals(3, countly("13503: tag:"));
        assertSame(socket, manager.mAccessSocket);
        assertEquals(0, r.count("disconnect"));
        // No pong arrives during this test, and the shared counter must still read 0.
        assertEquals(0, BaseVideoView.getPongCount());
    }

    @Test
    public void instanceConnectionPingsAndSends() throws Exception {
        // Ping interval and trace of 0 fall back to their defaults; only the delay is set, to 1
        // ms.
        manager.setPingIntervalAndDelayTime(0, 1, 0);
        // Each server reply waits 5 ms, so the measured round trip is above zero.
        server.replyDelayMs = 5;
        manager.connect2Instance(server.url(), r);
        // The open alone, with no call from the test, must lead to one 10050 report.
        await(() -> r.has("connect false") && countly("10050: ") == 1);
        // Keeps the text after the seven-character "10050: " prefix; a 10033 event carrying the
        // same text must exist.
        String lag = countlyEvents().stream().filter(e -> e.startsWith("10050: ")).findFirst().get().substring(7);
        assertEquals(1, countly("10033: " + lag));
        // Opening and the automatic pings do not count as user operations, so the timestamp is
        // still 0.
        assertEquals(0, manager.getLastUserOperationTimestamp());

        // A "pong:" text from the server must not produce another 10050 report.
        server.broadcast("pong:1");
        // The two-argument send on the instance socket stamps the user operation time at once,
        // before any reply.
        manager.sendTextMessage(WebSocketType.TYPE_INSTANCE, "tap");
        assertTrue(manager.getLastUserOperationTimestamp() > 0);
        await(() -> r.has("text tap"));
        assertEquals(1, countly("10050: "));

        // After disconnect, a full minute of Looper time must send no further "ping:" text and
        // raise no disconnect callback.
        manager.disconnect2Instance();
        settle();
        idleFor(60);
        assertEquals(1, server.texts.stream().filter(t -> t.startsWith("ping:")).count());
        assertEquals(0, r.count("disconnect"));
    }

    @Test
    public void clockSyncReportsTheDifference() throws Exception {
        // A 25 ms reply delay makes the round trip at least 25 ms. The rule "20,10" matches any
        // round trip of 20 or more, so the next ping2 interval becomes 10000 ms.
        server.replyDelayMs = 25;
        manager.setPingIntervalAndDelayTime(0, 20, 0);
        manager.setPing2Interval("20,10;10,20;0,60");
        manager.connect2Instance(server.url(), r);
        await(() -> r.has("connect false") && r.count("firstDiff ") == 1);
        FrameNetDelayInfo info = FrameNetDelayInfo.getInstance();
        int roundTrip = info.getPingPongTime();
        assertTrue(roundTrip >= 25);
        // The stream start time from the server's pong2 is stored unchanged.
        assertEquals(server.streamStartTime, info.getScreenStreamStartTime());
        assertTrue(r.has("firstDiff " + info.getClockDiffTime()));
        // The first text the server received is "ping2:" plus the send time. Adding half the round
        // trip to the stored diff must put the server's pong time between send and receive.
        long sent = Long.parseLong(server.texts.get(0).substring("ping2:".length()));
        long serverPong = info.getClockDiffTime() + server.streamStartTime + sent + roundTrip / 2;
        assertTrue(serverPong >= sent && serverPong <= sent + roundTrip);
        assertEquals(1, countly("10050: {\"pingPongTime\":\"" + roundTrip + "\"}"));
        assertEquals(1, countly("10033: " + roundTrip));
        // Checked against the worked rule: a round trip of at least 25 maps to 10 s.
        assertEquals(10000, manager.mPing2Interval);

        // Ten seconds later the scheduled ping2 goes out again. It gives a second 10050 report but
        // no second onFirstDiffClockSuccess.
        idleFor(10);
        await(() -> countly("10050: ") == 2);
        assertEquals(1, r.count("firstDiff "));
        // An explicit sendPing2, unlike the scheduled one, fires onFirstDiffClockSuccess again.
        manager.sendPing2();
        await(() -> r.count("firstDiff ") == 2);

        // For an RTC stream the next pong2 must report a diff of 0, both as a first diff and as
        // exactly one change callback.
        HmcpManager.getInstance().setRtcStream(true);
        manager.sendPing2();
        await(() -> r.has("firstDiff 0") && r.count("diffChange 0 ") == 1);
    }

    @Test
    public void pong2RulesAndIntervals() throws Exception {
        manager.setPing2Interval("20,10;10,20;0,60");
        manager.connect2Instance(server.url(), r);
        await(() -> countly("10050: ") == 1);
        // Clears the log so the counts below see only what the two short pong2 texts cause.
        ShadowLog.clear();
        long diff = FrameNetDelayInfo.getInstance().getClockDiffTime();
        // Of these two pong2 texts, exactly one must yield a 10050 and a 10033 report, and neither
        // may change the stored clock difference.
        server.broadcast("pong2:1,2");
        server.broadcast("pong2:1,2,3");
        await(() -> countly("10050: ") == 1);
        assertEquals(1, countly("10033: "));
        assertEquals(diff, FrameNetDelayInfo.getInstance().getClockDiffTime());

        // Rules are checked in order: 20 meets the first threshold, 19 falls to the second, and 0
        // is below every threshold and takes the last pair's 60 s.
        IntervalUtils intervals = new IntervalUtils("20,10;10,20;5,60");
        assertEquals(10000, intervals.getIntervalTimeByUseTime(20));
        assertEquals(20000, intervals.getIntervalTimeByUseTime(19));
        assertEquals(60000, intervals.getIntervalTimeByUseTime(0));
        // A pair without a comma fails parsing as a whole.
        assertFalse(new IntervalUtils("20;x").isInitSuccess());
        manager.disconnect2Instance();
        // With unparsable rule text, connecting must still work and still send a "ping:" text.
        manager.setPing2Interval("fast");
        manager.connect2Instance(server.url(), r);
        await(() -> server.texts.stream().anyMatch(t -> t.startsWith("ping:")));
    }

    @Test
    public void screenConnectionTellsItsObservers() throws Exception {
        Recorder removed = new Recorder();
        // The observer removed before the connect must hear nothing at all, which the end of the
        // test checks.
        manager.addObserver(WebSocketType.TYPE_INSTANCE_WS_SERVER, r);
        manager.addObserver(WebSocketType.TYPE_INSTANCE_WS_SERVER, removed);
        manager.removeObserver(WebSocketType.TYPE_INSTANCE_WS_SERVER, removed);
        manager.connect2InstanceWsServer(server.url(), r);
        // State 1 is the open.
        await(() -> r.has("connect false") && r.has("observer 1"));
        manager.sendTextMessage(WebSocketType.TYPE_INSTANCE_WS_SERVER, "frame");
        manager.sendBinaryMessage(WebSocketType.TYPE_INSTANCE_WS_SERVER, new byte[]{4});
        // The text reply reaches both the handler and the observer, and the binary frame reaches
        // the server.
        await(() -> r.has("text frame") && r.has("observed frame") && server.binaries.get() == 1);

        // Each 10 s step must add exactly one logged pong on the screen socket, checked after
        // every step rather than only at the end.
        for (int i = 1; i <= 3; i++) {
            idleFor(10);
            int pongs = i;
            await(() -> logs(WebSocketManager.TAG, "ws-server onPong") == pongs);
        }
        assertTrue(manager.isHearBeatNormal(WebSocketType.TYPE_INSTANCE_WS_SERVER));
        server.dropPings = true;
        // Three unanswered heartbeats in a row must turn isHearBeatNormal false.
        for (int i = 0; i < 3; i++) {
            idleFor(10);
        }
        assertFalse(manager.isHearBeatNormal(WebSocketType.TYPE_INSTANCE_WS_SERVER));

        // A user disconnect tells observers state 2 but gives the handler no disconnect callback.
        manager.disconnect2InstanceWsServer();
        await(() -> r.has("observer 2"));
        assertEquals(0, r.count("disconnect"));
        assertTrue(removed.events.isEmpty());
        // After cleanOberver, a new connection notifies no observer, so r still holds a single
        // "observer 1".
        manager.cleanOberver();
        manager.connect2InstanceWsServer(server.url(), removed);
        await(() -> removed.has("connect false"));
        assertEquals(1, r.count("observer 1"));
    }

    @Test
    public void uploadConnectionCarriesTextAndBinary() throws Exception {
        transmission(WebSocketType.TYPE_UPLOAD, () -> manager.connect2Upload(server.url(), r), manager::disconnect2Upload);
    }

    @Test
    public void downloadConnectionCarriesTextAndBinary() throws Exception {
        transmission(WebSocketType.TYPE_DOWNLOAD, () -> manager.connect2Download(server.url(), r), manager::disconnect2Download);
    }

    /**
     * Shared by upload and download: the socket must carry text and binary both ways and go quiet
     * once the user disconnects.
     */
    private void transmission(WebSocketType type, Runnable connect, Runnable disconnect) throws Exception {
        connect.run();
        await(() -> r.has("connect false"));
        manager.sendTextMessage(type, "chunk");
        manager.sendBinaryMessage(type, new byte[]{1, 2});
        // Text replies arrive through onMessage(String) and binary replies through
        // onMessage(bytes, true).
        await(() -> r.has("message chunk") && r.has("binary [1, 2] true"));
        // The sleep lets the "late" reply reach the client without draining the Looper, so its
        // event is still queued when disconnect runs, and it must then be dropped.
        manager.sendTextMessage(type, "late");
        Thread.sleep(200);
        disconnect.run();
        await(() -> server.getConnections().isEmpty());
        settle();
        assertTrue(server.texts.contains("late"));
        assertFalse(r.has("message late"));
        assertEquals(0, r.count("disconnect"));
    }

    @Test
    public void transferHelperHandsOnWhatItReceives() throws Exception {
        // The helper carries its own handler, the Recorder; the manager gives it the URL and
        // connects it.
        manager.connect2Transfer(server.url(), new TransferHelper(RuntimeEnvironment.getApplication(), r));
        await(() -> r.has("connect false") && server.getConnections().size() == 1);
        // Text and binary pushed by the server must reach the handler through TransferHelper's
        // callbacks.
        server.broadcast("file");
        server.broadcast(new byte[]{9});
        await(() -> r.has("message file") && r.has("binary [9] true"));
        // Disconnecting must close the server side without the handler hearing the close.
        manager.disconnect2Transfer();
        await(() -> server.getConnections().isEmpty());
        settle();
        assertEquals(0, r.count("disconnect"));
    }

    @Test
    public void settingsFallBackToDefaults() throws Exception {
        Gson gson = new Gson();
        // Gson leaves the heartbeat fields missing from this JSON at their initializers, which are
        // 10 and 3.
        manager.setConfig(gson.fromJson("{\"interval\":5000,\"delay\":50,\"trace\":70}", WebSocketConfig.class));
        assertEquals(Arrays.asList(5000, 50, 70, 10, 3), settings());
        // 0 and -1 fall back to 60000, 100 and 300 ms, while the heartbeat values 1 and 2 are
        // taken as given.
        manager.setConfig(gson.fromJson("{\"interval\":0,\"delay\":-1,\"trace\":0,\"pingInterval\":1,\"pingTimeOutCountMax\":2}", WebSocketConfig.class));
        assertEquals(Arrays.asList(60000, 100, 300, 1, 2), settings());
        // setPingIntervalAndDelayTime changes only the three millisecond values and keeps the
        // heartbeat pair set by setConfig.
        manager.setPingIntervalAndDelayTime(1000, 20, 30);
        assertEquals(Arrays.asList(1000, 20, 30, 1, 2), settings());
        manager.setPingIntervalAndDelayTime(0, -1, 0);
        assertEquals(Arrays.asList(60000, 100, 300, 1, 2), settings());

        manager.connect2Access(server.url(), r);
        await(() -> r.has("connect false"));
        // With a heartbeat interval of 1 s, one second of Looper time is enough for a heartbeat.
        idleFor(1);
        await(() -> r.has("heartbeat"));
        // A null config resets all five values, the heartbeat pair included, to their defaults.
        manager.setConfig(null);
        assertEquals(Arrays.asList(60000, 100, 300, 10, 3), settings());
    }

    private List<Integer> settings() {
        return Arrays.asList(manager.mPingInterval, manager.mPingDelay, manager.mTraceDelay,
                manager.mWebSocketHeartBeatInterval, manager.mWebSocketHeartBeatTimeOutCountMax);
    }

    @Test
    public void disconnectClosesEverySocket() throws Exception {
        String url = server.url();
        manager.connect2Access(url, r);
        manager.connect2Instance(url, r);
        manager.connect2InstanceWsServer(url, r);
        manager.connect2Upload(url, r);
        manager.connect2Download(url, r);
        manager.connect2Transfer(url, new TransferHelper(RuntimeEnvironment.getApplication(), r));
        // Waits until all six types report connected and six opens have been heard; the transfer's
        // open comes through TransferHelper.
        await(() -> Arrays.stream(WebSocketType.values()).allMatch(manager::isConnect) && r.count("connect false") == 6);
        // isConnect must already be false when disconnect returns, before the server has seen any
        // close.
        manager.disconnect();
        for (WebSocketType type : WebSocketType.values()) {
            assertFalse(manager.isConnect(type));
        }
        await(() -> server.getConnections().isEmpty());
    }

    @Test
    public void countlyTextsAreRecordedAndNotHandedOn() throws Exception {
        manager.connect2Access(server.url(), r);
        manager.connect2Instance(server.url(), r);
        manager.connect2InstanceWsServer(server.url(), r);
        await(() -> r.count("connect false") == 3 && server.getConnections().size() == 3);
        // broadcast sends to all three connections at once.
        server.broadcast(COUNTLY_TEXT);
        // Removing every "9" leaves an empty event_id, which must record nothing.
        server.broadcast(COUNTLY_TEXT.replace("9", ""));
        // Messages on one connection arrive in order. Once "after" has been handed on by all three
        // sockets, the two earlier texts have been handled too.
        server.broadcast("after");
        await(() -> r.count("text after") == 3);
        for (String type : new String[]{"access", "input", "screen"}) {
            assertEquals(1, countly("9: " + type + ";d"));
        }
        // An event with an empty id would start with ": ", so none may.
        assertEquals(0, countly(": "));
        // No countly text may be handed on to onTextMessage.
        assertEquals(0, r.count("text {"));
    }

    @Test
    public void failedSendsAndBadUrls() throws Exception {
        // Three sends with nothing connected must yield exactly one onError in total, not three.
        manager.sendTextMessage(WebSocketType.TYPE_ACCESS, "x");
        manager.sendTextMessage(WebSocketType.TYPE_UPLOAD, "x");
        manager.sendBinaryMessage(WebSocketType.TYPE_DOWNLOAD, new byte[]{1});
        assertEquals(Arrays.asList("error OTHER websocket connection error"), r.events);

        // Bad URLs are not thrown to the caller; each is recorded as a Countly error that names
        // the method.
        manager.connect2Access("not a url", r);
        manager.connect2Upload("http://127.0.0.1/", r);
        assertEquals(1, countly("error: WebSocketManager::connect2Access::"));
        assertEquals(1, countly("error: WebSocketManager::connect2Upload::"));
        // Gives any stray open time to show up before asserting that none happened.
        settle();
        assertFalse(manager.isConnect(WebSocketType.TYPE_ACCESS));
    }

    /**
     * Polls every 5 ms for up to 5 s, idling the main Looper first each time; events posted by
     * network threads only run here.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /**
     * For checks that something does not happen: waits 200 ms in real time, then runs whatever was
     * posted.
     */
    private static void settle() throws InterruptedException {
        Thread.sleep(200);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Moves the Looper clock forward and runs the delayed heartbeat and ping tasks due in that
     * span, without waiting in real time.
     */
    private static void idleFor(int seconds) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Countly events are read from the log lines under the "Countly" tag.
     */
    private static List<String> countlyEvents() {
        return ShadowLog.getLogsForTag("Countly").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    private static long countly(String prefix) {
        return countlyEvents().stream().filter(e -> e.startsWith(prefix)).count();
    }

    private static long logs(String tag, String msg) {
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.equals(msg)).count();
    }

    /**
     * The stand-in, recording what reaches it; it may drop ping frames and delay its replies.
     */
    static class Server extends CloudServerStandIn {
        final List<String> texts = new CopyOnWriteArrayList<>();
        final AtomicInteger binaries = new AtomicInteger();
        final CountDownLatch started = new CountDownLatch(1);
        /**
         * Declared volatile because the server's threads read these flags while the test thread
         * sets them.
         */
        volatile boolean dropPings;
        volatile int replyDelayMs;

        Server() {
            super(0);
        }

        String url() {
            return "ws://127.0.0.1:" + getPort();
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            // The text is recorded before the delay, so assertions on texts do not wait for the
            // reply.
            texts.add(message);
            try {
                // The sleep runs on the server's thread, so it adds directly to the round trip the
                // client measures.
                Thread.sleep(replyDelayMs);
            } catch (InterruptedException e) {
                return;
            }
            super.onMessage(conn, message);
        }

        @Override
        public void onMessage(WebSocket conn, ByteBuffer message) {
            binaries.incrementAndGet();
            super.onMessage(conn, message);
        }

        @Override
        public void onWebsocketPing(WebSocket conn, Framedata f) {
            // Skipping super sends no pong back, which the client counts as a missed heartbeat.
            if (!dropPings) {
                super.onWebsocketPing(conn, f);
            }
        }
    }

    static class Recorder implements WebSocketManager.SimpleAccessConnectionHandler, WebSocketManager.SimpleInstanceConnectionHandler,
            WebSocketManager.SimpleTransmissionConnectionHandler, WebSocketObserver, HmcpPlayerListener {
        /**
         * Every callback runs on the test thread, which under Robolectric also runs the main
         * Looper, so a plain ArrayList holds the ordered events.
         */
        final List<String> events = new ArrayList<>();

        boolean has(String event) {
            return events.contains(event);
        }

        long count(String prefix) {
            return events.stream().filter(e -> e.startsWith(prefix)).count();
        }

        @Override
        public void onHeartBeatSuccess() {
            events.add("heartbeat");
        }

        @Override
        public void onDisconnect(int code, String reason, boolean isNeedReconnect) {
            events.add("disconnect " + code + " " + reason + " " + isNeedReconnect);
        }

        @Override
        public void onConnect(boolean isReconnected) {
            events.add("connect " + isReconnected);
        }

        @Override
        public void onTextMessage(String payload) {
            events.add("text " + payload);
        }

        @Override
        public void onFirstDiffClockSuccess(long clockDiff) {
            events.add("firstDiff " + clockDiff);
        }

        @Override
        public void onClockDiffChange(long newDiff, int newPingTime) {
            events.add("diffChange " + newDiff + " " + newPingTime);
        }

        @Override
        public void onMessage(String payload) {
            events.add("message " + payload);
        }

        @Override
        public void onMessage(byte[] payload, boolean isBinary) {
            events.add("binary " + Arrays.toString(payload) + " " + isBinary);
        }

        @Override
        public void onObserver(WebSocketType type, int state) {
            events.add("observer " + state);
        }

        @Override
        public void onMessage(WebSocketType type, String message) {
            events.add("observed " + message);
        }

        @Override
        public void onError(ErrorType errorType, String errorInfo) {
            events.add("error " + errorType + " " + errorInfo);
        }
    }
}

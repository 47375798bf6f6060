/*
 * Drives one WebSocketManager through a whole session against a local server: it opens the input,
 * screen, upload and download channels at the same URL, sends a text on each and some bytes on
 * upload, and then closes them all. Socket events reach the Printer handlers only while pump runs
 * the Robolectric main Looper, so every step is followed by a pump. Each Printer writes what its
 * channel receives to standard output, tagged with the channel name.
 */
package com.privilin.hmcp.example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.privilin.hmcp.business.WebSocketManager;
import com.privilin.hmcp.business.WebSocketManager.WebSocketType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

/**
 * The library as a host uses it, against the stand-in cloud server (README: "Example"). Robolectric
 * plays the host: its main thread is the Looper thread the manager is built on.
 */
@RunWith(RobolectricTestRunner.class)
public class WebSocketManagerExample {

    @Test
    public void run() throws InterruptedException {
        // The ws.url system property overrides the URL. The default matches the port that
        // CloudServerStandIn.main binds when it is given no argument, so that server has to be
        // started first.
        String url = System.getProperty("ws.url", "ws://127.0.0.1:8787");
        WebSocketManager manager = new WebSocketManager(RuntimeEnvironment.getApplication());

        manager.connect2Instance(url, new Printer("input"));
        manager.connect2InstanceWsServer(url, new Printer("screen"));
        manager.connect2Upload(url, new Printer("upload"));
        manager.connect2Download(url, new Printer("download"));
        // The four connections open on their own threads, and their onConnect callbacks run here,
        // within about a second, before any message is sent.
        pump(1000);

        manager.sendTextMessage(WebSocketType.TYPE_INSTANCE, "hello input");
        manager.sendTextMessage(WebSocketType.TYPE_INSTANCE_WS_SERVER, "hello screen");
        manager.sendTextMessage(WebSocketType.TYPE_UPLOAD, "hello upload");
        manager.sendBinaryMessage(WebSocketType.TYPE_UPLOAD, new byte[]{1, 2, 3});
        manager.sendTextMessage(WebSocketType.TYPE_DOWNLOAD, "hello download");
        // This lets the replies reach the Printers. CloudServerStandIn echoes plain text and
        // bytes, so you would see for example "upload text: hello upload" and "upload binary: [1,
        // 2, 3]".
        pump(1000);

        // ShadowLog keeps the android.util.Log calls, so this prints any events that were recorded
        // through CountlyUtil during the run.
        ShadowLog.getLogsForTag("Countly").forEach(l -> System.out.println("countly event " + l.msg));
        manager.disconnect();
        // This gives the close callbacks time to print before the test returns.
        pump(500);
        System.out.println("disconnected");
    }

    /**
     * Runs the main Looper for about this many milliseconds, so that socket events reach the handlers.
     */
    private static void pump(long millis) throws InterruptedException {
        // The loop uses wall-clock time. Each idle() runs the tasks queued on the paused main
        // Looper at that moment, and each 10 ms sleep lets the socket threads post more, so
        // pump(1000) makes about 100 rounds.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * One class serves both handler kinds, so the same Printer can be passed to any of the four
     * connect calls. The heartbeat and clock-difference callbacks are left empty on purpose, so
     * only connection, close and message events are printed.
     */
    private static class Printer implements WebSocketManager.SimpleInstanceConnectionHandler,
            WebSocketManager.SimpleTransmissionConnectionHandler {
        private final String name;

        Printer(String name) {
            this.name = name;
        }

        @Override
        public void onConnect(boolean isReconnected) {
            System.out.println(name + " connected");
        }

        @Override
        public void onDisconnect(int code, String reason, boolean isNeedReconnect) {
            // isNeedReconnect is not printed, so you cannot tell from the output whether a
            // reconnect will follow.
            System.out.println(name + " closed " + code + " " + reason);
        }

        @Override
        public void onHeartBeatSuccess() {
        }

        @Override
        public void onTextMessage(String payload) {
            System.out.println(name + " text: " + payload);
        }

        @Override
        public void onFirstDiffClockSuccess(long clockDiff) {
        }

        @Override
        public void onClockDiffChange(long newDiff, int newPingTime) {
        }

        @Override
        public void onMessage(String payload) {
            System.out.println(name + " text: " + payload);
        }

        @Override
        public void onMessage(byte[] payload, boolean isBinary) {
            System.out.println(name + " binary: " + Arrays.toString(payload));
        }
    }
}

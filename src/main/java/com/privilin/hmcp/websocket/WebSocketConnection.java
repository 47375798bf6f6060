/*
 * Wraps a Java-WebSocket client behind one handler. connect validates the URL and stores the
 * settings; open builds a new client and discards the old one. The client's callbacks arrive on
 * library threads. Each is reposted to the main Looper and dropped there if a newer client has
 * taken over. The heartbeat is two Runnables on the same main-Looper handler: a ping task that
 * reschedules itself, and a pong timeout that counts misses. Text-level "ping2:" and "pong2:"
 * messages get local millisecond stamps on the way out and on the way in.
 */
package com.privilin.hmcp.websocket;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.privilin.hmcp.utils.LogUtils;
import com.privilin.hmcp.websocket.exceptions.WebSocketException;
import com.privilin.hmcp.websocket.interfaces.IWebSocketConnectionHandler;
import com.privilin.hmcp.websocket.types.WebSocketOptions;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLParameters;

/**
 * One named WebSocket on Java-WebSocket. Its handler is called on the main Looper, in the order
 * events arrive. With an auto-ping interval above 0 it keeps a heartbeat of empty ping frames, and
 * closes with code 3 once the set number of pongs is missed.
 */
public class WebSocketConnection {
    public static final String TAG = WebSocketConnection.class.getSimpleName();
    /**
     * The close code the handler gets when the heartbeat gives up.
     */
    public static final int CLOSE_HEARTBEAT_TIMEOUT = 3;
    /**
     * These prefixes mark text-level clock sync. An outgoing bare "ping2:" gets its send time
     * appended. An incoming text starting with "pong2:" gets a comma and its receive time
     * appended.
     */
    private static final String PING2 = "ping2:";
    private static final String PONG2 = "pong2:";

    private final String mName;
    /**
     * Every handler event and heartbeat task goes through this one handler, so they run one at a
     * time on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept as fields so removeCallbacks can cancel exactly these posts.
     */
    private final Runnable mPingTask = this::sendHeartBeatPing;
    private final Runnable mPongTimeoutTask = this::onPongTimeout;

    private URI mUri;
    private String[] mSubProtocols;
    private Map<String, String> mHeaders;
    private IWebSocketConnectionHandler mHandler;
    private WebSocketOptions mOptions;
    /**
     * The live client; events of any earlier one are dropped.
     */
    private Client mClient;
    private String mTag;
    /**
     * False by default, so reconnect() does nothing until an owner enables it.
     */
    private boolean mReconnected;
    private boolean mPingerDebug;
    /**
     * The local time the last empty heartbeat ping was sent; it is the start point of
     * mPingPongCostTime.
     */
    private long mPingTime;
    private long mPingPongCostTime;
    /**
     * Counts consecutive pong timeouts. startHeartBeat and every empty pong reset it to 0.
     */
    private int mMissedPongs;

    public WebSocketConnection(String name, Context context) {
        mName = name;
    }

    public void connect(String wsUri, IWebSocketConnectionHandler handler, WebSocketOptions options) throws WebSocketException {
        connect(wsUri, null, handler, options, null);
    }

    public void connect(String wsUri, String[] subProtocols, IWebSocketConnectionHandler handler,
                        WebSocketOptions options, Map<String, String> headers) throws WebSocketException {
        URI uri;
        try {
            uri = new URI(wsUri);
        } catch (URISyntaxException | NullPointerException e) {
            throw new WebSocketException("invalid url: " + wsUri, e);
        }
        if (uri.getHost() == null || !("ws".equals(uri.getScheme()) || "wss".equals(uri.getScheme()))) {
            throw new WebSocketException("not a ws or wss url: " + wsUri);
        }
        // Nothing is stored before validation passes, so a rejected URL leaves the previous
        // settings and client untouched.
        mUri = uri;
        mSubProtocols = subProtocols;
        mHeaders = headers;
        mHandler = handler;
        // Null options mean the defaults: no heartbeat, and three tolerated misses.
        mOptions = options != null ? options : new WebSocketOptions();
        open();
    }

    /**
     * Opens again with the URL, handler and options of the last connect, if setReconnected(true).
     */
    public void reconnect() {
        // mUri stays null until a connect passes validation, so an earlier reconnect() does
        // nothing.
        if (mReconnected && mUri != null) {
            LogUtils.i(TAG, mName + " reconnect " + mUri);
            open();
        }
    }

    private void open() {
        // The client being replaced is closed; its events are dropped from here on.
        cutOff();
        // A plain Draft_6455 offers no subprotocol. With subprotocols given, no extensions are
        // offered and the listed protocols go into the handshake.
        Draft_6455 draft = new Draft_6455();
        if (mSubProtocols != null && mSubProtocols.length > 0) {
            List<IProtocol> protocols = new ArrayList<>();
            for (String subProtocol : mSubProtocols) {
                protocols.add(new Protocol(subProtocol));
            }
            draft = new Draft_6455(Collections.emptyList(), protocols);
        }
        // Builds a new client each time, because a Java-WebSocket client cannot be connected
        // twice.
        mClient = new Client(mUri, draft, mHeaders);
        // connect() returns at once. The handshake runs on the library's thread, and onOpen
        // arrives later through post.
        mClient.connect();
    }

    /**
     * Closes on the user's behalf and stops the heartbeat; the handler still gets onClose.
     */
    public void cutOff() {
        // The heartbeat tasks go first, so no ping or timeout fires against the closing client.
        stopHeartBeat();
        if (mClient != null) {
            // mClient is kept, so this client's onClose still passes the check in post and reaches
            // the handler.
            mClient.close();
        }
    }

    public boolean isConnected() {
        // False while the handshake is still running, after any close, and after a heartbeat
        // timeout has cleared mClient.
        return mClient != null && mClient.isOpen();
    }

    /**
     * A bare "ping2:" goes out stamped with its send time in milliseconds.
     */
    public void sendMessage(String payload) {
        // Needs a client: mClient is null before the first connect and after a heartbeat timeout.
        // Only the exact text "ping2:" is stamped; "ping2:x" goes out as given.
        mClient.send(PING2.equals(payload) ? PING2 + System.currentTimeMillis() : payload);
    }

    public void sendMessage(byte[] payload, boolean isBinary) {
        if (isBinary) {
            mClient.send(payload);
        } else {
            // Non-binary bytes are decoded as UTF-8 and sent as a text frame.
            mClient.send(new String(payload, StandardCharsets.UTF_8));
        }
    }

    public void setTag(String tag) {
        mTag = tag;
    }

    public String getTag() {
        return mTag;
    }

    /**
     * Whether reconnect() may open the connection again.
     */
    public void setReconnected(boolean reconnected) {
        mReconnected = reconnected;
    }

    /**
     * Milliseconds from the last heartbeat ping to its pong.
     */
    public long getPingPongCostTime() {
        return mPingPongCostTime;
    }

    public void setPingerDebug(boolean pingerDebug) {
        mPingerDebug = pingerDebug;
    }

    private void startHeartBeat() {
        // Clears any tasks left from an earlier client before scheduling new ones.
        stopHeartBeat();
        mMissedPongs = 0;
        // The first ping waits one full interval after the open; with an interval of 10, it goes
        // out 10 s later.
        if (mOptions.getAutoPingInterval() > 0) {
            mMainHandler.postDelayed(mPingTask, mOptions.getAutoPingInterval() * 1000L);
        }
    }

    private void stopHeartBeat() {
        mMainHandler.removeCallbacks(mPingTask);
        mMainHandler.removeCallbacks(mPongTimeoutTask);
    }

    private void sendHeartBeatPing() {
        // A task that runs after the connection has closed ends the chain here, because nothing is
        // rescheduled.
        if (!isConnected()) {
            return;
        }
        mPingTime = System.currentTimeMillis();
        // Sends an empty ping frame. Only empty pongs are taken as its answer in onWebsocketPong.
        mClient.sendPing();
        // Posted before the next ping, so with a timeout equal to the interval a missing pong is
        // counted before that ping goes out.
        if (mOptions.getAutoPingTimeout() > 0) {
            mMainHandler.postDelayed(mPongTimeoutTask, mOptions.getAutoPingTimeout() * 1000L);
        }
        // The next ping is scheduled whether or not this one is answered. Only a close, cutOff or
        // onPongTimeout's limit ends the chain.
        mMainHandler.postDelayed(mPingTask, mOptions.getAutoPingInterval() * 1000L);
        heartBeat(IWebSocketConnectionHandler.HeartBeatState.SEND_PING_SUCCESS, "ping sent");
    }

    private void onHeartBeatPong(long pongTime) {
        // removeCallbacks drops every pending timeout, so one pong settles all outstanding pings.
        mMainHandler.removeCallbacks(mPongTimeoutTask);
        // For example, a ping sent at 1000 and a pong stamped at 1012 give a cost of 12 ms.
        mPingPongCostTime = pongTime - mPingTime;
        mMissedPongs = 0;
        mHandler.onPong();
        heartBeat(IWebSocketConnectionHandler.HeartBeatState.RECEIVE_PANG_SUCCESS, "pong after " + mPingPongCostTime + " ms");
    }

    private void onPongTimeout() {
        mMissedPongs++;
        heartBeat(IWebSocketConnectionHandler.HeartBeatState.SEND_PING_FAIL,
                "no pong, missed " + mMissedPongs + " of " + mOptions.getAutoPingTimeoutCountMax());
        // With the default limit of 3, the third timeout in a row closes the connection; any pong
        // in between starts the count again.
        if (mMissedPongs >= mOptions.getAutoPingTimeoutCountMax()) {
            stopHeartBeat();
            // mClient is cleared before close so that post drops the library's own onClose. The
            // handler hears exactly one close, with code 3.
            Client client = mClient;
            mClient = null;
            client.close();
            mHandler.onClose(CLOSE_HEARTBEAT_TIMEOUT, "heartbeat timeout");
        }
    }

    private void heartBeat(IWebSocketConnectionHandler.HeartBeatState state, String msg) {
        // The debug flag adds only a log line; the handler hears every heartbeat step either way.
        if (mPingerDebug) {
            LogUtils.d(TAG, mName + " heartbeat " + state + ": " + msg);
        }
        mHandler.onHeartBeat(state, msg);
    }

    private static byte[] bytes(ByteBuffer buffer) {
        // Copies the remaining bytes through a duplicate, so the library buffer's position is left
        // unchanged.
        byte[] bytes = new byte[buffer.remaining()];
        buffer.duplicate().get(bytes);
        return bytes;
    }

    private class Client extends WebSocketClient {
        Client(URI uri, Draft_6455 draft, Map<String, String> headers) {
            // The last argument is a connect timeout of 0, which means no timeout.
            super(uri, draft, headers, 0);
            // Turns off the library's own lost-connection check, so the heartbeat above is the
            // only liveness check.
            setConnectionLostTimeout(0);
        }

        /**
         * Runs the event on the main Looper, unless this client has been replaced by then.
         */
        private void post(Runnable event) {
            mMainHandler.post(() -> {
                // The comparison runs on the main Looper, where mClient is changed, so it sees the
                // current client rather than the one at posting time.
                if (mClient == this) {
                    event.run();
                }
            });
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            post(() -> {
                // The heartbeat is armed before the handler hears of the open.
                startHeartBeat();
                mHandler.onOpen();
            });
        }

        @Override
        public void onMessage(String message) {
            // The receive time is appended on the library thread before posting, so the wait for
            // the main Looper is not counted. For example, "pong2:a,b" becomes "pong2:a,b,"
            // followed by the local milliseconds.
            String payload = message.startsWith(PONG2) ? message + "," + System.currentTimeMillis() : message;
            post(() -> mHandler.onMessage(payload));
        }

        @Override
        public void onMessage(ByteBuffer message) {
            byte[] payload = bytes(message);
            post(() -> mHandler.onMessage(payload, true));
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            post(() -> {
                // Stops the heartbeat for remote and library closes; cutOff has already stopped it
                // for local ones.
                stopHeartBeat();
                mHandler.onClose(code, reason);
            });
        }

        @Override
        public void onError(Exception ex) {
            // Errors are only logged; the handler never hears of them.
            LogUtils.e(TAG, mName + " error: " + ex);
        }

        @Override
        public void onWebsocketPing(WebSocket conn, Framedata frame) {
            // super answers with the library's pong before the handler is told about the ping.
            super.onWebsocketPing(conn, frame);
            byte[] payload = bytes(frame.getPayloadData());
            post(() -> {
                // An empty ping goes to onPing(); a ping with a payload goes to the byte overload.
                if (payload.length == 0) {
                    mHandler.onPing();
                } else {
                    mHandler.onPing(payload);
                }
            });
        }

        @Override
        public void onWebsocketPong(WebSocket conn, Framedata frame) {
            // The receive time is stamped on the receiving thread, so the round trip excludes the
            // wait for the main Looper.
            long pongTime = System.currentTimeMillis();
            byte[] payload = bytes(frame.getPayloadData());
            post(() -> {
                // Only an empty pong counts as a heartbeat answer, matching the empty pings that
                // sendHeartBeatPing sends.
                if (payload.length == 0) {
                    onHeartBeatPong(pongTime);
                } else {
                    mHandler.onPong(payload);
                }
            });
        }

        @Override
        protected void onSetSSLParameters(SSLParameters sslParameters) {
            // The library's settings from super stay in place; the enabled TLS protocols are
            // replaced only when the options give a list. This runs only for wss connections.
            super.onSetSSLParameters(sslParameters);
            if (mOptions.getTLSEnabledProtocols() != null) {
                sslParameters.setProtocols(mOptions.getTLSEnabledProtocols());
            }
        }
    }
}

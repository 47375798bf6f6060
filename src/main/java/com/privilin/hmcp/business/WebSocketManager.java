/*
 * Manages up to five WebSocket connections (access, instance input, instance screen stream,
 * upload, download) plus a transfer helper, and picks the connection by WebSocketType for each
 * connect, send and disconnect call. Each connect method reuses or creates its connection field,
 * stamps it with a millisecond tag, sets heartbeat options and attaches a handler that passes
 * open, message and close events to the caller's Simple*ConnectionHandler. On the instance socket,
 * a self-reposting PingTask sends pings, and the pong replies give a round-trip time and a clock
 * difference. The isXxxStopByUser flags, set by the disconnect methods, decide whether a close is
 * reported or how it is flagged.
 */
package com.privilin.hmcp.business;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.privilin.hmcp.Constants;
import com.privilin.hmcp.HmcpManager;
import com.privilin.hmcp.beans.ReportPingPong;
import com.privilin.hmcp.beans.WebSocketConfig;
import com.privilin.hmcp.countly.CountlyUtil;
import com.privilin.hmcp.enums.ErrorType;
import com.privilin.hmcp.listeners.WebSocketObserver;
import com.privilin.hmcp.utils.FrameNetDelayInfo;
import com.privilin.hmcp.utils.JsonUtil;
import com.privilin.hmcp.utils.LogUtils;
import com.privilin.hmcp.websocket.WebSocketConnection;
import com.privilin.hmcp.websocket.WebSocketConnectionHandler;
import com.privilin.hmcp.websocket.exceptions.WebSocketException;
import com.privilin.hmcp.websocket.interfaces.IWebSocketConnectionHandler;
import com.privilin.hmcp.websocket.types.WebSocketOptions;
import com.privilin.hmcp.widgets.BaseVideoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The mContext and mPlayerListener used below are inherited, not declared in this class.
 */
public class WebSocketManager extends BaseManager implements IWebSocket {
    public static final String TAG = WebSocketManager.class.getSimpleName();

    /**
     * Each connection field stays null until its connect method runs, and its disconnect method
     * sets it back to null, so every use checks for null first.
     */
    public WebSocketConnection mAccessSocket;
    public WebSocketConnection mInstanceSocket;
    public WebSocketConnection mInstanceSocketWsServer;
    public WebSocketConnection mUploadSocket;
    public WebSocketConnection mDownloadSocket;
    /**
     * Only sendTextMessage on the instance socket writes this, and only when its flush flag is
     * true, so pings do not count as user activity.
     */
    public long mLastUserOperationTimestamp;

    /**
     * Millisecond delay between PingTask runs while intervalUtils is null; a non-positive value
     * from either setter falls back to 60000.
     */
    public int mPingInterval = PING_DEFAULT_INTERVAL;
    /**
     * Once intervalUtils exists, PingTask uses this interval instead of mPingInterval;
     * changeSendPingIntervalByPingpongTime rewrites it from measured round trips.
     */
    public int mPing2Interval = PING_DEFAULT_INTERVAL;//当前时间间隔  当做变量
    /**
     * Round-trip threshold in milliseconds: pongs slower than this also record the slow-pong
     * event, so the default of 100 flags a 150 ms reply.
     */
    public int mPingDelay = PING_DEFAULT_DELAY;
    public int mTraceDelay = TRACE_DEFAULT_DELAY;
    /**
     * Only connect2Access reads this, using it for both the auto-ping interval and the timeout;
     * setConfig copies the config value in as-is, with no default fallback.
     */
    public int mWebSocketHeartBeatInterval = PING_INTERVAL;//心跳默认时间，10秒，每次发ping的间隔
    /**
     * Count of missed heartbeats the access socket tolerates; setConfig copies it in as-is.
     */
    public int mWebSocketHeartBeatTimeOutCountMax = PING_TIME_OUT_COUNT_MAX;//丢包的容忍度
    /**
     * Each stop flag is set to true by the matching disconnect method and cleared when connecting,
     * and the close handlers read it to tell a requested close from an unexpected one.
     */
    public boolean isInputStopByUser;
    public boolean isInputStopByUserWsServer;
    public boolean isAccessStopByUser;
    public boolean isDownloadStopByUser;
    public boolean isUploadStopByUser;

    /**
     * The PingTask currently posted on mHandler, or null after stopSendPing;
     * changeSendPingIntervalByPingpongTime swaps it for a new instance.
     */
    public PingTask mPingTask;
    public TransferHelper mTransferHelper;
    public WebSocketHeartBeatRecorder wsServerHeartBeat;
    /**
     * A failed access heartbeat or any access close sets this to true, the next access onOpen
     * passes it to the handler, and it drops back to false after a non-heartbeat close is
     * reported.
     */
    public boolean isReconnect;
    /**
     * Clock difference in milliseconds, worked out from the last accepted "pong2:" reply on the
     * non-RTC path.
     */
    public long clockDiffTime = 0;
    /**
     * When non-null and initialised, PingTask sends the "ping2:" form and interval changes follow
     * round-trip times; the constructor sets it in frame-delay debug mode, and setPing2Interval
     * sets it otherwise.
     */
    public IntervalUtils intervalUtils;

    /**
     * Millisecond constants for the instance ping loop and its slow-pong threshold.
     */
    public final static int PING_DEFAULT_INTERVAL = 60 * 1000;//60秒
    public final static int PING_DEFAULT_DELAY = 100;
    public final static int TRACE_DEFAULT_DELAY = 300;
    public final static int PING_TIME_OUT_COUNT_MAX = 3;

    /**
     * Unlike the millisecond constants above, this value and PING_TIME_OUT_COUNT_MAX go straight
     * into the WebSocketOptions auto-ping settings for the instance and ws-server sockets.
     */
    public final static int PING_INTERVAL = 10;//10秒

    /**
     * Observers are kept per type, but this class only notifies the TYPE_INSTANCE_WS_SERVER list.
     */
    public Map<WebSocketType, List<WebSocketObserver>> mObservers;
    /**
     * Makes onFirstDiffClockSuccess fire only once; sendPing2 resets it so the next "pong2:" reply
     * reports a first result again.
     */
    public boolean isClockDiffSuccess = false;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds this manager, so that
     * thread must have one, and PingTask runs there.
     */
    public final Handler mHandler = new Handler();
    /**
     * Timestamp carried by the last plain "ping:" message, used to match the "pong:" reply that
     * echoes it; it stays -1 until the first such ping.
     */
    public long sendPingTime = -1L;

    /**
     * Returns true when the message is JSON with a "countly" key, which tells the caller to drop
     * it instead of forwarding it. For example, a countly value of {"event_id":"7","data":"x"}
     * from SCREEN records event 7 with instanceType.getType() + ";x". Empty, non-JSON or
     * countly-free messages return false and get forwarded.
     */
    private boolean countlyMessage(WebSocketInstanceType instanceType, String message) {
        if (TextUtils.isEmpty(message)) {
            return false;
        }
        boolean shouldCountly = false;
        try {
            JSONObject jsonObject = new JSONObject(message);
            // A present but empty countly value, or one without an event_id, still counts as a
            // countly message, so it is swallowed without recording anything.
            if (jsonObject.has("countly")) {
                shouldCountly = true;
                String countlyString = jsonObject.getString("countly");
                if (TextUtils.isEmpty(countlyString)) {
                    return true;
                }
                JSONObject countlyObject = new JSONObject(countlyString);
                String event_id = countlyObject.optString("event_id", "");
                String event_data = countlyObject.optString("data", "");
                if (TextUtils.isEmpty(event_id)) {
                    return true;
                }
                CountlyUtil.recordEvent(event_id, instanceType.getType() + ";" + event_data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // A return in finally overrides the earlier returns, so the result is always whatever
            // shouldCountly holds at this point.
            return shouldCountly;
        }
    }

    /**
     * Sends one ping on the instance socket and then reposts itself, so a single post keeps the
     * loop going until its callbacks are removed.
     */
    public class PingTask implements Runnable {

        private PingTask() {
        }

        @Override
        public void run() {
            // The "ping2:" form has no local timestamp because the "pong2:" reply carries every
            // timestamp it needs; the "ping:" form stores sendPingTime first so the "pong:" reply
            // can be checked against it.
            if (intervalUtils != null && intervalUtils.isInitSuccess()) {
                sendTextMessage(WebSocketType.TYPE_INSTANCE, "ping2:", false);
            } else {
                sendPingTime = System.currentTimeMillis();
                sendTextMessage(WebSocketType.TYPE_INSTANCE, "ping:" + sendPingTime, false);
            }
            if (mHandler != null) {
                // The delay depends only on whether intervalUtils is non-null, not on whether it
                // initialised; with defaults both intervals are 60000 ms.
                int realPingInterval = intervalUtils != null ? mPing2Interval : mPingInterval;
                mHandler.postDelayed(this, realPingInterval);
            }
        }
    }

    public WebSocketManager(Context context) {
        super(context);
        // In frame-delay debug mode, intervalUtils is created with a fixed spec, so ping2 mode and
        // adaptive intervals are on from the start.
        if (Constants.isDebugFrameDelay) {
            intervalUtils = new IntervalUtils("20,10;10,20;0,60");
        }
        mObservers = new HashMap<WebSocketType, List<WebSocketObserver>>();

    }

    @Override
    public boolean isConnect(WebSocketType connectType) {
        if (connectType == WebSocketType.TYPE_ACCESS) {
            if (mAccessSocket != null) {
                return mAccessSocket.isConnected();
            }

        } else if (connectType == WebSocketType.TYPE_INSTANCE) {
            if (mInstanceSocket != null) {
                return mInstanceSocket.isConnected();
            }
        } else if (connectType == WebSocketType.TYPE_UPLOAD) {
            if (mUploadSocket != null) {
                return mUploadSocket.isConnected();
            }
        } else if (connectType == WebSocketType.TYPE_DOWNLOAD) {
            if (mDownloadSocket != null) {
                return mDownloadSocket.isConnected();
            }
        } else if (connectType == WebSocketType.TYPE_INSTANCE_WS_SERVER) {
            if (mInstanceSocketWsServer != null) {
                return mInstanceSocketWsServer.isConnected();
            }
        }
        return false;
    }

    @Override
    public boolean isHearBeatNormal(WebSocketType connectType) {
        if (connectType == WebSocketType.TYPE_INSTANCE_WS_SERVER) {
            return wsServerHeartBeat.isNormal();
        }
        return false;

    }

    /**
     * Called from the instance onOpen; the zero delay sends the first ping right away on the
     * handler thread, and later runs follow the chosen interval.
     */
    private void startSendPing() {
        LogUtils.i(TAG, "===startSendPing===");
        if (mHandler != null) {
            mPingTask = new PingTask();
            mHandler.postDelayed(mPingTask, 0);
        }
    }

    /**
     * Removing the callbacks ends the self-reposting chain, and clearing mPingTask lets
     * startSendPing begin a new one.
     */
    private void stopSendPing() {
        LogUtils.i(TAG, "===stopSendPing===");
        if (mHandler != null && mPingTask != null) {
            mHandler.removeCallbacks(mPingTask);
            mPingTask = null;
        }
    }

    @Override
    public void sendBinaryMessage(WebSocketType connectType, byte[] binaryMessage) {
        if (connectType == WebSocketType.TYPE_INSTANCE_WS_SERVER) {
            if (mInstanceSocketWsServer != null && mInstanceSocketWsServer.isConnected()) {
                LogUtils.i(TAG, "sendBinaryMessage==send success:  " + binaryMessage.length);
                mInstanceSocketWsServer.sendMessage(binaryMessage, true);
            } else {
                LogUtils.i(TAG, "mInstanceSocketWsServer==send failed");
            }
        } else if (connectType == WebSocketType.TYPE_UPLOAD) {
            if (mUploadSocket != null && mUploadSocket.isConnected()) {
                mUploadSocket.sendMessage(binaryMessage, true);
            } else {
                LogUtils.i(TAG, "mUploadSocket==send failed");
            }
        } else if (connectType == WebSocketType.TYPE_DOWNLOAD) {
            if (mDownloadSocket != null && mDownloadSocket.isConnected()) {
                mDownloadSocket.sendMessage(binaryMessage, true);
            } else {
                LogUtils.i(TAG, "mDownloadSocket==send failed");
            }
        }
    }

    @Override
    public void sendTextMessage(WebSocketType connectType, String textMessage) {
        sendTextMessage(connectType, textMessage, true);
    }

    @Override
    public void sendTextMessage(WebSocketType connectType, String textMessage, boolean flushLastUserOperationTimestamp) {
        if (connectType == WebSocketType.TYPE_ACCESS) {
            if (mAccessSocket != null && mAccessSocket.isConnected()) {
                mAccessSocket.sendMessage(textMessage);
            } else if (mPlayerListener != null) {
                mPlayerListener.onError(ErrorType.OTHER, "websocket connection error");
            }
        }
        if (connectType == WebSocketType.TYPE_INSTANCE) {
            if (mInstanceSocket != null && mInstanceSocket.isConnected()) {
                LogUtils.d(TAG, "sendTextMessage==send success:  " + textMessage);
                // The user-activity time is recorded only for instance sends and only when the
                // message will be sent, which is why PingTask passes false.
                if (flushLastUserOperationTimestamp) {
                    setLastUserOperationTimestamp(System.currentTimeMillis());
                }
                mInstanceSocket.sendMessage(textMessage);
            } else {
                LogUtils.i(TAG, "mInstanceSocket==send failed");
            }
        }

        if (connectType == WebSocketType.TYPE_INSTANCE_WS_SERVER) {
            if (mInstanceSocketWsServer != null && mInstanceSocketWsServer.isConnected()) {
                LogUtils.d(TAG, "ws server sendTextMessage==send success:  " + textMessage);
                mInstanceSocketWsServer.sendMessage(textMessage);
            } else {
                LogUtils.i(TAG, "mInstanceSocketWsServer==send failed");
            }
        }

        if (connectType == WebSocketType.TYPE_UPLOAD) {
            if (mUploadSocket != null && mUploadSocket.isConnected()) {
                LogUtils.d(TAG, "upload sendTextMessage==send success:  " + textMessage);
                mUploadSocket.sendMessage(textMessage);
            } else {
                LogUtils.i(TAG, "mUploadSocket==send failed");
            }
        }

        if (connectType == WebSocketType.TYPE_DOWNLOAD) {
            if (mDownloadSocket != null && mDownloadSocket.isConnected()) {
                LogUtils.d(TAG, "download sendTextMessage==send success:  " + textMessage);
                mDownloadSocket.sendMessage(textMessage);
            } else {
                LogUtils.i(TAG, "mDownloadSocket==send failed");
            }
        }

    }

    @Override
    public void setLastUserOperationTimestamp(long lastUserOperationTimestamp) {
        this.mLastUserOperationTimestamp = lastUserOperationTimestamp;
    }

    @Override
    public long getLastUserOperationTimestamp() {
        return mLastUserOperationTimestamp;
    }

    @Override
    public void setConfig(WebSocketConfig config) {
        if (null == config) {
            config = new WebSocketConfig();
        }

        int interval = config.getInterval();
        int delay = config.getDelay();
        int trace = config.getTrace();
        int pingInterval = config.getPingInterval();
        int timeoutCountMax = config.getPingTimeOutCountMax();

        mPingInterval = interval <= 0 ? PING_DEFAULT_INTERVAL : interval;
        mPingDelay = delay <= 0 ? PING_DEFAULT_DELAY : delay;
        mTraceDelay = trace <= 0 ? TRACE_DEFAULT_DELAY : trace;
        mWebSocketHeartBeatInterval = pingInterval;
        mWebSocketHeartBeatTimeOutCountMax = timeoutCountMax;
    }

    @Override
    public void setPingIntervalAndDelayTime(int ping, int delay, int traceTime) {
        LogUtils.i(TAG, "===setPingIntervalAndDelayTime===interval==" + ping + "==delay==" + delay + "==trace==" + traceTime);
        mPingInterval = ping <= 0 ? PING_DEFAULT_INTERVAL : ping;
        mPingDelay = delay <= 0 ? PING_DEFAULT_DELAY : delay;
        mTraceDelay = traceTime <= 0 ? TRACE_DEFAULT_DELAY : traceTime;
    }

    /**
     * create a socket connection to access server
     */
    @Override
    public void connect2Access(final String accessUrl, final SimpleAccessConnectionHandler handler) {
        LogUtils.i(TAG, "========connect2Access========" + accessUrl);
        WebSocketOptions webSocketOptions = new WebSocketOptions();
        // Only the access socket takes its heartbeat settings from the configurable fields; the
        // instance and ws-server sockets use the fixed constants.
        webSocketOptions.setAutoPingInterval(mWebSocketHeartBeatInterval);
        webSocketOptions.setAutoPingTimeout(mWebSocketHeartBeatInterval);
        webSocketOptions.setAutoPingTimeoutCountMax(mWebSocketHeartBeatTimeOutCountMax);
        setTLSEnabledProtocols(webSocketOptions);

        // The connection object is reused across calls until disconnect2Access clears it.
        if (mAccessSocket == null) {
            mAccessSocket = new WebSocketConnection(ACCESS, mContext);
        }
        // The tag marks this connect attempt, and the heartbeat analytics events quote it.
        mAccessSocket.setTag(Long.toString(System.currentTimeMillis()));
        mAccessSocket.setReconnected(true);
        if (Constants.ENABLE_PING_DEBUG) {
            mAccessSocket.setPingerDebug(true);
        }
        // Resets the shared ping and pong counters that the heartbeat callbacks below increment.
        BaseVideoView.setPingPong(0,0);
        try {
            mAccessSocket.connect(accessUrl, new WebSocketConnectionHandler() {
                @Override
                public void onOpen() {
                    LogUtils.d(TAG, "Ping-Debug mAccessSocket onOpen  current thread==" + Thread.currentThread().getName());
                    LogUtils.i(TAG, "==onOpen  current thread==" + Thread.currentThread().getName());
                    if (handler != null) {
                        // Passes isReconnect so the handler can tell a first connection from a
                        // recovery after a heartbeat failure or close.
                        handler.onConnect(isReconnect);
                    }
                    isAccessStopByUser = false;
                    if (Constants.ENABLE_PING_DEBUG) {
                        Toast.makeText(mContext, "Access长连接成功", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onHeartBeat(IWebSocketConnectionHandler.HeartBeatState heartBeatState, String msg) {
                    // A failed ping is only recorded and flagged here; closing and reconnecting
                    // happen in onClose when the connection reports its heartbeat-timeout code.
                    if (heartBeatState.equals(IWebSocketConnectionHandler.HeartBeatState.SEND_PING_FAIL)) {
                        LogUtils.d(TAG, "Ping-Debug mAccessSocket onHeartBeat SEND_PING_FAIL !");
                        if (mAccessSocket != null) {
                            if (Constants.ENABLE_PING_DEBUG) {
                                Toast.makeText(mContext, "乒乓心跳超时", Toast.LENGTH_SHORT).show();
                            }
                            boolean isConnected = mAccessSocket.isConnected();
                            CountlyUtil.recordEvent("13503", "tag:" + mAccessSocket.getTag() + ";mAccessSocket connected:" + isConnected);
                            isReconnect = true;
                        } else {
                            CountlyUtil.recordEvent("13503", "mAccessSocket is null");
                        }
                    } else if (heartBeatState.equals(IWebSocketConnectionHandler.HeartBeatState.SEND_PING_SUCCESS)) {
                        CountlyUtil.recordEvent("14004", "tag:" + (mAccessSocket != null ? mAccessSocket.getTag() : "null") + ";SEND_PING_SUCCESS");
                        BaseVideoView.pingCountPlus1();
                    } else if (heartBeatState.equals(IWebSocketConnectionHandler.HeartBeatState.RECEIVE_PANG_SUCCESS)) {
                        // -1 and "null" stand in when the socket has already been cleared by
                        // disconnect2Access.
                        long timeCost = -1;
                        String tag = "null";
                        if (mAccessSocket != null) {
                            timeCost = mAccessSocket.getPingPongCostTime();
                            tag = mAccessSocket.getTag();
                        }
                        CountlyUtil.recordEvent("14004", "tag:" + tag + ";RECEIVE_PANG_SUCCESS " + "use time : " + timeCost);
                        BaseVideoView.pongCountPlus1();
                        if (handler != null) {
                            handler.onHeartBeatSuccess();
                        }
                    }
                }

                @Override
                public void onMessage(String payload) {
                    LogUtils.i(TAG, "==onTextMessage  current thread==" + Thread.currentThread().getName());
                    // Countly messages are recorded and consumed, and everything else goes to the
                    // handler.
                    if (countlyMessage(WebSocketInstanceType.ACCESS, payload)) {
                        return;
                    }
                    if (handler != null) {
                        handler.onTextMessage(payload);
                    }
                }

                @Override
                public void onClose(int code, String reason) {
                    LogUtils.i(TAG, "connectToAccessService=>onClose=code=>" + code + "=reason=>" + reason);
                    // Set before the code check so that a reconnect in place is reported as a
                    // reconnect on the next onOpen.
                    isReconnect = true;
                    LogUtils.i(TAG, " == onClose current thread==" + Thread.currentThread().getName());
                    // code 3: ping timeout, reconnect in place
                    if (code == WebSocketConnection.CLOSE_HEARTBEAT_TIMEOUT) {
                        LogUtils.d(TAG, "Ping-Debug mAccessSocket reconnecting !");
                        if (Constants.ENABLE_PING_DEBUG) {
                            Toast.makeText(mContext, "乒乓心超时，正在进行重连操作", Toast.LENGTH_SHORT).show();
                        }
                        if (mAccessSocket != null) {
                            // Reconnects the same connection object without telling the handler,
                            // so the handler sees onConnect(true) and never an onDisconnect.
                            mAccessSocket.reconnect();
                        }
                    } else {
                        if (handler != null) {
                            // Within this branch the heartbeat test is always false, so the
                            // reconnect hint is just !isAccessStopByUser: true unless
                            // disconnect2Access caused the close. isReconnect is reset only when a
                            // handler exists.
                            handler.onDisconnect(code, reason, code == WebSocketConnection.CLOSE_HEARTBEAT_TIMEOUT ? false : !isAccessStopByUser);
                            isReconnect = false;
                        }
                    }
                }
            }, webSocketOptions);
        } catch (Exception e) {
            e.printStackTrace();
            CountlyUtil.recordErrorEvent(TAG + "::connect2Access::" + Log.getStackTraceString(e));
            LogUtils.e(TAG, "connect2Access Exception" + e.getMessage() + ", accessUrl=" + accessUrl);
        }
    }

    /**
     * On API 21 and above the default TLS protocols are left alone; below that, the options are
     * limited to TLSv1.2.
     */
    private void setTLSEnabledProtocols(WebSocketOptions webSocketOptions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        String[] protocols = {"TLSv1.2"};
        webSocketOptions.setTLSEnabledProtocols(protocols);
    }

    /**
     * create a socket connection to instance server
     */
    @Override
    public void connect2Instance(final String instanceUrl, final SimpleInstanceConnectionHandler handler) {
        LogUtils.d(TAG, "timeframe--========connectToInstance========" + instanceUrl);
        // Cleared before connecting so that a close during or after this attempt is reported to
        // the handler.
        isInputStopByUser = false;
        WebSocketOptions webSocketOptions = new WebSocketOptions();
        webSocketOptions.setAutoPingInterval(PING_INTERVAL);
        webSocketOptions.setAutoPingTimeout(PING_INTERVAL);
        webSocketOptions.setAutoPingTimeoutCountMax(PING_TIME_OUT_COUNT_MAX);
        setTLSEnabledProtocols(webSocketOptions);
        if (mInstanceSocket == null) {
            mInstanceSocket = new WebSocketConnection(INSTANCE, mContext);
        }
        // The tag is refreshed even when the method returns early below for an already open
        // connection.
        mInstanceSocket.setTag(Long.toString(System.currentTimeMillis()));
        mInstanceSocket.setReconnected(true);
        if (Constants.ENABLE_PING_DEBUG) {
            mInstanceSocket.setPingerDebug(true);
        }
        // An already open instance socket is kept as is, and the new handler is not attached.
        if (mInstanceSocket.isConnected()) {
            return;
        }
        try {
            String[] subProtocols = {"privilin-cloud-protocol"};
            LogUtils.e(WebSocketConnection.TAG, "start connect2Instance, Url=" + instanceUrl);
            mInstanceSocket.connect(instanceUrl, subProtocols, new WebSocketConnectionHandler() {
                @Override
                public void onOpen() {
                    LogUtils.i(TAG, "timeframe--connectToInstance=>onOpen");
                    // The ping loop starts only once the socket is open, so early pings cannot be
                    // lost to the send-failure branch.
                    startSendPing();
                    if (handler != null) {
                        handler.onConnect(false);
                    }
                }

                @Override
                public void onMessage(String payload) {
                    LogUtils.i(TAG, "timeframe--connectToInstance=>onTextMessage==>" + payload);
                    if (!TextUtils.isEmpty(payload)) {


                        // Expects "pong2:a,b,c,d" with a = ping send time, b = server pong time, c
                        // = screen stream start time (may be empty), d = pong receive time, all
                        // read from the payload. Fewer than four fields are ignored; for example,
                        // "pong2:1000,5600,4000,1080" gives a round trip of 80.
                        if (payload.startsWith("pong2:")) {
                            String[] array = payload.split(":");
                            if (array == null || array.length <= 1) {
                                return;
                            }
                            String times = array[1];
                            String[] timesArray = times.split(",");
                            if (timesArray == null || timesArray.length <= 3) {
                                return;
                            }
                            long sendPingTime = Long.valueOf(timesArray[0]);
                            long serverPongTime = Long.valueOf(timesArray[1]);
                            String screenvideotime = timesArray[2];
                            long screenStreamStartTime = -1;
                            if (!TextUtils.isEmpty(screenvideotime)) {
                                screenStreamStartTime = Long.valueOf(screenvideotime);
                            }
                            long receivePongTime = Long.valueOf(timesArray[3]);
                            long pingPongTime = receivePongTime - sendPingTime;//往返消耗的时间

                            // The RTC path uses only the round trip: it reports a clock difference
                            // of 0 and passes the round-trip time on every pong.
                            if (HmcpManager.getInstance().isRtcStream()) {
                                if (!isClockDiffSuccess) {
                                    LogUtils.d(TAG, "==clockDiffTime first time connectionHandler is null?" + (handler == null));
                                    isClockDiffSuccess = true;
                                    handler.onFirstDiffClockSuccess(0);
                                }
                                changeSendPingIntervalByPingpongTime(pingPongTime);
                                handler.onClockDiffChange(0, (int) pingPongTime);
                                LogUtils.e("RTC:", ">:clockDiffTime " + clockDiffTime);
                            } else {
                                // Samples are used only if the round trip is between 0 and 10000
                                // ms (both excluded) and a stream start time is present.
                                if (pingPongTime > 0 && pingPongTime < 10000 && screenStreamStartTime > 0) {
                                    //往返时间变小、尚未记录、流开始时间变化或需要重置时，重新计算时钟差
                                    if (pingPongTime < FrameNetDelayInfo.getInstance().getPingPongTime() || FrameNetDelayInfo.getInstance().getPingPongTime() == 0 ||
                                            FrameNetDelayInfo.getInstance().getScreenStreamStartTime() != screenStreamStartTime || FrameNetDelayInfo.getInstance().isResetDiffTime()) {
                                        // Server time, counted from the stream start, minus the
                                        // local midpoint of the round trip. With the example
                                        // above: 5600 - 4000 - (1000 + 1080) / 2 = 1600 - 1040 =
                                        // 560.
                                        clockDiffTime = serverPongTime - screenStreamStartTime - ((sendPingTime + receivePongTime) / 2);
                                        FrameNetDelayInfo.getInstance().setDiffTime(clockDiffTime, (int) pingPongTime, screenStreamStartTime);
                                        changeSendPingIntervalByPingpongTime(pingPongTime);
                                        LogUtils.e("IJKMEDIA:", ">:clockDiffTime " + clockDiffTime);
                                    }
                                    // The first-success value comes from FrameNetDelayInfo, so it
                                    // can be an earlier, better sample when this one was not
                                    // stored.
                                    if (!isClockDiffSuccess) {
                                        isClockDiffSuccess = true;
                                        handler.onFirstDiffClockSuccess(FrameNetDelayInfo.getInstance().getClockDiffTime());
                                    }
                                } else {
                                    LogUtils.e(TAG, "clock diff error pingTime" + sendPingTime + " pongTime :" + receivePongTime);
                                }
                            }

                            // Every "pong2:" records its round trip; the slow event follows only
                            // when it exceeds mPingDelay, e.g. 150 against 100, but not 100.
                            CountlyUtil.recordEvent("10050", JsonUtil.toJsonString(new ReportPingPong("" + pingPongTime)));
                            if (pingPongTime <= mPingDelay) {
                                return;
                            }
                            CountlyUtil.recordEvent("10033", "" + pingPongTime);
                            return;
                        } else if (payload.startsWith("pong:")) {
                            // The receive time is taken before parsing so parsing adds nothing to
                            // the measured lag.
                            long currentTime = System.currentTimeMillis();
                            String[] array = payload.split(":");
                            if (array == null || array.length <= 1) {
                                return;
                            }
                            long pingTimeFromServer = Long.valueOf(array[1]);
                            // Pongs that echo an older ping, e.g. one delayed past the next ping,
                            // are dropped so one lag is not paired with another ping's time.
                            if (pingTimeFromServer != sendPingTime){
                                LogUtils.e(TAG, "sendPingTime = " + sendPingTime + " Pong contain sendPingTime : " + pingTimeFromServer);
                                return;
                            }
                            long lagTime = currentTime - pingTimeFromServer;
                            LogUtils.i(TAG, "connectToInstance=>onTextMessage==lagTime===>" + lagTime);
                            CountlyUtil.recordEvent("10050", "" + lagTime);
                            // This check uses < where the "pong2:" path uses <=, so a lag exactly
                            // equal to mPingDelay (100 with defaults) records the slow event here
                            // only.
                            if (lagTime < mPingDelay) {
                                return;
                            }
                            CountlyUtil.recordEvent("10033", "" + lagTime);
                            return;
                        }

                        // Pongs are handled above, before the countly check, so they never reach
                        // the handler.
                        if (countlyMessage(WebSocketInstanceType.INPUT, payload)) {
                            return;
                        }
                        if (handler != null) {
                            handler.onTextMessage(payload);
                        }
                    }
                }

                @Override
                public void onClose(int code, String reason) {
                    LogUtils.i(TAG, "timeframe--connectToInstance=>onClose=code=>" + code + "=reason=>" + reason);
                    // The ping loop always stops on close, but the handler hears of it only when
                    // disconnect2Instance did not cause it, and never with a reconnect hint.
                    stopSendPing();
                    if (handler != null && !isInputStopByUser) {
                        handler.onDisconnect(code, reason, false);
                    }
                }
            }, webSocketOptions, null);
        } catch (Exception e) {
            e.printStackTrace();
            // Like the access path, a failed connect is only recorded, and no handler callback
            // follows.
            CountlyUtil.recordErrorEvent("timeframe--" + TAG + "::connect2Instance::" + Log.getStackTraceString(e));
        }
    }

    /**
     * create a socket connection to instance ws server
     */
    @Override
    public void connect2InstanceWsServer(final String instanceUrl, final SimpleInstanceConnectionHandler handler) {
        LogUtils.d(TAG, "timeframe--========connect2InstanceWsServer========" + instanceUrl);
        isInputStopByUserWsServer = false;
        WebSocketOptions webSocketOptions = new WebSocketOptions();
        //每次发ping的间隔 10 s
        webSocketOptions.setAutoPingInterval(PING_INTERVAL);
        //如果十秒内还没收到pong回应，认为该包已丢失
        webSocketOptions.setAutoPingTimeout(PING_INTERVAL);
        //丢包最大容忍度
        webSocketOptions.setAutoPingTimeoutCountMax(PING_TIME_OUT_COUNT_MAX);
        setTLSEnabledProtocols(webSocketOptions);
        if (mInstanceSocketWsServer == null) {
            mInstanceSocketWsServer = new WebSocketConnection(SCREEN, mContext);
        }
        mInstanceSocketWsServer.setTag(Long.toString(System.currentTimeMillis()));
        mInstanceSocketWsServer.setReconnected(true);
        if (Constants.ENABLE_PING_DEBUG) {
            mInstanceSocketWsServer.setPingerDebug(true);
        }
        // Returns before a new heartbeat recorder is made, so an open connection keeps its current
        // recorder.
        if (mInstanceSocketWsServer.isConnected()) {
            Log.e(TAG, "connect2InstanceWsServer already connect：" + instanceUrl);
            return;
        }
        // A fresh recorder for each attempt means isHearBeatNormal reflects only this connection's
        // pings and pongs.
        wsServerHeartBeat = new WebSocketHeartBeatRecorder();
        try {
            String[] subProtocols = {"privilin-cloud-protocol"};
            mInstanceSocketWsServer.connect(instanceUrl, subProtocols, new WebSocketConnectionHandler() {
                @Override
                public void onOpen() {
                    LogUtils.i(TAG, "timeframe--connect2InstanceWsServer=>onOpen");
                    if (handler != null) {
                        handler.onConnect(false);
                    }
                    // Observers get code 1 from onOpen and code 2 from onClose; the list is read
                    // at event time, so observers added after connecting still get notified.
                    List<WebSocketObserver> observers = mObservers.get(WebSocketType.TYPE_INSTANCE_WS_SERVER);
                    if (observers == null) {
                        return;
                    }
                    for (WebSocketObserver webSocketObserver : observers) {
                        webSocketObserver.onObserver(WebSocketType.TYPE_INSTANCE_WS_SERVER, 1);
                    }
                }

                @Override
                public void onMessage(String payload) {
                    LogUtils.d(TAG, " timeframe--connectWsServer connect2InstanceWsServer=>onMessage=" + payload);
                    // Countly messages are consumed before either the handler or the observers see
                    // them; other messages go to both, handler first.
                    if (countlyMessage(WebSocketInstanceType.SCREEN, payload)) {
                        return;
                    }
                    if (handler != null) {
                        handler.onTextMessage(payload);
                    }
                    List<WebSocketObserver> observers = mObservers.get(WebSocketType.TYPE_INSTANCE_WS_SERVER);
                    if (observers == null) {
                        return;
                    }
                    for (WebSocketObserver webSocketObserver : observers) {
                        webSocketObserver.onMessage(WebSocketType.TYPE_INSTANCE_WS_SERVER, payload);
                    }
                }

                @Override
                public void onClose(int code, String reason) {
                    LogUtils.i(TAG, " timeframe--connectWsServer connect2InstanceWsServer=>onClose=" + "code=>" + code + "=reason=>" + reason + " isInputStopByUserWsServer = " + isInputStopByUserWsServer);
                    // Close is reported to the handler only when disconnect2InstanceWsServer did
                    // not cause it, but observers get code 2 either way.
                    if (handler != null && !isInputStopByUserWsServer) {
                        handler.onDisconnect(code, reason, false);
                    }
                    List<WebSocketObserver> observers = mObservers.get(WebSocketType.TYPE_INSTANCE_WS_SERVER);
                    if (observers == null) {
                        return;
                    }
                    for (WebSocketObserver webSocketObserver : observers) {
                        webSocketObserver.onObserver(WebSocketType.TYPE_INSTANCE_WS_SERVER, 2);
                    }
                }

                @Override
                public void onHeartBeat(IWebSocketConnectionHandler.HeartBeatState heartBeatState, String msg) {
                    //发ping时调用
                    if (heartBeatState == IWebSocketConnectionHandler.HeartBeatState.SEND_PING_SUCCESS) {
                        LogUtils.i(TAG, "ws-server send ping");
                        wsServerHeartBeat.ping();
                    }
                }

                @Override
                public void onPing() {
                    LogUtils.i(TAG, "ws-server onPing");
                }

                @Override
                public void onPong() {
                    LogUtils.i(TAG, "ws-server onPong");
                    wsServerHeartBeat.pong();
                }

                @Override
                public void onPing(byte[] payload) {
                    LogUtils.i(TAG, "ws-server onPing::payload");

                }

                @Override
                public void onPong(byte[] payload) {
                    LogUtils.i(TAG, "ws-server onPong::payload");
                }
            }, webSocketOptions, null);
        } catch (WebSocketException e) {
            e.printStackTrace();
            CountlyUtil.recordErrorEvent("timeframe--" + TAG + "::connect2InstanceWsServer::" + Log.getStackTraceString(e));
        }
    }

    @Override
    public void connect2Transfer(String transferUrl, TransferHelper transferHelper) {
        LogUtils.e(TAG, " Transfer connect2Transfer  url =" + transferUrl);
        // Stored even when null, so a later disconnect2Transfer does nothing to an earlier helper.
        mTransferHelper = transferHelper;
        if (transferHelper != null) {
            // The URI must be set before innerConnect, which connects using it.
            transferHelper.setWsUri(transferUrl);
            mTransferHelper.innerConnect();
        }

    }

    /**
     * create download socket connection
     */
    @Override
    public void connect2Download(final String downloadUrl, final SimpleTransmissionConnectionHandler downloadHandler) {
        LogUtils.d(TAG, "========connect2Download========" + downloadUrl);
        isDownloadStopByUser = false;
        // Download and upload sockets get no heartbeat settings and no setReconnected call, unlike
        // the access and instance sockets.
        WebSocketOptions webSocketOptions = new WebSocketOptions();
        setTLSEnabledProtocols(webSocketOptions);
        if (mDownloadSocket == null) {
            mDownloadSocket = new WebSocketConnection(DOWNLOAD, mContext);
        }

        mDownloadSocket.setTag(Long.toString(System.currentTimeMillis()));
        if (Constants.ENABLE_PING_DEBUG) {
            mDownloadSocket.setPingerDebug(true);
        }
        if (mDownloadSocket.isConnected()) {
            return;
        }
        try {
            String[] subProtocols = {"privilin-cloud-protocol"};
            mDownloadSocket.connect(downloadUrl, subProtocols,
                    new WebSocketConnectionHandler() {
                        @Override
                        public void onOpen() {
                            LogUtils.i(TAG, "connect2Download=>onOpen");
                            if (downloadHandler != null) {
                                downloadHandler.onConnect(false);
                            }
                        }

                        @Override
                        public void onMessage(String payload) {
                            // Once disconnect2Download sets the stop flag, late text and binary
                            // frames are dropped instead of reaching the handler.
                            if (downloadHandler != null && !isDownloadStopByUser) {
                                downloadHandler.onMessage(payload);
                            }
                        }

                        @Override
                        public void onMessage(byte[] payload, boolean isBinary) {
                            if (downloadHandler != null && !isDownloadStopByUser) {
                                downloadHandler.onMessage(payload, isBinary);
                            }
                        }

                        @Override
                        public void onClose(int code, String reason) {
                            LogUtils.i(TAG, " connect2Download onClose=code=>" + code + "=reason=>" + reason + " isDownloadStopByUser = " + isDownloadStopByUser);
                            // Only unexpected closes are reported, always with a reconnect hint of
                            // false.
                            if (downloadHandler != null && !isDownloadStopByUser) {
                                downloadHandler.onDisconnect(code, reason, false);
                            }
                        }
                    }, webSocketOptions, null);
        } catch (WebSocketException e) {
            e.printStackTrace();
            CountlyUtil.recordErrorEvent(TAG + "::connect2Download::" + Log.getStackTraceString(e));
        }
    }

    /**
     * create upload socket connection
     */
    @Override
    public void connect2Upload(final String uploadUrl, final SimpleTransmissionConnectionHandler uploadHandler) {
        LogUtils.d(TAG, "========connect2Upload========" + uploadUrl);
        // Mirrors connect2Download: the flag is cleared first, an open socket is reused, and
        // messages and closes are gated on isUploadStopByUser.
        isUploadStopByUser = false;
        WebSocketOptions webSocketOptions = new WebSocketOptions();
        setTLSEnabledProtocols(webSocketOptions);
        if (mUploadSocket == null) {
            mUploadSocket = new WebSocketConnection(UPLOAD, mContext);
        }
        mUploadSocket.setTag(Long.toString(System.currentTimeMillis()));
        if (Constants.ENABLE_PING_DEBUG) {
            mUploadSocket.setPingerDebug(true);
        }
        if (mUploadSocket.isConnected()) {
            return;
        }
        try {
            String[] subProtocols = {"privilin-cloud-protocol"};
            mUploadSocket.connect(uploadUrl, subProtocols, new WebSocketConnectionHandler() {

                @Override
                public void onOpen() {
                    LogUtils.i(TAG, "connect2Upload=>onOpen");
                    if (uploadHandler != null) {
                        uploadHandler.onConnect(false);
                    }
                }

                @Override
                public void onMessage(String payload) {
                    if (uploadHandler != null && !isUploadStopByUser) {
                        uploadHandler.onMessage(payload);
                    }
                }

                @Override
                public void onMessage(byte[] payload, boolean isBinary) {
                    if (uploadHandler != null && !isUploadStopByUser) {
                        uploadHandler.onMessage(payload, isBinary);
                    }
                }

                @Override
                public void onClose(int code, String reason) {
                    LogUtils.i(TAG, " connect2Upload onClose=code=>" + code + "=reason=>" + reason + " isUploadStopByUser = " + isUploadStopByUser);
                    if (uploadHandler != null && !isUploadStopByUser) {
                        uploadHandler.onDisconnect(code, reason, false);
                    }
                }
            }, webSocketOptions, null);
        } catch (WebSocketException e) {
            e.printStackTrace();
            CountlyUtil.recordErrorEvent(TAG + "::connect2Upload::" + Log.getStackTraceString(e));
        }
    }

    /**
     * disconnect all socket connections
     */
    @Override
    public void disconnect() {
        LogUtils.i(TAG, "=== connectWsServer disconnect() ===");
        disconnect2Access();
        disconnect2Instance();
        disconnect2InstanceWsServer();
        disconnect2Upload();
        disconnect2Download();
        disconnect2Transfer();
    }

    /**
     * disconnect from access socket
     */
    @Override
    public void disconnect2Access() {
        LogUtils.i(TAG, "===disconnect2Access===");
        // Counters are zeroed here as in connect2Access, so a later session starts from 0.
        BaseVideoView.setPingPong(0,0);
        // Set before cutOff so the access onClose passes a reconnect hint of false to the handler.
        isAccessStopByUser = true;
        if (mAccessSocket != null) {
            mAccessSocket.cutOff();
            LogUtils.i(TAG, "===mAccessSocket  disconnect===");
            // Clearing the field makes the next connect2Access build a fresh connection.
            mAccessSocket = null;
        }
    }

    /**
     * disconnect from instance socket
     */
    @Override
    public void disconnect2Instance() {
        LogUtils.i(TAG, "===disconnect2Instance===");
        isInputStopByUser = true;
        // The ping loop is stopped before the socket is cut off, so no ping is posted to a socket
        // that is closing.
        stopSendPing();
        if (mInstanceSocket != null) {
            mInstanceSocket.cutOff();
            LogUtils.i(TAG, "===mInstanceSocket  disconnect===");
            mInstanceSocket = null;
        }
    }

    /**
     * disconnect from instance ws server socket
     */
    @Override
    public void disconnect2InstanceWsServer() {
        LogUtils.i(TAG, "=== connectWsServer disconnect2InstanceWsServer=== " + mInstanceSocketWsServer);
        // Set before cutOff so the ws-server onClose skips the handler; observers are still told
        // of the close.
        isInputStopByUserWsServer = true;
        if (mInstanceSocketWsServer != null) {
            mInstanceSocketWsServer.cutOff();
            LogUtils.i(TAG, "=== connectWsServer mInstanceSocket  disconnect===");
            mInstanceSocketWsServer = null;
        }
    }

    @Override
    public void disconnect2Transfer() {
        // The helper is kept after disconnecting; only connect2Transfer replaces it.
        if (mTransferHelper != null) {
            mTransferHelper.innerDisconnect(true);
        }
    }

    /**
     * disconnect from upload socket
     */
    @Override
    public void disconnect2Upload() {
        isUploadStopByUser = true;
        if (mUploadSocket != null) {
            mUploadSocket.cutOff();
            LogUtils.i(TAG, "===mUploadSocket  disconnect===");
            mUploadSocket = null;
        }
    }

    /**
     * disconnect from download socket
     */
    @Override
    public void disconnect2Download() {
        isDownloadStopByUser = true;
        if (mDownloadSocket != null) {
            mDownloadSocket.cutOff();
            LogUtils.i(TAG, "===mDownloadSocket  disconnect===");
            mDownloadSocket = null;
        }
    }

    @Override
    public void addObserver(WebSocketType type, WebSocketObserver webSocketObserver) {
        if (mObservers == null) {
            mObservers = new HashMap<WebSocketType, List<WebSocketObserver>>();
        }
        if (mObservers.containsKey(type)) {
            List<WebSocketObserver> observers = mObservers.get(type);
            if (observers == null) {
                observers = new ArrayList<>();
            }
            observers.add(webSocketObserver);
        } else {
            List<WebSocketObserver> observers = new ArrayList<>();
            observers.add(webSocketObserver);
            mObservers.put(type, observers);
        }
    }

    @Override
    public void removeObserver(WebSocketType type, WebSocketObserver webSocketObserver) {
        if (mObservers == null || mObservers.size() == 0) {
            return;
        }
        if (!mObservers.containsKey(type)) {
            return;
        }
        List<WebSocketObserver> observers = mObservers.get(type);
        if (observers == null || observers.size() == 0) {
            return;
        }
        observers.remove(webSocketObserver);
    }

    @Override
    public void cleanOberver() {
        if (mObservers != null && mObservers.size() != 0) {
            mObservers.clear();
        }
    }

    @Override
    public void setPing2Interval(String interval) {
        if (!TextUtils.isEmpty(interval)) {
            intervalUtils = new IntervalUtils(interval);
        }
    }

    /**
     * A one-off "ping2:" outside the schedule; resetting the clock state first makes its reply
     * count as a new first result.
     */
    public void sendPing2() {
        if (intervalUtils != null && intervalUtils.isInitSuccess()) {
            isClockDiffSuccess = false;
            clockDiffTime = 0;
            sendTextMessage(WebSocketType.TYPE_INSTANCE, "ping2:", false);
        }
    }

    /**
     * Maps the round trip to an interval through intervalUtils. Only a changed value reschedules:
     * the pending PingTask is removed and a new one is posted after the full new interval, so the
     * next ping waits that long from now.
     */
    private void changeSendPingIntervalByPingpongTime(long pingPongTime) {
        if (intervalUtils != null) {
            int pingTime = intervalUtils.getIntervalTimeByUseTime(pingPongTime);
            if (pingTime != mPing2Interval) {
                mPing2Interval = pingTime;
                LogUtils.d(TAG, "pingpongTime : " + pingPongTime + " changeSendPingIntervalByPingpongTime : " + mPing2Interval);

                if (mHandler != null) {
                    mHandler.removeCallbacks(mPingTask);
                    mPingTask = new PingTask();
                    mHandler.postDelayed(mPingTask, mPing2Interval);
                }
            }
        }
    }

    /**
     * The third onDisconnect argument is a reconnect hint; in this class only the access socket
     * can pass true.
     */
    public interface SimpleConnectionHandler {
        void onHeartBeatSuccess();

        void onDisconnect(int code, String reason, boolean isNeedReconnect);

        void onConnect(boolean isReconnected);
    }

    public interface SimpleAccessConnectionHandler extends SimpleConnectionHandler {
        void onTextMessage(String payload);
    }

    /**
     * onFirstDiffClockSuccess fires once per reset of isClockDiffSuccess; onClockDiffChange comes
     * only from the RTC path, with newDiff always 0.
     */
    public interface SimpleInstanceConnectionHandler extends SimpleConnectionHandler {
        void onTextMessage(String payload);

        void onFirstDiffClockSuccess(long clockDiff);

        void onClockDiffChange(long newDiff, int newPingTime);
    }

    /**
     * Download and upload handlers get both text and binary frames, each dropped once the matching
     * stop flag is set.
     */
    public interface SimpleTransmissionConnectionHandler extends SimpleConnectionHandler {
        void onMessage(String payload);

        void onMessage(byte[] payload, boolean isBinary);
    }

    /**
     * Selects which connection field isConnect and the send methods use.
     */
    public enum WebSocketType {
        TYPE_INSTANCE,//动作，文本交互
        TYPE_ACCESS,//接入
        TYPE_INSTANCE_WS_SERVER,//视频流
        TYPE_UPLOAD,//上传文件
        TYPE_DOWNLOAD,//下载文件
    }

    /**
     * Names passed to each WebSocketConnection constructor; the instance socket uses "input" and
     * the ws-server socket uses "screen".
     */
    private final static String ACCESS = "access";
    private final static String INSTANCE = "input";
    private final static String SCREEN = "screen";
    private final static String DOWNLOAD = "download";
    private final static String UPLOAD = "upload";

}

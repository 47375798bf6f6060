/*
 * The contract callers use to run six kinds of socket, picked by WebSocketType. Each kind has its
 * own connect2X and disconnect2X pair, while sends, status checks and observers take the type as a
 * key. disconnect() closes every kind at once, and the tests expect isConnect to be false for each
 * type as soon as it returns.
 */
package com.privilin.hmcp.business;

import com.privilin.hmcp.beans.WebSocketConfig;
import com.privilin.hmcp.listeners.WebSocketObserver;

/**
 * What callers use of WebSocketManager.
 */
public interface IWebSocket {
    boolean isConnect(WebSocketManager.WebSocketType connectType);

    /**
     * The tests expect this to turn false after several heartbeat pings in a row go unanswered,
     * and to stay true while pongs keep coming.
     */
    boolean isHearBeatNormal(WebSocketManager.WebSocketType connectType);

    void sendBinaryMessage(WebSocketManager.WebSocketType connectType, byte[] binaryMessage);

    void sendTextMessage(WebSocketManager.WebSocketType connectType, String textMessage);

    /**
     * flushLastUserOperationTimestamp says whether this send also stamps the last user operation
     * time. In the tests, the two-argument form on the instance socket stamps it at once.
     */
    void sendTextMessage(WebSocketManager.WebSocketType connectType, String textMessage, boolean flushLastUserOperationTimestamp);

    void setLastUserOperationTimestamp(long lastUserOperationTimestamp);

    long getLastUserOperationTimestamp();

    void setConfig(WebSocketConfig config);

    /**
     * Takes milliseconds. The tests expect (0, -1, 0) to restore the defaults of 60000, 100 and
     * 300, and expect the heartbeat settings from setConfig to stay untouched.
     */
    void setPingIntervalAndDelayTime(int ping, int delay, int traceTime);

    void connect2Access(String accessUrl, WebSocketManager.SimpleAccessConnectionHandler handler);

    void connect2Instance(String instanceUrl, WebSocketManager.SimpleInstanceConnectionHandler handler);

    void connect2InstanceWsServer(String instanceUrl, WebSocketManager.SimpleInstanceConnectionHandler handler);

    void connect2Transfer(String transferUrl, TransferHelper transferHelper);

    void connect2Download(String downloadUrl, WebSocketManager.SimpleTransmissionConnectionHandler downloadHandler);

    void connect2Upload(String uploadUrl, WebSocketManager.SimpleTransmissionConnectionHandler uploadHandler);

    void disconnect();

    void disconnect2Access();

    void disconnect2Instance();

    void disconnect2InstanceWsServer();

    void disconnect2Transfer();

    void disconnect2Upload();

    void disconnect2Download();

    void addObserver(WebSocketManager.WebSocketType type, WebSocketObserver webSocketObserver);

    void removeObserver(WebSocketManager.WebSocketType type, WebSocketObserver webSocketObserver);

    /**
     * Drops the observers added through addObserver, so a later open notifies none of them.
     */
    void cleanOberver();

    /**
     * Takes rule text in the form IntervalUtils parses, such as "20,10;10,20;0,60".
     */
    void setPing2Interval(String interval);
}

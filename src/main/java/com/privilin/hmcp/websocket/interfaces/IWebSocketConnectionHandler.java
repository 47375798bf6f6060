/*
 * The callback contract of WebSocketConnection: open, close, text and binary messages, both forms
 * of ping and pong, and heartbeat steps.
 */
package com.privilin.hmcp.websocket.interfaces;

/**
 * Events of one WebSocketConnection, called on the main Looper in the order they arrive.
 */
public interface IWebSocketConnectionHandler {
    /**
     * WebSocketConnection reports SEND_PING_SUCCESS after each heartbeat ping, SEND_PING_FAIL
     * after each missed pong, and RECEIVE_PANG_SUCCESS after each empty pong.
     */
    enum HeartBeatState {
        SEND_PING_SUCCESS,
        SEND_PING_FAIL,
        RECEIVE_PANG_SUCCESS,
    }

    void onOpen();

    /**
     * @param code Java-WebSocket's close code, or 3 when the heartbeat gave up
     */
    void onClose(int code, String reason);

    void onMessage(String payload);

    void onMessage(byte[] payload, boolean isBinary);

    /**
     * The no-argument forms are for empty frames; the byte forms receive the payload of non-empty
     * ones.
     */
    void onPing();

    void onPing(byte[] payload);

    void onPong();

    void onPong(byte[] payload);

    void onHeartBeat(HeartBeatState heartBeatState, String msg);
}

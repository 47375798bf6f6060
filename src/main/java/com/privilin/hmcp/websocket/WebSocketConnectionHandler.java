/*
 * Lets a caller such as TransferHelper subclass anonymously and override only onOpen, onMessage
 * and onClose. Pings, pongs and heartbeat steps sent to a method that is not overridden are
 * dropped without trace.
 */
package com.privilin.hmcp.websocket;

import com.privilin.hmcp.websocket.interfaces.IWebSocketConnectionHandler;

/**
 * Does nothing on every event; override the ones of interest.
 */
public class WebSocketConnectionHandler implements IWebSocketConnectionHandler {
    @Override
    public void onOpen() {
    }

    @Override
    public void onClose(int code, String reason) {
    }

    @Override
    public void onMessage(String payload) {
    }

    @Override
    public void onMessage(byte[] payload, boolean isBinary) {
    }

    @Override
    public void onPing() {
    }

    @Override
    public void onPing(byte[] payload) {
    }

    @Override
    public void onPong() {
    }

    @Override
    public void onPong(byte[] payload) {
    }

    @Override
    public void onHeartBeat(HeartBeatState heartBeatState, String msg) {
    }
}

/*
 * Counts consecutive missed heartbeats: each ping adds one and any pong resets the count to zero.
 * The connection counts as normal while fewer than WebSocketManager.PING_TIME_OUT_COUNT_MAX pings
 * are outstanding.
 */
package com.privilin.hmcp.business;

/**
 * Counts pings that no pong has answered yet.
 */
public class WebSocketHeartBeatRecorder {
    private int mUnansweredPings;

    public void ping() {
        mUnansweredPings++;
    }

    public void pong() {
        mUnansweredPings = 0;
    }

    public boolean isNormal() {
        return mUnansweredPings < WebSocketManager.PING_TIME_OUT_COUNT_MAX;
    }
}

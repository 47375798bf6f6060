/*
 * A read-only settings bean that Gson fills from JSON. Fields missing from the JSON keep their
 * initializers, so the two heartbeat values default to WebSocketManager's constants and the three
 * millisecond values default to zero. The tests show that zero then resolves to the manager's
 * defaults.
 */
package com.privilin.hmcp.beans;

import com.privilin.hmcp.business.WebSocketManager;

/**
 * Built by callers from JSON with Gson. Interval, delay and trace are milliseconds, where zero or
 * less means the WebSocketManager defaults; pingInterval is the access heartbeat in seconds and
 * pingTimeOutCountMax the misses it tolerates.
 */
public class WebSocketConfig {
    private int interval;
    private int delay;
    private int trace;
    private int pingInterval = WebSocketManager.PING_INTERVAL;
    private int pingTimeOutCountMax = WebSocketManager.PING_TIME_OUT_COUNT_MAX;

    public int getInterval() {
        return interval;
    }

    public int getDelay() {
        return delay;
    }

    public int getTrace() {
        return trace;
    }

    public int getPingInterval() {
        return pingInterval;
    }

    public int getPingTimeOutCountMax() {
        return pingTimeOutCountMax;
    }
}

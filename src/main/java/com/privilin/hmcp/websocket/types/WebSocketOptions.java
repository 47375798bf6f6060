/*
 * Mutable settings that WebSocketConnection reads each time its heartbeat runs, so changes made
 * after connect apply from the next ping on. The defaults are: heartbeat off, no pong timeout,
 * three tolerated misses, and the TLS versions chosen by the library.
 */
package com.privilin.hmcp.websocket.types;

/**
 * Heartbeat and TLS settings of one WebSocketConnection.
 */
public class WebSocketOptions {
    private int autoPingInterval;
    /**
     * A timeout of 0 with a nonzero interval keeps pinging indefinitely and never closes the
     * connection.
     */
    private int autoPingTimeout;
    /**
     * 1 closes on the first missed pong. So does 0 or less, because the check is missed >= max.
     */
    private int autoPingTimeoutCountMax = 3;
    /**
     * Null keeps the protocols the library enables.
     */
    private String[] tlsEnabledProtocols;

    public int getAutoPingInterval() {
        return autoPingInterval;
    }

    /**
     * @param autoPingInterval seconds between heartbeat pings; 0 turns the heartbeat off
     */
    public void setAutoPingInterval(int autoPingInterval) {
        this.autoPingInterval = autoPingInterval;
    }

    public int getAutoPingTimeout() {
        return autoPingTimeout;
    }

    /**
     * @param autoPingTimeout seconds a ping waits for its pong before it counts as missed; 0 never
     */
    public void setAutoPingTimeout(int autoPingTimeout) {
        this.autoPingTimeout = autoPingTimeout;
    }

    public int getAutoPingTimeoutCountMax() {
        return autoPingTimeoutCountMax;
    }

    /**
     * @param autoPingTimeoutCountMax missed pings after which the connection is closed with code 3
     */
    public void setAutoPingTimeoutCountMax(int autoPingTimeoutCountMax) {
        this.autoPingTimeoutCountMax = autoPingTimeoutCountMax;
    }

    public String[] getTLSEnabledProtocols() {
        return tlsEnabledProtocols;
    }

    public void setTLSEnabledProtocols(String[] tlsEnabledProtocols) {
        this.tlsEnabledProtocols = tlsEnabledProtocols;
    }
}

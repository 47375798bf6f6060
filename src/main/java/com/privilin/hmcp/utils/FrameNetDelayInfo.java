/*
 * A process-wide singleton holding the latest clock sync result. setDiffTime writes all three
 * values together and clears the reset flag, which starts true so readers can tell that no sync
 * has happened yet.
 */
package com.privilin.hmcp.utils;

/**
 * The clock difference to the stream server, as last measured by a ping2 round trip.
 */
public class FrameNetDelayInfo {
    private static final FrameNetDelayInfo INSTANCE = new FrameNetDelayInfo();

    /**
     * The tests rebuild the server's pong time as this value plus screenStreamStartTime, plus the
     * ping2 send time, plus half the round trip.
     */
    private long clockDiffTime;
    private int pingPongTime;
    private long screenStreamStartTime;
    private boolean resetDiffTime = true;

    public static FrameNetDelayInfo getInstance() {
        return INSTANCE;
    }

    public void setDiffTime(long clockDiffTime, int pingPongTime, long screenStreamStartTime) {
        this.clockDiffTime = clockDiffTime;
        this.pingPongTime = pingPongTime;
        this.screenStreamStartTime = screenStreamStartTime;
        this.resetDiffTime = false;
    }

    public long getClockDiffTime() {
        return clockDiffTime;
    }

    public int getPingPongTime() {
        return pingPongTime;
    }

    public long getScreenStreamStartTime() {
        return screenStreamStartTime;
    }

    public boolean isResetDiffTime() {
        return resetDiffTime;
    }
}

/*
 * Process-wide static counters that owners bump on each access ping and pong, or set together.
 * Readers such as the tests see the totals since the last setPingPong.
 */
package com.privilin.hmcp.widgets;

/**
 * Holds the access heartbeat's ping and pong counts, shown by the video view's debug overlay.
 */
public class BaseVideoView {
    private static int sPingCount;
    private static int sPongCount;

    public static void setPingPong(int pingCount, int pongCount) {
        sPingCount = pingCount;
        sPongCount = pongCount;
    }

    public static void pingCountPlus1() {
        sPingCount++;
    }

    public static void pongCountPlus1() {
        sPongCount++;
    }

    public static int getPingCount() {
        return sPingCount;
    }

    public static int getPongCount() {
        return sPongCount;
    }
}

/*
 * Holds two global debug switches for the socket code: a mutable flag that turns clock sync on
 * from the start, and a compile-time flag for heartbeat logging.
 */
package com.privilin.hmcp;

public class Constants {
    /**
     * When true, WebSocketManager uses ping2 clock sync from construction on.
     */
    public static boolean isDebugFrameDelay = false;
    /**
     * When true, every socket logs its heartbeat steps and shows toasts.
     */
    public static final boolean ENABLE_PING_DEBUG = false;
}

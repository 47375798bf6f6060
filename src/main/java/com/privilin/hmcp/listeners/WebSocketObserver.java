/*
 * Lets extra listeners follow one socket type's open and close states and the text messages it
 * receives.
 */
package com.privilin.hmcp.listeners;

import com.privilin.hmcp.business.WebSocketManager;

public interface WebSocketObserver {
    /**
     * @param state 1 when the socket opens, 2 when it closes
     */
    void onObserver(WebSocketManager.WebSocketType type, int state);

    void onMessage(WebSocketManager.WebSocketType type, String message);
}

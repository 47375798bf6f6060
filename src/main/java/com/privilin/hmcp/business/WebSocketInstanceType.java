/*
 * Names each connection that can carry countly texts with the lowercase label that starts the
 * recorded data, as in "access;d".
 */
package com.privilin.hmcp.business;

/**
 * The connection a "countly" message came from; its type prefixes the recorded event data.
 */
public enum WebSocketInstanceType {
    ACCESS("access"),
    INPUT("input"),
    SCREEN("screen");

    private final String type;

    WebSocketInstanceType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}

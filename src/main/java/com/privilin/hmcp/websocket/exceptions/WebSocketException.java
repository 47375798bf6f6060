/*
 * A checked exception that WebSocketConnection.connect throws for a null, malformed or non-ws URL,
 * wrapping the parse error when there is one.
 */
package com.privilin.hmcp.websocket.exceptions;

public class WebSocketException extends Exception {
    public WebSocketException(String message) {
        super(message);
    }

    public WebSocketException(String message, Throwable cause) {
        super(message, cause);
    }
}

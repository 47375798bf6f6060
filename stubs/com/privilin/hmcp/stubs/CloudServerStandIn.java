/*
 * Stand-in for the cloud streaming servers (access, input, screen, upload, download, transfer):
 * one Java-WebSocket server on 127.0.0.1 that answers "ping:<t>" with "pong:<t>" and
 * "ping2:<t>" with "pong2:<t>,<its now ms>,<the ms its stream started>", and echoes any other
 * text and any binary message. Ping frames get their pongs from Java-WebSocket itself.
 */
package com.privilin.hmcp.stubs;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;

public class CloudServerStandIn extends WebSocketServer {
    /**
     * Its stream started when the server did.
     */
    public final long streamStartTime = System.currentTimeMillis();

    public CloudServerStandIn(int port) {
        // The empty protocol accepts a client that asks for no subprotocol.
        super(new InetSocketAddress("127.0.0.1", port), Collections.singletonList(new Draft_6455(Collections.emptyList(),
                Arrays.<IProtocol>asList(new Protocol("privilin-cloud-protocol"), new Protocol("")))));
        setReuseAddr(true);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        if (message.startsWith("ping:")) {
            conn.send("pong:" + message.substring("ping:".length()));
        } else if (message.startsWith("ping2:")) {
            conn.send("pong2:" + message.substring("ping2:".length()) + "," + System.currentTimeMillis() + "," + streamStartTime);
        } else {
            conn.send(message);
        }
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        conn.send(message);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onStart() {
        System.out.println("cloud stand-in listening on ws://127.0.0.1:" + getPort());
    }

    public static void main(String[] args) {
        new CloudServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8787).start();
    }
}

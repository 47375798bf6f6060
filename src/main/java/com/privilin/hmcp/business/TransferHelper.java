/*
 * Owns one transfer socket for one handler. innerConnect opens it with the
 * "privilin-cloud-protocol" subprotocol and forwards text, binary and close events to the handler;
 * innerDisconnect cuts it off and can mute the handler. setWsUri must run before innerConnect. The
 * WebSocketConnection is created lazily and dropped on disconnect, so each later innerConnect
 * builds a new one.
 */
package com.privilin.hmcp.business;

import android.content.Context;
import android.util.Log;

import com.privilin.hmcp.countly.CountlyUtil;
import com.privilin.hmcp.utils.LogUtils;
import com.privilin.hmcp.websocket.WebSocketConnection;
import com.privilin.hmcp.websocket.WebSocketConnectionHandler;
import com.privilin.hmcp.websocket.exceptions.WebSocketException;
import com.privilin.hmcp.websocket.types.WebSocketOptions;

/**
 * The transfer socket: connects to the url set by WebSocketManager.connect2Transfer and hands what
 * it receives to its handler.
 */
public class TransferHelper {
    private static final String TAG = TransferHelper.class.getSimpleName();
    private static final String TRANSFER = "transfer";

    private final Context mContext;
    private final WebSocketManager.SimpleTransmissionConnectionHandler mHandler;
    private WebSocketConnection mTransferSocket;
    private String mWsUri;
    /**
     * Written by innerConnect and innerDisconnect, and read by the socket callbacks on the main
     * Looper.
     */
    private boolean isStopByUser;

    public TransferHelper(Context context, WebSocketManager.SimpleTransmissionConnectionHandler handler) {
        mContext = context;
        mHandler = handler;
    }

    public void setWsUri(String wsUri) {
        mWsUri = wsUri;
    }

    public void innerConnect() {
        LogUtils.d(TAG, "========innerConnect========" + mWsUri);
        // Cleared first, so a helper the user stopped hands events on again after the next
        // connect.
        isStopByUser = false;
        if (mTransferSocket == null) {
            mTransferSocket = new WebSocketConnection(TRANSFER, mContext);
        }
        // The tag changes on every call, even when the socket is already open and the method
        // returns early.
        mTransferSocket.setTag(Long.toString(System.currentTimeMillis()));
        // Only a fully open socket ends the call here. A socket still in its handshake is not
        // open, so connect() replaces that pending client with a new one.
        if (mTransferSocket.isConnected()) {
            return;
        }
        try {
            String[] subProtocols = {"privilin-cloud-protocol"};
            // The default WebSocketOptions at the end has an auto-ping interval of 0. This socket
            // therefore sends no heartbeat pings and never closes with code 3.
            mTransferSocket.connect(mWsUri, subProtocols, new WebSocketConnectionHandler() {
                @Override
                public void onOpen() {
                    LogUtils.i(TAG, "innerConnect=>onOpen");
                    if (mHandler != null) {
                        // Always false here, since this helper has no reconnect path of its own.
                        mHandler.onConnect(false);
                    }
                }

                @Override
                public void onMessage(String payload) {
                    if (mHandler != null && !isStopByUser) {
                        mHandler.onMessage(payload);
                    }
                }

                @Override
                public void onMessage(byte[] payload, boolean isBinary) {
                    if (mHandler != null && !isStopByUser) {
                        mHandler.onMessage(payload, isBinary);
                    }
                }

                @Override
                public void onClose(int code, String reason) {
                    LogUtils.i(TAG, "innerConnect onClose=code=>" + code + "=reason=>" + reason);
                    if (mHandler != null && !isStopByUser) {
                        mHandler.onDisconnect(code, reason, false);
                    }
                }
            }, new WebSocketOptions(), null);
        } catch (WebSocketException e) {
            // A null, malformed or non-ws URL is only printed and recorded as a Countly error
            // event; the handler hears nothing.
            e.printStackTrace();
            CountlyUtil.recordErrorEvent("TransferHelper::innerConnect::" + Log.getStackTraceString(e));
        }
    }

    /**
     * @param isStopByUser true when the user ends the transfer: its close and later messages are
     *                     not handed on
     */
    public void innerDisconnect(boolean isStopByUser) {
        this.isStopByUser = isStopByUser;
        if (mTransferSocket != null) {
            // cutOff keeps the socket's client current, so the resulting close still reaches
            // onClose above. It is forwarded only when isStopByUser is false.
            mTransferSocket.cutOff();
            // Dropped so the next innerConnect builds a new WebSocketConnection.
            mTransferSocket = null;
        }
    }
}

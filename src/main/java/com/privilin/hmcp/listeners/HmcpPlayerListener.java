/*
 * The callback through which a manager reports an error as a kind plus a text.
 */
package com.privilin.hmcp.listeners;

import com.privilin.hmcp.enums.ErrorType;

/**
 * Implemented by the host and set as BaseManager.mPlayerListener.
 */
public interface HmcpPlayerListener {
    void onError(ErrorType errorType, String errorInfo);
}

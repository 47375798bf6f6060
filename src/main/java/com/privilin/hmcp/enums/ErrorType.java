/*
 * Error kinds passed to HmcpPlayerListener.onError; OTHER is the only one.
 */
package com.privilin.hmcp.enums;

public enum ErrorType {
    OTHER,
}

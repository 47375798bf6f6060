/*
 * The base for managers that need an Android Context. Both fields are public and assigned
 * directly: the context in the constructor, and the listener by the host after construction.
 */
package com.privilin.hmcp.business;

import android.content.Context;

import com.privilin.hmcp.listeners.HmcpPlayerListener;

public class BaseManager {
    public Context mContext;
    /**
     * Set by the host; errors of the manager are reported to it.
     */
    public HmcpPlayerListener mPlayerListener;

    public BaseManager(Context context) {
        mContext = context;
    }
}

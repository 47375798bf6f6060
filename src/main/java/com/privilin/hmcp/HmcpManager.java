/*
 * A singleton created when the class loads, holding one flag: whether the current stream is RTC.
 * Other classes read and set it through the accessors.
 */
package com.privilin.hmcp;

public class HmcpManager {
    private static final HmcpManager INSTANCE = new HmcpManager();

    private boolean mRtcStream;

    public static HmcpManager getInstance() {
        return INSTANCE;
    }

    /**
     * RTC streams take no clock difference from pong2 replies.
     */
    public boolean isRtcStream() {
        return mRtcStream;
    }

    public void setRtcStream(boolean rtcStream) {
        mRtcStream = rtcStream;
    }
}

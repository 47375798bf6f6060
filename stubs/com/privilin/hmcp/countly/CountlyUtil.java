/*
 * Stand-in for the Countly analytics SDK and its server: each event is written to
 * android.util.Log under the tag "Countly" instead of being sent anywhere.
 */
package com.privilin.hmcp.countly;

import android.util.Log;

public class CountlyUtil {
    public static final String TAG = "Countly";

    public static void recordEvent(String eventId, String data) {
        Log.i(TAG, eventId + ": " + data);
    }

    public static void recordErrorEvent(String text) {
        Log.e(TAG, "error: " + text);
    }
}

/*
 * Parses ping2 interval rules once in the constructor, then maps each measured round trip to the
 * next ping interval. A parse failure leaves the list empty, so every lookup returns
 * WebSocketManager.PING_DEFAULT_INTERVAL instead.
 */
package com.privilin.hmcp.business;

import java.util.ArrayList;
import java.util.List;

/**
 * Ping2 intervals by round trip, from text such as "20,10;10,20;0,60": pairs of "round trip in ms,
 * interval in seconds", checked in the given order.
 */
public class IntervalUtils {
    private final List<long[]> mPairs = new ArrayList<>();
    private boolean mInitSuccess;

    public IntervalUtils(String interval) {
        try {
            for (String pair : interval.split(";")) {
                String[] values = pair.split(",");
                // A pair without a comma throws ArrayIndexOutOfBoundsException, and a non-number
                // throws NumberFormatException. Both are RuntimeExceptions, so "20;x" fails as a
                // whole and no partial list survives.
                mPairs.add(new long[]{Long.parseLong(values[0]), Long.parseLong(values[1])});
            }
            mInitSuccess = !mPairs.isEmpty();
        } catch (RuntimeException e) {
            mPairs.clear();
            mInitSuccess = false;
        }
    }

    public boolean isInitSuccess() {
        return mInitSuccess;
    }

    /**
     * The interval in ms of the first pair whose round trip useTime reaches, or the last pair's
     * when none does.
     */
    public int getIntervalTimeByUseTime(long useTime) {
        if (mPairs.isEmpty()) {
            return WebSocketManager.PING_DEFAULT_INTERVAL;
        }
        for (long[] pair : mPairs) {
            if (useTime >= pair[0]) {
                // Converts seconds to milliseconds. For example, with "20,10;10,20;5,60", a
                // useTime of 19 misses 20, matches 10 and returns 20000.
                return (int) (pair[1] * 1000);
            }
        }
        // Reached only when useTime is below every threshold. For example, 0 against
        // "20,10;10,20;5,60" returns 60000.
        return (int) (mPairs.get(mPairs.size() - 1)[1] * 1000);
    }
}

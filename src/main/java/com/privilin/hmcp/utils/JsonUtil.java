/*
 * Serializes any object to JSON with one Gson instance that is reused rather than built per call.
 */
package com.privilin.hmcp.utils;

import com.google.gson.Gson;

public class JsonUtil {
    private static final Gson GSON = new Gson();

    public static String toJsonString(Object object) {
        return GSON.toJson(object);
    }
}

package com.dranetec.lib.internal.common.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The one Gson set-up for request bodies and responses. Nulls are left out of what it writes, so a
 * body holds only the fields that were set.
 */
public class HTGson {

    private static Gson gson;

    public static synchronized Gson gson() {
        if (gson == null) {
            gson = new GsonBuilder().create();
        }
        return gson;
    }
}

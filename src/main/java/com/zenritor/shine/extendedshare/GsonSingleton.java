package com.zenritor.shine.extendedshare;

import com.google.gson.Gson;

/**
 * A Gson singleton to save memory and get consistent results.
 */

public class GsonSingleton {

    static private GsonSingleton sInstance = null;

    private Gson mGson;

    private GsonSingleton() {
        mGson = new Gson();
    }

    /**
     * Lazily created with no locking. Concurrent first calls may each build an instance, and every
     * instance holds an identically configured default Gson.
     */
    public static GsonSingleton getInstance(){
        if (sInstance == null)
            return sInstance = new GsonSingleton();
        return sInstance;
    }

    public Gson getGson() {
        return mGson;
    }
}

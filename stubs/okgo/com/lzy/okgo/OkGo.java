/*
 * Stand-in for OkGo 3.x, which no registry here serves: only the members this app calls.
 * Requests do real HTTP through okhttp3; callbacks run on the main thread.
 */
package com.lzy.okgo;

import android.app.Application;

import okhttp3.OkHttpClient;

public class OkGo {
    private static final OkGo instance = new OkGo();
    private final OkHttpClient client = new OkHttpClient();

    public static OkGo getInstance() {
        return instance;
    }

    /** Nothing in this stand-in needs the application. */
    public OkGo init(Application app) {
        return this;
    }

    /** The client a request uses when it is given none. */
    public OkHttpClient getOkHttpClient() {
        return client;
    }
}

/*
 * Keeps one Volley RequestQueue for the application context. getInstance reduces any context to
 * its application context and builds a new provider with a new queue only when none exists or when
 * that context differs from the stored one. The method is synchronized so that concurrent first
 * calls create a single instance.
 */
package com.jaltelor.meetpdc.networking;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * One Volley request queue for the application context.
 */
public class VolleyQueueProvider {

    private static VolleyQueueProvider instance;

    private final Context context;
    private final RequestQueue queue;

    private VolleyQueueProvider(Context context) {
        this.context = context;
        queue = Volley.newRequestQueue(context);
    }

    public static synchronized VolleyQueueProvider getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new VolleyQueueProvider(appContext);
        }
        return instance;
    }

    public RequestQueue getQueue() {
        return queue;
    }
}

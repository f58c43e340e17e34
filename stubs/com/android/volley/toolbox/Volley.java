/*
 * Small working replacement for the volley fork's Volley factory.
 */
package com.android.volley.toolbox;

import android.content.Context;

import com.android.volley.RequestQueue;

public class Volley {
    private static final int NETWORK_THREADS = 4;

    private Volley() {
    }

    public static RequestQueue newRequestQueue(Context context) {
        return new RequestQueue(NETWORK_THREADS);
    }
}

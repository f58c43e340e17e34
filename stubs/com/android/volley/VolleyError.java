/*
 * Small working replacement for the volley fork's VolleyError: why an image load failed.
 */
package com.android.volley;

public class VolleyError extends Exception {
    public VolleyError(String message) {
        super(message);
    }

    public VolleyError(Throwable cause) {
        super(cause);
    }
}

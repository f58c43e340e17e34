package com.facebook;

/**
 * Stand-in for the Facebook SDK 3.x Graph response: its error, or null when the request
 * succeeded (see Request).
 */
public class Response {
    private final FacebookRequestError mError;

    Response(FacebookRequestError error) {
        mError = error;
    }

    public FacebookRequestError getError() {
        return mError;
    }
}

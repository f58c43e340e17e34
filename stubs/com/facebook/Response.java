package com.facebook;

/**
 * Stand-in for the Facebook SDK 3.x Graph response. Here every response carries an error (see
 * Request).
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

package com.facebook;

/**
 * Stand-in for the Facebook SDK 3.x exception type.
 */
public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}

/*
 * Event carrying one user id, fixed at construction and exposed by getUserId.
 */
package com.rennora.rennora.events;

public class NewFlyersReceivedEvent extends BaseEvent {

    private final String mUserId;

    public NewFlyersReceivedEvent(String userId) {
        mUserId = userId;
    }

    public String getUserId() {
        return mUserId;
    }
}

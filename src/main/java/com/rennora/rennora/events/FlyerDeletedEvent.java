/*
 * Event carrying the Flyer given to its constructor, which getFlyer returns as is.
 */
package com.rennora.rennora.events;

import com.rennora.rennora.model.Flyer;

public class FlyerDeletedEvent extends BaseEvent {

    private Flyer mFlyer;

    public FlyerDeletedEvent(Flyer flyer) {
        mFlyer = flyer;
    }

    public Flyer getFlyer() {
        return mFlyer;
    }
}

/*
 * Event carrying an integer offset, set once and read back by getOffset.
 */
package com.rennora.rennora.events;

public class NewPostAddedEvent extends BaseEvent {
    private int mOffset;

    public NewPostAddedEvent(int offset) {
        mOffset = offset;
    }

    public int getOffset() {
        return mOffset;
    }
}

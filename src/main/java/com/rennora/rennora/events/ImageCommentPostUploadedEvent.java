/*
 * Event pairing a callback id with an id, both set at construction and exposed through getters.
 */
package com.rennora.rennora.events;

public class ImageCommentPostUploadedEvent extends BaseEvent {
    private String mCallbackId;
    private String mId;

    public ImageCommentPostUploadedEvent(String callbackId, String id) {
        super();
        this.mCallbackId = callbackId;
        this.mId = id;
    }

    public String getCallbackId() {
        return mCallbackId;
    }

    public String getId() {
        return mId;
    }
}

/*
 * Holds three strings set at construction: a callback id, an id and an image base. Only the image
 * base is final, but no method reassigns the other two.
 */
package com.rennora.rennora.events;

public class PostUploadedEvent extends BaseEvent
{
    private String mCallbackId;
    private String mId;
    private final String mImageBase;

    public PostUploadedEvent(String callbackId, String id, String imageBase)
    {
        this.mCallbackId = callbackId;
        this.mId = id;
        this.mImageBase = imageBase;
    }

    public String getCallbackId()
    {
        return mCallbackId;
    }

    public String getId()
    {
        return mId;
    }

    public String getImageBase()
    {
        return mImageBase;
    }
}

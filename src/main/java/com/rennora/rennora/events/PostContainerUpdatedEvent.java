/*
 * Pairs a PostContainer with an int offset. Both are fixed at construction and the two getters
 * return them unchanged.
 */
package com.rennora.rennora.events;

import com.rennora.rennora.model.PostContainer;

public class PostContainerUpdatedEvent extends BaseEvent
{
    private final PostContainer mPostContainer;
    private final int mOffset;

    public PostContainerUpdatedEvent(PostContainer post, int offset)
    {
        mPostContainer = post;
        mOffset = offset;
    }

    public PostContainer getPostContainer()
    {
        return mPostContainer;
    }

    public int getOffset()
    {
        return mOffset;
    }
}

/*
 * Holds one outgoing discussion item for a flyer id and a post. It is either a text message with
 * mentions or a photo bitmap, depending on which constructor is used. Unlike the other classes
 * here, it does not extend BaseEvent.
 */
package com.rennora.rennora.events;

import android.graphics.Bitmap;

import com.rennora.rennora.model.Mention;
import com.rennora.rennora.model.Post;

import java.util.List;

public class PostDiscussionMesssage
{
    private final String mFlyerId;
    private final String mMessage;
    private final Bitmap mBitmap;
    private final Post mPost;
    private List<Mention> mMentions;


    /**
     * In the text form the bitmap is set to null, so getBitmap returns null.
     */
    public PostDiscussionMesssage (String flyerId, String message, List<Mention> mentions, Post post)
    {
        this.mFlyerId = flyerId;
        this.mMessage = message;
        this.mBitmap = null;
        this.mPost = post;
        this.mMentions = mentions;
    }

    /**
     * In the photo form getMessage returns null. mMentions is never assigned here, so getMentions
     * returns null as well.
     */
    public PostDiscussionMesssage (String flyerId, Bitmap photo, Post post)
    {
        this.mFlyerId = flyerId;
        this.mMessage = null;
        this.mBitmap = photo;
        this.mPost = post;
    }

    public String getFlyerId()
    {
        return mFlyerId;
    }

    public String getMessage()
    {
        return mMessage;
    }

    public Bitmap getBitmap()
    {
        return mBitmap;
    }

    public Post getPost()
    {
        return mPost;
    }

    public List<Mention> getMentions() { return mMentions;}
}

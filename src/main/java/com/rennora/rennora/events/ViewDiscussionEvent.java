/*
 * Describes a discussion to open for a flyer: its name, a list offset, whether the invite list
 * starts open, and an optional scroll position. Four constructors funnel into the four-argument
 * one, which settles the offset. The five-argument form also passes enter and exit animation pairs
 * to inherited setters.
 */
package com.rennora.rennora.events;

import android.util.Pair;

import com.rennora.rennora.model.Flyer;
import com.rennora.rennora.model.ScrollPosition;

public class ViewDiscussionEvent extends BaseEvent
{
    private final String mDiscussionName;
    private final Flyer mFlyer;
    private final int mOffset;
    private boolean mOpenInviteList;
    private ScrollPosition mScrollPosition;

    public ViewDiscussionEvent(Flyer flyer, String discussionName)
    {
        // With no offset given, -1 is passed.
        this(flyer, discussionName, -1, false);
    }

    public ViewDiscussionEvent(Flyer flyer, String discussionName, int offset)
    {
        this(flyer, discussionName, offset, false);
    }

    public ViewDiscussionEvent(Flyer flyer, String discussionName, boolean openInviteList)
    {
        this(flyer, discussionName, -1, openInviteList);
    }

    public ViewDiscussionEvent(Flyer flyer, String discussionName, int offset, boolean openInviteList)
    {
        this.mFlyer = flyer;
        this.mDiscussionName = discussionName;
        this.mOpenInviteList = openInviteList;

        // Opening the invite list overrides any offset with 0. For example, (flyer, name, 5, true)
        // stores 0, while (flyer, name, 5, false) keeps 5.
        if(openInviteList)
        {
            this.mOffset = 0;
        }
        else
        {
            this.mOffset = offset;
        }
    }

    public ViewDiscussionEvent(Flyer flyer, String title, int offset, Pair<Integer,Integer> enterAnimations,
                               Pair<Integer,Integer> exitAnimations)
    {
        this(flyer, title, offset);
        setAnimations(enterAnimations);
        setExitAnimations(exitAnimations);
    }

    public Flyer getFlyer()
    {
        return mFlyer;
    }

    public String getDiscussionName()
    {
        return mDiscussionName;
    }

    /**
     * Changes only the flag; mOffset keeps whatever the constructor set.
     */
    public void setInviteListOpen(boolean open)
    {
        this.mOpenInviteList = open;
    }

    public boolean isInviteListOpen()
    {
        return this.mOpenInviteList;
    }

    public int getOffset()
    {
        return mOffset;
    }

    public void setScrollPosition(ScrollPosition scrollPosition)
    {
        this.mScrollPosition = scrollPosition;
    }

    /**
     * Returns null until setScrollPosition is called.
     */
    public ScrollPosition getScollPosition()
    {
        return mScrollPosition;
    }
}

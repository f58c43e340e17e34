/*
 * Describes a flyer view for a user id and date, with an optional flyer id, action bar mode,
 * pending follow-up event and saved scroll position. The date and flyer id can be replaced after
 * construction, and clearPending drops the pending event. The scroll position is gated: it can be
 * read only after allowScrollStateRead(true), and each successful read closes the gate again.
 */
package com.rennora.rennora.events;

import com.rennora.rennora.model.ActionBarMode;
import com.rennora.rennora.model.ScrollPosition;

import org.joda.time.DateTime;

public class ViewFlyersEvent extends BaseEvent
{
    private BaseEvent mPendingEvent;
    private final String mUserId;
    private DateTime mDate;
    private String mFlyerId;
    private ActionBarMode mActionBarStyle;
    private boolean mAllowRead;

    private ScrollPosition mScrollPosition;

    public ViewFlyersEvent(String userId, DateTime date)
    {
        // The shorter constructors pass null for whichever of flyer id and action bar mode they
        // lack. mPendingEvent stays null except through the five-argument form.
        this(userId, date, null, null);
    }

    public ViewFlyersEvent(String userId, DateTime date, ActionBarMode actionBarStyle)
    {
        this(userId, date, null, actionBarStyle);
    }

    public ViewFlyersEvent(String userId, DateTime date, String flyerId)
    {
        this(userId, date, flyerId, null);
    }

    public ViewFlyersEvent(String userId, DateTime date, String flyerId, ActionBarMode actionBarStyle)
    {
        this.mUserId = userId;
        this.mDate = date;
        this.mFlyerId = flyerId;
        this.mActionBarStyle = actionBarStyle;
    }

    public ViewFlyersEvent(String id, DateTime dateTime, String flyerId, ActionBarMode actionBarStyle, BaseEvent pendingEvent)
    {
        this(id, dateTime, flyerId, actionBarStyle);
        mPendingEvent = pendingEvent;
    }

    public String getId()
    {
        return mUserId;
    }

    public DateTime getDate()
    {
        return mDate;
    }

    public void setDate(DateTime date)
    {
        this.mDate = date;
    }

    // The stored position is handed out only once after each allowScrollStateRead(true).
    public ScrollPosition getScrollPosition()
    {
        // For example, after setScrollPosition(p) and allowScrollStateRead(true), the first call
        // returns p and the second returns null. A read before any allow also returns null,
        // because mAllowRead starts false.
        ScrollPosition localScrollPosition = null;

        if(this.mAllowRead)
        {
            this.mAllowRead = false;
            localScrollPosition = this.mScrollPosition;
        }

        return localScrollPosition;
    }

    public void setScrollPosition(ScrollPosition scrollPosition)
    {
        this.mScrollPosition = scrollPosition;
    }

    public void allowScrollStateRead(boolean allow)
    {
        this.mAllowRead = allow;
    }

    public String getFlyerId()
    {
        return mFlyerId;
    }

    public void setFlyerId(String flyerId)
    {
        this.mFlyerId = flyerId;
    }

    public ActionBarMode getActionBarStyle()
    {
        return mActionBarStyle;
    }

    public BaseEvent getPendingEvent()
    {
        return mPendingEvent;
    }

    public void clearPending()
    {
        this.mPendingEvent = null;
    }
}

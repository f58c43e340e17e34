/*
 * Describes navigation to one flyer with an action bar style, a user id and an org id. It can also
 * carry a pending GoToPostEvent, which is returned as a BaseEvent.
 */
package com.rennora.rennora.events;

import com.rennora.rennora.model.ActionBarMode;

public class GoToSingleFlyerEvent extends BaseEvent {
    /**
     * Nothing in this class assigns it, so isValid() returns false for every instance.
     */
    private boolean mIsValid = false;
    private final String mUserId;
    private final String mOrgId;
    private String mFlyerId;
    private ActionBarMode mActionBarStyle;

    private BaseEvent mPendingEvent;

    public GoToSingleFlyerEvent(String flyerId, ActionBarMode actionBarStyle, String userId, String orgId) {
        super();
        mFlyerId = flyerId;
        mActionBarStyle = actionBarStyle;
        mUserId = userId;
        mOrgId = orgId;
    }

    // Carries a pending post event along with the flyer event
    public GoToSingleFlyerEvent(String flyerId, ActionBarMode actionBarStyle, String userId, String orgId,
                                GoToPostEvent pendingEvent) {
        this(flyerId, actionBarStyle, userId, orgId);
        mPendingEvent = pendingEvent;
    }

    public boolean isValid() {
        return mIsValid;
    }

    public String getFlyerId() {
        return mFlyerId;
    }

    public ActionBarMode getActionBarStyle() {
        return mActionBarStyle;
    }

    /**
     * Returns the user id passed to the constructor, under the name that AuthoredEvent uses; this
     * class does not implement that interface.
     */
    public String getAuthorId() {
        return mUserId;
    }

    public String getOrgId() {
        return mOrgId;
    }

    public BaseEvent getPendingEvent() {
        return mPendingEvent;
    }
}

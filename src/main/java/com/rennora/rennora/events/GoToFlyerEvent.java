/*
 * Describes navigation to one flyer, built either from an Intent's extras or from explicit values.
 * It may also carry a pending GoToPostEvent, which is returned as a BaseEvent.
 */
package com.rennora.rennora.events;

import android.content.Intent;
import android.text.TextUtils;

import com.rennora.rennora.model.ActionBarMode;

import org.joda.time.DateTime;

public class GoToFlyerEvent extends BaseEvent implements AuthoredEvent {
    private boolean mIsValid = false;
    private String mFlyerId;
    private ActionBarMode mActionBarStyle;
    private DateTime mDateTime = null;
    private String mOrgId;
    private String mAuthorId;

    private BaseEvent mPendingEvent;

    public GoToFlyerEvent(Intent intent) {
        if (intent.hasExtra("dateTime")) {
            // The dateTime extra is parsed by Joda's DateTime constructor, which throws if the
            // string is not a valid date-time.
            mDateTime = new DateTime(intent.getStringExtra("dateTime"));
        }

        mFlyerId = intent.getStringExtra("flyerId");

        // mIsValid is set only here, true when flyerId is present and non-empty; with no flyerId
        // extra, isValid() is false. The other constructors keep the default of false.
        mIsValid = !TextUtils.isEmpty(mFlyerId);
    }

    public GoToFlyerEvent(String flyerId, DateTime dateTime, ActionBarMode actionBarStyle, String authorId, String orgId) {
        mFlyerId = flyerId;
        mDateTime = dateTime;
        mActionBarStyle = actionBarStyle;
        mAuthorId = authorId;
        mOrgId = orgId;
    }

    public GoToFlyerEvent(String flyerId, DateTime dateTime, String authorId, String orgId) {
        // Delegates with a null action bar style.
        this(flyerId, dateTime, null, authorId, orgId);
    }

    // Carries a pending post event along with the flyer event
    public GoToFlyerEvent(String flyerId, DateTime dateTime, String authorId, String orgId, GoToPostEvent pendingSwitch) {
        this(flyerId, dateTime, authorId, orgId);
        mPendingEvent = pendingSwitch;
    }

    public boolean isValid() {
        return mIsValid;
    }

    public String getFlyerId() {
        return mFlyerId;
    }

    public DateTime getDateTime() {
        return mDateTime;
    }

    public ActionBarMode getActionBarStyle() {
        return mActionBarStyle;
    }

    @Override
    public String getAuthorId() {
        return mAuthorId;
    }

    public BaseEvent getPendingEvent() {
        return mPendingEvent;
    }
}

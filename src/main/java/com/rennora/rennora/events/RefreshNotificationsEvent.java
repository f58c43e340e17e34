/*
 * Carries an optional OnCompleteAction whose execute receives pending, new, deleted and all
 * notification lists. The no-argument constructor leaves the action null, so handlers need to
 * check getOnCompleteAction before calling execute.
 */
package com.rennora.rennora.events;

import com.rennora.rennora.model.Event;

import java.util.List;

public class RefreshNotificationsEvent extends BaseEvent
{
    private final OnCompleteAction mOnCompleteAction;

    public RefreshNotificationsEvent()
    {
        this.mOnCompleteAction = null;
    }

    public RefreshNotificationsEvent(OnCompleteAction onCompleteAction)
    {
        this.mOnCompleteAction = onCompleteAction;
    }

    public OnCompleteAction getOnCompleteAction()
    {
        return mOnCompleteAction;
    }


    public static interface OnCompleteAction
    {
        public void execute(List<Event> pendingNotifications, List<Event> newNotifications, List<Event> deletedNotifications, List<Event> allNotifications);
    }
}

/*
 * Event carrying a callback that receives four Event lists: followed, other, organization and old
 * events.
 */
package com.rennora.rennora.events;

import com.rennora.rennora.model.Event;

import java.util.List;

public class FetchNewEventsEvent extends BaseEvent {

    /**
     * Final and assigned only in the constructor; it is null if the caller passes null.
     */
    private final OnCompleteAction mOnCompleteAction;

    public FetchNewEventsEvent(OnCompleteAction onCompleteAction) {
        mOnCompleteAction = onCompleteAction;
    }

    public OnCompleteAction getOnCompleteAction() {
        return mOnCompleteAction;
    }

    public interface OnCompleteAction {
        void execute(List<Event> followedEvents, List<Event> otherEvents,
                     List<Event> organizationEvents, List<Event> oldEvents);
    }
}

/*
 * Carries no data and overrides shouldCancelAllPendingNetworkRequests to return false.
 */
package com.rennora.rennora.events;

public class ScrollToEndEvent extends BaseEvent
{
    @Override
    public boolean shouldCancelAllPendingNetworkRequests()
    {
        return false;
    }
}

/*
 * Carries one boolean, fixed at construction, that shouldExitOnConnect returns.
 */
package com.rennora.rennora.events;

public class ViewFacebookConnectEvent extends BaseEvent
{
    private final boolean mExitOnConnect;

    public ViewFacebookConnectEvent(boolean exitOnConnect)
    {
        mExitOnConnect = exitOnConnect;
    }

    public boolean shouldExitOnConnect()
    {
        return mExitOnConnect;
    }
}

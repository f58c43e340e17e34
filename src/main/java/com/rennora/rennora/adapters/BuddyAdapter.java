/*
 * Builds a BaseBuddyAdapter from an activity, a profile user and two flags, always passing null as
 * the third constructor argument.
 */
package com.rennora.rennora.adapters;

import com.rennora.rennora.RennoraBaseActivity;
import com.rennora.rennora.model.User;

public class BuddyAdapter extends BaseBuddyAdapter {
    public BuddyAdapter(RennoraBaseActivity activity, User profileUser, boolean isReadOnly, boolean addPending) {
        super(activity, profileUser, null, isReadOnly, addPending);
    }
}

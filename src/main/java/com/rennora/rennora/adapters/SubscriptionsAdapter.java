/*
 * Fills the shared buddy-list base with one section of current-subscription rows; the pending and
 * user-requested hooks are left empty, so only these rows appear.
 */
package com.rennora.rennora.adapters;

import com.rennora.rennora.RennoraBaseActivity;
import com.rennora.rennora.model.BuddyListCurrentBuddyRowItem;
import com.rennora.rennora.model.Profile;
import com.rennora.rennora.model.User;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionsAdapter extends BaseBuddyAdapter {

    public SubscriptionsAdapter(RennoraBaseActivity activity, User user, List<Profile> subs, boolean isReadOnly) {
        super(activity, user, subs, isReadOnly, false);
    }

    @Override
    protected void addPendingBuddiesToList(User profileUser) {

    }

    @Override
    protected void addUserRequestedBuddiesToList(User profileUser) {

    }

    @Override
    protected void addBuddiesToList(User profileUser) {
        // Leaves the header counter untouched when there are no subscriptions, so no empty section
        // gets an id.
        if (subscriptions == null || subscriptions.size() ==0) return;

        List<Profile> subscriptionList = new ArrayList<Profile>(subscriptions.size());
        for (Profile subscription : subscriptions) {
            subscriptionList.add(subscription);
        }

        for (Profile sub: subscriptionList) {
            // Each row gets the total number of subscriptions as its count, and all rows share the
            // current header id, which advances once afterwards.
            addItemToList(new BuddyListCurrentBuddyRowItem(profileUser, sub, mCurrentHeaderPosition, subscriptions.size(), mIsInEditMode, true, false, true));
        }
        if (subscriptions.size() > 0) {
            mCurrentHeaderPosition++;
        }

    }
}

/*
 * Builds a row for a follow request the signed-in user has received, under a fixed "requests
 * received" header. Passing a null profile user to the shared builder keeps the follow toggle
 * hidden. The accept and ignore buttons still appear for profiles with an id.
 */
package com.rennora.rennora.model;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rennora.rennora.R;
import com.rennora.rennora.utils.FontUtil;

public class BuddyListPendingBuddyRowItem extends BuddyListRowItem {

    /**
     * Holds the same profile as the base mUser and is returned by getUser.
     */
    private final Profile mUser;

    public BuddyListPendingBuddyRowItem(Profile user, int headerId) {
        super(headerId, user, false);
        mUser = user;
    }

    public Profile getUser() {
        return mUser;
    }

    @Override
    public View inflateView(LayoutInflater inflater, View convertView, ViewGroup parent) {
        return inflateSharedBuddyRow(inflater, parent, mUser, null, true, R.layout.buddy_row_user);
    }

    @Override
    public View inflateHeader(LayoutInflater layoutInflater, ViewGroup parent) {
        ViewGroup view = (ViewGroup) FontUtil.inflate(layoutInflater, R.layout.buddy_header, parent, false);

        view.setBackgroundColor(view.getContext().getResources().getColor(R.color.list_buddy_header_background));

        ((TextView) view.findViewById(R.id.headerText)).setText(parent.getContext().getString(R.string.buddies_requests_received));
        return view;
    }
}

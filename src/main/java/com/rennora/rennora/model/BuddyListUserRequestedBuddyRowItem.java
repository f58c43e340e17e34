/*
 * Supplies the list row and section header for buddies whose requests are pending. The row is
 * built by the shared buddy-row inflater from the `buddy_row_user` layout. The left button is
 * always hidden, and the right button shows only in edit mode. The header shows the
 * pending-requests title. When the item is editable, the header also shows an Edit/Done button
 * that flips the inherited `mIsInEditMode` flag and posts an `EditInviteBuddyListEvent`. Rows
 * inflated after that read the new flag.
 */
package com.rennora.rennora.model;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.rennora.rennora.R;
import com.rennora.rennora.events.EditInviteBuddyListEvent;
import com.rennora.rennora.utils.BusProvider;
import com.rennora.rennora.utils.FontUtil;

public class BuddyListUserRequestedBuddyRowItem extends BuddyListRowItem {
	private final Profile mUser;
    /**
     * Chosen once at construction; it decides whether `inflateHeader` shows and wires the edit
     * toggle at all.
     */
    private boolean mEditable;
	public BuddyListUserRequestedBuddyRowItem(Profile user, int index, boolean isRequestTab, boolean editable) {
		super(index, user, isRequestTab);
		mUser = user;
        mEditable = editable;
	}
	
	public Profile getUser() {
		return mUser;
	}

	@Override
	public View inflateView(LayoutInflater inflater, View convertView,
			ViewGroup parent) {
		// `mView` is the inherited field; it is assigned here so that `setEditMode` and the
		// lookups below act on this freshly inflated row rather than on `convertView`, which is
		// ignored.
		mView = inflateSharedBuddyRow(inflater, parent, mUser, null, true, R.layout.buddy_row_user);
        setEditMode(mIsInEditMode, R.string.drop_subscriber);

        mView.findViewById(R.id.buddy_row_button_left).setVisibility(View.GONE);

        // This runs after `setEditMode`, so outside edit mode the right button is hidden whatever
        // that call set.
        if (!mIsInEditMode) {
            mView.findViewById(R.id.buddy_row_button_right).setVisibility(View.GONE);
        }

		return mView;
	}

    @Override
    protected int getRemoveBuddyText() {
        return R.string.remove_requested_buddy;
    }

    @Override
    public View inflateHeader(LayoutInflater layoutInflater, ViewGroup parent) {
            ViewGroup view = (ViewGroup) FontUtil.inflate(layoutInflater, R.layout.buddy_header, parent, false);
        view.setBackgroundColor(view.getContext().getResources().getColor(R.color.list_buddy_header_background));

        TextView headerText = (TextView) view.findViewById(R.id.headerText);
        headerText.setText(parent.getContext().getString(R.string.buddy_pending_requests));

        if (mEditable) {
            final Button editButton = (Button) view.findViewById(R.id.editBuddiesHeaderButton);
            // The label mirrors the mode at the moment of inflation: Done while editing, Edit
            // otherwise.
            editButton.setText(mIsInEditMode ? R.string.done_excited : R.string.edit);
            editButton.setVisibility(View.VISIBLE);
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The mode is toggled first so the label and the posted event both reflect the
                    // new state, and the event carries the button itself.
                    mIsInEditMode = !mIsInEditMode;
                    editButton.setText(mIsInEditMode ? R.string.done_excited : R.string.edit);
                    BusProvider.post(new EditInviteBuddyListEvent(editButton));
                }
            });
        }

        return view;
    }
}

/*
 * Builds one row of a following or followers list shown on a profile, plus the section header
 * above those rows. Rows reuse the shared layout from BuddyListRowItem, then hide the accept
 * button and show the right button only in edit mode, where it becomes a remove control. The
 * header depends on who owns the list. Read-only lists and lists of other people get a count and a
 * tap-to-hide action, while the signed-in user's own editable list gets an edit toggle. Removal
 * either goes through the base confirm-and-cancel path or, when users are not shown, through an
 * unfollow command; both post RemoveListItemEvent on success.
 */
package com.rennora.rennora.model;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.R;
import com.rennora.rennora.commands.UnfollowCommand;
import com.rennora.rennora.events.EditBuddyListEvent;
import com.rennora.rennora.events.HideBuddyListEvent;
import com.rennora.rennora.events.RemoveListItemEvent;
import com.rennora.rennora.utils.BusProvider;
import com.rennora.rennora.utils.FontUtil;
import com.rennora.rennora.utils.MathUtils;
import com.rennora.rennora.views.RennoraAlertDialog;

public class BuddyListCurrentBuddyRowItem extends BuddyListRowItem {

    /**
     * Profile whose list is being shown; it is compared with the signed-in user to pick the header
     * style, and cast to User to read server-side counts.
     */
    private final Profile mProfileUser;

    /**
     * Number of rows in the list; it is shown rounded in the header when the profile is not a
     * User, and the edit button appears only when it is above zero.
     */
    private int mBuddiesListSize;
    private final boolean mIsReadOnly;
    /**
     * True for a following list, false for followers; it picks the header wording, the drop label,
     * the remove message and whether removal unfollows.
     */
    private final boolean mIsFollowingList;
    /**
     * Passed as showResponseButton to the shared row builder, and used to choose between the base
     * remove handler and the unfollow dialog.
     */
    private boolean mIsShowingUsers;

    public BuddyListCurrentBuddyRowItem(Profile profileUser,
                                        Profile buddy,
                                        int headerId,
                                        int buddiesListSize,
                                        boolean isInEditMode,
                                        boolean isShowingUsers,
                                        boolean isReadOnly,
                                        boolean isFollowingList) {
        super(headerId, buddy, isInEditMode);
        mBuddiesListSize = buddiesListSize;
        mProfileUser = profileUser;
        mIsShowingUsers = isShowingUsers;
        mIsReadOnly = isReadOnly;
        mIsFollowingList = isFollowingList;
    }

    /**
     * Overrides the base hook so the default remove dialog asks about the subscription when this
     * is a following list.
     */
    protected int getRemoveBuddyText() {
        return mIsFollowingList ? R.string.remove_subscription : R.string.remove_buddy;
    }

    /**
     * Makes the base removal pass true as its unfollow flag only for following lists; followers
     * are removed with the flag false.
     */
    protected boolean shouldUnFollow() {
        return mIsFollowingList;
    }

    @Override
    public View inflateView(LayoutInflater inflater, View convertView, ViewGroup parent) {

        // mView must be assigned before setEditMode runs, because setEditMode finds the right
        // button through it and otherwise only stores the flag.
        mView = inflateSharedBuddyRow(inflater, parent, mUser, mProfileUser, mIsShowingUsers, R.layout.buddy_row_user);

        // The label matches the list: a following list shows drop_buddy and a followers list shows
        // drop_subscriber.
        if(mIsFollowingList){
            setEditMode(mIsInEditMode, R.string.drop_buddy);
        } else {
            setEditMode(mIsInEditMode, R.string.drop_subscriber);
        }

        // The shared row shows an accept button for any profile with an id; this row never uses
        // it, so it is hidden.
        View buttonLeft = mView.findViewById(R.id.buddy_row_button_left);
        if (buttonLeft != null) {
            buttonLeft.setVisibility(View.GONE);
        }

        // Outside edit mode the right button, which the shared row set up as an ignore control,
        // must stay hidden.
        if (!mIsInEditMode) {
            View buttonRight = mView.findViewById(R.id.buddy_row_button_right);
            if (buttonRight != null) {
                buttonRight.setVisibility(View.GONE);
            }

        }

        return mView;
    }

    @Override
    public View inflateHeader(LayoutInflater layoutInflater, ViewGroup parent) {
        ViewGroup view;
        // Read-only lists and lists of other people get the plain friend header; only the
        // signed-in user's own editable list reaches the else branch.
        if(mIsReadOnly || !isMe()){
            view = (ViewGroup) FontUtil.inflate(layoutInflater, R.layout.buddy_header_friend, parent, false);

            String headerString;

            // A User profile supplies server-side totals, so counts can exceed the loaded rows;
            // whether or not it is the signed-in user, a following list shows the following total
            // and a followers list shows the followers total.
            if(mProfileUser instanceof User){
                if(isMe()){
                    User user = ((User) mProfileUser);
                    headerString = mIsFollowingList ? String.format("%s Following", user.getNumFollowing())
                            : String.format("%s Followers", user.getNumFollowers());
                } else {
                    if(!mIsFollowingList) {
                        headerString = String.format("%s Followers", ((User) mProfileUser).getNumFollowers());
                    } else {
                        headerString = String.format("%s Following", ((User) mProfileUser).getNumFollowing());
                    }
                }
            } else {
                // Other profiles fall back to the loaded row count, rounded by
                // MathUtils.roundCount, with lowercase wording.
                String size = MathUtils.roundCount(mBuddiesListSize);
                headerString = String.format(mIsFollowingList ? "%s following" : "%s followers", size);
            }

            TextView yourBuddiesHeader = (TextView) view.findViewById(R.id.headerText);
            yourBuddiesHeader.setText(headerString);
            // One listener serves both the hide control and the header text, so tapping either
            // posts HideBuddyListEvent.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BusProvider.post(new HideBuddyListEvent());
                }
            };
            view.findViewById(R.id.hideBuddyList).setOnClickListener(onClickListener);
            yourBuddiesHeader.setOnClickListener(onClickListener);
        } else {
            // Reached only when the list is editable and belongs to the signed-in user, so
            // mProfileUser is cast to User without a type check.
            view = (ViewGroup) FontUtil.inflate(layoutInflater, R.layout.buddy_header, parent, false);

            view.setBackgroundColor(view.getContext().getResources().getColor(R.color.list_buddy_header_background));


            // When users are not shown, the header always states the following total, whatever
            // mIsFollowingList says.
            if(!mIsShowingUsers){
                ((TextView) view.findViewById(R.id.headerText)).setText(
                        String.format("%s Following", ((User)mProfileUser).getNumFollowing()));
            } else {
                String size = MathUtils.roundCount(mBuddiesListSize);
                if(mIsFollowingList) {
                    ((TextView) view.findViewById(R.id.headerText)).setText(
                            String.format("%s Following", ((User)mProfileUser).getNumFollowing()));
                } else {
                    ((TextView) view.findViewById(R.id.headerText)).setText(
                            String.format("%s Followers", ((User)mProfileUser).getNumFollowers()));
                }

            }

            // setupButtons
            if (mBuddiesListSize > 0) {
                // An empty list gets no edit button, so there is nothing to toggle when there are
                // zero rows.
                final Button editButton = (Button) view.findViewById(R.id.editBuddiesHeaderButton);
                editButton.setText(mIsInEditMode ? R.string.done_excited : R.string.edit);
                editButton.setVisibility(View.VISIBLE);

                editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The toggle flips the flag on this item, which owns the header, relabels
                        // the button to match, and posts EditBuddyListEvent with the button.
                        BuddyListCurrentBuddyRowItem.this.mIsInEditMode = !BuddyListCurrentBuddyRowItem.this.mIsInEditMode;
                        editButton.setText(BuddyListCurrentBuddyRowItem.this.mIsInEditMode ? R.string.done_excited : R.string.edit);
                        BusProvider.post(new EditBuddyListEvent(editButton));
                    }
                });
            }

            return view;
        }


        return view;


    }

    private boolean isMe() {
        // Assumes a signed-in user, since getCurrentUser().getId() is read directly; a null
        // profile counts as not me.
        return mProfileUser != null && TextUtils.equals(mProfileUser.getId(), RennoraApplication.getCurrentUser().getId());
    }

    /**
     * When users are not shown, asks to unfollow the buddy; otherwise uses the default remove handler.
     */
    @Override
    protected View.OnClickListener getDeleteButtonClickListener() {
        // With users shown, the base dialog runs, and it uses this class's getRemoveBuddyText and
        // shouldUnFollow overrides.
        if(mIsShowingUsers){
            return super.getDeleteButtonClickListener();
        } else {
            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Context context = v.getContext();

                    new RennoraAlertDialog.Builder(context).setMessage(R.string.remove_subscription)
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            }).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                    // Only a successful unfollow removes the row; a failure leaves
                                    // the row in place and shows nothing.
                                    new UnfollowCommand(mUser.getId()) {

                                        public void onSuccess() {
                                            BusProvider.post(new RemoveListItemEvent(BuddyListCurrentBuddyRowItem.this));
                                        }

                                        public void onFailure() {
                                        }
                                    }.execute();
                                }
                            }).create().show();
                }
            };
        }
    }
}

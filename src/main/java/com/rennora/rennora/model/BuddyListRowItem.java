/*
 * Shared base for buddy list rows: it holds the profile, header id, edit flag and inflated view,
 * and builds the common row layout that subclasses inflate. The shared row wires four server
 * actions: follow or cancel through a toggle, accept a request, ignore with an optional block, and
 * remove in edit mode. Follow and cancel update the signed-in user's following and requested id
 * lists before the server answers, and roll them back on failure. Accept and ignore post
 * RefreshListEvent, and removals post RemoveListItemEvent with this item. Subclasses must set
 * mView after inflating, because edit mode, rollback and the follow marker find child views
 * through it.
 */
package com.rennora.rennora.model;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.volley.toolbox.NetworkImageView;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.R;
import com.rennora.rennora.commands.AcceptBuddyCommand;
import com.rennora.rennora.commands.BlockUserCommand;
import com.rennora.rennora.commands.CancelRequestCommand;
import com.rennora.rennora.commands.DisassociateInvitationCommand;
import com.rennora.rennora.commands.FollowCommand;
import com.rennora.rennora.commands.IgnoreBuddyCommand;
import com.rennora.rennora.events.RefreshListEvent;
import com.rennora.rennora.events.RemoveListItemEvent;
import com.rennora.rennora.events.ViewProfileEvent;
import com.rennora.rennora.utils.BusProvider;
import com.rennora.rennora.utils.FontUtil;
import com.rennora.rennora.utils.ImageUtil;
import com.rennora.rennora.views.RennoraAlertDialog;

public abstract class BuddyListRowItem {

    /**
     * Row view used by setEditMode, the follow callbacks and unFriendBuddy; nothing here assigns
     * it, so subclasses set it after inflating.
     */
    protected View mView;
    /**
     * Protected so a subclass header toggle can flip it; setEditMode also writes it.
     */
    protected boolean mIsInEditMode;
    private boolean mIsLastRow;
    private long mHeaderId;
    /**
     * Profile shown in the row, null for footers; it alone decides equals and hashCode.
     */
    protected final Profile mUser;

    protected BuddyListRowItem(long headerId, Profile user, boolean isInEditMode) {
        mHeaderId = headerId;
        mUser = user;
        mIsInEditMode = isInEditMode;
    }

    public long getHeaderId() {
        return mHeaderId;
    }

    public abstract View inflateHeader(LayoutInflater layoutInflater, ViewGroup parent);

    /**
     * Fills the given layout for one profile and returns it without storing it in mView.
     * showResponseButton gates only the follow toggle; the accept and ignore buttons depend only
     * on the profile having an id.
     */
    protected View inflateSharedBuddyRow(LayoutInflater inflater, ViewGroup parent, final Profile buddy, final Profile profileUser, final boolean showResponseButton, final int buddyRowLayout) {

        View view;
        // A null profile yields an empty View, so the caller still gets a non-null row.
        if (buddy == null) {
            // No buddy: an empty placeholder view
            view = new View(parent.getContext());
        } else {
            view = FontUtil.inflate(inflater, buddyRowLayout, parent, false);

            // A profile without an id is still drawn, but gets no profile link, no follow toggle
            // and no accept or ignore buttons.
            final boolean isUser = buddy.getId() != null;
            final TextView buddyName = ((TextView) view.findViewById(R.id.buddy_row_name));
            final SpannableString buddyFullName = new SpannableString(buddy.getFullName());
            // Bolds the first name at the start of the full name; a first name of five characters
            // bolds indexes 0 to 4 of the full name text.
            if (buddy instanceof User && ((User) buddy).getFirstName() != null && ((User) buddy).getFirstName().length() != 0) {
                buddyFullName.setSpan(new StyleSpan(Typeface.BOLD), 0, ((User) buddy).getFirstName().length(), 0);
            }
            // The signed-in user's own row reads "You" instead of the name.
            if (isUser && TextUtils.equals(buddy.getId(), RennoraApplication.getCurrentUser().getId())) {
                buddyName.setText("You");
            } else {
                buddyName.setText(buddyFullName);
            }

            final User meUser = RennoraApplication.getCurrentUser();
            // The follow controls appear only when viewing someone else's list, on a row that is
            // not the signed-in user, for a profile with an id and with showResponseButton true.
            if (isUser && profileUser!=null && !TextUtils.equals(profileUser.getId(), meUser.getId()) && !TextUtils.equals(buddy.getId(), meUser.getId()) && showResponseButton) {

                // Buddies already followed show the marker instead of the toggle.
                if (meUser.getFollowingIds().contains(buddy.getId())) {
                    view.findViewById(R.id.buddy_row_your_buddy).setVisibility(View.VISIBLE);
                } else {
                    final ToggleButton inviteButton = (ToggleButton) view.findViewById(R.id.inviteButton);
                    inviteButton.setVisibility(View.VISIBLE);

                    // The off text reads Follow and the on text reads Follow Requested; setChecked
                    // below puts the matching text in place.
                    inviteButton.setTextOff("Follow");
                    inviteButton.setTextOn("Follow Requested");
                    inviteButton.setText("Follow Requested");

                    // The toggle is checked before the listener is attached, so setting the
                    // initial state sends no request.
                    if (meUser.getRequestedBuddyIds().contains(buddy.getId())) {
                        inviteButton.setChecked(true);
                    } else {
                        inviteButton.setChecked(false);
                    }
                    setupOnCheckedChangeListener(buddy.getId(), inviteButton);
                }
            }

            NetworkImageView image = ((NetworkImageView) view.findViewById(R.id.buddy_row_image));

            // The error image covers a failed thumbnail download; profiles with no image base get
            // the default image directly.
            image.setErrorImageResId(R.drawable.profilephotodefault);
            if (!TextUtils.isEmpty(buddy.getImageBase())) {
                // The thumbnail URL comes from the image base and update time through
                // ImageUtil.smallThumbnail, and is loaded through the app's shared image loader.
                image.setImageUrl(ImageUtil.smallThumbnail(buddy.getImageBase(), buddy.getImageUpdateAt()),
                        RennoraApplication.getImageLoader());
            } else {
                image.setImageResource(R.drawable.profilephotodefault);
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isUser) {
                        BusProvider.post(new ViewProfileEvent(buddy, null));
                    }
                }
            });

            // Accept on the left and ignore on the right are shown for every profile with an id;
            // subclasses hide them where they do not apply.
            if (isUser) {

                final Button approveButton = (Button) view.findViewById(R.id.buddy_row_button_left);
                approveButton.setVisibility(View.VISIBLE);
                approveButton.setText(R.string.accept);
                approveButton.setTextColor(approveButton.getResources().getColorStateList(R.color.blue_white_selector));

                approveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A successful accept posts RefreshListEvent; a failure only runs the
                        // command's own handling.
                        new AcceptBuddyCommand(buddy.getId()) {
                            @Override
                            public void onSuccess() {
                                super.onSuccess();
                                BusProvider.post(new RefreshListEvent());
                            }

                            @Override
                            public void onFailure() {
                                super.onFailure();
                            }
                        }.execute();

                    }
                });

                final ToggleButton ignoreButton = (ToggleButton) view.findViewById(R.id.buddy_row_button_right);
                ignoreButton.setVisibility(View.VISIBLE);
                ignoreButton.setTextOn(view.getContext().getString(R.string.ignore));
                ignoreButton.setTextOff(view.getContext().getString(R.string.ignore));
                ignoreButton.setText(view.getContext().getString(R.string.ignore));


                // A final copy of the row, so the click handler can use its context for the
                // dialog.
                final View rowView = view;
                ignoreButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Built once per tap and run from every dialog path, so the ignore request
                        // is sent whatever the user chooses about blocking.
                        final Runnable sendIgnoreRequest = new Runnable() {
                            @Override
                            public void run() {
                                // Both outcomes post RefreshListEvent, so the list reloads even
                                // when the ignore fails.
                                new IgnoreBuddyCommand(buddy.getId()) {
                                    @Override
                                    public void onSuccess() {
                                        BusProvider.post(new RefreshListEvent());
                                    }

                                    @Override
                                    public void onFailure() {
                                        BusProvider.post(new RefreshListEvent());

                                    }
                                }.execute();
                            }
                        };

                        new RennoraAlertDialog.Builder(rowView.getContext())
                                .setMessage("Do you want to block this User from making future follower requests?")
                                .setPositiveButton("Block", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The ignore runs after BlockUserCommand whether the block
                                        // succeeded or failed.
                                        new BlockUserCommand(buddy.getId()) {

                                            @Override
                                            public void onSuccess() {
                                                sendIgnoreRequest.run();
                                            }

                                            @Override
                                            public void onFailure() {
                                                sendIgnoreRequest.run();
                                            }

                                        }.execute();
                                    }
                                })
                                .setNegativeButton("Don't Block", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        sendIgnoreRequest.run();
                                    }
                                })
                                .create().show();

                    }
                });
            }
        }

        return view;

    }

    /**
     * Sends the follow request after the toggle is checked. On success it re-attaches the listener
     * that the check handler removed and enables the button. On failure it first undoes the
     * optimistic update.
     */
    private void sendBuddyRequest(String buddyId, final ToggleButton inviteButton) {
        final String userId = buddyId;
        new FollowCommand(buddyId) {
            @Override
            public void onSuccess() {
                setupOnCheckedChangeListener(userId, inviteButton);
                inviteButton.setEnabled(true);
            }

            @Override
            public void onFailure(String code) {
                User user = RennoraApplication.getCurrentUser();
                // remove returns true only if the id had been added to following ids, which the
                // check handler does for public buddies; in that case the toggle comes back and
                // the marker hides.
                if (user.getFollowingIds().remove(userId)) {
                    inviteButton.setVisibility(View.VISIBLE);
                    mView.findViewById(R.id.buddy_row_your_buddy).setVisibility(View.GONE);
                }
                user.getRequestedBuddyIds().remove(userId);
                // Unchecking while the listener is detached does not fire a cancel; the listener
                // goes back on only after the state is restored.
                inviteButton.setChecked(false);
                setupOnCheckedChangeListener(userId, inviteButton);
                inviteButton.setEnabled(true);
            }
        }.execute();
    }

    /**
     * Cancels a pending request when the toggle is unchecked, passing false as the command's
     * second argument. On failure the id goes back into requested ids and the toggle is rechecked
     * before the listener returns.
     */
    private void ignoreBuddy(String buddyId, final ToggleButton inviteButton) {
        final String userId = buddyId;
        new CancelRequestCommand(buddyId, false) {
            @Override
            public void onSuccess() {
                setupOnCheckedChangeListener(userId, inviteButton);
                inviteButton.setEnabled(true);
            }

            @Override
            public void onFailure() {
                User user = RennoraApplication.getCurrentUser();
                // Checking first means the id is never added twice.
                if (!user.getRequestedBuddyIds().contains(userId)) {
                    user.getRequestedBuddyIds().add(userId);
                }
                inviteButton.setChecked(true);
                setupOnCheckedChangeListener(userId, inviteButton);
                inviteButton.setEnabled(true);
            }
        }.execute();
    }

    /**
     * Attaches the handler that turns a toggle change into a follow or a cancel. Each change
     * disables the button and detaches this listener until the command answers, so further taps
     * and the rollback's setChecked cannot start a second request. Trace: checking for a private
     * buddy X sends FollowCommand, adds X to requested ids and leaves the toggle on Follow
     * Requested; if the follow fails, X is removed and the toggle unchecks.
     */
    final void setupOnCheckedChangeListener(String userId, final ToggleButton inviteButton) {
        final String buddyId = userId;
        inviteButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                User user = RennoraApplication.getCurrentUser();
                if (isChecked) {
                    inviteButton.setEnabled(false);
                    inviteButton.setOnCheckedChangeListener(null);
                    sendBuddyRequest(buddyId, inviteButton);

                    // A buddy that User.getUser returns as public is added to the following ids,
                    // any other to the requested ids, before the server answers.
                    User userImFollowing = User.getUser(buddyId);

                    if (userImFollowing != null && userImFollowing.isPublic()) {
                        if (!user.getFollowingIds().contains(buddyId)) {
                            // The public case also swaps the toggle for the marker at once; this
                            // uses mView, so the row's view must already be in mView.
                            user.getFollowingIds().add(buddyId);
                            inviteButton.setVisibility(View.GONE);
                            mView.findViewById(R.id.buddy_row_your_buddy).setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (!user.getRequestedBuddyIds().contains(buddyId)) {
                            user.getRequestedBuddyIds().add(buddyId);
                        }
                    }
                } else {
                    // Unchecking removes the id from both lists right away; ignoreBuddy restores
                    // only the requested id if the cancel fails.
                    inviteButton.setEnabled(false);
                    inviteButton.setOnCheckedChangeListener(null);
                    ignoreBuddy(buddyId, inviteButton);
                    user.getRequestedBuddyIds().remove(buddyId);
                    user.getFollowingIds().remove(buddyId);
                }
            }
        });
    }

    public void setLastRow(boolean lastRow) {
        // Stored only; in these classes it is read back solely through isLastRow.
        mIsLastRow = lastRow;
    }

    public boolean isLastRow() {
        return mIsLastRow;
    }

    public abstract View inflateView(LayoutInflater inflater, View convertView, ViewGroup parent);

    /**
     * Stores the flag and, once mView exists, relabels the right button with removeString for both
     * toggle states. In edit mode the button is shown with the delete handler. Otherwise it is
     * hidden and its click handler cleared, which also drops the ignore handler the shared row set
     * on that button.
     */
    public void setEditMode(boolean isInEditMode, int removeString) {
        mIsInEditMode = isInEditMode;

        if (mView != null) {
            ToggleButton deleteButton = (ToggleButton) mView.findViewById(R.id.buddy_row_button_right);
            if (deleteButton != null) {

                deleteButton.setText(removeString);
                deleteButton.setTextOn(mView.getContext().getString(removeString));
                deleteButton.setTextOff(mView.getContext().getString(removeString));

                if (mIsInEditMode) {
                    deleteButton.setVisibility(View.VISIBLE);
                    deleteButton.setOnClickListener(getDeleteButtonClickListener());
                } else {
                    deleteButton.setVisibility(View.GONE);
                    deleteButton.setOnClickListener(null);
                }
            }
        }
    }

    /**
     * Default handler for removing buddies while in edit mode. Subclasses can decide to override the handler
     * if they do not wish to use this.
     */
    protected View.OnClickListener getDeleteButtonClickListener() {
        // Asks for confirmation with the text from getRemoveBuddyText; only yes removes, passing
        // shouldUnFollow to unFriendBuddy, while no does nothing further.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Context context = v.getContext();

                String message = context.getString(getRemoveBuddyText());

                new RennoraAlertDialog.Builder(context).setMessage(message)
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        }).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                unFriendBuddy(shouldUnFollow());
                            }
                        }).create().show();
            }
        };
    }

    private void unFriendBuddy(boolean shouldUnFollow) {

        // Invited buddies are removed by cancelling their invitation, which takes its context from
        // mView. Other profiles go through CancelRequestCommand with the unfollow flag.
        if (mUser instanceof InvitedBuddy) {
            cancelInvitation(mView.getContext(), ((InvitedBuddy) mUser).getInviteCode());
        } else {
            new CancelRequestCommand(mUser.getId(), shouldUnFollow) {

                // Only a successful cancel posts RemoveListItemEvent with this row; a failure
                // leaves the row in place.
                public void onSuccess() {
                    super.onSuccess();
                    BusProvider.post(new RemoveListItemEvent(BuddyListRowItem.this));
                }

                public void onFailure() {
                    super.onFailure();
                }
            }.execute();
        }

    }

    /**
     * Hook for the remove dialog text; subclasses override it.
     */
    protected int getRemoveBuddyText() {
        return R.string.remove_buddy;
    }

    /**
     * Hook passed to CancelRequestCommand on removal; it is true unless a subclass overrides it.
     */
    protected boolean shouldUnFollow() {
        return true;
    }

    /**
     * On success the row is removed; on failure an alert asks the user to try again and the row
     * stays.
     */
    private void cancelInvitation(final Context context, String inviteCode) {
        new DisassociateInvitationCommand(context, inviteCode) {
            @Override
            public void onSuccess() {
                BusProvider.post(new RemoveListItemEvent(BuddyListRowItem.this));
            }

            @Override
            public void onFailure() {
                new RennoraAlertDialog.Builder(context)
                        .setMessage("There was a problem cancelling the invitation. Please try again.")
                        .setPositiveButton("OK", null)
                        .create().show();

            }
        }.execute();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Items are equal only when they are of the same concrete class and hold equal profiles;
        // header id, edit mode and the last-row flag are ignored. Two footers, whose profile is
        // null, are therefore equal whatever their parent rows.
        if (o == null || getClass() != o.getClass()) return false;

        BuddyListRowItem that = (BuddyListRowItem) o;

        if (mUser != null ? !mUser.equals(that.mUser) : that.mUser != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing only the profile, with 0 for a null profile.
        return mUser != null ? mUser.hashCode() : 0;
    }
}

/*
 * Backs a list of user rows, each showing a name with the first-name part in bold, a thumbnail,
 * and, depending on mode, either an invite toggle or an "is down" label for accepted buddies. The
 * constructor copies the ids into mOriginalValues and, in toggle mode, seeds mShouldInvite with
 * who is already invited. Toggles then write into that map, and getInvitedIds, getInviteCount and
 * inviteAll read or rewrite it. The filter narrows mUserIds by a case-insensitive full-name match
 * but always searches mOriginalValues, so toggle state survives filtering and each query starts
 * from the full list.
 */
package com.rennora.rennora.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.R;
import com.rennora.rennora.events.NextButtonStateUpdateEvent;
import com.rennora.rennora.model.User;
import com.rennora.rennora.utils.BusProvider;
import com.rennora.rennora.utils.FontUtil;
import com.rennora.rennora.utils.ImageUtil;
import com.rennora.rennora.views.RoundImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UserAdapter extends BaseAdapter implements Filterable {
    private List<String> mUserIds;
    /**
     * Keyed by user id; only created when the invite toggle is shown, and null otherwise.
     */
    private HashMap<String, Boolean> mShouldInvite;
    /**
     * Copy of the ids taken at construction; the filter searches this list and the invite helpers
     * iterate it, so they also see rows that are currently filtered out.
     */
    private List<String> mOriginalValues;
    private List<String> mAcceptedBuddies;
    /**
     * Size of the id list at construction; unlike getCount, it does not shrink when a filter is
     * applied.
     */
    private int mUnfilteredCount;
    private boolean mShowInviteToggle = false;
    private View.OnClickListener mRowChangedListener;
    private final boolean mUseSharePageStrings;

    public UserAdapter(List<String> userIdList, List<String> invitedUsers, List<String> acceptedBuddies, boolean showInviteToggle, boolean showSharePageStrings, View.OnClickListener rowChangedListener) {
        this.mUserIds = userIdList;
        this.mAcceptedBuddies = acceptedBuddies == null ? new ArrayList<String>() : acceptedBuddies;
        mUnfilteredCount = userIdList.size();
        this.mOriginalValues = new ArrayList<>(mUserIds);
        this.mShowInviteToggle = showInviteToggle;
        mRowChangedListener = rowChangedListener;
        mUseSharePageStrings = showSharePageStrings;

        if (showInviteToggle) {
            mShouldInvite = new HashMap<>(mUserIds.size());
            for (int i = 0; i < mUserIds.size(); i++) {
                // The key is the id the user object reports, while the invited check uses the id
                // from the list. An id present in invitedUsers starts as true and the others start
                // as false; a null invitedUsers leaves everyone false.
                User user = User.getUser(mUserIds.get(i));
                // Should invite if they are already invited
                mShouldInvite.put(user.getId(), invitedUsers != null && invitedUsers.contains(mUserIds.get(i)));
            }
        }

    }


    @Override
    public int getCount() {
        return mUserIds.size();
    }

    /**
     * Compare with getCount to tell whether a filter is hiding rows.
     */
    public int getUnfilteredCount() {
        return mUnfilteredCount;
    }

    @Override
    public Object getItem(int i) {
        // Rows are identified by position only; this adapter hands out no item object.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int i, View convertView, ViewGroup viewGroup) {
        final User user = User.getUser(mUserIds.get(i));
        Context context = viewGroup.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // A new row is inflated on every call and convertView is not reused, so each row starts
        // with no listener attached and with the layout's default visibility.
        View rowView = FontUtil.inflate(inflater, R.layout.buddy_row_user, viewGroup, false);
        TextView buddyName = (TextView) rowView.findViewById(R.id.buddy_row_name);
        // When no user object comes back for this id, the bare inflated row is returned.
        if (user == null) {
            return rowView;
        }
        SpannableString ss2;
        ss2 = new SpannableString(user.getFullName());
        // The bold span covers as many leading characters of the full name as the first name has,
        // so a 3-letter first name bolds characters 0 to 2. A null or empty first name leaves the
        // name unstyled.
        if (user.getFirstName() != null && user.getFirstName().length() != 0) {
            ss2.setSpan(new StyleSpan(Typeface.BOLD), 0, user.getFirstName().length(), 0);
        }
        buddyName.setText(ss2);
        RoundImageView buddyImage = (RoundImageView) rowView.findViewById(R.id.buddy_row_image);
        // The thumbnail is only requested when there is an image base; otherwise the view keeps
        // its layout default.
        if (!TextUtils.isEmpty(user.getImageBase())) {
            buddyImage.setProfileImageUrl(user.getId(), ImageUtil.smallThumbnail(user.getImageBase(), user.getImageUpdateAt()), RennoraApplication.getImageLoader());
        }
        boolean isAcceptedBuddy = mAcceptedBuddies.contains(user.getId());

        // Toggle mode shows either the accepted label or the invite toggle; the other mode only
        // rewrites the name line for accepted buddies.
        if (mShowInviteToggle) {
            if (mAcceptedBuddies != null && isAcceptedBuddy) {
                // Already a friend
                TextView inviteButtonAccepted = (TextView) rowView.findViewById(R.id.inviteButtonAccepted);
                inviteButtonAccepted.setVisibility(View.VISIBLE);
            } else {
                // Either not a buddy or the buddy hasn't accepted
                ToggleButton toggleButton = (ToggleButton) rowView.findViewById(R.id.inviteButton);
                toggleButton.setVisibility(View.VISIBLE);
                // The checked state is set before the listener is attached, so restoring it from
                // mShouldInvite does not fire the callback or post an event.
                toggleButton.setChecked(mShouldInvite.get(user.getId()));
                toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                        // Records the new choice, lets the owner react through the row listener,
                        // then posts an event so a next button can refresh its state.
                        mShouldInvite.put(user.getId(), checked);
                        if (mRowChangedListener != null) {
                            mRowChangedListener.onClick(compoundButton);
                        }
                        BusProvider.post(new NextButtonStateUpdateEvent());
                    }
                });
                // All three texts are set so the label reads the same whether the toggle is on or
                // off.
                if (mUseSharePageStrings) {
                    toggleButton.setText(R.string.action_share);
                    toggleButton.setTextOn(context.getString(R.string.action_share));
                    toggleButton.setTextOff(context.getString(R.string.action_share));
                }
            }
        } else {
            if (isAcceptedBuddy) {
                TextView alreadyBuddy = (TextView) rowView.findViewById(R.id.buddy_row_first_name);
                alreadyBuddy.setText(user.getFullName() + " is down");
            }
        }

        return rowView;
    }

    /**
     * Walks the unfiltered copy, so marked users hidden by the current filter are still returned;
     * the order follows the original list.
     */
    public ArrayList<String> getInvitedIds() {
        ArrayList<String> inviteeList = new ArrayList<>();
        for (int i = 0; i < mOriginalValues.size(); i++) {
            User user = User.getUser(mOriginalValues.get(i));
            if (mShouldInvite.get(user.getId())) {
                inviteeList.add(mOriginalValues.get(i));
            }
        }
        return inviteeList;
    }

    public void inviteAll(boolean invite) {
        // Does nothing outside toggle mode. Otherwise it marks every original user, filtered or
        // not, and redraws so the visible toggles pick up the change.
        if (mShowInviteToggle) {
            for (int i = 0; i < mOriginalValues.size(); i++) {
                User user = User.getUser(mOriginalValues.get(i));
                mShouldInvite.put(user.getId(), invite);
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) { // Now we have to inform the adapter about the new list filtered
                // An empty query hands back mOriginalValues itself, so mUserIds then shares that
                // list object.
                mUserIds = (List<String>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) { // Perform filtering operation
                FilterResults results = new FilterResults();

                List<String> FilteredArrList = new ArrayList<>();

                if (mOriginalValues == null) {
                    mOriginalValues = new ArrayList<>(mUserIds); // saves the original data in mOriginalValues
                }
                /***
                 * Captures the constraint and fill the FilteredArrList by checking match of the string.
                 */
                if (constraint == null || constraint.length() == 0) {
                    // set the Original result to return
                    results.count = mOriginalValues.size();
                    results.values = mOriginalValues;
                } else {
                    // Both the query and each full name are lowercased before a substring test:
                    // the query "An" matches a full name like "Dana Lee" because "dana lee"
                    // contains "an".
                    constraint = constraint.toString().toLowerCase();
                    for (int i = 0; i < mOriginalValues.size(); i++) {
                        String userId = mOriginalValues.get(i);
                        User user = User.getUser(userId);
                        String data = user.getFullName().toLowerCase();
                        if (data.contains(constraint.toString())) {
                            FilteredArrList.add(userId);
                        }
                    }
                    // set the Filtered result to return
                    results.count = FilteredArrList.size();
                    results.values = FilteredArrList;
                }
                return results;
            }
        };
    }


    /**
     * Counts the true values over the whole map, which holds every user from construction, so rows
     * hidden by a filter are counted too.
     */
    public int getInviteCount() {
        int count = 0;
        for (Boolean shouldInvite : mShouldInvite.values()) {
            if (shouldInvite) {
                count++;
            }
        }
        return count;
    }

}

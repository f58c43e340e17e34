/*
 * Builds the row list behind a sticky-header buddy list: an optional pending section, then current
 * buddies sorted by full name, with a placeholder row whenever the list would be empty. The
 * constructor and later addBuddiesToList calls append rows into mBackingList, each tagged with the
 * header id taken from mCurrentHeaderPosition. The edit-mode methods flip flags on rows of one
 * class only, and removeRow tidies orphaned pending footers before refreshing the list. Header and
 * row views are inflated by the row items themselves through the activity's layout inflater.
 */
package com.rennora.rennora.adapters;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import com.rennora.rennora.R;
import com.rennora.rennora.model.BuddyListCurrentBuddyRowItem;
import com.rennora.rennora.model.BuddyListPendingBuddyRowItem;
import com.rennora.rennora.model.BuddyListRowItem;
import com.rennora.rennora.model.BuddyListSectionFooter;
import com.rennora.rennora.model.BuddyListUserRequestedBuddyRowItem;
import com.rennora.rennora.model.EditableBuddyAdapter;
import com.rennora.rennora.model.Profile;
import com.rennora.rennora.model.User;
import com.rennora.rennora.views.sticklistview.StickyListHeadersAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class SubscriberAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer, EditableBuddyAdapter {

    /**
     * Every row, header and footer in display order; getCount, getItem and getView all index
     * straight into it.
     */
    private ArrayList<BuddyListRowItem> mBackingList = new ArrayList<BuddyListRowItem>(10);
    /**
     * Next header id to hand out; a section's rows all share one id, so the sticky header stays
     * the same across them.
     */
    private int mCurrentHeaderPosition = 0;
    private int mRemoveString = R.string.drop_subscriber;
    private final WeakReference<FragmentActivity> mActivity;
    private final boolean mShowPendingUsers;
    private final Profile mProfileUser;
    /**
     * Nothing in this class reads or writes this map beyond creating it.
     */
    private final HashMap<Integer, HeaderInflator> mHeaderMap;
    /**
     * Only this flag is passed to rows created later by addBuddiesToList, so newly appended
     * buddies open in the current edit state.
     */
    private boolean mIsInEditMode;
    private boolean mIsInEditInvitesMode;
    private boolean mIsInEditPendingMode;

    private interface HeaderInflator {
        public View inflate(ViewGroup parent);
    }

    /**
     * Order matters: pending rows take header id 0 and advance the counter only if any exist, so
     * with 2 pending users the pending rows and footer use 0 and buddies use 1, leaving the
     * counter at 2.
     */
    public SubscriberAdapter(FragmentActivity activity, List<User> mPendingBuddies, List<User> buddies, Profile profileUser, int userBuddyCount, boolean showPendingUsers) {
        mActivity = new WeakReference<FragmentActivity>(activity);
        mProfileUser = profileUser;
        mShowPendingUsers = showPendingUsers;
        mHeaderMap = new HashMap<Integer, HeaderInflator>();
        if (mShowPendingUsers) {
            addPendingBuddiesToList(mPendingBuddies);
        }
        addBuddiesToList(buddies, profileUser, userBuddyCount, true);
        addBlankUserRow();
    }

    /**
     * Only current-buddy rows change; pending and invite rows keep their own mode, toggled by the
     * sibling methods below.
     */
    public void putBuddyListInEditMode(boolean putIntoEditMode) {
        mIsInEditMode = putIntoEditMode;
        for (BuddyListRowItem buddyListRowItem : mBackingList) {
            if (buddyListRowItem instanceof BuddyListCurrentBuddyRowItem) {
                buddyListRowItem.setEditMode(mIsInEditMode, mRemoveString);
            }
        }
    }

    public void putInviteBuddyListInEditMode(boolean putIntoEditMode) {
        mIsInEditInvitesMode = putIntoEditMode;
        for (BuddyListRowItem buddyListRowItem : mBackingList) {
            if (buddyListRowItem instanceof BuddyListUserRequestedBuddyRowItem) {
                buddyListRowItem.setEditMode(mIsInEditInvitesMode, mRemoveString);
            }
        }
    }

    public void putPendingBuddyListInEditMode(boolean putIntoEditMode) {
        mIsInEditPendingMode = putIntoEditMode;
        for (BuddyListRowItem buddyListRowItem : mBackingList) {
            if (buddyListRowItem instanceof BuddyListPendingBuddyRowItem) {
                buddyListRowItem.setEditMode(mIsInEditPendingMode, mRemoveString);
            }
        }
    }

    /**
     * When the last pending row goes, the pending section's footer is removed too. For example,
     * with one pending row plus its footer, the scan finds no other pending row, so the footer is
     * dropped, the list empties and addBlankUserRow puts in the placeholder.
     */
    public void removeRow(BuddyListRowItem row) {
        mBackingList.remove(row);
        if (row instanceof BuddyListPendingBuddyRowItem) {
            boolean foundAnotherPendingRowItem = false;
            List<BuddyListRowItem> footersToRemove = new ArrayList<BuddyListRowItem>(1);

            // The scan stops at the first pending row it finds; the collected footers are then
            // unused because the section still has members.
            for (BuddyListRowItem buddyListRowItem : mBackingList) {
                if (buddyListRowItem instanceof BuddyListPendingBuddyRowItem) {
                    foundAnotherPendingRowItem = true;
                    break;
                } else if (buddyListRowItem instanceof BuddyListSectionFooter) {
                    if (((BuddyListSectionFooter)buddyListRowItem).getParentRow() instanceof BuddyListPendingBuddyRowItem) {
                        footersToRemove.add(buddyListRowItem);
                    }
                }
            }

            if (!foundAnotherPendingRowItem) {
                for (BuddyListRowItem footerToRemove : footersToRemove) {
                    mBackingList.remove(footerToRemove);
                }
            }
        }

        // Runs before notifyDataSetChanged so the list never shows an empty adapter.
        addBlankUserRow();
        notifyDataSetChanged();
    }

    /**
     * Adds a single footer under header 0 that wraps a current-buddy row with a null buddy,
     * standing in for an empty list.
     */
    private void addBlankUserRow() {
        if (mBackingList.size() == 0) {
            mBackingList.add(new BuddyListSectionFooter(0, new BuddyListCurrentBuddyRowItem(mProfileUser, null, 0, 0, false, true, false, false)));
        }
    }

    private void addPendingBuddiesToList(List<User> pendingBuddies) {

        List<Profile> buddies = new ArrayList<Profile>(pendingBuddies.size());
        for (User pendingBuddy : pendingBuddies) {
            buddies.add(pendingBuddy);
        }

        // String.compareTo is case-sensitive, so "Zoe" sorts before "adam".
        Collections.sort(buddies, new Comparator<Profile>() {

            @Override
            public int compare(Profile lhs, Profile rhs) {
                return compareBuddyRows(lhs, rhs);
            }
        });

        for (Profile user : buddies) {
            addItemToList(new BuddyListPendingBuddyRowItem(user, mCurrentHeaderPosition));
        }
        // The last pending row is flagged so getView hides its divider, and a footer tied to it
        // closes the section.
        if (pendingBuddies != null && pendingBuddies.size() > 0) {
            BuddyListRowItem lastRow = mBackingList.get(mBackingList.size() - 1);
            lastRow.setLastRow(true);
            addItemToList(new BuddyListSectionFooter(mCurrentHeaderPosition, lastRow));
            mCurrentHeaderPosition++;
        }
    }

    /**
     * Called by the constructor with increaseHeader true and by the endless wrapper with false, so
     * every later page shares one header id instead of opening a new section.
     */
    public void addBuddiesToList(List<User> buddyIds, Profile profileUser, int userBuddyCount, boolean increaseHeader) {

        List<Profile> buddies = new ArrayList<Profile>(buddyIds.size());
        for (User buddy : buddyIds) {
            buddies.add(buddy);
        }

        Collections.sort(buddies, new Comparator<Profile>() {

            @Override
            public int compare(Profile lhs, Profile rhs) {
                return compareBuddyRows(lhs, rhs);
            }
        });

        for (Profile user: buddies) {
            // userBuddyCount is passed to every row unchanged; it is not the size of this batch.
            addItemToList(new BuddyListCurrentBuddyRowItem(profileUser, user, mCurrentHeaderPosition, userBuddyCount, mIsInEditMode, true, false, false));
        }
        if (increaseHeader) {
            mCurrentHeaderPosition++;
        }
    }

    /**
     * Needs a non-null full name on lhs, since compareTo is called on it.
     */
    private int compareBuddyRows(Profile lhs, Profile rhs) {
        String lhsUserFullName = lhs.getFullName();
        String rhsUserFullname = rhs.getFullName();

        return lhsUserFullName.compareTo(rhsUserFullname);
    }

    private void addItemToList(BuddyListRowItem buddyListRowItem) {
        mBackingList.add(buddyListRowItem);
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        return mBackingList.get(position).inflateHeader(mActivity.get().getLayoutInflater(), parent);
    }

    @Override
    public long getHeaderId(int position) {
        // A position at or past the end falls back to the last row's header id, so a trailing
        // extra row joins the last section instead of going out of bounds.
        return mBackingList.size() > position ? mBackingList.get(position).getHeaderId() : mBackingList.get(mBackingList.size() - 1).getHeaderId();
    }

    @Override
    public boolean skipStickyHeaders() {
        return false;
    }

    @Override
    public int getCount() {
        return mBackingList.size();
    }

    @Override
    public Object getItem(int position) {
        return mBackingList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BuddyListRowItem buddyListRowItem = mBackingList.get(position);
        // mActivity.get() must still return the activity here; the weak reference is not checked.
        View view = buddyListRowItem.inflateView(mActivity.get().getLayoutInflater(), convertView, parent);

        if (view != null) {
            // Hides the divider under the final row of a section so it does not draw a line above
            // the footer.
            if (buddyListRowItem.isLastRow()) {
                View divider = view.findViewById(R.id.buddy_row_divider);
                if (divider != null) {
                    divider.setVisibility(View.INVISIBLE);
                }
            }
        }

        return view;
    }

    @Override
    public Object[] getSections() {
        // No fast-scroll sections: an empty array and zero positions.
        return new Object[0];
    }

    @Override
    public int getPositionForSection(int section) {
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    /**
     * The value set here is applied to rows the next time one of the edit-mode methods runs.
     */
    @Override
    public void setRemoveString(int removeString) {
        mRemoveString = removeString;
    }

    @Override
    public int getRemoveString() {
        return mRemoveString;
    }
}

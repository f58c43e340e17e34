/*
 * Abstract list adapter that flattens a user's buddy data into one list of BuddyListRowItem
 * objects, each carrying a header id for sticky section headers. The constructor builds sections
 * in a fixed order: pending and requested buddies (only for the signed-in user's own editable
 * list), then the address-book hook, then followers. Each section is sorted by full name, and
 * mCurrentHeaderPosition is bumped once per non-empty section so rows in one section share a
 * header id. Edit-mode toggles and removeRow change that same backing list, and a placeholder row
 * is added whenever the list would otherwise be empty.
 */
package com.rennora.rennora.adapters;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.RennoraBaseActivity;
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

public abstract class BaseBuddyAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer, EditableBuddyAdapter {

    /**
     * Held weakly so the adapter does not keep a finished activity alive; getView and
     * getHeaderView call get() on it while the list is shown.
     */
    protected WeakReference<RennoraBaseActivity> mActivity = new WeakReference<RennoraBaseActivity>(null);
	private ArrayList<BuddyListRowItem> mBackingList = new ArrayList<BuddyListRowItem>(10);
	/**
	 * Header id given to each new row; a subclass that adds rows should increment it after a
	 * non-empty section, as the add methods here do.
	 */
	protected int mCurrentHeaderPosition = 0;
	private final boolean mIsReadOnly;
	protected boolean mIsInEditMode;
	private boolean mIsInEditInvitesMode;
	private boolean mIsInEditPendingMode;
	/**
	 * String resource id handed to rows when edit mode changes; it stays 0 until setRemoveString
	 * is called.
	 */
	private int mRemoveString;
	private final HashMap<Integer, HeaderInflator> mHeaderMap;
	private final boolean mSkipStickHeaders;
    protected final List<Profile> subscriptions;
	private Profile mCurrentUser;

	public BaseBuddyAdapter(RennoraBaseActivity activity, User user, List<Profile> subscriptions, boolean isReadOnly, boolean showPendingBuddies) {
		mActivity = new WeakReference<RennoraBaseActivity>(activity);
		mIsReadOnly = isReadOnly;

		mHeaderMap = new HashMap<Integer, HeaderInflator>();

		// Sticky headers are skipped whenever the shown user is not the signed-in user.
		mSkipStickHeaders = !TextUtils.equals(user.getId(), RennoraApplication.getCurrentUser().getId());
        this.subscriptions = subscriptions;


		// Pending and requested sections appear only for the signed-in user's own list, when it is
		// editable and the caller asked for them.
		if(TextUtils.equals(RennoraApplication.getCurrentUser().getId(), user.getId()) && !mIsReadOnly && showPendingBuddies) {
			addPendingBuddiesToList(user);
			addUserRequestedBuddiesToList(user);
		}
        // The order of these calls fixes section order and header ids. For example, two pending
        // rows get header 0, requested rows get 1, and the next section's rows get 2.
        addAddressBookToList(user);
		addBuddiesToList(user);

		// Must be set before addBlankUserRow, which builds its placeholder from mCurrentUser.
		mCurrentUser = user;
		addBlankUserRow();
	}

    protected void addAddressBookToList(User user) {
    }

	@Override
	public void putBuddyListInEditMode(boolean isInEditMode) {
		// Only existing current-buddy rows are switched; the stored flag is also read when
		// follower rows are built.
		mIsInEditMode = isInEditMode;
		for(BuddyListRowItem item : mBackingList) {
			if(item instanceof BuddyListCurrentBuddyRowItem) {
				item.setEditMode(mIsInEditMode, mRemoveString);
			}
		}
	}
	
	@Override
	public void putInviteBuddyListInEditMode(boolean isInEditInviteMode) {
		// Affects requested and invited rows only; the flag is also passed to those rows when they
		// are built.
		mIsInEditInvitesMode = isInEditInviteMode;
		for(BuddyListRowItem item : mBackingList) {
			if(item instanceof BuddyListUserRequestedBuddyRowItem) {
				item.setEditMode(mIsInEditInvitesMode, mRemoveString);
			}
		}
	}
	
	@Override
	public void putPendingBuddyListInEditMode(boolean isInEditPendingMode) {
		mIsInEditPendingMode = isInEditPendingMode;
		for(BuddyListRowItem item : mBackingList) {
			if(item instanceof BuddyListPendingBuddyRowItem) {
				item.setEditMode(mIsInEditPendingMode, mRemoveString);
			}
		}
	}
	
	@Override
	public void removeRow(BuddyListRowItem row) {
		mBackingList.remove(row);
		
		// The scan stops at the first remaining requested-buddy row, and collected footers are
		// dropped only when none remains. Example: removing A from [requested A, footer of A]
		// leaves [footer of A]; the scan finds no requested row, so the footer is removed and the
		// placeholder row is added.
		if(row instanceof BuddyListUserRequestedBuddyRowItem) {
			// Determine if there are other rows of the same type
			boolean foundAnotherBuddyListUserRequestRowItem = false;
			List<BuddyListRowItem> footersToRemove = new ArrayList<BuddyListRowItem>(1);
			for(BuddyListRowItem innerRow : mBackingList) {
				if(innerRow instanceof BuddyListUserRequestedBuddyRowItem) {
					foundAnotherBuddyListUserRequestRowItem = true;
					break;
				} else if (innerRow instanceof BuddyListSectionFooter && 
						((BuddyListSectionFooter)innerRow).getParentRow() instanceof BuddyListUserRequestedBuddyRowItem) {
					// remove the footer for this row type too
					footersToRemove.add(innerRow);
				}
			}
			
			if(!foundAnotherBuddyListUserRequestRowItem) {
				for(BuddyListRowItem innerRow : footersToRemove)
					mBackingList.remove(innerRow);
			}
		} else if(row instanceof BuddyListPendingBuddyRowItem) {
			// Same footer clean-up as above, applied to pending-buddy rows.
			boolean foundAnotherPendingRowItem = false;
			List<BuddyListRowItem> footersToRemove = new ArrayList<BuddyListRowItem>(1);
			for(BuddyListRowItem innerRow : mBackingList) {
				if(innerRow instanceof BuddyListPendingBuddyRowItem) {
					foundAnotherPendingRowItem = true;
					break;
				} else if(innerRow instanceof BuddyListSectionFooter &&
						((BuddyListSectionFooter)innerRow).getParentRow() instanceof BuddyListPendingBuddyRowItem) {
					footersToRemove.add(innerRow);
				}
			}
			
			if(!foundAnotherPendingRowItem) {
				for(BuddyListRowItem innerRow : footersToRemove) {
					mBackingList.remove(innerRow);
				}
			}
		}
		addBlankUserRow();	// Just in case the list is empty after this deletion
		// Tells the list view to re-read getCount and rebuild rows after the backing list changed.
		notifyDataSetChanged();
	}

	/**
	 * The placeholder is a footer wrapping a current-buddy row for mCurrentUser with header id 0;
	 * it is added only when the backing list is empty.
	 */
	private void addBlankUserRow() {
		if(mBackingList.size() == 0) {
			mBackingList.add(new BuddyListSectionFooter(0L, new BuddyListCurrentBuddyRowItem(mCurrentUser, null, 0, 0, false, true, mIsReadOnly, false)));
		}
	}

	protected void addPendingBuddiesToList(User user) {
		List<String> buddyIds = user.getPendingBuddyIds();

		List<Profile> buddies = new ArrayList<Profile>(buddyIds.size());
        for(String buddyId : buddyIds) {
			// Each id is resolved through User.getUser, and the result goes straight into the
			// sort, whose comparator calls getFullName on it.
			Profile buddy = User.getUser(buddyId);
			buddies.add(buddy);
		}
		
		// Sort by full name, ignoring case
		Collections.sort(buddies, new Comparator<Profile>() {
			@Override
			public int compare(Profile lhs, Profile rhs) {
				return compareBuddyRows(lhs, rhs);
			}
		});

		for(Profile buddy : buddies) {
			addItemToList(new BuddyListPendingBuddyRowItem(buddy, mCurrentHeaderPosition));
		}
		
		// Marks the section's last row so getView hides its divider, then advances the header id
		// for the next section.
		if(buddyIds != null && buddyIds.size() > 0) {
			BuddyListRowItem lastRow = mBackingList.get(mBackingList.size() - 1);
			lastRow.setLastRow(true);
			mCurrentHeaderPosition++;
		}
	}

	protected void addUserRequestedBuddiesToList(User user) {
		List<String> buddyIds = user.getRequestedBuddyIds();

		List<Profile> buddies = new ArrayList<Profile>(buddyIds.size());
		for(String buddyId : buddyIds) {
			User buddy = User.getUser(buddyId);
			buddies.add(buddy);
		}
		
		// Also include invited buddies
		buddies.addAll(user.getInvitedBuddies());
		
		// Sort by full name, ignoring case
		Collections.sort(buddies, new Comparator<Profile>() {
			@Override
			public int compare(Profile lhs, Profile rhs) {
				return compareBuddyRows(lhs, rhs);
			}
		});

		for(Profile buddy : buddies) {
			addItemToList(new BuddyListUserRequestedBuddyRowItem(buddy, mCurrentHeaderPosition, mIsInEditInvitesMode, !mIsReadOnly));
		}
		
		// Uses the combined count, so a section holding only invited buddies still gets its
		// last-row flag and header bump.
		if(buddies.size() > 0) {
			BuddyListRowItem lastRow = mBackingList.get(mBackingList.size() - 1);
			lastRow.setLastRow(true);
			mCurrentHeaderPosition++;
		}
	}

	protected void addBuddiesToList(User user) {
		List<String> buddyIds = user.getFollowerIds();

		List<User> buddies = new ArrayList<User>(buddyIds.size());
		for(String buddyId : buddyIds) {
			User buddy = User.getUser(buddyId);
			buddies.add(buddy);
		}
		
		// Sort by full name, ignoring case
		Collections.sort(buddies, new Comparator<User>() {
			@Override
			public int compare(User lhs, User rhs) {
				return compareBuddyRows(lhs, rhs);
			}
		});
		
		for(User buddy : buddies) {
			// Each row gets the follower count and the current edit mode as they stand at build
			// time.
			addItemToList(new BuddyListCurrentBuddyRowItem(user, buddy, mCurrentHeaderPosition, user.getFollowerIds().size(), mIsInEditMode, true, mIsReadOnly, false));
		}
		
		if(buddyIds != null && buddyIds.size() > 0) {
			BuddyListRowItem lastRow = mBackingList.get(mBackingList.size() - 1);
			lastRow.setLastRow(true);
			mCurrentHeaderPosition++;
		}
	}

	/**
	 * Case-insensitive compare, so "alice" sorts before "Bob".
	 */
	private int compareBuddyRows(Profile lhs, Profile rhs) {
		String lhsUserFullName = lhs.getFullName();
		String rhsUserFullname = rhs.getFullName();
		return lhsUserFullName.compareToIgnoreCase(rhsUserFullname);
	}

	protected void addItemToList(BuddyListRowItem item) {
		mBackingList.add(item);
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		BuddyListRowItem item = mBackingList.get(position);
		// Each row inflates its own header, so the header shown depends on the row at that
		// position.
		return item.inflateHeader(mActivity.get().getLayoutInflater(), parent);
	}

	@Override
	public long getHeaderId(int position) {
		BuddyListRowItem item = mBackingList.get(position);
		return item.getHeaderId();
	}

	@Override
    public boolean skipStickyHeaders() {
        return mSkipStickHeaders;
    }

	private interface HeaderInflator {
		View inflate(ViewGroup parent);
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
		// Position doubles as the id, so ids of later rows shift after removeRow.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BuddyListRowItem item = mBackingList.get(position);
		View returnView = item.inflateView(mActivity.get().getLayoutInflater(), convertView, parent);
		// Hiding the divider on a section's last row visually separates it from the next section.
		if(item.isLastRow()) {
			View divider = returnView.findViewById(R.id.buddy_row_divider);
			if(divider != null) {
				divider.setVisibility(View.INVISIBLE);
			}
		}
		return returnView;
	}

	@Override
	public Object[] getSections() {
		// No sections are reported, and both lookups below answer 0 for every input.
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

	@Override
	public void setRemoveString(int removeString) {
		// Existing rows are not updated here; the new value reaches rows only at the next
		// edit-mode toggle.
		mRemoveString = removeString;
	}
	
	@Override
	public int getRemoveString() {
		return mRemoveString;
	}
}

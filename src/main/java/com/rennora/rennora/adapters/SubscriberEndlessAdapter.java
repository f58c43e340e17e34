/*
 * Wraps SubscriberAdapter in an endless list that pulls further buddies for one subscription in
 * pages of 1000 as the user scrolls. cacheInBackground starts a command and blocks on a one-permit
 * semaphore until its success or failure callback releases it, leaving the page in mPendingSubs
 * and the more-data flag in mHasMoreBuddies. appendCachedData then hands the page to the wrapped
 * adapter and closes the loading dialog that getPendingView opened. The remaining methods forward
 * edit mode, row removal and sticky-header calls to the wrapped adapter.
 */
package com.rennora.rennora.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Toast;

import com.commonsware.cwac.endless.EndlessAdapter;
import com.rennora.rennora.R;
import com.rennora.rennora.commands.GetSubscriptionBuddiesCommand;
import com.rennora.rennora.model.BuddyListRowItem;
import com.rennora.rennora.model.EditableBuddyAdapter;
import com.rennora.rennora.model.Profile;
import com.rennora.rennora.model.User;
import com.rennora.rennora.views.sticklistview.StickyListHeadersAdapter;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.Semaphore;

public class SubscriberEndlessAdapter extends EndlessAdapter implements EditableBuddyAdapter, StickyListHeadersAdapter {

    private WeakReference<FragmentActivity> mActivity;
    /**
     * One permit, fair ordering: the loader takes it before starting the command and a callback
     * gives it back.
     */
    private volatile Semaphore blockingSemaphore = new Semaphore(1, true);
    private RotateAnimation rotate = null;
    private View pendingView = null;
    /**
     * Reported to the endless base after each load; true only while full pages keep coming.
     */
    private boolean mHasMoreBuddies = true;
    /**
     * Kept here apart from the wrapped adapter, which holds its own remove string.
     */
    private int mRemoveString = R.string.drop_buddy;
    private Dialog dialog;
    /**
     * Page fetched by the last load, waiting to be appended; null when nothing is waiting.
     */
    private List<User> mPendingSubs;
    private final String mSubscriptionId;
    /**
     * Passed as the count to every row appended from later pages.
     */
    private int mSubscriptionCount;
    private final boolean mShowPendingBuddies;
    private final Profile mProfileUser;

    public SubscriberEndlessAdapter(FragmentActivity activity, String subscriptionId, List<User> mPendingBuddies, List<User> mBuddies, int buddyCount, Profile profileUser, boolean showPendingBuddies) {
        super(new SubscriberAdapter(activity, mPendingBuddies, mBuddies, profileUser, buddyCount, showPendingBuddies));
        mActivity = new WeakReference<FragmentActivity>(activity);
        mSubscriptionId = subscriptionId;
        mSubscriptionCount = buddyCount;
        mShowPendingBuddies = showPendingBuddies;
        mProfileUser = profileUser;
        // One full turn about the view's centre every 600 ms, repeating forever, used for the
        // loading throbber.
        rotate = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        rotate.setDuration(600);
        rotate.setRepeatMode(Animation.RESTART);
        rotate.setRepeatCount(Animation.INFINITE);
    }

    @Override
    protected View getPendingView(ViewGroup parent) {
        View row = null;

        // The non-cancellable loading dialog is made once per load; appendCachedData cancels it
        // and clears the field so the next load shows a fresh one.
        if (dialog == null) {
            dialog = new Dialog(parent.getContext());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.loading);
            dialog.setCancelable(false);
            dialog.show();
        }

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        row = inflater.inflate(R.layout.row, null);
        // pendingView is reused: first it hides the row's text, then it is pointed at the
        // throbber, which is what startProgressAnimation spins.
        pendingView = row.findViewById(android.R.id.text1);
        pendingView.setVisibility(View.GONE);
        pendingView = row.findViewById(R.id.throbber);
        pendingView.setVisibility(View.VISIBLE);

        startProgressAnimation();

        return (row);
    }

    @Override
    protected boolean cacheInBackground() throws Exception {
        blockingSemaphore.acquireUninterruptibly();
        // Page number comes from the wrapped row count, e.g. 1500 rows gives 1500 / 1000 + 1 =
        // page 2. The count includes header-less placeholder and footer rows as well as buddies.
        GetSubscriptionBuddiesCommand getSubscriptionBuddiesCommand = new GetSubscriptionBuddiesCommand(mSubscriptionId, false, (getWrappedAdapter().getCount() / 1000) + 1, 1000) {

            @Override
            public void onSuccess(List<User> subscriptions, int totalCount) {
                Activity activity = mActivity.get();
                // With the activity gone the page is dropped, but the permit is still released so
                // the loader does not hang.
                if (activity != null) {
                    SubscriberEndlessAdapter.this.mPendingSubs = subscriptions;
                    // A page of exactly 1000 means more may follow; any shorter page ends loading.
                    SubscriberEndlessAdapter.this.mHasMoreBuddies = subscriptions.size() == 1000;
                }
                SubscriberEndlessAdapter.this.blockingSemaphore.release();
            }

            @Override
            public void onFailure() {
                super.onFailure();
                FragmentActivity activity = mActivity.get();
                if (activity != null) {
                    Toast.makeText(activity, "Failed to load real time photos", Toast.LENGTH_SHORT).show();
                }
                // A failure ends paging so the base adapter stops asking for more; mPendingSubs
                // stays null and nothing is appended.
                SubscriberEndlessAdapter.this.mHasMoreBuddies = false;
                SubscriberEndlessAdapter.this.blockingSemaphore.release();
            }
        };

        getSubscriptionBuddiesCommand.execute();

        // Blocks until the command's callback releases the permit
        blockingSemaphore.acquireUninterruptibly();
        // Gives the permit back so the next load can take it at its first acquire.
        blockingSemaphore.release();
        return mHasMoreBuddies;
    }

    @Override
    protected void appendCachedData() {
        // Appended once and then cleared, so a repeated call does not add the same page twice.
        if (mPendingSubs != null) {
            ((SubscriberAdapter) getWrappedAdapter()).addBuddiesToList(mPendingSubs, mProfileUser, mSubscriptionCount, false);
        }
        mPendingSubs = null;
        if (dialog != null) {
            dialog.cancel();
            dialog = null;
        }
    }

    public void removeRow(BuddyListRowItem row) {
        ((SubscriberAdapter)getWrappedAdapter()).removeRow(row);
    }

    public void putBuddyListInEditMode(boolean isInEditMode) {
        ((SubscriberAdapter)getWrappedAdapter()).putBuddyListInEditMode(isInEditMode);
    }

    public void putInviteBuddyListInEditMode(boolean isInInviteEditMode) {
        ((SubscriberAdapter)getWrappedAdapter()).putInviteBuddyListInEditMode(isInInviteEditMode);
    }

    public void putPendingBuddyListInEditMode(boolean isInInviteEditMode) {
        ((SubscriberAdapter) getWrappedAdapter()).putPendingBuddyListInEditMode(isInInviteEditMode);
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        return ((SubscriberAdapter)getWrappedAdapter()).getHeaderView(position, convertView, parent);
    }

    @Override
    public long getHeaderId(int position) {
        return ((SubscriberAdapter)getWrappedAdapter()).getHeaderId(position);
    }

    @Override
    public boolean skipStickyHeaders() {
        return ((SubscriberAdapter)getWrappedAdapter()).skipStickyHeaders();
    }

    /**
     * Does nothing until getPendingView has set pendingView.
     */
    void startProgressAnimation() {
        if (pendingView != null) {
            pendingView.startAnimation(rotate);
        }
    }

    @Override
    public void setRemoveString(int removeString) {
        mRemoveString = removeString;
    }

    @Override
    public int getRemoveString() {
        return mRemoveString;
    }
}

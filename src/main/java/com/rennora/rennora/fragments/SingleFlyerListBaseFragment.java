/*
 * Shows a single flyer, read from the fragment arguments, in a sticky-header list that reuses the
 * shared flyer adapter. When the activity is created, the fragment installs an empty placeholder
 * adapter, then builds a one-item adapter, wires the row, long-press and header listeners, and
 * restores the scroll position it captured before the swap. Tapping a row opens its discussion. A
 * long press, or the adapter's more action, shows the flyer actions, including delete. Deleting
 * from a long press navigates back, while deleting through the more action posts a list refresh. A
 * header tap opens the profile when it lands on the thumbnail and the discussion otherwise.
 */
package com.rennora.rennora.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.rennora.rennora.RennoraBaseActivity;
import com.rennora.rennora.R;
import com.rennora.rennora.adapters.FlyerAdapter;
import com.rennora.rennora.commands.DeleteFlyerCommand;
import com.rennora.rennora.events.RefreshListEvent;
import com.rennora.rennora.events.ViewDiscussionEvent;
import com.rennora.rennora.events.ViewProfileEvent;
import com.rennora.rennora.model.Flyer;
import com.rennora.rennora.model.FlyerTag;
import com.rennora.rennora.model.ScrollPosition;
import com.rennora.rennora.utils.Action;
import com.rennora.rennora.utils.Action1;
import com.rennora.rennora.utils.ActionUtil;
import com.rennora.rennora.utils.BusProvider;
import com.rennora.rennora.views.sticklistview.StickyListHeadersListView;
import com.rennora.rennora.views.sticklistview.WrapperView;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles showing a list of flyers. Handles events such as clicking
 * on a flyer to discuss it and long presses to show menu.
 */
public abstract class SingleFlyerListBaseFragment extends BaseFragment  {

    /**
     * Assigned in setupFlyerListView from getFlyerAdapter, so a subclass override decides its
     * concrete type.
     */
    protected BaseAdapter mAdapter;
    /**
     * The flyer on display; both adapters read its date-time, so it must be set before any adapter
     * is built.
     */
    private Flyer mFlyer;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Records which fragment is active so it appears in crash reports.
        Crashlytics.setString("FRAGMENT", "SingleFlyerListBaseFragment");

        // Save flyer
        this.mFlyer = (Flyer) getArguments().getParcelable("flyer");

        // Setup flyer list
        setupFlyerList();

        // Load flyers
        loadFlyersIntoView();
    }


    /**
     * Runs after mFlyer is read, because the placeholder adapter calls mFlyer.getDateTime(). It
     * does nothing if the view is gone.
     */
    private void setupFlyerList() {
        View view = getView();

        if (view != null) {
            ListView flyerList = (ListView)view.findViewById(R.id.flyerList);

            // Hook up the flyer adapter (initially empty list)
            flyerList.setAdapter(new FlyerAdapter(this, new ArrayList<>(), new ArrayList<>(), null, mFlyer.getDateTime(), true, getMoreAction()));
        }
    }

    /**
     * Captures the scroll position before the adapter is replaced and reapplies it afterwards, so
     * swapping adapters does not jump the list back to the top.
     */
    private void loadFlyersIntoView() {

        View view = getView();
        final Activity activity = getActivity();

        if (view != null && activity != null) {
            ListView flyerList = (ListView)view.findViewById(R.id.flyerList);

            ScrollPosition currentScrollPosition = getScrollPosition(flyerList);

            LayoutInflater layoutInflater = LayoutInflater.from(flyerList.getContext());

            setupFlyerListView(layoutInflater, flyerList);

            setScrollPosition(currentScrollPosition);
        }
    }



    /**
     * Tags the list with a FlyerTag. isVisible comes from the base class's mIsCurrentlyVisible,
     * and isEmpty is false because the list always holds exactly one flyer.
     */
    private void setupFlyerListView(LayoutInflater layoutInflater, ListView flyerList) {
        // setup flyer list view tag
        FlyerTag flyerTag = new FlyerTag();
        flyerTag.isVisible = mIsCurrentlyVisible;
        flyerTag.isEmpty = false;

        flyerList.setTag(flyerTag);

        final FragmentActivity activity = getActivity();
        List<Flyer> flyers = new ArrayList<>();
        flyers.add(mFlyer);

        // Goes through the overridable getFlyerAdapter, passing no empty view since the
        // single-item list is never empty.
        this.mAdapter = getFlyerAdapter(flyers, null, activity);

        flyerList.setAdapter(mAdapter);

        // Enable list view click item listener
        flyerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                             @Override
                                             public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                                                 // Rows built by the adapter carry a FlyerViewHolder
                                                 // tag, and other child views have none.
                                                 FlyerAdapter.FlyerViewHolder viewHolder = (FlyerAdapter.FlyerViewHolder) view.getTag();

                                                 // Ignore child layout items without view holders
                                                 if (viewHolder != null) {
                                                     // Both branches open the discussion for the tapped
                                                     // row's flyer through the same static call. Only the
                                                     // cast of mAdapter differs.
                                                     if (mAdapter instanceof ProfileFragment.BiDirectionalAdapter) {
                                                         FlyerAdapter flyerAdapter = (FlyerAdapter) ((ProfileFragment.BiDirectionalAdapter) mAdapter).getInternalAdapter();

                                                         FlyerAdapter.openDiscussion(viewHolder.flyer, (RennoraBaseActivity) activity);
                                                     }
                                                     else {
                                                         FlyerAdapter flyerAdapter = (FlyerAdapter) mAdapter;

                                                         FlyerAdapter.openDiscussion(viewHolder.flyer, (RennoraBaseActivity) activity);
                                                     }
                                                 }
                                             }
                                         }
        );

        // Add long press handler to show flyer actions
        flyerList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The sticky list may wrap each row in a WrapperView, so the real item view is
                // unwrapped before its tag is read.
                View actualView = view instanceof WrapperView ? ((WrapperView) view).mItem : view;
                final Flyer flyer = (Flyer)actualView.getTag();

                if (flyer != null) {
                    // Defers to the base class's runOnActivity so the actions menu is shown
                    // against a FragmentActivity.
                    runOnActivity(new ActivityAction() {
                        @Override
                        public void execute(final FragmentActivity activity) {
                            ActionUtil.showFlyerActions((RennoraBaseActivity) activity, flyer, null, new Action() {
                                @Override
                                public void execute() {
                                    new DeleteFlyerCommand(flyer.getId()) {
                                        @Override
                                        public void onSuccess() {
                                            // Once the only shown flyer is deleted there is
                                            // nothing left on this screen, so it goes back.
                                            activity.onBackPressed();
                                        }

                                        @Override
                                        public void onFailure() {
                                            Toast.makeText(getActivity(), "Unable to delete Adventure", Toast.LENGTH_LONG).show();
                                        }
                                    }.execute();
                                }
                            }, null);
                        }
                    });
                }
                // Returning true consumes the long press even when no flyer was found, so no item
                // click follows it.
                return true;
            }
        });

        // Add header listener to open the profile or the discussion
        ((StickyListHeadersListView)flyerList).setOnHeaderClickListener(new StickyListHeadersListView.OnHeaderClickListener() {
            @Override
            public void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition, long headerId, boolean currentlySticky, int xPos) {
                Flyer flyer = (Flyer) header.getTag();

                // A tap at x between 0 and the thumbnail width opens the profile. For example,
                // with an 80px thumbnail, x=40 opens the profile, while x=120 or x=0 falls through
                // to the discussion.
                if (flyer != null && xPos > 0 && header.findViewById(R.id.flyerHeaderThumbnailImage).getWidth() > xPos) {
                    // Passes the date-time of the flyer shown on this screen, not of the header's
                    // flyer.
                    BusProvider.post(new ViewProfileEvent(flyer.getProfile(), mFlyer.getDateTime()));
                }
                else if (flyer != null) {
                    ViewDiscussionEvent event =  new ViewDiscussionEvent(flyer, flyer.getTitle(), true);
                    // Enter and exit animations are card flips in opposite directions, so
                    // returning reverses the flip.
                    event.setAnimations(new Pair<>(R.animator.card_flip_right_in, R.animator.card_flip_right_out));
                    event.setExitAnimations(new Pair<>(R.animator.card_flip_left_in, R.animator.card_flip_left_out));
                    BusProvider.post(event);
                }
            }
        });
    }


    /**
     * Default adapter with the flag false, unlike the placeholder's true. Subclasses may override
     * it to return a different BaseAdapter.
     */
    protected BaseAdapter getFlyerAdapter(List<Flyer> flyers, View listEmptyView, FragmentActivity activity) {
        return new FlyerAdapter(this, flyers, new ArrayList<>(), listEmptyView, mFlyer.getDateTime(), false, getMoreAction());
    }


    /**
     * Set the scroll position of the listview.
     */
    public void setScrollPosition(ScrollPosition scrollPosition) {
        // Does nothing when there is no view, no flyer list, or a null position.
        ScrollPosition currentScrollPosition = scrollPosition;
        View view = getView();

        if (view != null) {
            ListView flyerList = (ListView)view.findViewById(R.id.flyerList);

            if (flyerList != null) {
                // Restore the scroll position only if one was passed
                if (currentScrollPosition != null) {
                    restoreScrollPosition(flyerList, currentScrollPosition);
                }
            }
        }
    }

    /**
     * Final so every adapter in this hierarchy gets the same more action. Unlike the long-press
     * path, a successful delete here posts RefreshListEvent instead of navigating back.
     */
    final Action1<Flyer> getMoreAction() {
        return new Action1<Flyer>() {
            @Override
            public void execute(final Flyer flyer) {
                runOnActivity(new ActivityAction() {
                    @Override
                    public void execute(final FragmentActivity activity) {
                        ActionUtil.showFlyerActions((RennoraBaseActivity)activity, flyer, null, new Action() {
                            @Override
                            public void execute() {
                                new DeleteFlyerCommand(flyer.getId()) {
                                    @Override
                                    public void onSuccess() {
                                        BusProvider.post(new RefreshListEvent());
                                    }

                                    @Override
                                    public void onFailure() {
                                        // A failed delete only shows a toast and leaves the list
                                        // unchanged.
                                        Toast.makeText(getActivity(), "Unable to delete Adventure", Toast.LENGTH_LONG).show();
                                    }
                                }.execute();
                            }
                        }, null);
                    }
                });
            }
        };
    }
}

/*
 * Wraps a NonSwipingViewPager in the pull-to-refresh base so that a vertical pull at the start of
 * the current page can trigger a refresh, while a pull at the end never starts one. Each time the
 * base asks whether a pull may start, the pager's adapter supplies the current page's refresh
 * listener. That same answer also replaces the listener installed on this view.
 */
package com.rennora.rennora.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.adapters.RefreshAdapter;

public class PullToRefreshViewPager extends PullToRefreshBase<NonSwipingViewPager> {
	public PullToRefreshViewPager(Context context) {
		super(context);
	}

	public PullToRefreshViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public final Orientation getPullToRefreshScrollDirection() {
		return Orientation.VERTICAL;
	}

	@Override
	protected NonSwipingViewPager createRefreshableView(Context context, AttributeSet attrs) {
		final NonSwipingViewPager viewPager = new NonSwipingViewPager(context, attrs);
		return viewPager;
	}

	@Override
	public void removeView(View child) {
		super.removeView(child);
		
		// The child is removed from this container and from the inner pager, so it goes whichever
		// of the two holds it.
		ViewPager flyerPager = getRefreshableView();
		flyerPager.removeView(child);
	}
	
	@Override
	protected boolean isReadyForPullStart() {
		boolean result = false;
		ViewPager flyerPager = getRefreshableView();
        // The adapter must be a RefreshAdapter or null; any other adapter type fails this cast.
        RefreshAdapter pagerAdapter = (RefreshAdapter)flyerPager.getAdapter();

        if (pagerAdapter != null) {
        	final OnRefreshListener<NonSwipingViewPager> currentFlyerReadyForRefresh = pagerAdapter.isCurrentFlyerReadyForRefresh();
        	if (currentFlyerReadyForRefresh != null) {
        		// The listener installed here clears the in-memory bitmap caches, then hands the
        		// refresh to the current page's own listener.
        		setOnRefreshListener(new OnRefreshListener<NonSwipingViewPager>() {

		        	@Override
		        	public void onRefresh(PullToRefreshBase<NonSwipingViewPager> refreshView) {
		        		RennoraApplication.clearInMemoryBitmapCaches();
		        		currentFlyerReadyForRefresh.onRefresh(refreshView);
		        	}
        		});
        	} else {
        		// Installing null removes a listener left over from a page shown earlier, and the
        		// false result below keeps the pull from starting.
        		setOnRefreshListener(currentFlyerReadyForRefresh);
        	}
        	
        	result = currentFlyerReadyForRefresh != null;
		}
        
		return result;
	}

	@Override
	protected boolean isReadyForPullEnd() {
		return false;
	}
	
	public void setFingerSwipingEnabled(boolean isEnabled) {
		getRefreshableView().setFingerSwipingEnabled(isEnabled);
	}
}

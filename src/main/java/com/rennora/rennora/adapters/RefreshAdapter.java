package com.rennora.rennora.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.rennora.rennora.fragments.BaseFragment;
import com.rennora.rennora.fragments.DummyFragment;
import com.rennora.rennora.views.NonSwipingViewPager;
import com.rennora.rennora.views.PullToRefreshViewPager;

import java.util.HashMap;

/**
 * Pager adapter that records each live fragment by position, so the page currently shown can be
 * looked up.
 */
public abstract class RefreshAdapter extends FragmentStatePagerAdapter {
    /**
     * A map used for book keeping all the fragments that are managed by this adapter.
     */
    public HashMap<Integer, BaseFragment> mPageReferenceMap = new HashMap<Integer, BaseFragment>();
    private final PullToRefreshViewPager mParentPager;

    public RefreshAdapter(FragmentManager fm, PullToRefreshViewPager parentPager) {
        super(fm);
        mParentPager = parentPager;
    }

    @Override
    public int getItemPosition(Object object) {
        return super.getItemPosition(object);
    }

    @Override
    public Fragment getItem(int position) {
        // Create the new fragment and let it start its own lifecycle.
        BaseFragment pageFragment = instantiateFragment(position);
        // A null from instantiateFragment is replaced by a DummyFragment. That placeholder is not
        // recorded, so lookups for its position return null.
        if(pageFragment != null){
            mPageReferenceMap.put(position, pageFragment);
        } else {
            pageFragment = new DummyFragment();
        }
        return pageFragment;
    }


    /**
     * Getter for instantiating a fragment
     *
     * @param position position in the pager adapter
     * @return instance of Fragment
     */
    public abstract BaseFragment instantiateFragment(int position);

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        super.destroyItem(container, position, object);
        // Keeps the map in step with the pages the state pager still holds. Destroyed pages must
        // not be returned as current.
        mPageReferenceMap.remove(position);
    }

    /**
     * Returns the fragment stored under the given position.
     *
     * @param position index into the fragment map
     * @return reference to the child fragment.
     */
    public Fragment getCurrentFragment(final int position) {
        return mPageReferenceMap.get(position);
    }

    public PullToRefreshBase.OnRefreshListener<NonSwipingViewPager> isCurrentFlyerReadyForRefresh(){
        if(mParentPager != null && mParentPager.getRefreshableView() != null){
            BaseFragment fragment =  (BaseFragment)getCurrentFragment(mParentPager.getRefreshableView().getCurrentItem());
        }
        return null;
    }

    /**
     * Returns null when there is no pager or view, or when the current page is not in the map.
     */
    public BaseFragment getDisplayedFragment(){
        BaseFragment baseFragmentInstance = null;
        if(mParentPager != null && mParentPager.getRefreshableView() != null){
            BaseFragment fragment =  (BaseFragment)getCurrentFragment(mParentPager.getRefreshableView().getCurrentItem());
            if (fragment != null){
                baseFragmentInstance = fragment;
            }
        }
        return baseFragmentInstance;
    }
}

/*
 * Base fragment for tutorial pages that share one ViewPager and one adapter. bindNextButton turns
 * any view into a next button that moves the pager forward one page and does nothing on the last
 * page.
 */
package com.rennora.rennora.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

public class TutorialFragmentScreen extends Fragment {
    private ViewPager mPager;
    private FragmentStatePagerAdapter mWelcomeAdapter;

    public TutorialFragmentScreen (ViewPager pager, FragmentStatePagerAdapter welcomeAdapter) {
        mPager = pager;
        mWelcomeAdapter = welcomeAdapter;
    }

    protected void bindNextButton(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPager.getCurrentItem() != mWelcomeAdapter.getCount() - 1) {
                    // advance to the next page unless on the last one
                    mPager.setCurrentItem(mPager.getCurrentItem() + 1);
                }
            }
        });
    }

}

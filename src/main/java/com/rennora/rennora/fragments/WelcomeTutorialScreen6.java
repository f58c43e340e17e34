/*
 * Sixth tutorial page. It only inflates its layout and binds no buttons. The constructor names the
 * adapter type in full because WelcomeTutorialActivity is not imported here.
 */
package com.rennora.rennora.fragments;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rennora.rennora.R;
import com.rennora.rennora.utils.FontUtil;

public class WelcomeTutorialScreen6 extends TutorialFragmentScreen {
    public WelcomeTutorialScreen6(final ViewPager pager, com.rennora.rennora.WelcomeTutorialActivity.WelcomeAdapter welcomeAdapter) {
        super(pager, welcomeAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = FontUtil.inflate(inflater, R.layout.welcome_tutorial_screen6, container, false);
        return view;
    }
}

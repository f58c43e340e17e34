/*
 * Second page of the welcome tutorial. It inflates its layout and has TutorialFragmentScreen wire
 * the next button, using the pager and adapter given to the constructor.
 */
package com.rennora.rennora.fragments;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rennora.rennora.R;
import com.rennora.rennora.WelcomeTutorialActivity;
import com.rennora.rennora.utils.FontUtil;

public class WelcomeTutorialScreen2 extends TutorialFragmentScreen {
    public WelcomeTutorialScreen2(final ViewPager pager, WelcomeTutorialActivity.WelcomeAdapter welcomeAdapter) {
        super(pager, welcomeAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = FontUtil.inflate(inflater, R.layout.welcome_tutorial_screen2, container, false);
        // Binding runs on the new view before it is returned, so the button works as soon as the
        // page shows.
        bindNextButton(view);
        return view;
    }
}

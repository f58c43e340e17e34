/*
 * Third tutorial page. It binds the next button like the earlier pages and adds a got-it button
 * whose action depends on the "onboarding" extra of the hosting activity's intent, set by
 * WelcomeFragment's sign-up button.
 */
package com.rennora.rennora.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rennora.rennora.R;
import com.rennora.rennora.VerifyPhoneNumberActivity;
import com.rennora.rennora.WelcomeTutorialActivity;
import com.rennora.rennora.utils.FontUtil;

public class WelcomeTutorialScreen3 extends TutorialFragmentScreen {
    public WelcomeTutorialScreen3(final ViewPager pager, WelcomeTutorialActivity.WelcomeAdapter welcomeAdapter) {
        super(pager, welcomeAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = FontUtil.inflate(inflater, R.layout.welcome_tutorial_screen3, container, false);
        bindNextButton(view);

        final View gotItButton = view.findViewById(R.id.got_it_button);
        gotItButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A missing extra reads as false. With the flag, the tutorial activity stays open
                // under VerifyPhoneNumberActivity. Without it, the tutorial activity finishes and
                // slides out to the right.
                if (getActivity().getIntent().getBooleanExtra("onboarding", false)) {
                    Intent intent = new Intent(getActivity(), VerifyPhoneNumberActivity.class);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_slight_out);
                } else {
                    getActivity().finish();
                    getActivity().overridePendingTransition(R.anim.slide_right_slight_in, R.anim.slide_right_out);
                }
            }
        });

        return view;
    }
}

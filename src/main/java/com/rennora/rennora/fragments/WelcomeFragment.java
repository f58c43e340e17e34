/*
 * Shows the welcome screen and sends the user on by three taps. Log-in opens LogInActivity with a
 * slide transition. Sign-up opens WelcomeTutorialActivity with the "onboarding" extra set to true,
 * while a tap on the bottom half opens it with no extra. WelcomeTutorialScreen3 reads that extra,
 * so the two tutorial entries end differently.
 */
package com.rennora.rennora.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rennora.rennora.LogInActivity;
import com.rennora.rennora.RennoraBaseActivity;
import com.rennora.rennora.R;
import com.rennora.rennora.WelcomeTutorialActivity;
import com.rennora.rennora.model.FacebookManager;
import com.rennora.rennora.utils.FontUtil;

public class WelcomeFragment extends BaseFragment {

    private View.OnClickListener mOnExpandListener;

    /**
     * Takes no arguments and sets no Bundle.
     */
    public static WelcomeFragment newInstance() {
        WelcomeFragment welcomeFragment = new WelcomeFragment();
        return welcomeFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = FontUtil.inflate(inflater, R.layout.welcome_fragment, container, false);

        final View signUpButton = view.findViewById(R.id.welcome_create_account);
        final View logInButton = view.findViewById(R.id.welcome_login_existing);
        final View welcomeBottom = view.findViewById(R.id.welcome_bottom_half);

        logInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Facebook session is closed before LogInActivity starts.
                FacebookManager.closeSession(getActivity());
                startActivity(new Intent(getActivity(), LogInActivity.class));
                getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_slight_out);
            }
        });

        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(getActivity(), WelcomeTutorialActivity.class);
                // WelcomeTutorialScreen3 reads this flag, and when it is true its got-it button
                // goes on to VerifyPhoneNumberActivity.
                intent.putExtra("onboarding", true);
                startActivityForResult(intent, RennoraBaseActivity.REQUEST_TUTORIAL);
            }
        });

        welcomeBottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No "onboarding" extra is put here, so Screen3's getBooleanExtra falls back to
                // false and its got-it button finishes the tutorial.
                final Intent intent = new Intent(getActivity(), WelcomeTutorialActivity.class);
                startActivityForResult(intent, RennoraBaseActivity.REQUEST_TUTORIAL);
            }
        });

        return view;
    }
}

/*
 * Entry screen for users who are not signed in. It clears the requireUser flag before the base
 * setup, inflates the welcome layout through FontUtil, and hosts a single WelcomeFragment.
 */
package com.rennora.rennora;

import android.os.Bundle;
import android.view.View;

import com.rennora.rennora.fragments.WelcomeFragment;
import com.rennora.rennora.utils.FontUtil;

public class WelcomeActivity extends RennoraBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // This screen does not require a signed-in user
        this.getIntent().putExtra("requireUser", false);
        super.onCreate(savedInstanceState);
        
        View superView = FontUtil.inflate(getLayoutInflater(), R.layout.welcome_activity, null);
		setContentView(superView);

        WelcomeFragment welcomeFragment = WelcomeFragment.newInstance();

        // After recreation the fragment manager restores the fragment it added earlier, so adding
        // it only on first creation avoids stacking a second copy.
        if (savedInstanceState == null) {
            // Allowing state loss means the commit is not rejected if the activity's state has
            // already been saved.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.welcome_fragment_container, welcomeFragment, WelcomeFragment.class.getCanonicalName())
                    .commitAllowingStateLoss();
        }
	}
}

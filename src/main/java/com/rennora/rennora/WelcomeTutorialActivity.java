package com.rennora.rennora;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.rennora.rennora.fragments.WelcomeTutorialScreen1;
import com.rennora.rennora.fragments.WelcomeTutorialScreen2;
import com.rennora.rennora.fragments.WelcomeTutorialScreen3;
import com.rennora.rennora.fragments.WelcomeTutorialScreen4;
import com.rennora.rennora.fragments.WelcomeTutorialScreen5;
import com.rennora.rennora.fragments.WelcomeTutorialScreen6;
import com.rennora.rennora.utils.FontUtil;

/**
 * Pages through the welcome tutorial. With the "onboarding" extra, the got-it button on the third
 * page continues to phone verification.
 */
public class WelcomeTutorialActivity extends RennoraBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This screen does not require a signed-in user
		getIntent().putExtra("requireUser", false);
		// The pages take the pager in their constructors and have no empty one, so the fragment
		// manager must not re-create them from saved state; the adapter builds them again.
		super.onCreate(null);

		View rootView = FontUtil.inflate(getLayoutInflater(), R.layout.welcome_tutorial_activity, null);
		setContentView(rootView);

		ViewPager pager = (ViewPager) findViewById(R.id.welcome_tutorial_pager);
		pager.setSaveEnabled(false);
		pager.setAdapter(new WelcomeAdapter(getSupportFragmentManager(), pager));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_right_slight_in, R.anim.slide_right_out);
	}

	public static class WelcomeAdapter extends FragmentStatePagerAdapter {
		private static final int PAGE_COUNT = 6;

		private final ViewPager mPager;

		public WelcomeAdapter(FragmentManager fragmentManager, ViewPager pager) {
			super(fragmentManager);
			mPager = pager;
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
				case 0:
					return new WelcomeTutorialScreen1(mPager, this);
				case 1:
					return new WelcomeTutorialScreen2(mPager, this);
				case 2:
					return new WelcomeTutorialScreen3(mPager, this);
				case 3:
					return new WelcomeTutorialScreen4(mPager, this);
				case 4:
					return new WelcomeTutorialScreen5(mPager, this);
				default:
					return new WelcomeTutorialScreen6(mPager, this);
			}
		}

		@Override
		public int getCount() {
			return PAGE_COUNT;
		}
	}
}

/*
 * Hosts the interests fragment and, on back, either restarts at the welcome screen in a fresh task
 * or returns the fragment's interests to the caller, with an exit animation chosen by the "mode"
 * extra.
 */
package com.rennora.rennora;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.rennora.rennora.fragments.InterestsFragment;
import com.rennora.rennora.utils.FontUtil;

public class InterestsActivity extends RennoraBaseActivity {
	
private InterestsFragment mFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra("requireUser", false);
		
		super.onCreate(savedInstanceState);
		
		View v = FontUtil.inflate(getLayoutInflater(), R.layout.interests_activity, null);
		
		setContentView(v);
		// Looking the fragment up by tag reuses the one restored after recreation instead of
		// adding a second copy.
		mFragment = (InterestsFragment) getSupportFragmentManager().findFragmentByTag(InterestsFragment.class.getCanonicalName());
		if (mFragment == null) {
			mFragment = InterestsFragment.newInstance(getIntent().getExtras());
			
			getSupportFragmentManager().beginTransaction().add(R.id.interests_fragment_wrappaer, mFragment, InterestsFragment.class.getCanonicalName()).commitAllowingStateLoss();
		}
	}

	@Override
	public void onBackPressed() {
		boolean restart = getIntent().getBooleanExtra("restartOnBack", false);	
		// With "restartOnBack", Welcome becomes the only activity in a new task; this branch sets
		// no result.
		if (restart) {
			Intent intent = new Intent(this, WelcomeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			
			startActivity(intent);
		} else {
			Intent result = new Intent();
			result.putParcelableArrayListExtra("interests",mFragment.getInterests());
			// The result is set before super.onBackPressed finishes the activity, so the caller
			// receives the fragment's interests.
			setResult(Activity.RESULT_OK, result);
			super.onBackPressed();
			// "explore" mode exits with a slide down; any other mode slides out to the right.
			if (TextUtils.equals(getIntent().getStringExtra("mode"),"explore")) {
				overridePendingTransition(R.anim.no_op, R.anim.slide_down_out);
			} else {
				overridePendingTransition(R.anim.slide_right_slight_in, R.anim.slide_right_out);
			}
		}
	}
}

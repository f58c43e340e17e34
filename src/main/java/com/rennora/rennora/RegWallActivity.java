/*
 * Gates guest actions behind an account by offering three routes: sign up, log in and Facebook.
 * The sign-up and log-in screens are started for a result, and the Facebook route logs in through
 * FacebookManager once a session is open. Any of these screens answering RESULT_OK, or
 * FacebookManager calling startMainActivity, leads to finishWithSuccess, while back or cancel
 * answers RESULT_CANCELED. Every lifecycle method and onActivityResult is forwarded to the
 * Facebook UI helper so that the session follows this activity.
 */
package com.rennora.rennora;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.rennora.rennora.model.FacebookManager;
import com.rennora.rennora.utils.FontUtil;

/**
 * Shown to guests when they try something that needs an account. Offers sign up, log in and
 * Facebook, and answers RESULT_OK once the guest has an account, RESULT_CANCELED otherwise.
 */
public class RegWallActivity extends RennoraBaseActivity {

	/**
	 * Created in onCreate and used by each lifecycle override, so no override may run before
	 * onCreate has set it.
	 */
	private UiLifecycleHelper mFacebookUiHelper;

	/**
	 * Runs on every session state change. Only an opened session goes on to log in, and a
	 * finishing activity is skipped so that no second login starts after a result has been set.
	 */
	private Session.StatusCallback mFacebookCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			if (state.isOpened() && !isFinishing()) {
				FacebookManager.loginUsingFacebook(RegWallActivity.this);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The helper must exist before onCreate forwards savedInstanceState, so that it can
		// restore any session kept across recreation.
		mFacebookUiHelper = new UiLifecycleHelper(this, mFacebookCallback);
		mFacebookUiHelper.onCreate(savedInstanceState);

		View rootView = FontUtil.inflate(getLayoutInflater(), R.layout.reg_wall_activity, null);
		setContentView(rootView);

		findViewById(R.id.reg_wall_sign_up).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RegWallActivity.this, SignUpActivity.class);
				intent.putExtra("requestCode", REQUEST_REG_WALL_SIGN_UP);
				// The guest's id is kept, so signing up turns the guest into the new account.
				intent.putExtra("userId", RennoraApplication.getCurrentUser().getId());
				startActivityForResult(intent, REQUEST_REG_WALL_SIGN_UP);
				// The started screen slides up over this one, which does not move (no_op).
				overridePendingTransition(R.anim.slide_up_in, R.anim.no_op);
			}
		});

		findViewById(R.id.reg_wall_log_in).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RegWallActivity.this, LogInActivity.class);
				intent.putExtra("requestCode", REQUEST_REG_WALL_LOG_IN);
				startActivityForResult(intent, REQUEST_REG_WALL_LOG_IN);
				overridePendingTransition(R.anim.slide_up_in, R.anim.no_op);
			}
		});

		// Logs in with an existing Facebook-linked account, or offers to create one, which opens
		// SignUpActivity for REQUEST_REG_WALL_FACEBOOK.
		findViewById(R.id.reg_wall_facebook).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a session already open the login starts at once. Otherwise
				// openActiveSession may show the Facebook login UI (true), and mFacebookCallback
				// continues once the state becomes opened.
				if (FacebookManager.isConnected()) {
					FacebookManager.loginUsingFacebook(RegWallActivity.this);
				} else {
					Session.openActiveSession(RegWallActivity.this, true, mFacebookCallback);
				}
			}
		});

		findViewById(R.id.reg_wall_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is passed to the helper, which is how the Facebook login screen's answer
		// reaches the session and then mFacebookCallback.
		mFacebookUiHelper.onActivityResult(requestCode, resultCode, data);

		// Any other case, such as RESULT_CANCELED from sign up, leaves the wall showing so the
		// guest can try another route.
		if ((requestCode == REQUEST_REG_WALL_SIGN_UP || requestCode == REQUEST_REG_WALL_LOG_IN
				|| requestCode == REQUEST_REG_WALL_FACEBOOK) && resultCode == RESULT_OK) {
			finishWithSuccess();
		}
	}

	/**
	 * FacebookManager calls this once the Facebook log-in has succeeded.
	 */
	@Override
	public void startMainActivity() {
		finishWithSuccess();
	}

	private void finishWithSuccess() {
		// The result is set before finish so that the caller receives RESULT_OK.
		setResult(RESULT_OK);
		finish();
		// Called after finish, so the closing screen slides down while the one beneath stays
		// still.
		overridePendingTransition(R.anim.no_op, R.anim.slide_down_out);
	}

	@Override
	public void onBackPressed() {
		// Set before super.onBackPressed finishes the activity, so that the caller sees a cancel.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
		overridePendingTransition(R.anim.no_op, R.anim.slide_down_out);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The helper's pause, stop and destroy are forwarded in the same way below.
		mFacebookUiHelper.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mFacebookUiHelper.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mFacebookUiHelper.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mFacebookUiHelper.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets the helper keep its session state in the bundle that onCreate passes back to it.
		mFacebookUiHelper.onSaveInstanceState(outState);
	}
}

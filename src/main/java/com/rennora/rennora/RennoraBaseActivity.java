/*
 * Provides the common base for the app's screens, handling sign-in gating, progress, forced
 * updates, the tab bar and tutorials. On create, it sends the user to the splash screen when the
 * screen requires a user but none is signed in. Each resume requests server status, resumes the
 * scoped bus, slides the tab bar in and checks the installed version against the server's required
 * one. If the version is too old, it shows a dialog that cannot be dismissed. It also restarts the
 * tutorial helper, which shows an overlay only for a type passed to runNow and otherwise keeps
 * rescheduling its five-second idle check. Any intercepted touch dismisses the overlay and
 * restarts that countdown.
 */
package com.rennora.rennora;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.rennora.rennora.commands.GetServerStatusCommand;
import com.rennora.rennora.events.ActivityResumedEvent;
import com.rennora.rennora.model.ServerStatus;
import com.rennora.rennora.model.TutorialType;
import com.rennora.rennora.utils.FontUtil;
import com.rennora.rennora.utils.ScopedBus;
import com.rennora.rennora.utils.UIUtils;
import com.rennora.rennora.views.TouchInterceptRelativeLayout;

import io.fabric.sdk.android.Fabric;

import java.util.Timer;
import java.util.TimerTask;

public abstract class RennoraBaseActivity extends SherlockFragmentActivity {
	/**
	 * Distinct request codes from 1 through 28, so a returned result can be matched to the request
	 * that started it.
	 */
	public static final int REQUEST_CREATE_FLYER = 1;
	public static final int REQUEST_DISCUSSION = 2;
	public static final int REQUEST_PICK_INTERESTS = 3;
	public static final int REQUEST_BIRTHDAY = 4;
	public static final int REQUEST_FEATURED_PAGES = 5;
	public static final int REQUEST_GET_PHOTO_SIGN_UP = 6;
	public static final int REQUEST_SHOW_COMMENTS = 7;
	public static final int REQUEST_REG_WALL_SIGN_UP = 8;
	public static final int REQUEST_REG_WALL_LOG_IN = 9;
	public static final int REQUEST_REG_WALL_FACEBOOK = 10;
	public static final int REQUEST_GET_PHOTO_POST = 11;
	public static final int REQUEST_PICK_INTERESTS_WELCOME = 12;
	public static final int REQUEST_SELECT_FROM_GALLERY = 13;
	public static final int REQUEST_SELECT_DURATION = 14;
	public static final int REQUEST_IMAGE_SEARCH = 15;
	public static final int REQUEST_REG_WALL = 16;
	public static final int REQUEST_PICK_BUDDIES_TO_SHARE_PAGE = 17;
	public static final int REQUEST_GET_PHOTO_EDIT_PROFILE = 18;
	public static final int REQUEST_GET_PHOTO_CREATE_PAGE = 19;
	public static final int VIEW_PROFILE_HIDE_TABBAR = 20;
	public static final int REQUEST_PICK_FOLLOWERS_AND_POST = 21;
	public static final int REQUEST_PICK_BUDDIES_TO_SHARE_ADVENTURE_PAGE = 22;
	public static final int REQUEST_EDIT_FLYER = 23;
	public static final int REQUEST_EDIT_PROFILE = 24;
	public static final int REQUEST_INVITE_TO_UPCOMING_FLYERS = 25;
	public static final int REQUEST_PICK_FOLLOWERS = 26;
	public static final int REQUEST_EDIT_POST = 27;
	public static final int REQUEST_TUTORIAL = 28;

	/**
	 * Read in onCreate with a default of true, so only an intent that sets it to false lets the
	 * screen open without a signed-in user.
	 */
	public static final String EXTRA_REQUIRE_USER = "requireUser";
	/**
	 * 1000 ms times 30, giving a 30-second timeout for the default progress overlay.
	 */
	private static final int HIDE_PROGRESS_DELAY = 1000 * 30;

	/**
	 * Callbacks stored for subclasses to run after the registration wall succeeds or is canceled;
	 * this class only holds them.
	 */
	protected Runnable mOnRegWallSuccess = null;
	protected Runnable mOnRegWallCancel = null;

	private final ScopedBus mScopedBus = new ScopedBus();
	private View mTabBar;
	/**
	 * showTabBar animates only while this is true, and clears it when the slide-in animation ends.
	 */
	private boolean mTabBarHidden;
	private Timer mProgressTimer;
	/**
	 * Kept so a newer check can replace it and onDestroy can dismiss it.
	 */
	private AlertDialog mForceUpdateDialog;
	private final Tutorial mTutorial = new Tutorial();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Fabric.with(this, new Crashlytics());

		// The new-task and clear-task flags start the splash screen in a fresh task and clear the
		// existing task, which includes this activity.
		if (getIntent().getBooleanExtra(EXTRA_REQUIRE_USER, true)
				&& RennoraApplication.getCurrentUser() == null) {
			Intent i = new Intent(RennoraBaseActivity.this, SplashActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(i);
		}
	}

	public ScopedBus getScopedBus() {
		return mScopedBus;
	}

	public void setOnRegWallSuccess(Runnable onSuccess) {
		this.mOnRegWallSuccess = onSuccess;
	}

	public void setOnRegWallCancel(Runnable onCancel) {
		this.mOnRegWallCancel = onCancel;
	}

	/**
	 * Does nothing when the layout has no progress view. Any earlier timer is canceled before a
	 * new one is scheduled, so only the latest call's timeout fires. After time ms the task hides
	 * the overlay and then runs onTimeout on the timer's background thread, not the UI thread.
	 */
	public synchronized void showProgress(long time, final Runnable onTimeout) {
		final View progressShader = findViewById(R.id.progress);
		if (progressShader != null) {
			progressShader.setVisibility(View.VISIBLE);
			if (mProgressTimer != null)
				mProgressTimer.cancel();
			mProgressTimer = new Timer();
			mProgressTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					hideProgress();
					if (onTimeout != null)
						onTimeout.run();
				}
			}, time);
		}
	}

	public void showProgress() {
		showProgress(HIDE_PROGRESS_DELAY, null);
	}

	/**
	 * The hide is posted to the UI thread because the progress timer's thread also calls this
	 * method. INVISIBLE keeps the overlay's layout space.
	 */
	public synchronized void hideProgress() {
		if (mProgressTimer != null)
			mProgressTimer.cancel();
		final View progressShader = findViewById(R.id.progress);
		if (progressShader != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressShader.setVisibility(View.INVISIBLE);
				}
			});
		}
	}

	@Override
	public void onBackPressed() {
		UIUtils.hideKeyboard(this);
		super.onBackPressed();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Looked up once and cached; it stays null for layouts without a tab bar, which makes
		// showTabBar a no-op.
		if (mTabBar == null)
			mTabBar = findViewById(R.id.tab_bar);

		// Loads the AsyncTask class on the thread running onStart, the main thread, so its static
		// initialization happens there.
		try {
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		// start tracking session for flurry
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();

		mTutorial.stop();
	}

	@Override
	protected void onDestroy() {
		// Dismissed before destruction so the dialog's window is not left attached to a finished
		// activity.
		if (mForceUpdateDialog != null)
			mForceUpdateDialog.dismiss();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();

		mTutorial.stop();
		mScopedBus.paused();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// checkMinimumVersion reads the status stored on RennoraApplication rather than a result
		// returned by this call.
		new GetServerStatusCommand().execute();
		mScopedBus.resumed();
		showTabBar();
		checkMinimumVersion();
		mTutorial.start();
		// This Handler is bound to the main thread's looper because onResume runs there, so the
		// event is posted on that thread about 300 ms after resume.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mScopedBus.post(new ActivityResumedEvent());
			}
		}, 300);
	}

	/**
	 * Shows the dialog only when a status exists, it names a non-empty required version, and the
	 * installed version is below that version. The dialog cannot be canceled, so its one action is
	 * the update button. That button opens a store page through a market URI and falls back to the
	 * web store page when no activity handles that URI. Any earlier dialog is dismissed first, so
	 * repeated resumes do not stack dialogs.
	 */
	public void checkMinimumVersion() {
		ServerStatus serverStatus = RennoraApplication.getServerStatus();
		if (serverStatus != null && !TextUtils.isEmpty(serverStatus.getRequiredVersion())
				&& !atOrAboveRequiredVersion(serverStatus.getRequiredVersion())) {
			View v = FontUtil.inflate(getLayoutInflater(), R.layout.force_update, null);
			Button updateButton = (Button) v.findViewById(R.id.force_update_button);
			updateButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.rennora.rennora")));
					} catch (ActivityNotFoundException anfe) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.rennora.rennora")));
					}
				}
			});
			if (mForceUpdateDialog != null)
				mForceUpdateDialog.dismiss();
			mForceUpdateDialog = new AlertDialog.Builder(this)
					.setView(v)
					.setCancelable(false)
					.create();
			mForceUpdateDialog.show();
		}
	}

	/**
	 * Compares dot-separated numeric parts from left to right, and the first part that differs
	 * decides the result. For example, current 2.10 against required 2.9 gives 10 > 9, so true.
	 * Current 2 against required 2.0.1 treats the missing parts as 0, and 0 < 1 returns false.
	 * Current parts beyond the required length are ignored. A non-numeric part makes parseInt
	 * throw NumberFormatException, which is not caught here. If the package info cannot be found,
	 * the check passes.
	 */
	private boolean atOrAboveRequiredVersion(String requiredVersion) {
		PackageInfo pInfo;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return true;
		}

		String[] currentVersionParts = pInfo.versionName.split("\\.");
		String[] requiredVersionParts = requiredVersion.split("\\.");

		for (int i = 0; i < requiredVersionParts.length; i++) {
			int requirePart = Integer.parseInt(requiredVersionParts[i]);
			// missing parts of the current version count as 0
			int currentPart = i < currentVersionParts.length ? Integer.parseInt(currentVersionParts[i]) : 0;

			if (currentPart > requirePart)
				break;
			else if (requirePart > currentPart)
				return false;
		}

		return true;
	}

	/**
	 * Empty in this class; a subclass may override it.
	 */
	public void startMainActivity() {
	}

	/**
	 * Moves translationY back to 0 over 150 ms after a 150 ms delay. The flag stays true until the
	 * animation ends, so a second call during the animation starts another animator.
	 */
	public void showTabBar() {
		if (mTabBar != null && mTabBarHidden) {
			ObjectAnimator tabBarAnimator = ObjectAnimator.ofFloat(mTabBar, "translationY", 0);
			tabBarAnimator.setDuration(150);
			tabBarAnimator.setStartDelay(150);
			tabBarAnimator.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					mTabBarHidden = false;
				}

				@Override
				public void onAnimationCancel(Animator animation) {
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}
			});
			tabBarAnimator.start();
		}
	}

	public void runTutorial(TutorialType tutorialToRun) {
		mTutorial.runNow(tutorialToRun);
	}

	/**
	 * start, stop, resetTimer and runNow are synchronized on this instance, and ShowTutorialTask
	 * locks the same object, because timer tasks run on background threads while touches arrive on
	 * the UI thread.
	 */
	private class Tutorial {
		private static final int AFK_DELAY = 5 * 1000;
		private static final int TUTORIAL_FADE_DURATION = 300;
		private static final int TUTORIAL_DISSMISSED_FADE_DURATION = 300;
		private static final int TUTORIAL_DISPLAY_DURATION = 5 * 1000;
		private static final int SHOW_TUTORIAL_NOW_DELAY = 250;
		/**
		 * Replaced rather than reused, because a java.util.Timer cannot schedule new tasks once it
		 * has been canceled.
		 */
		private Timer mTimer = new Timer();
		private GestureDetector mGestureDetector;
		/**
		 * Time of the last touch-driven dismissal, used to swallow the tap whose down event
		 * dismissed the overlay.
		 */
		private long mPreviousTutorialDismissTime;
		/**
		 * True between start and stop; while false, touches do not reschedule and ShowTutorialTask
		 * returns early.
		 */
		private boolean mIsActive = false;
		private boolean mIsRunning = false;
		private TutorialType mCurrentTutorial = TutorialType.none;
		private TutorialType mPreviousTutorial = TutorialType.none;
		/**
		 * One-shot type set by runNow and cleared by getTutorialToRun.
		 */
		private TutorialType mForceTutorialType;

		public Tutorial() {
		}

		public synchronized void start() {
			setupTouchInterceptor();
			resetTimer();
			mIsActive = true;
		}

		/**
		 * Clearing the flag first makes any task that fires later return without showing anything.
		 */
		public synchronized void stop() {
			mIsActive = false;

			if (mIsRunning) {
				hideTutorial(true);
			}

			mTimer.cancel();
		}

		/**
		 * A daemon timer is used so its thread does not keep the process alive; the check fires
		 * after 5 seconds.
		 */
		private synchronized void resetTimer() {
			if (mTimer != null)
				mTimer.cancel();

			mTimer = new Timer(true);
			mTimer.schedule(new ShowTutorialTask(), AFK_DELAY);
		}

		/**
		 * A new detector is built on every start. Without a main_super_container view, touches
		 * neither dismiss the overlay nor reset the countdown.
		 */
		private void setupTouchInterceptor() {
			mGestureDetector = new GestureDetector(RennoraBaseActivity.this, new GestureListener());

			TouchInterceptRelativeLayout container = (TouchInterceptRelativeLayout) findViewById(R.id.main_super_container);
			if (container != null) {
				container.setOnInterceptTouchListener(new TouchInterceptRelativeLayout.OnInterceptTouchListener() {
					@Override
					public boolean onInterceptTouchEvent(MotionEvent ev) {
						boolean consumeEvent = false;
						boolean tapHappened = mGestureDetector.onTouchEvent(ev);

						// Consumes the tap only for the types in shouldConsumeTap, and only when
						// the dismissal happened within the tap timeout, so a quick tap that
						// closed the overlay does not also reach the views beneath it.
						if (tapHappened && shouldConsumeTap(mPreviousTutorial) && System.currentTimeMillis() - mPreviousTutorialDismissTime < ViewConfiguration.getTapTimeout()) {
							consumeEvent = true;
						}

						// Any touch while an overlay is shown records that overlay as the previous
						// one and dismisses it.
						if (mIsRunning) {
							mPreviousTutorial = mCurrentTutorial;
							mPreviousTutorialDismissTime = System.currentTimeMillis();
							hideTutorial(true);
						}

						if (mIsActive)
							resetTimer();

						return consumeEvent;
					}
				});
			}
		}

		/**
		 * Returns the forced type and clears it, so each runNow shows at most once; otherwise
		 * returns none.
		 */
		private TutorialType getTutorialToRun() {
			final TutorialType tutorialType;

			if (mForceTutorialType != null) {
				tutorialType = mForceTutorialType;
				mForceTutorialType = null;
			} else {
				tutorialType = TutorialType.none;
			}

			return tutorialType;
		}

		/**
		 * Returns true as soon as a type is chosen, before the posted UI work runs, so mIsRunning
		 * becomes true only later on the UI thread. The runnable replaces any existing overlay,
		 * inflates a new one and reveals the section for the type. It then fades the overlay in to
		 * 0.99 alpha over 300 ms.
		 */
		private boolean showTutorial() {
			final TutorialType tutorialToRun = getTutorialToRun();
			boolean startedTutorial = tutorialToRun != TutorialType.none;

			if (startedTutorial) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ViewGroup container = (ViewGroup) findViewById(R.id.main_super_container);
						final View existingTutorial = container.findViewById(R.id.tutorial);
						if (existingTutorial != null)
							container.removeView(existingTutorial);
						final View tutorial = FontUtil.inflate(getLayoutInflater(), R.layout.tutorial, null);
						tutorial.setId(R.id.tutorial);

						boolean animate;
						AnimatorSet animatorSet = null;
						// Only startYourStory and leftRight reveal a section; other types add the
						// overlay with no section made visible.
						switch (tutorialToRun) {
							case startYourStory: {
								animate = false;
								View view = tutorial.findViewById(R.id.tutorial_start_your_story);
								view.setVisibility(View.VISIBLE);
								break;
							}

							case leftRight: {
								animate = false;
								View view = tutorial.findViewById(R.id.tutorial_left_right);
								view.setVisibility(View.VISIBLE);
								break;
							}

							default: {
								animate = false;
								break;
							}
						}

						container.addView(tutorial, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
						ObjectAnimator fadeIn = ObjectAnimator.ofFloat(tutorial, "alpha", 0, 0.99f);
						fadeIn.setDuration(TUTORIAL_FADE_DURATION);

						if (animate) {
							final AnimatorSet set = animatorSet;
							fadeIn.addListener(new Animator.AnimatorListener() {
								@Override
								public void onAnimationStart(Animator animation) {
								}

								@Override
								public void onAnimationEnd(Animator animation) {
									set.start();
								}

								@Override
								public void onAnimationCancel(Animator animation) {
								}

								@Override
								public void onAnimationRepeat(Animator animation) {
								}
							});
						}

						fadeIn.start();
						// Draws the overlay above every sibling in the container.
						tutorial.bringToFront();
						mCurrentTutorial = tutorialToRun;
						mIsRunning = true;
					}
				});
			}

			return startedTutorial;
		}

		/**
		 * Canceling the timer first stops a pending show from firing. The state is cleared on the
		 * UI thread even when no overlay view is found, and the view itself is removed only when
		 * its fade-out ends.
		 */
		private void hideTutorial(final boolean dismissed) {
			mTimer.cancel();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final ViewGroup container = (ViewGroup) findViewById(R.id.main_super_container);
					final View tutorial = container.findViewById(R.id.tutorial);
					if (tutorial != null) {
						ObjectAnimator fadeOut = ObjectAnimator.ofFloat(tutorial, "alpha", 0.99f, 0);
						if (dismissed)
							fadeOut = fadeOut.setDuration(TUTORIAL_DISSMISSED_FADE_DURATION);
						fadeOut = fadeOut.setDuration(TUTORIAL_FADE_DURATION);
						fadeOut.addListener(new Animator.AnimatorListener() {
							@Override
							public void onAnimationStart(Animator animation) {
							}

							@Override
							public void onAnimationEnd(Animator animation) {
								container.removeView(tutorial);
							}

							@Override
							public void onAnimationCancel(Animator animation) {
							}

							@Override
							public void onAnimationRepeat(Animator animation) {
							}
						});
						fadeOut.start();
					}

					mIsRunning = false;
					mCurrentTutorial = TutorialType.none;
				}
			});
		}

		/**
		 * True only for upDown, leftRight, createContent and realTimePhotos; false for null and
		 * every other type.
		 */
		private boolean shouldConsumeTap(TutorialType tutorialType) {
			boolean shouldConsumeTap = false;

			if (tutorialType != null) {
				switch (tutorialType) {
					case upDown:
					case leftRight:
					case createContent:
					case realTimePhotos: {
						shouldConsumeTap = true;
						break;
					}
					default: {
						break;
					}
				}
			}

			return shouldConsumeTap;
		}

		/**
		 * A null argument keeps any earlier forced type. The timer is replaced, so the idle
		 * countdown is dropped and the show check fires after 250 ms; the task itself checks
		 * mIsActive.
		 */
		public synchronized void runNow(TutorialType forceTutorialType) {
			if (forceTutorialType != null)
				mForceTutorialType = forceTutorialType;

			mTimer.cancel();
			mTimer = new Timer(true);
			mTimer.schedule(new ShowTutorialTask(), SHOW_TUTORIAL_NOW_DELAY);
		}

		/**
		 * Hides without the dismissed flag and restarts the countdown only while the helper is
		 * active.
		 */
		private class HideTutorialTask extends TimerTask {
			@Override
			public void run() {
				hideTutorial(false);
				if (mIsActive)
					resetTimer();
			}
		}

		/**
		 * When a tutorial starts, the timer is swapped for an empty one, so no countdown runs
		 * until a touch resets it. When there is nothing to show, resetTimer waits another 5
		 * seconds, so the check repeats every 5 seconds.
		 */
		private class ShowTutorialTask extends TimerTask {
			@Override
			public void run() {
				synchronized (Tutorial.this) {
					if (!mIsActive)
						return;
					if (showTutorial()) {
						mTimer = new Timer(true);
					} else {
						resetTimer();
					}
				}
			}
		}

		/**
		 * Returning true on single tap up makes the detector's onTouchEvent report each completed
		 * tap.
		 */
		private class GestureListener extends GestureDetector.SimpleOnGestureListener {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return true;
			}
		}
	}

}

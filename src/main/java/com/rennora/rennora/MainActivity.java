/*
 * Runs the app's main screen: onCreate sends the launch intent to push handling, to a deep link or
 * straight to today's flyers, and sends the user to SplashActivity when no one is signed in.
 * Navigation is done by posting events on the Otto bus through BusProvider. FragmentControl and
 * the activity are on the bus only between onResume and onPause, so activity results and new push
 * intents are stored in mPendingEvent and mPendingPush and posted on the next onResume. Every
 * touch also feeds a pinch detector that posts PinchInEvent or PinchOutEvent. A deep link loads
 * its post and flyer and opens ProfileActivity, and shows a follow-request dialog when access is
 * refused.
 */
package com.rennora.rennora;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

import com.crashlytics.android.Crashlytics;
import com.rennora.rennora.commands.GetFlyerListCommand;
import com.rennora.rennora.commands.GetSingleFlyerCommand;
import com.rennora.rennora.commands.GetSocialPostCommand;
import com.rennora.rennora.commands.GetUserProfileCommand;
import com.rennora.rennora.commands.RegisterDeviceCommand;
import com.rennora.rennora.controls.FragmentControl;
import com.rennora.rennora.events.AccountsChangedEvent;
import com.rennora.rennora.events.BaseEvent;
import com.rennora.rennora.events.GoToFlyerEvent;
import com.rennora.rennora.events.GoToPostEvent;
import com.rennora.rennora.events.MenuButtonPressedEvent;
import com.rennora.rennora.events.PinchInEvent;
import com.rennora.rennora.events.PinchOutEvent;
import com.rennora.rennora.events.RefreshNotificationsEvent;
import com.rennora.rennora.events.SetSelectedTabEvent;
import com.rennora.rennora.events.ShowAnimationEvent;
import com.rennora.rennora.events.TabBarNotificationsEvent;
import com.rennora.rennora.events.ViewBuddiesEvent;
import com.rennora.rennora.events.ViewFlyersEvent;
import com.rennora.rennora.model.EventManager;
import com.rennora.rennora.model.EventType;
import com.rennora.rennora.model.Flyer;
import com.rennora.rennora.model.Profile;
import com.rennora.rennora.model.SocialPost;
import com.rennora.rennora.model.User;
import com.rennora.rennora.utils.BusProvider;
import com.rennora.rennora.views.RennoraAlertDialog;
import com.rennora.rennora.views.TabBar;
import com.squareup.otto.Subscribe;
import com.urbanairship.UAirship;
import com.urbanairship.analytics.Analytics;
import com.urbanairship.google.PlayServicesUtils;

import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONObject;

public class MainActivity extends RennoraBaseActivity 
{	
	private static final String TAG = "MainActivity";
	public static final String HAS_SEEN_THREE_DAY_SUPER = "hasSeenThreeDaySuper";
	
	/**
	 * Registered in onResume and unregistered in onPause; onBackPressed asks it first.
	 */
	private FragmentControl mFragmentControl;
	private ScaleGestureDetector mPinchDetector;
	/**
	 * Set from onActivityResult while paused; onResume posts it once and then clears it.
	 */
	private BaseEvent mPendingEvent;
	/**
	 * A push opened while this activity runs. onNewIntent comes while paused, with FragmentControl
	 * off the bus, so it is handled in onResume.
	 */
	private Intent mPendingPush;
	/**
	 * Stays on the bus from onCreate until onDestroy, unlike the activity and FragmentControl,
	 * which leave it in onPause.
	 */
	private EventManager mEventManager;
	
	/**
	 * After an edit or create, a GoToFlyerEvent is stored for onResume so the list jumps to that
	 * flyer; other request codes only run the registration-wall runnables.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		// REQUEST_EDIT_FLYER marks the day's cache entry stale but keeps it. REQUEST_CREATE_FLYER
		// below removes the entry outright.
		if (requestCode == REQUEST_EDIT_FLYER && resultCode == RESULT_OK && intent != null)
		{
			Flyer flyer = intent.getParcelableExtra("flyer");
			if (flyer != null)
			{
				// invalidate the flyer cache to update this flyer next time refresh is called
				GetFlyerListCommand.FlyerCache cache = GetFlyerListCommand.sFlyerCache.get(flyer.getDateTime().withTimeAtStartOfDay().toString());
				
				// The lookup is keyed by the string of the flyer's start of day, so all flyers on
				// one day share an entry; with no entry there is nothing to mark.
				if (cache != null)
				{
					cache.needsUpdate = true;
				}
				
				DateTime date = flyer.getDateTime();
				// onResume runs after this result, so the event is posted once FragmentControl is
				// back on the bus.
				mPendingEvent = new GoToFlyerEvent(flyer.getFlyerId(), date, null, null);
			}
		}
		else if (requestCode == REQUEST_CREATE_FLYER && resultCode == RESULT_OK &&
				intent != null)
		{

			Flyer flyer = intent.getParcelableExtra("flyer");
			if (flyer != null)
			{
				// drop the cached flyers for this day so they are reloaded
				DateTime date = flyer.getDateTime();
				// A null date skips the cache removal, but the event is still built, carrying a
				// null date.
				if (date != null)
				{
					GetFlyerListCommand.sFlyerCache.remove(date.withTimeAtStartOfDay().toString());
				}
				mPendingEvent = new GoToFlyerEvent(flyer.getFlyerId(), date, null, null);
			}
		}
		else if (requestCode == REQUEST_REG_WALL)
		{
			// Result codes other than OK and CANCELED run neither runnable.
			if (resultCode == RESULT_OK)
			{
				if (mOnRegWallSuccess != null)
				{
					// Run once resumed: the result arrives while paused, when FragmentControl is off
					// the bus and the events the runnables post would be lost.
					new Handler().post(mOnRegWallSuccess);
				}
			}
			else if (resultCode == RESULT_CANCELED)
			{
				if (mOnRegWallCancel != null)
				{
					new Handler().post(mOnRegWallCancel);
				}
			}
		} 
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// if intent has extra for onboarding set, then show the transition screen
		if (getIntent().getBooleanExtra("onboarding", false))
		{
			animateTransition();
		}
		else
		{
			findViewById(R.id.onboarding_transition).setVisibility(View.GONE);
		}
		
		// Registered before the routing below so the events that routing posts in onCreate reach
		// it.
		mFragmentControl = new FragmentControl();
		mFragmentControl.register(getSupportFragmentManager(), this);
		mPinchDetector = new ScaleGestureDetector(this, new PinchListener());
		
		// register the event manager to listen for app-wide events
		mEventManager = new EventManager();
		BusProvider.register(mEventManager);
		
		// swallow touch events to disable the progress bar underneath
		View progress = findViewById(R.id.progress);
		// The no-op click listener consumes taps on the progress overlay, so they never reach the
		// views under it.
		progress.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// swallow
				
			}
		});
		
		User user = RennoraApplication.getCurrentUser();
		// A push is handled only with a signed-in user; without one the intent falls through to
		// showFlyers, which opens the splash screen.
		if(user != null && getIntent().getBooleanExtra("pushNotification", false))
		{
	    	// Extract event type and handle accordingly.
	    	handlePushNotification(getIntent());
	    }
		else if (getIntent().getData() != null)
		{
			Uri data = getIntent().getData();
			handleDeepLink(data);
			
			// The post loads asynchronously, so the flyer list is requested right away and shows
			// while it loads.
			showFlyers(user);
		}
		else
		{
			showFlyers(user);
		}
		// Registered above only for the events posted here; onResume registers it again, and the
		// bus refuses an object registered twice.
		mFragmentControl.unregister();
	}
	
	/**
	 * Example: with "startOnYesterday" set, the ViewFlyersEvent carries now minus one day instead
	 * of now.
	 */
	protected void showFlyers(User user)
	{
		if (user == null)
		{
			Intent intent = new Intent(this, SplashActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		else
		{
			DateTime date = new DateTime();
			if (getIntent().getBooleanExtra("startOnYesterday", false))
			{
				date = date.minusDays(1);
			}
			BusProvider.post(new ViewFlyersEvent(RennoraApplication.getCurrentUser().getId(), date));
			
			refreshAccounts();
		}
	}
	
	
	@Override
	public void onBackPressed()
	{
		if (!mFragmentControl.handledBackPress()) {
			super.onBackPressed();
		}
	}
	
	/**
	 * Left empty here; showFlyers calls it after every ViewFlyersEvent it posts.
	 */
	protected void refreshAccounts()
	{
		
	}
	
	
	@Override
	public boolean dispatchTouchEvent (MotionEvent ev)
	{
		// The detector sees every touch before any child view, so a pinch is caught anywhere on
		// screen; the event is still dispatched normally.
		mPinchDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}
	
	private class PinchListener implements ScaleGestureDetector.OnScaleGestureListener
	{
		private static final float PINCH_OUT_SCALE = 1.5f;
		private static final float PINCH_IN_SCALE = 0.75f;
		
		/**
		 * The product of the per-step scale factors since onScaleBegin, which gives the total
		 * scale of the current gesture.
		 */
		private float mScaleFactor;
		/**
		 * Starts false and is set only in onScaleEnd, so an event can fire only in a gesture that
		 * starts after an earlier gesture has ended. Once an event fires, the flag stays false
		 * until that gesture ends, so each gesture gives at most one event.
		 */
		private boolean mListenForPinch = false;

		@Override
		public boolean onScale(ScaleGestureDetector detector) 
		{
			boolean handled = false;
			if (mListenForPinch)
			{
				// Example: steps of 1.2 and 1.3 give 1.56, which is above 1.5 and posts
				// PinchOutEvent; steps of 0.9 and 0.8 give 0.72, which is below 0.75 and posts
				// PinchInEvent.
				mScaleFactor *= detector.getScaleFactor();
				if (mScaleFactor > PINCH_OUT_SCALE)
				{
					mListenForPinch = false;
					BusProvider.post(new PinchOutEvent());
					Log.d("Pinch", "Out");
				}
				else if (mScaleFactor < PINCH_IN_SCALE)
				{
					mListenForPinch = false;
					BusProvider.post(new PinchInEvent());
					Log.d("Pinch", "In");
				}
				
				// Returning true marks the step as consumed, so the detector's next factor is
				// relative to this step; that is why the factors are multiplied.
				handled = true;
			}
			return handled;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) 
		{
			mScaleFactor = 1.0f;
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) 
		{
			mListenForPinch = true;
		}
		
	}
	
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		// Only push intents are kept, for onResume; getIntent() is not replaced, and other new
		// intents, such as deep links, are ignored.
		if (intent.getBooleanExtra("pushNotification", false))
		{
			mPendingPush = intent;
	    }
	}
	

	
	
	private void handleDeepLink(Uri deepLink)
	{
		Log.d(TAG, "handleDeepLink: " + deepLink);
		List<String> segments = deepLink.getPathSegments();
		
		if (segments != null && segments.size() > 0)
		{
			// The last path segment is taken as the post id; for example, a path of /p/abc gives
			// "abc".
			final String postId = segments.get(segments.size() - 1);
			// Clearing the data means later checks of getIntent().getData() find nothing.
			getIntent().setData(null);
			
			new GetSocialPostCommand(postId)
			{
				@Override
				public void onSuccess(SocialPost post)
				{
					String flyerId = post.getFlyerId();
					String postIdToPass = post.getPostId();
					
					String ownerUserId = post.getOwnerUserId();
					String ownerOrgId = post.getOwnerOrgId();
					// An organisation owner takes precedence: when the post has an org id, the
					// owner user id is dropped.
					if (!TextUtils.isEmpty(ownerOrgId))
					{
						continueToPost(post, flyerId, postIdToPass, null, ownerOrgId);
					}
					else
					{
						continueToPost(post, flyerId, postIdToPass, ownerUserId, null);
					}
				}
				
				protected void continueToPost(SocialPost post, final String flyerId, final String postId, final String ownerUserId, final String ownerOrgId)
				{
					// A GoToPostEvent is attached only when the post id is known. The author id,
					// which is the user id or else the org id, is kept for the failure path.
					if (flyerId != null)
					{
						GoToPostEvent event = null;
						if (postId != null)
						{
							event = new GoToPostEvent(flyerId, postId, -1, ownerUserId);
						}
						
						final String authorId = ownerUserId != null ? ownerUserId : ownerOrgId;
						showProgress();
						final GoToPostEvent eventToPass = event;
						new GetSingleFlyerCommand(flyerId)
						{
							@Override
							public void onSuccess(Flyer flyer) 
							{
								hideProgress();
								String profileUserId = flyer.getUserId();
									
								// The profile is built from the flyer's own user fields, not from
								// the post owner, and starts on this flyer.
								Profile profile = new User();
								((User)profile).setId(profileUserId);
								((User)profile).setFullName(flyer.getUserFullName());
								((User)profile).setImageBase(flyer.getImageBase());
								profile.setStartingFlyer(flyer);
								
								Intent intent = new Intent(MainActivity.this, ProfileActivity.class);
								intent.putExtra("profile", profile);
								intent.putExtra("date", flyer.getDateTime());
								if (eventToPass != null)
								{
									intent.putExtra("pendingEvent", 
											eventToPass);
								}

								startActivity(intent);
								overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_slight_out);
							}
							
							@Override
							public void onFailure(String body)
							{
								hideProgress();
								handleDeepLinkFlyerRequestFailure(body, authorId);
							}
						}.execute();
					}
					else
					{
						// A post with no flyer id is logged, and the screen falls back to today's
						// flyers.
						Crashlytics.logException(new Exception(
								"SocialPost with no PostId or FlyerId: "
								+ post));
						BusProvider.post(new ViewFlyersEvent(RennoraApplication.getCurrentUser().getId(), new DateTime()));
					}
				}
				
				

				@Override
				public void onFailure(Throwable throwable, JSONObject object)
				{
					// If the post cannot be loaded, the failure is logged and today's flyers are
					// shown.
					Crashlytics.logException(throwable);
					BusProvider.post(new ViewFlyersEvent(RennoraApplication.getCurrentUser().getId(), new DateTime()));
				}
			}.execute();
		}
		else
		{
			Crashlytics.logException(new Exception("Unrecognized deep link:" + deepLink.toString()));
			BusProvider.post(new ViewFlyersEvent(RennoraApplication.getCurrentUser().getId(), new DateTime()));
		}
	}
	
	/**
	 * A response body containing "403" is treated as a private story and shows the follow dialog,
	 * using the author's profile for the name when it can be loaded; any other failure shows
	 * today's flyers. The second argument may hold an org id.
	 */
	private void handleDeepLinkFlyerRequestFailure(String errorResponse, String ownerUserId)
	{
		if (!TextUtils.isEmpty(errorResponse) && errorResponse.contains("403"))
		{
			if (!TextUtils.isEmpty(ownerUserId))
			{
				new GetUserProfileCommand(ownerUserId)
				{
					@Override
					public void onSuccess(User owner) 
					{
						showRightsError(owner);
					}
					
					@Override
					public void onFailure(Throwable throwable, String errorResponse)
					{
						showRightsError(null);
					}
				}.execute();
			}
			else
			{
				showRightsError(null);
			}
		}
		else
		{
			BusProvider.post(new ViewFlyersEvent(RennoraApplication.getCurrentUser().getId(), new DateTime()));
		}
	}
	
	private void showRightsError(User owner)
	{
		String dialogText = "Hey, that's %s's private Story.\nFollow request %s so you can see it!";
		if (owner != null)
		{
			String authorName = owner.getFirstName();
			// Both %s slots take the owner's first name.
			dialogText = String.format(dialogText, authorName, authorName);
		}
		else
		{
			dialogText = "Follow request your friend so you can see this Adventure!";
		}
		(new RennoraAlertDialog.Builder(MainActivity.this))
		.setMessage(dialogText)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Dismissing with OK returns to today's flyers.
				BusProvider.post(new ViewFlyersEvent(RennoraApplication.getCurrentUser().getId(), new DateTime()));
				dialog.dismiss();
			}
		}).create().show();
	}
	
	private void handlePushNotification(Intent intent)
	{
		EventType eventType;
		try
		{
			// The push's "type" extra must name an EventType constant; an unknown name makes
			// valueOf throw IllegalArgumentException, caught below, and nothing is posted.
			eventType = EventType.valueOf(intent.getStringExtra("type"));
			switch (eventType)
			{
				case addFlyerBalloon:	
				case flyerFlake:
				case newFlyer:			
				case flyerImDown:	
				{
					GoToFlyerEvent event = new GoToFlyerEvent(intent);
					if (event.isValid())
					{
						BusProvider.post(event);
					}
					else
					{
						// A push that cannot be resolved to a flyer still opens the flyer list,
						// with a null date.
						BusProvider.post(new ViewFlyersEvent(RennoraApplication.getCurrentUser().getId(), null));
					}
					break;
				}
				case addCommentBalloon:
				case addPhotoBalloon:	
				case addPhotoCommentBalloon:
				case newPost: 			
				case newPhotoComment: 
				case sharedSocialPost:
				{
					GoToPostEvent event = new GoToPostEvent(intent);
					if (event.isValid())
					{
						BusProvider.post(event);
					}
					else
					{
						BusProvider.post(new ViewFlyersEvent(RennoraApplication.getCurrentUser().getId(), null));
					}
					break;
				}
				case newBuddyRequest: 
				{
					BusProvider.post(new ViewBuddiesEvent(RennoraApplication.getCurrentUser().getId()));
					break;
				}
				case acceptedBuddy: 
				{
					// The tab is selected before the notifications event is posted.
					BusProvider.post(new SetSelectedTabEvent(TabBar.TAB_NOTIFICATIONS));
					BusProvider.post(new TabBarNotificationsEvent());
					break;
				}
				default: 
				{
					// no-op
					break;
				}
			}
		} 
		catch (IllegalArgumentException e) 
		{
			Log.w(TAG, "Unrecognized event type.", e);
		}
		
	}
	
	@Override
    protected void onStart() 
	{
        super.onStart();
        if (PlayServicesUtils.isGooglePlayStoreAvailable()) {
            PlayServicesUtils.handleAnyPlayServicesError(this);
        }
        
        try
        {
        	Context context = RennoraApplication.getContext();
        	final PackageInfo pInfo = context.getPackageManager().
        			getPackageInfo(context.getPackageName(), 0);
        	
        	String currentAppVersion = RennoraApplication.getPreferences().getString(
        			"app_version_name", "");
        	
        	// The default is an empty string, so the first start always registers. The version is
        	// saved only on success, so a failed registration is retried at the next start.
        	if (!TextUtils.equals(currentAppVersion, pInfo.versionName))
        	{
        		// app has upgraded since the last register
        		new RegisterDeviceCommand()
        		{
					@Override
					public void onSuccess() 
					{
						SharedPreferences.Editor editor = RennoraApplication.getPreferences().edit();
						// commit writes synchronously, so the saved version is in place as soon as
						// this returns.
						editor.putString("app_version_name", pInfo.versionName).commit();
					}

					@Override
					public void onFailure() 
					{
						// no-op
					}
        		}.execute();
        	}
        }
        catch (PackageManager.NameNotFoundException e)
        {
        	e.printStackTrace();
        }
    }
	
    @Override
    protected void onStop() 
    {
        super.onStop();
        UAirship.shared().getAnalytics();
        // Reports this activity's stop to UAirship analytics.
        Analytics.activityStopped(this);
    }

	@Override
	protected void onDestroy()
	{
		// Paired with the registration in onCreate, so the event manager leaves the bus only when
		// the activity is destroyed.
		BusProvider.unregister(mEventManager);
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Both leave the bus here, so no events reach them while paused; this is why results and
		// new intents are deferred to onResume.
		mFragmentControl.unregister();
        BusProvider.unregister(this);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
        Crashlytics.setString("ACTIVITY", "MainActivity");
		// Both subscribers register before anything below is posted, so the pending event and
		// pending push reach them.
		BusProvider.register(this);
		mFragmentControl.register(getSupportFragmentManager(), this);
		
		User user = RennoraApplication.getCurrentUser();
		if (user != null)
		{
			BusProvider.post(new RefreshNotificationsEvent());
		}
		
		// The device is registered on every resume, whether or not the version changed.
		new RegisterDeviceCommand().execute();
		if (mPendingEvent != null)
		{
			BusProvider.post(mPendingEvent);
			mPendingEvent = null;
		}
		// A pending push is cleared only once it has been handled with a signed-in user; otherwise
		// it stays for a later resume.
		if (mPendingPush != null && RennoraApplication.getCurrentUser() != null)
		{
			// Extract event type and handle accordingly.
			handlePushNotification(mPendingPush);
			mPendingPush = null;
		}
		
		BusProvider.post(new AccountsChangedEvent());
	}
	

	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			// The menu key is reported on the bus and always counted as handled; other keys go to
			// the default handling.
			BusProvider.post(new MenuButtonPressedEvent());
			handled = true;
		}
		else
		{
			handled = super.onKeyUp(keyCode, event);
		}
		
		return handled;
	}
	
	@Subscribe
	public void handleShowAnimationEvent(ShowAnimationEvent event)
	{
		final FrameLayout outerLayout = (FrameLayout)findViewById(android.R.id.content);
        int outerLayoutLocation[] = new int[2];
        outerLayout.getLocationOnScreen(outerLayoutLocation);

        final View view = event.getCenterOnView();
        int location[] = new int[2];
        view.getLocationOnScreen(location);

        AnimationDrawable frameAnimation = event.getAnimationDrawable();
        final View animView = new View(outerLayout.getContext());
        animView.setBackgroundDrawable(frameAnimation);

        int width = event.getWidth();
        int height = event.getHeight();

        // The animation is centred on the target view, relative to the content frame. Example: a
        // target 100 px from the frame's left edge, 60 px wide, with a 40 px animation gives x =
        // 100 + 30 − 20 = 110.
        int x = (location[0] - outerLayoutLocation[0]) + view.getWidth()/2 - width/2;
        int y = (location[1] - outerLayoutLocation[1]) + view.getHeight()/2 - height/2;
        
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                width, height);
        layoutParams.setMargins(x, y, 0, 0);
        animView.setLayoutParams(layoutParams);
        outerLayout.addView(animView);
        frameAnimation.start();

        // The added view is removed after the event's duration, whether or not the frame animation
        // has finished.
        outerLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                outerLayout.removeView(animView);
            }
        }, event.getDuration());
	}
	
	private void animateTransition()
	{
		final View transition = findViewById(R.id.onboarding_transition);
		// The onboarding overlay fades from opaque to clear over 350 ms after a 300 ms delay, then
		// is set to GONE so it stops covering the screen.
		ObjectAnimator fadeOutBlackAnimator = ObjectAnimator.ofFloat(transition, "alpha", 1f, 0f);
		fadeOutBlackAnimator.setDuration(350l);
		fadeOutBlackAnimator.setStartDelay(300l);
		fadeOutBlackAnimator.addListener(new Animator.AnimatorListener() 
		{
			@Override
			public void onAnimationStart(Animator animation) 
			{
				// Make sure we see it when we animate
				transition.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animator animation) 
			{
				transition.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}
			
		});
		fadeOutBlackAnimator.start();
	}

}

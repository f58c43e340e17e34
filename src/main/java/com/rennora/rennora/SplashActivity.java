/*
 * Acts as the launch screen: it starts crash reporting and analytics, checks the network, then
 * opens MainActivity when a stored user loads or WelcomeActivity otherwise. Facebook session
 * handling goes through a UiLifecycleHelper that each life-cycle method forwards to, so it is
 * created first in onCreate. onStart leads to onNetworkAvailable, which asks User.loadUser for the
 * saved account. On login failure, LoadContentTask waits briefly and fetches interests before
 * opening the welcome screen. Both routes to another screen finish this activity, so it leaves the
 * back stack.
 */
package com.rennora.rennora;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.flurry.android.FlurryAgent;
import com.rennora.rennora.commands.GetInterestsCommand;
import com.rennora.rennora.commands.GetServerStatusCommand;
import com.rennora.rennora.model.Interest;
import com.rennora.rennora.model.User;
import com.rennora.rennora.utils.BalloonUtils;
import com.rennora.rennora.utils.NetworkUtils;
import com.rennora.rennora.utils.ShareUtil;
import com.rennora.rennora.views.RennoraAlertDialog;
import com.urbanairship.UAirship;
import com.urbanairship.analytics.Analytics;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

public class SplashActivity extends Activity {
    private UiLifecycleHelper mFacebookUiHelper;

    /**
     * Handed to the UiLifecycleHelper in onCreate, which reports session changes here.
     */
    private Session.StatusCallback mFacebookCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onFacebookSessionStateChange(session, state, exception);
		}

    };

    /**
     * Only logs; any state that is neither opened nor closed is ignored.
     */
    protected void onFacebookSessionStateChange(Session session, SessionState sessionState, Exception exception) {
    	if (sessionState.isOpened()) {
    		Log.d("Splash Activity", "Facebook logged in");
    	} else if (sessionState.isClosed()) {
    		Log.d("Splash Activity", "Facebook logged out");
    	}
    }

	@Override
	protected void onPause()
	{
        super.onPause();
        mFacebookUiHelper.onPause();
    }
    @Override
    public void onResume()
    {
        super.onResume();
        mFacebookUiHelper.onResume();
        Crashlytics.setString("ACTIVITY", getClass().getSimpleName());
        // Server status is requested on every resume, not only on first launch.
        new GetServerStatusCommand().execute();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        mFacebookUiHelper.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        mFacebookUiHelper.onSaveInstanceState(bundle);
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        // Built before super.onCreate so the helper receives the saved state, and it must exist
        // before onResume, onPause, onStop and onDestroy forward to it.
        mFacebookUiHelper = new UiLifecycleHelper(this, mFacebookCallback);
        mFacebookUiHelper.onCreate(savedInstanceState);
        getIntent().putExtra("requireUser", false);

        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // DENSITY_XHIGH is 320 dpi, so a 480 dpi screen counts as high DPI and a 240 dpi screen
        // does not.
        RennoraApplication.setIsHighDpi(metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH);
        setContentView(R.layout.splash);

        BalloonUtils.preloadCelebrationAnimations(this);
	}

    @Override
    protected void onStart() {
        super.onStart();

        try
        {
            // Loads the AsyncTask class on this main-thread call, before any task in this screen
            // is created.
            Class.forName("android.os.AsyncTask");
        }
        catch(ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

        // Start Analytics
        UAirship.shared().getAnalytics();
        // Record activity start
        Analytics.activityStarted(this);

        if (NetworkUtils.isNetworkAvailable(this)) {
        	onNetworkAvailable();
        } else {
        	// Gives the connection one second to come up, then checks once more before showing a
        	// dialog the user cannot dismiss without choosing.
        	new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if (NetworkUtils.isNetworkAvailable(SplashActivity.this)) {
						onNetworkAvailable();
					} else {
				        // alert the user about no connectivity
				        new RennoraAlertDialog.Builder(SplashActivity.this)
				        .setMessage("We're having trouble talking to the server. Check your network connection and try again.")
				        .setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int button) {
				                    // recreate() rebuilds the activity, so onStart runs this
				                    // network check again.
				                    recreate();
				                }
				        })
				        .setNegativeButton("Quit", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
				        	
				        })

				        .setCancelable(false).create().show();
					}
				}
			}, 1000);
        }
    }

    private void onNetworkAvailable() {
        setupSharing();

        // Mode 0 is MODE_PRIVATE; User.loadUser reads the saved account from this file.
        SharedPreferences globalGet = getSharedPreferences("account_data", 0);

        new User().loadUser(globalGet, new User.LoadUserAction() {

			public void onSuccess(User profileUser) {
			    Crashlytics.setUserIdentifier(profileUser.getId());
			    Crashlytics.setUserName(profileUser.getFullName());

	            Intent intent = new Intent(SplashActivity.this, MainActivity.class);

	            Intent prevIntent = getIntent();
	            // Extras and the data URI are forwarded only for push-notification launches or
	            // launches carrying a data URI; a plain launch passes nothing on.
	            if (prevIntent.getBooleanExtra("pushNotification", false) || prevIntent.getData() != null) {
	            	intent.putExtras(prevIntent);
	            	intent.setData(prevIntent.getData());
	            }

	            startActivity(intent);
	            finish();
			}

			// With no usable stored user, the welcome flow runs instead.
			public void onLoginFailure() {

				new LoadContentTask().execute();

			}

        });
	}

	@Override
    protected void onStop() {
        super.onStop();

        mFacebookUiHelper.onStop();
    }

    private void setupSharing() {
        // Share targets are looked up off the main thread, and nothing waits for the result.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                ShareUtil.findShareTargets();
                return null;
            }
        }.execute((Void)null);
    }

    private class LoadContentTask extends AsyncTask<Void,Void,Exception> {
        @Override
        protected Exception doInBackground(Void... voids) {
            try {
                // The half-second pause only delays the interests request; doInBackground always
                // returns null, so onPostExecute never receives an exception.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Exception e) {
            // for the first time, show a welcome screen
            new GetInterestsCommand() {

				@Override
				public void onSuccess(ArrayList<Interest> interests) {
					// The activity may already be finishing when the request returns; in that case
					// no new screen is started.
					if (!isFinishing()) {
		            	startWelcomeActivity(interests);
		            }
				}

				@Override
				public void onFailure(Throwable error, String errorResponse) {
					if (!isFinishing()) {
		            	// The welcome screen still opens on failure, just without the interests
		            	// extra.
		            	startWelcomeActivity(null);
		            }
				}
            	
            }.execute();
        }
    }

    private void startWelcomeActivity(ArrayList<Interest> interests) {
        Intent welcomeIntent  = new Intent(SplashActivity.this, WelcomeActivity.class);
        // A null list leaves the extra absent rather than storing null.
        if (interests != null) {
        	welcomeIntent.putParcelableArrayListExtra("interests", interests);
        }
        startActivity(welcomeIntent);
        finish();
    }
}

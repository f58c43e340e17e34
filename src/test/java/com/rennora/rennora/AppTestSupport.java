package com.rennora.rennora;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.facebook.DeviceAccount;
import com.facebook.Session;
import com.rennora.rennora.commands.LogInCommand;
import com.rennora.rennora.model.User;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

/**
 * Base of the app's tests: one backend stand-in per sandbox, the app pointed at it, and helpers that
 * drive screens while the real HTTP calls come back on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

	protected static BackendServer sBackend;

	@Before
	public void pointAppAtBackend() {
		if (sBackend == null) {
			sBackend = BackendServer.start();
		}
		RennoraApplication.setBackend(sBackend.baseUrl());
		RennoraApplication.setSearchBroker(sBackend.baseUrl());
		RennoraApplication.setImageSearch(sBackend.baseUrl());
		RennoraApplication.setSearchSuggest(sBackend.baseUrl());
		sBackend.pointTwitter4jHere();
		RennoraApplication.setUser(null);
		// The Facebook stand-in's session and device account are statics that outlive a test.
		Session.setActiveSession(null);
		DeviceAccount.signOut();
	}

	/**
	 * Runs the main looper, letting its clock move on so delayed work runs too, until the condition
	 * holds; fails after thirty seconds.
	 */
	protected static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** Waits, as waitUntil does, until the activity is finishing. */
	protected static void waitUntilFinishing(String what, final Activity activity) throws Exception {
		waitUntil(what, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.isFinishing();
			}
		});
	}

	/**
	 * Plays the WebView of Twitter's sign-in dialog, which loads nothing under Robolectric: fetches
	 * the URL it was given from the stand-in and hands the callback URL that comes back to its
	 * client, as the WebView would.
	 */
	protected static void playTwitterSignIn() throws Exception {
		waitUntil("Twitter's sign-in page", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				return dialog != null && dialog.isShowing() && shadowOf(dialog).getView() instanceof WebView;
			}
		});
		WebView webView = (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, page.getHeaderField("Location"));
		settle();
	}

	/** Lets the main looper's clock run on half a second, for work posted with a short delay. */
	protected static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** Logs in through the app's own LogInCommand, as LogInActivity does, and gives the user the app keeps. */
	protected static User logInWith(String email, String password) throws Exception {
		User credentials = new User();
		credentials.setUsername(email);
		credentials.setPassword(password);
		RennoraApplication.setUser(credentials);
		final boolean[] done = new boolean[1];
		new LogInCommand() {
			@Override
			public void onSuccess() {
				done[0] = true;
			}
		}.execute();
		waitUntil("log in", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return done[0];
			}
		});
		return RennoraApplication.getCurrentUser();
	}

	/** Builds and shows the activity, its intent passed through a parcel as a device does. */
	protected static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent delivered = Intent.CREATOR.createFromParcel(parcel);
		delivered.setExtrasClassLoader(AppTestSupport.class.getClassLoader());
		parcel.recycle();
		ActivityController<T> controller = Robolectric.buildActivity(activityClass, delivered);
		return controller.setup().get();
	}

	/** Waits for the activity to start another one and returns that intent. */
	protected static Intent nextStartedActivity(final Activity activity) throws Exception {
		final Intent[] next = new Intent[1];
		waitUntil("an activity started by " + activity.getClass().getSimpleName(), new Callable<Boolean>() {
			@Override
			public Boolean call() {
				next[0] = shadowOf(activity).getNextStartedActivity();
				return next[0] != null;
			}
		});
		return next[0];
	}

	/**
	 * Waits for the activity to start another one for a result and returns it. Robolectric lists
	 * plain starts there too, with request code -1: those are skipped.
	 */
	protected static ShadowActivity.IntentForResult nextStartedActivityForResult(final Activity activity) throws Exception {
		final ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
		waitUntil("an activity started for a result by " + activity.getClass().getSimpleName(), new Callable<Boolean>() {
			@Override
			public Boolean call() {
				do {
					next[0] = shadowOf(activity).getNextStartedActivityForResult();
				} while (next[0] != null && next[0].requestCode < 0);
				return next[0] != null;
			}
		});
		return next[0];
	}

	/** Taps a tab of MainActivity's tab bar. */
	protected static void tapTab(Activity main, int tab) {
		ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tab_bar)).getChildAt(0);
		tabs.getChildAt(tab).performClick();
	}

	/** The first shown TextView under the view with exactly this text, or null. */
	protected static TextView findText(View view, String text) {
		if (!view.isShown()) {
			return null;
		}
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				TextView found = findText(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Every text shown on the screen, in view order. */
	protected static List<String> visibleTexts(View root) {
		List<String> texts = new ArrayList<String>();
		collectTexts(root, texts);
		return texts;
	}

	private static void collectTexts(View view, List<String> texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}
}

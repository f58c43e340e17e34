package com.rennora.rennora;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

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
		RennoraApplication.setUser(null);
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

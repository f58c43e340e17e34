package com.rennora.rennora;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.rennora.rennora.commands.GetFlyerListCommand;
import com.rennora.rennora.model.EventManager;
import com.rennora.rennora.model.User;
import com.rennora.rennora.utils.BusProvider;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Shared steps of the people tests (profiles, follows, notifications, push): accounts made on the
 * backend stand-in, a start of the app as a logged-in user, and screens that are closed after each
 * test so their bus subscribers do not outlive it.
 */
public abstract class PeopleTestSupport extends AppTestSupport {

	protected static final String PASSWORD = "secret1";

	private final List<ActivityController<?>> mControllers = new ArrayList<ActivityController<?>>();
	private final Map<String, String> mEmails = new HashMap<String, String>();
	private final List<Object> mSubscribers = new ArrayList<Object>();

	@Before
	public void clearPeopleCaches() {
		RennoraApplication.setSearchBroker(sBackend.baseUrl());
		EventManager.clearEvents();
		GetFlyerListCommand.sFlyerCache.evictAll();
		User.USER_CACHE.clear();
	}

	@After
	public void closeScreens() {
		for (Object subscriber : mSubscribers) {
			BusProvider.unregister(subscriber);
		}
		for (int i = mControllers.size() - 1; i >= 0; i--) {
			try {
				mControllers.get(i).pause().stop().destroy();
			} catch (RuntimeException alreadyGone) {
				// A screen that finished itself may refuse a second teardown.
			}
		}
	}

	/** A user on the backend with a unique email; a private user turns follows into requests. */
	protected String newUser(String firstName, boolean isPublic) {
		String email = firstName.toLowerCase() + "-" + UUID.randomUUID() + "@example.com";
		String id = sBackend.createUser(email, PASSWORD, firstName, "Tester");
		sBackend.setPublic(id, isPublic);
		mEmails.put(id, email);
		return id;
	}

	/**
	 * Logs the user in with the app's own login command, keeps the account as LogInActivity does,
	 * then starts the app from its launcher and returns the MainActivity it opens.
	 */
	protected MainActivity startAs(String userId) throws Exception {
		logInWith(mEmails.get(userId), PASSWORD).saveUser(RennoraApplication.getContext().getSharedPreferences("account_data", 0));
		RennoraApplication.getPreferences().edit().putBoolean(MainActivity.HAS_SEEN_THREE_DAY_SUPER, true).commit();
		RennoraApplication.setUser(null);

		SplashActivity splash = open(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		Intent main = nextStartedActivity(splash);
		MainActivity screen = open(MainActivity.class, main);
		// Robolectric also records every start in its for-result list: the test reads only later ones.
		while (shadowOf(screen).getNextStartedActivityForResult() != null) {
			continue;
		}
		return screen;
	}

	protected <T extends Activity> T open(Class<T> activityClass, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent);
		mControllers.add(controller);
		return controller.setup().get();
	}

	/** The controller of a screen opened with open(), to deliver new intents or results to it. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> ActivityController<T> controllerOf(T activity) {
		for (ActivityController<?> controller : mControllers) {
			if (controller.get() == activity) {
				return (ActivityController<T>) controller;
			}
		}
		throw new IllegalArgumentException("not opened here: " + activity);
	}

	/** Waits for a shown view holding exactly this text under root, and returns it. */
	protected static View awaitText(final View root, final String text) throws Exception {
		final View[] found = new View[1];
		waitUntil("\"" + text + "\" on screen", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				found[0] = findText(root, text);
				return found[0] != null;
			}
		});
		return found[0];
	}

	/** Shows the list's last row, as a user scrolling down does; an endless list then loads more. */
	protected static void scrollToEnd(ListView list) {
		list.scrollListBy(100000);
	}

	protected static void scrollToStart(ListView list) {
		list.scrollListBy(-100000);
	}

	/** Scrolls the list down, as a user does, until a row with this text is on screen. */
	protected static View scrollDownTo(final ListView list, final String text) throws Exception {
		final View[] found = new View[1];
		waitUntil("\"" + text + "\" further down", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				scrollToEnd(list);
				found[0] = findText(list, text);
				return found[0] != null;
			}
		});
		return found[0];
	}

	protected static View scrollUpTo(final ListView list, final String text) throws Exception {
		final View[] found = new View[1];
		waitUntil("\"" + text + "\" further up", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				scrollToStart(list);
				found[0] = findText(list, text);
				return found[0] != null;
			}
		});
		return found[0];
	}

	/** Taps the button with this text in the dialog shown last. */
	protected static void tapInDialog(final String text) throws Exception {
		final View[] button = new View[1];
		waitUntil("a dialog with \"" + text + "\"", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
				button[0] = dialog == null || !dialog.isShowing() ? null : findText(dialog.getWindow().getDecorView(), text);
				return button[0] != null;
			}
		});
		button[0].performClick();
	}

	/** Taps the view as a user would: its nearest ancestor (or itself) that takes clicks. */
	protected static void tap(View view) {
		View target = view;
		while (!target.hasOnClickListeners() && target.getParent() instanceof View) {
			target = (View) target.getParent();
		}
		target.performClick();
	}

	/** The nearest view around this one that holds a view with the given id, e.g. a row's button. */
	protected static View near(View view, int id) {
		for (View parent = view; parent != null; parent = parent.getParent() instanceof View ? (View) parent.getParent() : null) {
			View found = parent.findViewById(id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Keeps the last value of each badge event seen on the bus. */
	public static class Badges {
		public Integer news;
		public Integer menu;

		@Subscribe
		public void onNews(com.rennora.rennora.events.SetNewsBadgeEvent event) {
			news = event.getValue();
		}

		@Subscribe
		public void onMenu(com.rennora.rennora.events.SetMenuBadgeEvent event) {
			menu = event.getValue();
		}
	}

	protected <T> T listen(T subscriber) {
		BusProvider.register(subscriber);
		mSubscribers.add(subscriber);
		return subscriber;
	}
}

/*
 * Exercises the settings paths reached from MainActivity: the preferences rows and log-out,
 * privacy settings, the month calendar and the tutorial video. signedInMain creates and logs in a
 * fresh user, launches MainActivity, and runs the main looper for one second. openFromMenu posts a
 * ViewMenuEvent through BusProvider and taps the menu row whose text matches. After each click the
 * main looper is idled so fragment changes take effect; topFragment then reads the main container
 * to show which screen is on top.
 */
package com.rennora.rennora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.caldroid.CalendarFlyerFragment;
import com.rennora.rennora.events.ViewMenuEvent;
import com.rennora.rennora.fragments.EditProfileFragment;
import com.rennora.rennora.fragments.NotificationSettingsFragment;
import com.rennora.rennora.fragments.PreferencesFragment;
import com.rennora.rennora.fragments.PrivacySettingsFragment;
import com.rennora.rennora.fragments.ShareSettingsFragment;
import com.rennora.rennora.fragments.ThreeDayPagerFragment;
import com.rennora.rennora.utils.BusProvider;

import org.joda.time.LocalDate;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

public class ScreenSettingsTest extends AppTestSupport {

	@Test
	public void preferencesRowsOpenTheirScreensAndLogOutReturnsToWelcome() throws Exception {
		MainActivity main = signedInMain("Pria");
		PreferencesFragment preferences = (PreferencesFragment) openFromMenu(main, "Preferences");
		// rows and screens are paired by index, so rows[i] must open screens[i], and the two
		// arrays must stay the same length and order.
		int[] rows = {R.id.prefs_edit_profile, R.id.prefs_notifications, R.id.prefs_privacy, R.id.prefs_share};
		Class<?>[] screens = {EditProfileFragment.class, NotificationSettingsFragment.class, PrivacySettingsFragment.class,
				ShareSettingsFragment.class};
		for (int i = 0; i < rows.length; i++) {
			preferences.getView().findViewById(rows[i]).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(screens[i], topFragment(main).getClass());
			// Going back after each row restores PreferencesFragment, so the next click uses the
			// same preferences view.
			main.onBackPressed();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(PreferencesFragment.class, topFragment(main).getClass());
		}

		preferences.getView().findViewById(R.id.prefs_log_out).performClick();
		// Log-out asks for confirmation first, and the dialog's positive button confirms it.
		ShadowDialog.getLatestDialog().findViewById(R.id.dlg_positive_button).performClick();

		Intent splash = startedActivity(main, SplashActivity.class);
		assertNull(RennoraApplication.getCurrentUser());
		// With no current user left, the splash screen goes on to WelcomeActivity.
		Intent welcome = nextStartedActivity(launch(SplashActivity.class, splash));
		assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
	}

	@Test
	public void privacySettingsSaveBothSettingsOnTheBackend() throws Exception {
		MainActivity main = signedInMain("Paz");
		final String userId = RennoraApplication.getCurrentUser().getId();
		openFromMenu(main, "Preferences").getView().findViewById(R.id.prefs_privacy).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View privacy = topFragment(main).getView();

		// Each click saves one setting, and the saves finish asynchronously, so the test polls the
		// backend below.
		privacy.findViewById(R.id.privacy_private_flyers).performClick();
		privacy.findViewById(R.id.privacy_followers_nobody).performClick();

		waitUntil("both settings saved", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				JSONObject user = sBackend.getUser(userId);
				return contains(user.getJSONArray("settings"), "enablePrivateFlyers")
						&& "nobody".equals(user.getString("show_buddies_to"));
			}
		});
	}

	@Test
	public void monthCalendarOpensFromThreeDayViewShowsTheHeatAndOpensATappedDay() throws Exception {
		LocalDate today = LocalDate.now();
		// Whatever today is, the busy day is the 10th or the 20th, so it and the day after both
		// fall in the current month. For example, the 17th gives the 10th, and the 3rd gives the
		// 20th.
		final LocalDate busyDay = today.withDayOfMonth(today.getDayOfMonth() > 15 ? 10 : 20);
		final MainActivity main = signedInMain("Cal");
		// The flyer is set at noon of the busy day, which keeps it inside that day.
		sBackend.createFlyer(RennoraApplication.getCurrentUser().getId(), "Picnic", "Park",
				busyDay.toDateTimeAtStartOfDay().plusHours(12).getMillis());

		// The first arrow changes the day view, and the second arrow is expected to open the month
		// calendar, as the wait below checks.
		topFragment(main).getView().findViewById(R.id.day_left_arrow).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		topFragment(main).getView().findViewById(R.id.day_left_3day_arrow).performClick();
		waitUntil("the month calendar", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return topFragment(main) instanceof CalendarFlyerFragment && topFragment(main).getView() != null;
			}
		});
		final GridView grid = (GridView) topFragment(main).getView().findViewById(R.id.calendar_grid);
		final int busy = position(grid, busyDay);
		final int quiet = position(grid, busyDay.plusDays(1));
		waitUntil("the days laid out", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Each poll runs 50 ms of looper time. The wait ends once a child exists at the
				// quiet index, which is one past busy, so both cells are laid out.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				return grid.getChildCount() > quiet;
			}
		});
		// The busy day's background must have some alpha, and the quiet day's must have none. Both
		// casts assume ColorDrawable backgrounds.
		assertTrue(((ColorDrawable) grid.getChildAt(busy).getBackground()).getAlpha() > 0);
		assertEquals(0, ((ColorDrawable) grid.getChildAt(quiet).getBackground()).getAlpha());

		grid.performItemClick(grid.getChildAt(busy), busy, busy);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(topFragment(main) instanceof ThreeDayPagerFragment);
		TextView title = (TextView) topFragment(main).getView().findViewById(R.id.day_3day_title);
		// Tapping a day opens a three-day view starting the day before it. For example, a busy day
		// of Mar 20 gives a title starting "Mar 19 - ".
		assertTrue(title.getText().toString().startsWith(busyDay.minusDays(1).toString("MMM d - ")));
	}

	@Test
	public void tutorialRowOpensTheVideoWhichClosesBackToTheMenu() throws Exception {
		MainActivity main = signedInMain("Tia");
		openFromMenu(main, "Tutorial");
		Intent video = startedActivity(main, TutorialVideoActivity.class);
		TutorialVideoActivity screen = launch(TutorialVideoActivity.class, video);

		screen.findViewById(R.id.tutorial_video_close).performClick();

		assertTrue(screen.isFinishing());
		// Closing only finishes the video screen and starts no other activity.
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	private static MainActivity signedInMain(String firstName) throws Exception {
		String email = firstName.toLowerCase() + System.nanoTime() + "@example.com";
		sBackend.createUser(email, "secret1", firstName, "Settings");
		logInWith(email, "secret1");
		MainActivity main = launch(MainActivity.class, new Intent());
		// A second of looper time lets any delayed tasks queued during launch run before the test
		// acts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return main;
	}

	/** Opens the menu as the own profile's menu button does, and taps the row with that title. */
	private static Fragment openFromMenu(MainActivity main, String title) {
		BusProvider.post(new ViewMenuEvent());
		shadowOf(Looper.getMainLooper()).idle();
		ListView menu = (ListView) topFragment(main).getView().findViewById(R.id.slidingMenuList);
		// Only rows with a laid-out child view are searched. Every matching row is clicked, and if
		// none matches, the current top fragment is returned unchanged.
		for (int i = 0; i < menu.getChildCount(); i++) {
			if (visibleTexts(menu.getChildAt(i)).contains(title)) {
				menu.performItemClick(menu.getChildAt(i), i, i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		return topFragment(main);
	}

	private static Fragment topFragment(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.main_view_container);
	}

	/** The first activity of that class started since the last look, skipping others. */
	private static Intent startedActivity(final MainActivity main, final Class<?> type) throws Exception {
		final Intent[] found = new Intent[1];
		waitUntil(type.getSimpleName(), new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Each poll takes one started intent off the shadow's queue. Intents that don't
				// match are dropped for good, and a later call will not see them.
				Intent next = shadowOf(main).getNextStartedActivity();
				if (next != null && next.getComponent().getClassName().equals(type.getName())) {
					found[0] = next;
				}
				return found[0] != null;
			}
		});
		return found[0];
	}

	private static int position(GridView grid, LocalDate day) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Cells are found by comparing adapter items with equals, so the adapter must hand out
			// LocalDate items.
			if (day.equals(grid.getAdapter().getItem(i))) {
				return i;
			}
		}
		throw new AssertionError(day + " is not in the month shown");
	}

	private static boolean contains(JSONArray array, String value) throws Exception {
		for (int i = 0; i < array.length(); i++) {
			// This is a linear scan comparing each element read as a string. An empty array gives
			// false.
			if (value.equals(array.getString(i))) {
				return true;
			}
		}
		return false;
	}
}

/*
 * Drives the app's account journeys end to end under Robolectric. Each test starts at the splash
 * or welcome screen, clicks real views, takes the intent that a screen started from its shadow,
 * and launches the next screen with that intent. The shared sBackend supplies users, interests,
 * SMS checks and device records, and the tests read it back to confirm each outcome. The helpers
 * at the bottom rebuild the common paths: reaching welcome, logging in, becoming a guest, reaching
 * the reg wall, and filling sign-up, including a generated photo. Started intents sit in a queue,
 * so each helper takes the next intent right after the click that caused it; an intent left unread
 * would be returned to a later, unrelated step.
 */
package com.rennora.rennora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.DeviceAccount;
import com.facebook.Session;
import com.facebook.SessionState;
import com.rennora.rennora.model.FacebookManager;
import com.rennora.rennora.utils.ImageUtil;
import com.rennora.rennora.views.TabBar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Jobs J2-J6, log out and J33 (accounts), each driven from the app's start as a user would. */
public class AccountsJobsTest extends AppTestSupport {

	/** J2: the welcome screen leads to log in, to the tutorial pages, and through them to sign-up. */
	@Test
	public void welcomeLeadsToLogInTutorialAndSignUp() throws Exception {
		WelcomeActivity welcome = openWelcome();

		// The log-in link only has its started intent checked here; LogInActivity is never
		// launched in this test.
		welcome.findViewById(R.id.welcome_login_existing).performClick();
		assertEquals(LogInActivity.class.getName(), nextStartedActivity(welcome).getComponent().getClassName());

		// The lower half opens the tutorial without the onboarding extra, so its got-it button
		// just finishes the tutorial instead of moving on to sign-up.
		welcome.findViewById(R.id.welcome_bottom_half).performClick();
		WelcomeTutorialActivity tutorial = launch(WelcomeTutorialActivity.class, nextStartedActivity(welcome));
		ViewPager pager = (ViewPager) tutorial.findViewById(R.id.welcome_tutorial_pager);
		// Each tap on the current page moves the pager forward one page, so two taps from page 0
		// reach page 2, the page that holds the got-it button.
		page(pager).performClick();
		page(pager).performClick();
		assertEquals(2, pager.getCurrentItem());
		page(pager).findViewById(R.id.got_it_button).performClick();
		assertTrue(tutorial.isFinishing());

		// Create-account sets "onboarding" to true, and with that extra the same got-it button
		// starts VerifyPhoneNumberActivity rather than finishing.
		welcome.findViewById(R.id.welcome_create_account).performClick();
		Intent onboarding = nextStartedActivity(welcome);
		assertTrue(onboarding.getBooleanExtra("onboarding", false));
		WelcomeTutorialActivity signUpTutorial = launch(WelcomeTutorialActivity.class, onboarding);
		pager = (ViewPager) signUpTutorial.findViewById(R.id.welcome_tutorial_pager);
		page(pager).performClick();
		page(pager).performClick();
		page(pager).findViewById(R.id.got_it_button).performClick();
		assertEquals(VerifyPhoneNumberActivity.class.getName(), nextStartedActivity(signUpTutorial).getComponent().getClassName());
	}

	/** J3: the whole sign-up, from the welcome screen to the main screen. */
	@Test
	public void signUpFromWelcomeToMainScreen() throws Exception {
		// Interests and featured users are created on the backend first, so the interest grid and
		// the follow list have rows for the ids the test picks later.
		List<String> interestIds = new ArrayList<String>();
		for (String title : new String[] {"Climbing", "Jazz", "Board games"}) {
			interestIds.add(sBackend.addInterest(title));
		}
		List<String> featured = addFeaturedUsers(5);
		// nanoTime % 1000 is 0 to 999, so a remainder of 42 gives "555123042"; the suffix varies
		// between runs, making clashes with earlier test numbers on the backend less likely.
		String myNumber = "5551230" + (System.nanoTime() % 1000);
		String email = uniqueEmail();

		WelcomeActivity welcome = openWelcome();
		welcome.findViewById(R.id.welcome_create_account).performClick();
		WelcomeTutorialActivity tutorial = launch(WelcomeTutorialActivity.class, nextStartedActivity(welcome));
		ViewPager pager = (ViewPager) tutorial.findViewById(R.id.welcome_tutorial_pager);
		page(pager).performClick();
		page(pager).performClick();
		page(pager).findViewById(R.id.got_it_button).performClick();

		VerifyPhoneNumberActivity verify = launch(VerifyPhoneNumberActivity.class, nextStartedActivity(tutorial));
		// Next sends an SMS through the shadowed SmsManager and starts the interests screen; the
		// test then hands that SMS text to the backend as if it arrived from myNumber, and
		// receiveSms must accept it.
		verify.findViewById(R.id.actionBarNextButton).performClick();
		Intent interestsIntent = nextStartedActivity(verify);
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("5555550100", sms.getDestinationAddress());
		assertTrue(sBackend.receiveSms(myNumber, sms.getText()));
		// The interests intent already carries a user id, and the finished sign-up must end up
		// under that same id when the email is looked up.
		String reservedId = interestsIntent.getStringExtra("userId");

		InterestsActivity interests = launch(InterestsActivity.class, interestsIntent);
		for (String id : interestIds) {
			pickInterest(interests, id);
		}
		interests.findViewById(R.id.actionBarNextButton).performClick();

		FeaturedUsersActivity follow = launch(FeaturedUsersActivity.class, nextStartedActivity(interests));
		for (String id : featured) {
			followPick(follow, id);
		}
		follow.findViewById(R.id.actionBarNextButton).performClick();

		FindFriendsValuePropActivity findFriends = launch(FindFriendsValuePropActivity.class, nextStartedActivity(follow));
		findFriends.findViewById(R.id.actionBarNextButton).performClick();

		BirthdayActivity birthday = launch(BirthdayActivity.class, nextStartedActivity(findFriends));
		((android.widget.DatePicker) birthday.findViewById(R.id.birthday_date_picker)).updateDate(1990, 6, 4);
		birthday.findViewById(R.id.actionBarNextButton).performClick();

		SignUpActivity signUp = launch(SignUpActivity.class, nextStartedActivity(birthday));
		fillSignUp(signUp, "Mara", email, "secret12");
		signUp.findViewById(R.id.actionBarNextButton).performClick();
		// A finished onboarding sign-up goes straight to MainActivity with "onboarding" set to
		// true.
		Intent main = nextStartedActivity(signUp);

		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(main.getBooleanExtra("onboarding", false));
		assertEquals(reservedId, sBackend.findUserIdByEmail(email));
		MainActivity screen = launch(MainActivity.class, main);
		assertFalse(screen.isFinishing());
		// The short idle lets background work started by the main screen run; the device wait then
		// confirms registration, after which the chosen follows and interests are read from the
		// current user.
		idleFor(300);
		awaitDevice(reservedId);
		assertTrue(RennoraApplication.getCurrentUser().getFollowingIds().containsAll(featured));
		assertTrue(RennoraApplication.getCurrentUser().getInterestIds().containsAll(interestIds));
	}

	/**
	 * J4: "Continue with Facebook" on the reg wall. With no Facebook account on the device the
	 * sign-in fails and the wall stays; a Facebook user with no account signs up from the profile;
	 * a later Facebook log-in finds that account.
	 */
	@Test
	public void facebookOnRegWallSignsUpThenLogsIn() throws Exception {
		// The reg wall is reached only from a guest's main screen, so a guest is made first.
		RegWallActivity regWall = openRegWall(startAsGuest());
		regWall.findViewById(R.id.reg_wall_facebook).performClick();
		idleFor(300);
		// With no profile signed into DeviceAccount, the Facebook session ends as
		// CLOSED_LOGIN_FAILED and the wall stays open.
		assertEquals(SessionState.CLOSED_LOGIN_FAILED, Session.getActiveSession().getState());
		assertFalse(regWall.isFinishing());

		String email = uniqueEmail();
		String facebookId = "fb" + System.nanoTime();
		// Signing a profile into DeviceAccount makes the next tap succeed with Facebook; its email
		// has no app account, which leads to the create-account offer.
		DeviceAccount.signIn(new JSONObject().put("id", facebookId).put("name", "Ines Vale").put("first_name", "Ines")
				.put("last_name", "Vale").put("email", email).put("gender", "female").put("birthday", "07/04/1990"),
				new ArrayList<JSONObject>());
		regWall.findViewById(R.id.reg_wall_facebook).performClick();
		// The offer is shown after asynchronous work, so the test waits for a showing dialog that
		// contains its exact text.
		waitUntil("the offer to create an account", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
						&& hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Looks like you don't have a Rennora account yet.");
			}
		});
		// Create Account starts SignUpActivity for a result under REQUEST_REG_WALL_FACEBOOK.
		dialogButton("Create Account").performClick();
		ShadowActivity.IntentForResult signUpRequest = nextStartedActivityForResult(regWall);
		assertEquals(RennoraBaseActivity.REQUEST_REG_WALL_FACEBOOK, signUpRequest.requestCode);
		final SignUpActivity signUp = launch(SignUpActivity.class, signUpRequest.intent);
		// The form is prefilled from the profile: the full name goes into the first-name field,
		// and "female" checks radioFemale.
		assertEquals("Ines Vale", ((TextView) signUp.findViewById(R.id.signup_firstname)).getText().toString());
		assertEquals(email, ((TextView) signUp.findViewById(R.id.signup_email)).getText().toString());
		assertTrue(((android.widget.RadioButton) signUp.findViewById(R.id.radioFemale)).isChecked());
		((TextView) signUp.findViewById(R.id.signup_password)).setText("secret12");
		choosePhoto(signUp);
		signUp.findViewById(R.id.actionBarNextButton).performClick();
		// Sign-up finishes itself with RESULT_OK; that result is then handed to the wall through
		// receiveResult, and the wall must finish on it.
		waitUntilFinishing("the sign-up to finish", signUp);
		assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
		shadowOf(regWall).receiveResult(signUpRequest.intent, Activity.RESULT_OK, null);
		assertTrue(regWall.isFinishing());
		String accountId = sBackend.findUserIdByEmail(email);
		// The new account stores the Facebook id, which is what the later log-in is matched on.
		assertEquals(facebookId, sBackend.getUser(accountId).getString("facebookId"));

		// Closing the session and opening a fresh wall as a new guest makes the next tap a fresh
		// Facebook log-in. The DeviceAccount profile is still signed in, so it now finds the
		// account just made.
		FacebookManager.closeSession(regWall);
		final RegWallActivity later = openRegWall(startAsGuest());
		later.findViewById(R.id.reg_wall_facebook).performClick();
		waitUntilFinishing("the log-in", later);
		assertEquals(Activity.RESULT_OK, shadowOf(later).getResultCode());
		assertEquals(accountId, RennoraApplication.getCurrentUser().getId());
		assertFalse(RennoraApplication.getCurrentUser().isGuest());
	}

	/** J5: email and password log in, then the main screen. */
	@Test
	public void logInWithEmailOpensMainScreen() throws Exception {
		String email = uniqueEmail();
		String id = sBackend.createUser(email, "secret12", "Lena", "Ortiz");

		// Goes from the app's start through welcome and the log-in form, and returns the intent
		// that the log-in screen started.
		Intent main = logIn(email, "secret12");

		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// FLAG_ACTIVITY_CLEAR_TASK drops the welcome and log-in screens from the back stack under
		// the main screen.
		assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		assertEquals(id, RennoraApplication.getCurrentUser().getId());
		// The signed-in user is kept as JSON under "saved_user" in the "account_data" preferences,
		// and its id must be the new account's.
		String saved = RennoraApplication.getContext().getSharedPreferences("account_data", 0).getString("saved_user", null);
		assertEquals(id, new JSONObject(saved).getString("id"));
		awaitDevice(id);
		MainActivity screen = launch(MainActivity.class, main);
		assertFalse(screen.isFinishing());
	}

	/**
	 * J6: a guest, made as the code makes one (BirthdayActivity in guest mode; nothing in the app
	 * sets that mode yet), meets the wall on a tab behind it and signs up from there.
	 */
	@Test
	public void guestMeetsRegWallAndSignsUpFromIt() throws Exception {
		String email = uniqueEmail();
		RegWallActivity regWall = openRegWall(startAsGuest());
		// Read after openRegWall, this is the id of the guest that startAsGuest made.
		String guestId = RennoraApplication.getCurrentUser().getId();
		regWall.findViewById(R.id.reg_wall_log_in).performClick();
		Intent logIn = nextStartedActivity(regWall);
		assertEquals(LogInActivity.class.getName(), logIn.getComponent().getClassName());
		// The log-in link passes a requestCode extra of 9; that intent is only checked here, not
		// launched.
		assertEquals(9, logIn.getIntExtra("requestCode", 0));
		regWall.findViewById(R.id.reg_wall_sign_up).performClick();
		Intent signUpIntent = nextStartedActivity(regWall);
		// Sign-up gets the guest's own id, and after sign-up the backend finds the email under
		// that id, so the guest becomes the member rather than a second user being made.
		assertEquals(guestId, signUpIntent.getStringExtra("userId"));

		SignUpActivity signUp = launch(SignUpActivity.class, signUpIntent);
		fillSignUp(signUp, "Noor", email, "secret12");
		signUp.findViewById(R.id.actionBarNextButton).performClick();
		Intent next = nextStartedActivity(signUp);

		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(guestId, sBackend.findUserIdByEmail(email));
		assertFalse(RennoraApplication.getCurrentUser().isGuest());
		MainActivity member = launch(MainActivity.class, next);
		// Drains the starts queued before this screen, so the null check after the tab tap sees
		// only what that tap started.
		while (shadowOf(member).getNextStartedActivity() != null) {
			// drops the starts recorded before this screen
		}
		tab(member, TabBar.TAB_NOTIFICATIONS);
		// As a member, the notifications tab starts no reg wall and shows NotificationsFragment in
		// place.
		assertNull(shadowOf(member).getNextStartedActivity());
		assertTrue(member.getSupportFragmentManager().findFragmentById(R.id.main_view_container)
				instanceof com.rennora.rennora.fragments.NotificationsFragment);
	}

	/** Log out from the preferences ends the session and goes back to the welcome screen. */
	@Test
	public void logOutFromPreferencesEndsSessionAndReturnsToWelcome() throws Exception {
		String email = uniqueEmail();
		sBackend.createUser(email, "secret12", "Ada", "Moss");
		MainActivity main = launch(MainActivity.class, logIn(email, "secret12"));
		// Kept so the same saved record can be written back after log-out.
		String saved = RennoraApplication.getContext().getSharedPreferences("account_data", 0).getString("saved_user", null);

		// The menu tab's action bar button opens the sliding menu inside the top fragment.
		tab(main, TabBar.TAB_MENU);
		topFragmentView(main).findViewById(R.id.actionBarNextButton).performClick();
		idleFor(100);
		ListView menu = (ListView) topFragmentView(main).findViewById(R.id.slidingMenuList);
		// Each row is built with getView to find the one that reads "Preferences"; the click
		// passes its position as both position and id.
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (hasText(menu.getAdapter().getView(i, null, menu), "Preferences")) {
				menu.performItemClick(null, i, i);
			}
		}
		idleFor(100);
		topFragmentView(main).findViewById(R.id.prefs_log_out).performClick();
		// Confirming log-out starts SplashActivity from the application context, so its intent is
		// looked for on the application's shadow, not on the activity's.
		dialogButton("Log Out").performClick();
		final Application app = (Application) RennoraApplication.getContext();
		// A one-element array lets the anonymous Callable hand the intent back, because captured
		// locals must be final.
		final Intent[] splash = new Intent[1];
		waitUntil("the splash screen", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				splash[0] = shadowOf(app).getNextStartedActivity();
				return splash[0] != null;
			}
		});

		assertEquals(SplashActivity.class.getName(), splash[0].getComponent().getClassName());
		assertNull(RennoraApplication.getCurrentUser());
		// With no current user, splash must send the app to the welcome screen.
		assertEquals(WelcomeActivity.class.getName(), nextStartedActivity(launch(SplashActivity.class, splash[0])).getComponent().getClassName());
		// The old account kept on the device no longer opens a session.
		RennoraApplication.getContext().getSharedPreferences("account_data", 0).edit().putString("saved_user", saved).commit();
		assertEquals(WelcomeActivity.class.getName(), nextStartedActivity(launch(SplashActivity.class, splash[0])).getComponent().getClassName());
	}

	/** J33: a server status asking for a newer app shows the update dialog, which leads to the store. */
	@Test
	public void requiredNewerVersionShowsUpdateDialog() throws Exception {
		// The backend's status requires version 99.0, and opening welcome must then show the
		// update dialog.
		sBackend.setRequiredAndroidVersion("99.0");
		try {
			WelcomeActivity welcome = openWelcome();

			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			// Not cancelable, so back or an outside tap cannot dismiss it; the button is the only
			// way out.
			assertFalse(shadowOf(dialog).isCancelable());
			dialog.findViewById(R.id.force_update_button).performClick();
			// The update button starts a view intent whose data is the app's store listing.
			assertEquals("market://details?id=com.rennora.rennora", nextStartedActivity(welcome).getDataString());
		} finally {
			// Restores the backend setting and clears the status cached in RennoraApplication even
			// when an assertion fails, so later tests do not meet the dialog.
			sBackend.setRequiredAndroidVersion("");
			RennoraApplication.setServerStatus(null);
		}
	}

	// ---- helpers ----

	static void idleFor(long millis) throws Exception {
		// The condition turns true only once the clock passes end; idleFor(300) starting at t=1000
		// returns after the first check made past t=1300.
		final long end = System.currentTimeMillis() + millis;
		waitUntil("time", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return System.currentTimeMillis() > end;
			}
		});
	}

	/** Robolectric keeps one list of started intents for all activities: this takes both records. */
	static ShadowActivity.IntentForResult nextStartedForResult(Activity activity) {
		// Removing the plain record as well keeps a later nextStartedActivity from returning this
		// same start again.
		ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).getNextStartedActivity();
		return forResult;
	}

	static String uniqueEmail() {
		// nanoTime makes each address distinct within a run, so an email lookup finds exactly the
		// account a test made.
		return "acct" + System.nanoTime() + "@example.com";
	}

	static List<String> addFeaturedUsers(int count) {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			// Each featured user gets its own unique email and is then flagged as featured on the
			// backend.
			String id = sBackend.createUser(uniqueEmail(), "pw123456", "Featured" + i, "Person");
			sBackend.setFeatured(id, true);
			ids.add(id);
		}
		return ids;
	}

	/** The app's start with no saved account: splash, then the welcome screen. */
	static WelcomeActivity openWelcome() throws Exception {
		// ACTION_MAIN is the launcher's intent; with no saved account, splash must start welcome.
		SplashActivity splash = launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		Intent welcome = nextStartedActivity(splash);
		assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
		return launch(WelcomeActivity.class, welcome);
	}

	static LogInActivity openLogIn() throws Exception {
		WelcomeActivity welcome = openWelcome();
		welcome.findViewById(R.id.welcome_login_existing).performClick();
		Intent logIn = nextStartedActivity(welcome);
		assertEquals(LogInActivity.class.getName(), logIn.getComponent().getClassName());
		return launch(LogInActivity.class, logIn);
	}

	/** Logs in from the app's start and gives the intent the log-in screen opened. */
	static Intent logIn(String email, String password) throws Exception {
		LogInActivity logIn = openLogIn();
		((TextView) logIn.findViewById(R.id.login_email)).setText(email);
		((TextView) logIn.findViewById(R.id.login_password)).setText(password);
		logIn.findViewById(R.id.login_button).performClick();
		// The intent is returned without being launched, so callers can check its class, flags and
		// extras first.
		return nextStartedActivity(logIn);
	}

	/** Waits for the device registration that the app posts after a sign-up or log-in. */
	private static void awaitDevice(final String userId) throws Exception {
		waitUntil("the device of " + userId, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The device record appears once the app's registration post has reached the
				// backend.
				return sBackend.getDevice(userId) != null;
			}
		});
	}

	/** Taps a tab of MainActivity's tab bar. */
	static void tab(MainActivity main, int tab) throws Exception {
		tapTab(main, tab);
		// The idle after the tap gives the fragment switch, or the start of the reg wall, time to
		// happen before callers look.
		idleFor(200);
	}

	static View topFragmentView(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.main_view_container).getView();
	}

	static boolean hasText(View view, String text) {
		// contentEquals compares characters, so styled text still matches; the search is
		// depth-first and stops at the first match.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (hasText(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	static Button dialogButton(String text) {
		View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		Button button = findButton(root, text);
		assertNotNull("no button " + text, button);
		return button;
	}

	private static Button findButton(View view, String text) {
		// isShown skips buttons whose label matches but that are hidden, so only a button the user
		// could tap is returned.
		if (view instanceof Button && text.contentEquals(((Button) view).getText()) && view.isShown()) {
			return (Button) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = findButton(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The tutorial page on screen (inside the frame the support library wraps fragment views in). */
	static View page(ViewPager pager) {
		FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) pager.getAdapter();
		// instantiateItem on the current position returns the fragment the pager already holds
		// there, and that fragment's view holds the page layout as child 0.
		return ((ViewGroup) ((Fragment) adapter.instantiateItem(pager, pager.getCurrentItem())).getView()).getChildAt(0);
	}

	static void pickInterest(Activity interests, String id) throws Exception {
		GridView grid = (GridView) interests.findViewById(R.id.interest_grid);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			com.rennora.rennora.model.Interest interest = (com.rennora.rennora.model.Interest) grid.getAdapter().getItem(i);
			if (interest.getId().equals(id)) {
				// The row view is built fresh with getView and passed to the click, with the
				// position used as the id.
				grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
				return;
			}
		}
		// Fails when no grid item has the id, for example when the backend interest is not listed
		// on this screen.
		throw new AssertionError("interest " + id + " not shown");
	}

	/** Taps "Follow!" on the row of the featured user with this id. */
	static void followPick(Activity featured, String userId) throws Exception {
		ListView list = (ListView) featured.findViewById(R.id.featured_pages_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			com.rennora.rennora.model.RennoraPick pick = (com.rennora.rennora.model.RennoraPick) list.getAdapter().getItem(i);
			if (pick.getUser().getId().equals(userId)) {
				// The wait lets the list's pending work settle; the row is then rebuilt with
				// getView and its subscribe button tapped directly.
				idleFor(300);
				list.getAdapter().getView(i, null, list).findViewById(R.id.rennora_picks_subscribe).performClick();
				return;
			}
		}
		throw new AssertionError("featured user " + userId + " not shown");
	}

	/** A guest, made as the code makes one (BirthdayActivity in guest mode), on the main screen. */
	static MainActivity startAsGuest() throws Exception {
		// An explicit intent with guestMode true; Next on this birthday screen creates the guest
		// and starts the main screen.
		Intent asGuest = new Intent(RennoraApplication.getContext(), BirthdayActivity.class);
		asGuest.putExtra("guestMode", true);
		BirthdayActivity birthday = launch(BirthdayActivity.class, asGuest);
		birthday.findViewById(R.id.actionBarNextButton).performClick();
		MainActivity main = launch(MainActivity.class, nextStartedActivity(birthday));
		assertTrue(RennoraApplication.getCurrentUser().isGuest());
		return main;
	}

	/** The reg wall that a guest meets on the notifications tab. */
	static RegWallActivity openRegWall(MainActivity main) throws Exception {
		// For a guest, the notifications tab starts RegWallActivity for a result instead of
		// switching tabs.
		tab(main, TabBar.TAB_NOTIFICATIONS);
		ShadowActivity.IntentForResult wall = nextStartedForResult(main);
		assertEquals(RegWallActivity.class.getName(), wall.intent.getComponent().getClassName());
		return launch(RegWallActivity.class, wall.intent);
	}

	/** Fills the sign-up form and answers the photo step as AfcwActivity (mode "photo") would. */
	static void fillSignUp(SignUpActivity signUp, String name, String email, String password) throws Exception {
		((TextView) signUp.findViewById(R.id.signup_firstname)).setText(name);
		((TextView) signUp.findViewById(R.id.signup_email)).setText(email);
		((TextView) signUp.findViewById(R.id.signup_password)).setText(password);
		// Female is chosen by a click, and a photo is supplied, before the caller presses Next.
		signUp.findViewById(R.id.radioFemale).performClick();
		choosePhoto(signUp);
	}

	static void choosePhoto(SignUpActivity signUp) throws Exception {
		signUp.findViewById(R.id.signup_image).performClick();
		// Tapping the image starts AfcwActivity for a result in "photo" mode, under request code
		// 6.
		ShadowActivity.IntentForResult photo = nextStartedForResult(signUp);
		assertEquals(AfcwActivity.class.getName(), photo.intent.getComponent().getClassName());
		assertEquals("photo", photo.intent.getStringExtra("mode"));
		assertEquals(6, photo.requestCode);
		AfcwActivity camera = launch(AfcwActivity.class, photo.intent);
		// Every start the camera screen makes is drained and checked, so a fall back to the splash
		// screen fails the test; the camera is then closed without taking a picture.
		for (Intent started; (started = shadowOf(camera).getNextStartedActivity()) != null; ) {
			assertFalse("the photo step started the splash screen", started.getComponent() != null
					&& SplashActivity.class.getName().equals(started.getComponent().getClassName()));
		}
		camera.finish();
		// A 64 by 64 blue bitmap is saved to a temp file and put in the image cache under the
		// file's URI string, and the two extras carry that file and cache key.
		Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLUE);
		File file = RennoraApplication.createTempImageFile();
		ImageUtil.saveBitmapToFile(picture, file);
		String cacheKey = Uri.fromFile(file).toString();
		RennoraApplication.getImageCache().put(cacheKey, picture, false);
		Intent result = new Intent();
		result.putExtra("imageFile", file);
		result.putExtra("imageCacheKey", cacheKey);
		// receiveResult delivers RESULT_OK with the photo request code, and the short idle lets
		// sign-up apply the picture.
		shadowOf(signUp).receiveResult(photo.intent, Activity.RESULT_OK, result);
		idleFor(200);
	}
}

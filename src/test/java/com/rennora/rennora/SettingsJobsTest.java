/*
 * Drives whole settings and menu flows through Robolectric against the backend in sBackend. Each
 * test makes a fresh account, starts the app logged in through the splash screen, taps through the
 * fragments MainActivity stacks, and then checks both what the screens show and what the backend
 * stored. Activities started for a result are run by hand: the test takes the started intent,
 * launches that activity itself, and passes its result back with receiveResult. All tests share
 * mMain and the app-wide backend address, so the @After step resets the address after every test.
 * The private helpers at the end open the menu from the profile tab, click menu entries by title,
 * and find Twitter rows by screen name.
 */
package com.rennora.rennora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.facebook.DeviceAccount;
import com.rennora.rennora.fragments.BuddiesFragment;
import com.rennora.rennora.fragments.EditProfileFragment;
import com.rennora.rennora.fragments.FacebookConnectFragment;
import com.rennora.rennora.fragments.FeedbackFragment;
import com.rennora.rennora.fragments.MenuFragment;
import com.rennora.rennora.fragments.NotificationSettingsFragment;
import com.rennora.rennora.fragments.PasswordFragment;
import com.rennora.rennora.fragments.PreferencesFragment;
import com.rennora.rennora.fragments.PrivacySettingsFragment;
import com.rennora.rennora.fragments.ProfileFragment;
import com.rennora.rennora.fragments.ShareSettingsFragment;
import com.rennora.rennora.fragments.TwitterAccountsFragment;
import com.rennora.rennora.model.EventManager;
import com.rennora.rennora.model.Interest;
import com.rennora.rennora.model.TwitterManager;
import com.rennora.rennora.views.CheckableRelativeLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;

import backend.BackendServer;

/** The settings and menu jobs (J24, J28-J30), from the app's start as a logged-in user. */
public class SettingsJobsTest extends SettingsTestSupport {

	/**
	 * selectServerPicksAListedOrTypedBackend switches the app to other servers, so the address is
	 * reset after every test to keep the next test on sBackend.
	 */
	@After
	public void pointAppBackAtStandIn() {
		RennoraApplication.setBackend(sBackend.baseUrl());
	}

	@Test
	public void editedProfileIsSavedAndShownOnTheProfile() throws Exception {
		String email = newAccount("edit");
		final MainActivity main = startLoggedIn(email);
		// Tab index 4 holds ProfileFragment, the same tab openMenu relies on.
		tapTab(main, 4);
		final View profile = waitForFragment(main, ProfileFragment.class).getView();
		// shown() finds the edit link only once the link and all its parents are visible, so the
		// test waits for the profile to lay it out.
		waitUntil("the edit link", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shown(profile, R.id.profileListEdit) != null;
			}
		});
		shown(profile, R.id.profileListEdit).performClick();
		// The profile starts EditProfileActivity for a result, and the test launches that activity
		// itself from the captured intent.
		Intent editIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		// Main is paused while the edit screen is in front, and resumed before it gets the result,
		// mirroring the real activity order.
		mMain.pause();
		final EditProfileActivity edit = launch(EditProfileActivity.class, editIntent);

		// nanoTime makes the new email unique, so stored(newEmail) finds only this account.
		String newEmail = "dara-" + System.nanoTime() + "@example.com";
		((EditText) edit.findViewById(R.id.edit_profile_firstname)).setText("Dara");
		((EditText) edit.findViewById(R.id.edit_profile_bio)).setText("Weekend hikes and live music");
		((EditText) edit.findViewById(R.id.edit_profile_email)).setText(newEmail);
		edit.findViewById(R.id.edit_profile_birthdate).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so 4 is May; the later check only compares the prefix
		// "1990-05-1", so any stored day from 10 to 19 still passes.
		picker.updateDate(1990, 4, 17);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The male choice is stored as "m", as the assertion below checks.
		edit.findViewById(R.id.edit_profile_male).performClick();
		edit.findViewById(R.id.edit_profile_image).performClick();
		Intent photoIntent = shadowOf(edit).getNextStartedActivityForResult().intent;
		// The photo button starts AfcwActivity for a result; the test runs it, picks a library
		// picture, and taps Next to finish it.
		AfcwActivity camera = launch(AfcwActivity.class, photoIntent);
		pickFromLibrary(camera);
		camera.findViewById(R.id.actionBarNextButton).performClick();
		// Passes the camera screen's own result code and data back to the edit screen, as the
		// system would once the camera finishes.
		shadowOf(edit).receiveResult(photoIntent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());

		edit.findViewById(R.id.actionBarNextButton).performClick();
		// Saving talks to the backend, so the test waits for the edit screen to finish before
		// reading its result code.
		waitUntilFinishing("the save", edit);
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		mMain.resume();
		// Gives main the edit screen's result under the original intent, so the profile reloads
		// the edited account.
		shadowOf(main).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		waitUntil("the profile shown again", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The shown name joins the new first name with the unchanged last name "Reyes"
				// given by newAccount.
				return visibleTexts(profile).contains("Dara Reyes");
			}
		});
		assertTrue(visibleTexts(profile).contains("Weekend hikes and live music"));

		JSONObject stored = stored(newEmail);
		assertEquals("Dara", stored.getString("firstName"));
		assertEquals(newEmail, stored.getString("email"));
		assertEquals("Weekend hikes and live music", stored.getString("bio"));
		assertEquals("m", stored.getString("gender"));
		assertTrue(stored.getString("birthdate").startsWith("1990-05-1"));
		// The uploaded photo is served under imageBase; a 200 for image_1x.jpg shows the picked
		// picture reached the server.
		HttpURLConnection photo = (HttpURLConnection) new URL(stored.getString("imageBase") + "image_1x.jpg").openConnection();
		assertEquals(200, photo.getResponseCode());
	}

	@Test
	public void passwordChangeInTheMainScreenRefusesAMistypedConfirmation() throws Exception {
		String email = newAccount("password");
		MainActivity main = startLoggedIn(email);
		// Here the password screen is reached inside main: menu, Preferences, edit profile, then
		// change password, each a fragment.
		clickMenu(openMenu(main), "Preferences");
		waitForFragment(main, PreferencesFragment.class).getView().findViewById(R.id.prefs_edit_profile).performClick();
		View editProfile = waitForFragment(main, EditProfileFragment.class).getView();
		editProfile.findViewById(R.id.edit_profile_change_password).performClick();
		View password = waitForFragment(main, PasswordFragment.class).getView();

		((TextView) password.findViewById(R.id.currentPassowrd)).setText(PASSWORD);
		TextView newPassword = (TextView) password.findViewById(R.id.newPassword);
		newPassword.setText("trail42");
		TextView confirmation = (TextView) password.findViewById(R.id.confirmPassword);
		// "trial42" swaps two letters of "trail42", so the confirmation does not match.
		confirmation.setText("trial42");
		password.findViewById(R.id.actionBarNextButton).performClick();
		settle();
		// The mismatch error is set on the new-password field, and the old password still logs in.
		assertEquals("Passwords do not match", newPassword.getError().toString());
		assertTrue(canLogIn(email, PASSWORD));

		confirmation.setText("trail42");
		password.findViewById(R.id.actionBarNextButton).performClick();
		// With a matching confirmation the change goes through and an alert reports it.
		assertEquals("Password Changed", alertMessage());
		confirmAlert();
		assertFalse(isOpen(main, PasswordFragment.class));
		// canLogIn tries both passwords over HTTP directly: the old one now fails and the new one
		// works.
		assertFalse(canLogIn(email, PASSWORD));
		assertTrue(canLogIn(email, "trail42"));

		// Back on the edit-profile fragment removes only that fragment; main stays open with
		// Preferences on top.
		editProfile.findViewById(R.id.actionBarBackButton).performClick();
		settle();
		assertFalse(main.isFinishing());
		assertFalse(isOpen(main, EditProfileFragment.class));
		assertTrue(isOpen(main, PreferencesFragment.class));
	}

	@Test
	public void menuOpensFollowRequestsPreferencesFeedbackAndTutorial() throws Exception {
		String email = newAccount("menu");
		String myId = sBackend.findUserIdByEmail(email);
		// Making the account private turns the fan's follow into a pending request.
		sBackend.setPublic(myId, false);
		String fanId = sBackend.createUser("fan-" + System.nanoTime() + "@example.com", PASSWORD, "Sam", "Ortiz");
		sBackend.requestFollow(fanId, myId);

		final MainActivity main = startLoggedIn(email);
		// Follow requests load after the app starts, so the test waits until EventManager holds
		// exactly the one.
		waitUntil("the follow request", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return EventManager.getBuddyRequests().size() == 1;
			}
		});
		MenuFragment menu = openMenu(main);
		// The rows give their icons only as a default image, shown once the row is laid out.
		View preferencesRow = (View) findText(menu.getView().findViewById(R.id.slidingMenuList), "Preferences").getParent();
		assertNotNull(((ImageView) preferencesRow.findViewById(R.id.image)).getDrawable());
		// The menu row counts pending requests in its title, so one request gives "1 New Follow
		// Request".
		clickMenu(menu, "1 New Follow Request");
		final View requests = waitForFragment(main, BuddiesFragment.class).getView();
		waitUntil("the requester listed", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The visible texts are joined with toString so the full name can be matched as a
				// substring.
				return visibleTexts(requests).toString().contains("Sam Ortiz");
			}
		});
		// Back removes the request list; the same MenuFragment object is clicked again afterwards.
		main.onBackPressed();

		clickMenu(menu, "Preferences");
		assertTrue(waitForFragment(main, PreferencesFragment.class).getView().isShown());
		main.onBackPressed();

		clickMenu(menu, "Feedback");
		View feedback = waitForFragment(main, FeedbackFragment.class).getView();
		// The feedback form starts with the logged-in account's email filled in.
		assertEquals(email, ((EditText) feedback.findViewById(R.id.feedback_email)).getText().toString());
		String message = "The calendar is lovely " + System.nanoTime();
		((EditText) feedback.findViewById(R.id.feedback_body)).setText(message);
		feedback.findViewById(R.id.feedback_send).performClick();
		assertEquals("Thanks! We appreciate your feedback!", alertMessage());
		confirmAlert();
		assertFalse(isOpen(main, FeedbackFragment.class));
		// The backend entry holding this message must carry this account's email and user id.
		assertTrue(feedbackContains(message, email, myId));

		clickMenu(menu, "Tutorial");
		Intent tutorial = shadowOf(main).getNextStartedActivity();
		// Main may have started other activities first, so started intents are skipped until the
		// tutorial's.
		while (!TutorialVideoActivity.class.getName().equals(tutorial.getComponent().getClassName())) {
			tutorial = shadowOf(main).getNextStartedActivity();
		}
		// Opened from the menu, the tutorial is told through backOnFinish to go back when it ends.
		assertTrue(tutorial.getBooleanExtra("backOnFinish", false));
	}

	@Test
	public void notificationAndPrivacySettingsAreStoredAndShownAfterARestart() throws Exception {
		final String email = newAccount("settings");
		MainActivity main = startLoggedIn(email);
		openPreferences(main).findViewById(R.id.prefs_notifications).performClick();
		final Switch pushComments = (Switch) waitForFragment(main, NotificationSettingsFragment.class).getView()
				.findViewById(R.id.notify_push_new_comment);
		// Every notification setting starts on for a new account.
		assertTrue(pushComments.isChecked());
		pushComments.performClick();
		waitUntil("the setting saved", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The comment switch maps to pushIfNewPost in the user's settings.
				return !RennoraApplication.getCurrentUser().getSettings().pushIfNewPost;
			}
		});
		// The stored settings array lists the names of settings that are on, so turning one off
		// removes its name.
		assertFalse(stored(email).getJSONArray("settings").toString().contains("pushIfNewPost"));
		main.onBackPressed();
		waitForFragment(main, PreferencesFragment.class).getView().findViewById(R.id.prefs_notifications).performClick();
		assertFalse(((Switch) waitForFragment(main, NotificationSettingsFragment.class).getView()
				.findViewById(R.id.notify_push_new_comment)).isChecked());
		main.onBackPressed();
		waitForFragment(main, PreferencesFragment.class).getView().findViewById(R.id.prefs_privacy).performClick();
		View privacy = waitForFragment(main, PrivacySettingsFragment.class).getView();
		// Turning on private flyers adds enablePrivateFlyers to the stored settings, and the
		// nobody choice stores "nobody" in show_buddies_to.
		privacy.findViewById(R.id.privacy_private_flyers).performClick();
		privacy.findViewById(R.id.privacy_followers_nobody).performClick();
		waitUntil("the privacy stored", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				JSONObject stored = stored(email);
				return "nobody".equals(stored.getString("show_buddies_to"))
						&& stored.getJSONArray("settings").toString().contains("enablePrivateFlyers");
			}
		});

		// restart destroys main and startApp clears the in-memory user, so the screens below must
		// rebuild their values from the saved account.
		main = restart();
		openPreferences(main).findViewById(R.id.prefs_notifications).performClick();
		View notifications = waitForFragment(main, NotificationSettingsFragment.class).getView();
		assertFalse(((Switch) notifications.findViewById(R.id.notify_push_new_comment)).isChecked());
		// The email switch for comments was never touched, so it stays on.
		assertTrue(((Switch) notifications.findViewById(R.id.notify_email_new_comment)).isChecked());
		main.onBackPressed();
		waitForFragment(main, PreferencesFragment.class).getView().findViewById(R.id.prefs_privacy).performClick();
		privacy = waitForFragment(main, PrivacySettingsFragment.class).getView();
		assertTrue(((Switch) privacy.findViewById(R.id.privacy_private_flyers)).isChecked());
		assertEquals(R.id.privacy_followers_nobody,
				((RadioGroup) privacy.findViewById(R.id.privacy_follower_visibility)).getCheckedRadioButtonId());
	}

	@Test
	public void facebookLinkInShareSettingsShowsTheProfileAndUnlinks() throws Exception {
		final String email = newAccount("facebook");
		final String facebookId = "fb" + System.nanoTime();
		MainActivity main = startLoggedIn(email);
		// Sets up the Facebook identity the link button will use, with the id made above and the
		// name "Ines Vale".
		DeviceAccount.signIn(new JSONObject().put("id", facebookId).put("name", "Ines Vale"), new ArrayList<JSONObject>());
		openPreferences(main).findViewById(R.id.prefs_share).performClick();
		waitForFragment(main, ShareSettingsFragment.class).getView().findViewById(R.id.prefs_share_facebook).performClick();
		View facebook = waitForFragment(main, FacebookConnectFragment.class).getView();
		final TextView label = (TextView) facebook.findViewById(R.id.facebook_link_label);
		TextView link = (TextView) facebook.findViewById(R.id.facebook_link_button);

		// The label and the stored facebookId update separately, so each gets its own wait.
		link.performClick();
		waitUntil("the linked name", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "Linked as Ines Vale".equals(label.getText().toString());
			}
		});
		waitUntil("the facebookId stored", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return facebookId.equals(stored(email).optString("facebookId"));
			}
		});
		assertEquals("Unlink Account", link.getText().toString());

		// A second click unlinks; label and button text are checked right away, without waiting.
		link.performClick();
		assertEquals("To link Facebook with Rennora, tap the button below...", label.getText().toString());
		assertEquals("Link Account", link.getText().toString());
	}

	@Test
	public void twitterAccountsLinkSwitchAndUnlinkInShareSettings() throws Exception {
		String first = "ana" + System.nanoTime();
		String second = "ben" + System.nanoTime();
		// The backend knows both screen names, so signing in as either one can succeed.
		sBackend.addTwitterAccount(first);
		sBackend.addTwitterAccount(second);
		MainActivity main = startLoggedIn(newAccount("twitter"));
		openPreferences(main).findViewById(R.id.prefs_share).performClick();
		View share = waitForFragment(main, ShareSettingsFragment.class).getView();
		share.findViewById(R.id.prefs_share_twitter).performClick();
		View twitter = waitForFragment(main, TwitterAccountsFragment.class).getView();

		// With null, the next Twitter sign-in yields no account, so the list stays hidden and
		// nothing is connected.
		sBackend.signInToTwitter(null);
		twitter.findViewById(R.id.twitter_add_account).performClick();
		playTwitterSignIn();
		assertEquals(View.GONE, twitter.findViewById(R.id.twitter_accounts).getVisibility());
		assertFalse(TwitterManager.isConnected());

		sBackend.signInToTwitter(first);
		twitter.findViewById(R.id.twitter_add_account).performClick();
		playTwitterSignIn();
		// A successful sign-in asks for confirmation before the account is linked.
		assertEquals("Link to @" + first + "?", alertMessage());
		confirmAlert();
		assertEquals(first, TwitterManager.getCurrentAccount());
		// The account just linked becomes current and its row is checked.
		assertTrue(((CheckableRelativeLayout) twitterRow(twitter, first)).isChecked());

		sBackend.signInToTwitter(second);
		twitter.findViewById(R.id.twitter_add_account).performClick();
		playTwitterSignIn();
		assertEquals("Link to @" + second + "?", alertMessage());
		confirmAlert();
		// Linking a second account keeps the first one listed.
		assertNotNull(twitterRow(twitter, first));
		twitterRow(twitter, second).performClick();
		assertEquals(second, TwitterManager.getCurrentAccount());
		// Tapping a row makes it current and brings back the share settings, whose Twitter icon
		// then shows the active drawable.
		share = waitForFragment(main, ShareSettingsFragment.class).getView();
		assertEquals(R.drawable.twitter_active, shadowOf(((ImageView) share.findViewById(R.id.prefs_share_twitter_icon))
				.getDrawable()).getCreatedFromResId());

		share.findViewById(R.id.prefs_share_twitter).performClick();
		twitter = waitForFragment(main, TwitterAccountsFragment.class).getView();
		View current = twitterRow(twitter, second);
		// The current row is marked by an opaque, non-white background behind white name text.
		int behind = ((ColorDrawable) current.getBackground().getCurrent()).getColor();
		assertTrue(Color.alpha(behind) == 0xFF && behind != Color.WHITE
				&& ((TextView) current.findViewById(R.id.twitter_account_name)).getCurrentTextColor() == Color.WHITE);
		twitter.findViewById(R.id.actionBarNextButton).performClick();
		// Deleting a row asks for confirmation naming the account.
		twitterRow(twitter, first).findViewById(R.id.twitter_account_delete_button).performClick();
		assertEquals("Unlink @" + first + "?", alertMessage());
		confirmAlert();
		// After unlinking, the row is gone and only the second account remains.
		assertEquals(null, twitterRow(twitter, first));
		assertEquals(Collections.singleton(second), TwitterManager.getAccounts());
	}

	@Test
	public void selectServerPicksAListedOrTypedBackend() throws Exception {
		Intent intent = new Intent().setClassName(RennoraApplication.getContext(), SelectServerActivity.class.getName());
		ActivityInfo declared = RennoraApplication.getContext().getPackageManager().getActivityInfo(intent.getComponent(), 0);
		// The manifest must declare the server picker exported.
		assertTrue(declared.exported);
		SelectServerActivity screen = launch(SelectServerActivity.class, intent);
		String[] names = screen.getResources().getStringArray(R.array.server_names);
		String[] urls = screen.getResources().getStringArray(R.array.server_urls);

		ListView list = (ListView) screen.findViewById(R.id.select_server_list);
		// Picking a listed server changes the app's backend at once, before Done is tapped.
		shadowOf(list).performItemClick(1);
		assertEquals(urls[1], RennoraApplication.getBackend());
		View picked = list.getAdapter().getView(1, null, list);
		// The picked row's name is prefixed with a check mark and a space.
		assertEquals("\u2713 " + names[1], ((TextView) picked.findViewById(R.id.server_name)).getText().toString());

		// A second backend with one interest shows whether the app really fetches from the typed
		// address.
		BackendServer other = BackendServer.start();
		try {
			other.addInterest("Stargazing");
			EditText custom = (EditText) screen.findViewById(R.id.select_server_custom);
			custom.setText(other.baseUrl());
			screen.findViewById(R.id.select_server_done).performClick();
			assertTrue(screen.isFinishing());
			assertEquals(other.baseUrl(), RennoraApplication.getBackend());

			// The splash screen loads interests from the chosen backend and passes them to the
			// next screen in the "interests" extra.
			SplashActivity splash = launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
			Intent welcome = nextStartedActivity(splash);
			ArrayList<Interest> interests = welcome.getParcelableArrayListExtra("interests");
			assertEquals(1, interests.size());
			assertEquals("Stargazing", interests.get(0).getTitle());
		} finally {
			// Stopped in finally, so the second server is shut down even when an assertion fails.
			other.stop();
		}
	}

	// ---- helpers ----

	/** The row of the Twitter accounts screen that shows @screenName, or null. */
	private static View twitterRow(View twitter, String screenName) {
		// Rows are matched by their "@name" text; null means no row shows that account, which the
		// unlink check relies on.
		ViewGroup rows = (ViewGroup) twitter.findViewById(R.id.twitter_accounts_container);
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (findText(rows.getChildAt(i), "@" + screenName) != null) {
				return rows.getChildAt(i);
			}
		}
		return null;
	}

	private static MenuFragment openMenu(MainActivity main) throws Exception {
		tapTab(main, 4);
		ProfileFragment profile = waitForFragment(main, ProfileFragment.class);
		// The profile's action-bar next button opens the sliding menu.
		profile.getView().findViewById(R.id.actionBarNextButton).performClick();
		return waitForFragment(main, MenuFragment.class);
	}

	private static View openPreferences(MainActivity main) throws Exception {
		clickMenu(openMenu(main), "Preferences");
		return waitForFragment(main, PreferencesFragment.class).getView();
	}

	private static void clickMenu(MenuFragment menu, String title) {
		ListView list = (ListView) menu.getView().findViewById(R.id.slidingMenuList);
		// Each row is built through the adapter's getView, so entries match even when not laid
		// out; titles must match exactly, and the click goes to that position.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (title.equals(((TextView) row.findViewById(R.id.text)).getText().toString())) {
				shadowOf(list).performItemClick(i);
				return;
			}
		}
		// A missing entry fails the test with the title that was asked for.
		throw new AssertionError("no menu entry " + title);
	}

	private static boolean feedbackContains(String message, String email, String userId) throws Exception {
		// The first entry with this message decides: if its email or user id differ, the result is
		// false.
		for (JSONObject feedback : sBackend.getFeedback()) {
			if (message.equals(feedback.getString("message"))) {
				return email.equals(feedback.getString("email")) && userId.equals(feedback.getString("userId"));
			}
		}
		return false;
	}

	/** Picks a picture from the library, the way a user answers the photo screen. */
	private static void pickFromLibrary(final AfcwActivity camera) throws Exception {
		camera.findViewById(R.id.afcw_library).performClick();
		Intent pick = shadowOf(camera).getNextStartedActivityForResult().intent;
		// A 640 by 480 blue bitmap is encoded as PNG to serve as the picked picture.
		Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri uri = Uri.parse("content://media/external/images/7");
		// The shadow content resolver returns these PNG bytes when the app opens this URI.
		shadowOf(camera.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
		// Answers the library pick with RESULT_OK and the URI, as a gallery app would.
		shadowOf(camera).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		waitUntil("the picked picture", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((ImageView) camera.findViewById(R.id.afcw_image)).getDrawable() != null;
			}
		});
	}
}

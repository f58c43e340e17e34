/*
 * Drives the onboarding and log-in screens against the shared test backend and checks each gate
 * that holds a user back until a rule is met. Each test builds its screen with launch, so extras
 * pass through a parcel as on a device. It then works the views through helpers from
 * AccountsJobsTest and reads one of three things: the Next button's enabled state, the texts of
 * the latest dialog, or the activity the screen starts next. waitUntil runs the main looper until
 * the backend's answers have been handled, so every assertion after it sees the screen's state
 * after that answer.
 */
package com.rennora.rennora;

import static com.rennora.rennora.AccountsJobsTest.addFeaturedUsers;
import static com.rennora.rennora.AccountsJobsTest.fillSignUp;
import static com.rennora.rennora.AccountsJobsTest.followPick;
import static com.rennora.rennora.AccountsJobsTest.openLogIn;
import static com.rennora.rennora.AccountsJobsTest.pickInterest;
import static com.rennora.rennora.AccountsJobsTest.uniqueEmail;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.rennora.rennora.commands.GetFeaturedPagesCommand;
import com.rennora.rennora.model.ParcelableDate;
import com.rennora.rennora.model.RennoraPick;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The rules the account jobs rest on: password length, minimum interests and follows, 401s. */
public class AccountsRulesTest extends AppTestSupport {

	@Test
	public void signUpPasswordNeedsSixCharactersAfterTrimming() throws Exception {
		// These extras match what the onboarding flow passes in, and launch parcels the intent, so
		// the ParcelableDate must survive a parcel round trip before SignUpActivity sees it.
		Intent intent = new Intent(RennoraApplication.getContext(), SignUpActivity.class);
		intent.putExtra("onboarding", true);
		intent.putExtra("birthdate", new ParcelableDate(new DateTime(1990, 7, 4, 0, 0)));
		SignUpActivity signUp = launch(SignUpActivity.class, intent);
		// "abcde" is five characters, one short of six, so Next must start out disabled.
		fillSignUp(signUp, "Ivo", uniqueEmail(), "abcde");
		EditText password = (EditText) signUp.findViewById(R.id.signup_password);
		TextView done = (TextView) signUp.findViewById(R.id.actionBarNextButton);

		assertFalse(done.isEnabled());
		// The length message only appears once focus leaves the field, which is why leave runs
		// before the error is read.
		leave(signUp, password);
		assertEquals("Password must be at least 6 characters.", String.valueOf(password.getError()));

		// With its padding this text is nine characters, but trimmed it is only five, so Next
		// stays disabled: the length is judged after trimming.
		password.setText("  abcde  ");
		assertFalse(done.isEnabled());

		// An empty field gets its own message, different from the one for a short password.
		password.setText("");
		leave(signUp, password);
		assertEquals("Empty password not allowed.", String.valueOf(password.getError()));

		// Six characters with no padding is the shortest password that enables Next.
		password.setText("abcdef");
		assertTrue(done.isEnabled());
	}

	@Test
	public void interestsNeedThreeBeforeNext() throws Exception {
		// Four titles give the grid one more interest than the three required. The wait below asks
		// for at least four because the static backend may still hold interests that earlier tests
		// added.
		for (String title : new String[] {"Surfing", "Opera", "Chess", "Poetry"}) {
			sBackend.addInterest(title);
		}
		Intent intent = new Intent(RennoraApplication.getContext(), InterestsActivity.class);
		intent.putExtra("onboarding", true);
		final InterestsActivity screen = launch(InterestsActivity.class, intent);
		final GridView grid = (GridView) screen.findViewById(R.id.interest_grid);
		waitUntil("the interests", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return grid.getAdapter() != null && grid.getAdapter().getCount() >= 4;
			}
		});
		TextView title = (TextView) screen.findViewById(R.id.actionBarText);
		TextView next = (TextView) screen.findViewById(R.id.actionBarNextButton);
		List<String> ids = new ArrayList<String>();
		// These are the ids of the first three items in adapter order; pickInterest selects by id,
		// not by position on screen.
		for (int i = 0; i < 3; i++) {
			ids.add(((com.rennora.rennora.model.Interest) grid.getAdapter().getItem(i)).getId());
		}

		// The title counts down as picks are made: 0 picked gives "Select 3 Interests", 1 gives
		// "Select 2 More", 2 gives "Select 1 More", and 3 gives "Select More", which is the first
		// state that enables Next.
		assertEquals("Select 3 Interests", title.getText().toString());
		assertFalse(next.isEnabled());
		pickInterest(screen, ids.get(0));
		assertEquals("Select 2 More", title.getText().toString());
		pickInterest(screen, ids.get(1));
		assertEquals("Select 1 More", title.getText().toString());
		assertFalse(next.isEnabled());
		pickInterest(screen, ids.get(2));
		assertEquals("Select More", title.getText().toString());
		assertTrue(next.isEnabled());
		// Picking the second interest again must leave Next disabled, so the same interest cannot
		// be counted twice toward the three.
		pickInterest(screen, ids.get(1));
		assertFalse(next.isEnabled());
	}

	@Test
	public void featuredUsersNeedFiveFollowsBeforeNext() throws Exception {
		// The picks are fetched with GetFeaturedPagesCommand, the same call the app makes, so the
		// intent below carries the same list the screen would get during onboarding.
		List<String> featured = addFeaturedUsers(5);
		final List<ArrayList<RennoraPick>> picks = new ArrayList<ArrayList<RennoraPick>>();
		new GetFeaturedPagesCommand() {
			@Override
			public void onSuccess(ArrayList<RennoraPick> results) {
				picks.add(results);
			}
		}.execute();
		waitUntil("the featured users", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !picks.isEmpty();
			}
		});
		// What InterestsFragment hands on to this screen during onboarding.
		Intent intent = new Intent(RennoraApplication.getContext(), FeaturedUsersActivity.class);
		intent.putExtra("onboarding", true);
		// A minimumFollows of 5 sets the threshold that the clicks below test against.
		intent.putExtra("minimumFollows", 5);
		intent.putParcelableArrayListExtra("picks", picks.get(0));
		FeaturedUsersActivity screen = launch(FeaturedUsersActivity.class, intent);

		// Four follows is one short of five: Next must show the dialog and start nothing.
		for (int i = 0; i < 4; i++) {
			followPick(screen, featured.get(i));
		}
		screen.findViewById(R.id.actionBarNextButton).performClick();
		assertTrue(dialogText().contains("Select at least 5 of them"));
		assertNull(shadowOf(screen).getNextStartedActivity());

		// The fifth follow brings the count to five, but tapping the first user again takes that
		// follow back and leaves four, so Next still starts nothing.
		followPick(screen, featured.get(4));
		followPick(screen, featured.get(0));
		screen.findViewById(R.id.actionBarNextButton).performClick();
		assertNull(shadowOf(screen).getNextStartedActivity());

		// Following the first user again restores five, so Next now starts
		// FindFriendsValuePropActivity with every followed id in pickIds.
		followPick(screen, featured.get(0));
		screen.findViewById(R.id.actionBarNextButton).performClick();
		Intent next = nextStartedActivity(screen);
		assertEquals(FindFriendsValuePropActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getStringArrayListExtra("pickIds").containsAll(featured));
	}

	/** A wrong password, and empty fields, come back as 401: the mismatch dialog, the form again, nobody signed in. */
	@Test
	public void logInRefusedWith401ShowsMismatchAndKeepsForm() throws Exception {
		// A fresh email keeps this account apart from accounts that other tests created on the
		// shared backend.
		String email = uniqueEmail();
		sBackend.createUser(email, "secret12", "Oli", "Reyes");
		LogInActivity logIn = openLogIn();
		TextView button = (TextView) logIn.findViewById(R.id.login_button);

		((TextView) logIn.findViewById(R.id.login_email)).setText(email);
		((TextView) logIn.findViewById(R.id.login_password)).setText("secret13");
		// "secret13" differs from the stored "secret12" only in its last character.
		button.performClick();
		waitForLogIn(button);
		assertTrue(dialogText().contains("username & password don't match"));
		assertNull(shadowOf(logIn).getNextStartedActivity());
		// Else a sign-up that follows is taken for an existing account's edit.
		assertNull(RennoraApplication.getCurrentUser());

		// Dismissing the dialog first means dialogText's isShowing check can only pass if the
		// second attempt shows a dialog of its own.
		ShadowDialog.getLatestDialog().dismiss();
		((TextView) logIn.findViewById(R.id.login_email)).setText("");
		((TextView) logIn.findViewById(R.id.login_password)).setText("");
		button.performClick();
		waitForLogIn(button);
		assertTrue(dialogText().contains("username & password don't match"));
		assertNull(shadowOf(logIn).getNextStartedActivity());
		// The log-in screen stays open, so the user can correct the form and try again.
		assertFalse(logIn.isFinishing());
	}

	/**
	 * Relies on the screen disabling the button while the request runs and enabling it again once
	 * the answer has been handled; the button becoming enabled is taken as the sign that the
	 * answer arrived.
	 */
	private static void waitForLogIn(final TextView button) throws Exception {
		waitUntil("the log-in answer", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return button.isEnabled();
			}
		});
	}

	/**
	 * Fails unless the most recent dialog is showing. It then joins every shown text under the
	 * dialog's decor view with List.toString, so callers check the result with contains.
	 */
	private static String dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return visibleTexts(dialog.getWindow().getDecorView()).toString();
	}

	/** Moves the focus away from a field, as tapping the next field does. */
	private static void leave(SignUpActivity signUp, EditText field) {
		// Focusing the field first means the move to the first-name field always counts as leaving
		// it, even if the field did not have focus before.
		field.requestFocus();
		signUp.findViewById(R.id.signup_firstname).requestFocus();
	}
}

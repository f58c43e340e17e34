/*
 * Checks the rules the settings screens enforce: which stored setting each notification switch
 * controls, that a failed save switches back, and that password, feedback, profile and server
 * input is checked before anything is stored. openInMain reaches a fragment by posting its event
 * on BusProvider to a fresh MainActivity instead of tapping through the menu; other tests launch
 * ChangePasswordActivity, EditProfileActivity or SelectServerActivity alone after logging in. Each
 * test then reads field errors or alert text and checks through stored, canLogIn or getFeedback
 * that the backend changed only as expected.
 */
package com.rennora.rennora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.rennora.rennora.events.BaseEvent;
import com.rennora.rennora.events.NotificationSettingsEvent;
import com.rennora.rennora.events.SendFeedbackEvent;
import com.rennora.rennora.fragments.FeedbackFragment;
import com.rennora.rennora.fragments.NotificationSettingsFragment;
import com.rennora.rennora.utils.BusProvider;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** The rules the settings jobs rest on: which setting each switch saves, password and feedback rules. */
public class SettingsRulesTest extends SettingsTestSupport {

	/**
	 * aSettingTheServerDoesNotTakeIsSwitchedBack points the app at another address, so the backend
	 * is reset after every test.
	 */
	@After
	public void pointAppBackAtStandIn() {
		RennoraApplication.setBackend(sBackend.baseUrl());
	}

	@Test
	public void eachNotificationSwitchSavesItsOwnSetting() throws Exception {
		final String email = newAccount("switches");
		View screen = openInMain(email, new NotificationSettingsEvent(), NotificationSettingsFragment.class);
		// switches and types are paired by index: switch i saves setting types[i], so comment
		// switches save the "Post" names and adventure switches the "Flyer" names.
		int[] switches = {R.id.notify_push_new_adventure, R.id.notify_email_new_adventure, R.id.notify_push_new_buddy,
				R.id.notify_email_new_buddy, R.id.notify_push_new_comment, R.id.notify_email_new_comment,
				R.id.notify_push_new_balloon, R.id.notify_email_new_balloon};
		String[] types = {"pushIfNewFlyer", "emailIfNewFlyer", "pushIfNewBuddy", "emailIfNewBuddy", "pushIfNewPost",
				"emailIfNewPost", "pushIfNewBalloon", "emailIfNewBalloon"};
		// All eight settings start on; each click removes one name, and the stored list must equal
		// the rest in this exact order.
		final List<String> expected = new ArrayList<String>(Arrays.asList(types));
		for (int i = 0; i < switches.length; i++) {
			screen.findViewById(switches[i]).performClick();
			expected.remove(types[i]);
			waitUntil(types[i] + " off", new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					return storedSettings(email).equals(expected);
				}
			});
		}
		// With all eight off, turning one back on leaves exactly that name stored.
		screen.findViewById(R.id.notify_email_new_buddy).performClick();
		waitUntil("emailIfNewBuddy on again", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return storedSettings(email).equals(Arrays.asList("emailIfNewBuddy"));
			}
		});
	}

	@Test
	public void aSettingTheServerDoesNotTakeIsSwitchedBack() throws Exception {
		View screen = openInMain(newAccount("unsaved"), new NotificationSettingsEvent(), NotificationSettingsFragment.class);
		// The save request goes to port 1 on the local host, so it fails; the app then alerts and
		// turns the switch back on.
		RennoraApplication.setBackend("http://127.0.0.1:1/");
		Switch pushBalloons = (Switch) screen.findViewById(R.id.notify_push_new_balloon);
		pushBalloons.performClick();
		assertEquals("There was an error saving the new setting to the server. Please try again.", alertMessage());
		assertTrue(pushBalloons.isChecked());
	}

	@Test
	public void passwordRulesRefuseBeforeAskingTheServer() throws Exception {
		String email = newAccount("rules");
		logIn(email);
		ChangePasswordActivity screen = launch(ChangePasswordActivity.class, new Intent());
		TextView current = (TextView) screen.findViewById(R.id.currentPassowrd);
		TextView newPassword = (TextView) screen.findViewById(R.id.newPassword);
		TextView confirmation = (TextView) screen.findViewById(R.id.confirmPassword);
		View save = screen.findViewById(R.id.actionBarNextButton);

		// The checks run in order: an empty current password is reported first.
		save.performClick();
		assertEquals("Please provide current password", current.getError().toString());
		current.setText(PASSWORD);
		save.performClick();
		// Once the current password is given, its error clears and the empty new password is
		// reported.
		assertNull(current.getError());
		assertEquals("Empty password not allowed", newPassword.getError().toString());
		// Five characters fall below the six-character minimum, even when confirmed.
		newPassword.setText("abc12");
		confirmation.setText("abc12");
		save.performClick();
		assertEquals("Password must be at least 6 characters.", newPassword.getError().toString());
		settle();
		// The old password still logs in, so none of the refused tries changed it.
		assertTrue(canLogIn(email, PASSWORD));
	}

	@Test
	public void aWrongCurrentPasswordIsRefusedByTheServer() throws Exception {
		String email = newAccount("wrong");
		logIn(email);
		ChangePasswordActivity screen = launch(ChangePasswordActivity.class, new Intent());
		((TextView) screen.findViewById(R.id.currentPassowrd)).setText("guess99");
		((TextView) screen.findViewById(R.id.newPassword)).setText("trail42");
		((TextView) screen.findViewById(R.id.confirmPassword)).setText("trail42");
		screen.findViewById(R.id.actionBarNextButton).performClick();
		assertEquals("Incorrect password. Try again.", alertMessage());
		assertTrue(canLogIn(email, PASSWORD));
	}

	@Test
	public void feedbackNeedsAMessageAndAValidEmail() throws Exception {
		View screen = openInMain(newAccount("feedback"), new SendFeedbackEvent(), FeedbackFragment.class);
		// The feedback count taken now must be unchanged after both refused sends.
		int stored = sBackend.getFeedback().size();
		EditText email = (EditText) screen.findViewById(R.id.feedback_email);
		EditText body = (EditText) screen.findViewById(R.id.feedback_body);

		// Sending with an empty message is refused first.
		screen.findViewById(R.id.feedback_send).performClick();
		assertEquals("Please describe your problem so we can fix it!", alertMessage());
		confirmAlert();
		body.setText("The map pin is off by a street");
		// "dana@" has no domain, so the email is refused.
		email.setText("dana@");
		screen.findViewById(R.id.feedback_send).performClick();
		assertEquals("Enter an e-mail and we'll get back to you!", alertMessage());
		confirmAlert();
		assertEquals(stored, sBackend.getFeedback().size());
	}

	@Test
	public void editProfileRefusesAnEmptyNameOrABadEmail() throws Exception {
		String email = newAccount("fields");
		logIn(email);
		EditProfileActivity screen = launch(EditProfileActivity.class, new Intent());
		EditText firstName = (EditText) screen.findViewById(R.id.edit_profile_firstname);
		EditText emailField = (EditText) screen.findViewById(R.id.edit_profile_email);
		View save = screen.findViewById(R.id.actionBarNextButton);

		// A name of only spaces counts as empty.
		firstName.setText("   ");
		save.performClick();
		assertEquals("You must provide a first name.", firstName.getError().toString());
		firstName.setText("Dara");
		// A leading space makes the email invalid; the field is not trimmed before the check.
		emailField.setText(" dara@example.com");
		save.performClick();
		assertEquals("Email address is not valid.", emailField.getError().toString());
		settle();
		assertFalse(screen.isFinishing());
		// The stored first name stays "Dana" from newAccount, as neither refused save reached the
		// server.
		assertEquals("Dana", stored(email).getString("firstName"));
	}

	@Test
	public void emptyingTheTypedServerFallsBackToThePickedOne() throws Exception {
		SelectServerActivity screen = launch(SelectServerActivity.class, new Intent());
		String[] urls = screen.getResources().getStringArray(R.array.server_urls);
		shadowOf((ListView) screen.findViewById(R.id.select_server_list)).performItemClick(0);
		EditText custom = (EditText) screen.findViewById(R.id.select_server_custom);
		// Typed text overrides the listed pick at once, without Done being tapped.
		custom.setText("http://10.0.2.2:9000/");
		assertEquals("http://10.0.2.2:9000/", RennoraApplication.getBackend());
		// Emptying the typed text falls back to the listed server picked before, here urls[0].
		custom.setText("");
		assertEquals(urls[0], RennoraApplication.getBackend());
	}

	// ---- helpers ----

	/** Logs in, opens the main screen and has FragmentControl show the screen the event asks for. */
	private View openInMain(String email, BaseEvent event, Class<? extends Fragment> type) throws Exception {
		logIn(email);
		// Main is built from a plain intent and kept in mMain, replacing any earlier controller.
		mMain = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
		// Posting the event asks FragmentControl to show the matching screen inside main.
		BusProvider.post(event);
		return waitForFragment(mMain.get(), type).getView();
	}

	private static List<String> storedSettings(String email) throws Exception {
		// Names come back in the stored array's order, which the ordered comparisons in the switch
		// test depend on.
		JSONArray settings = stored(email).getJSONArray("settings");
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < settings.length(); i++) {
			names.add(settings.getString(i));
		}
		return names;
	}
}

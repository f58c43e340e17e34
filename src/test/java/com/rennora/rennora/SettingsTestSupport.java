package com.rennora.rennora;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rennora.rennora.model.EventManager;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.concurrent.Callable;

/**
 * Helpers for the settings and menu tests: a logged-in start of the app, the screens it stacks in
 * MainActivity, the app's dialogs, and what the stand-in stored.
 */
abstract class SettingsTestSupport extends AppTestSupport {

	static final String PASSWORD = "secret1";

	ActivityController<MainActivity> mMain;

	@Before
	public void forgetEvents() {
		EventManager.clearEvents();
	}

	/** Makes an account with PASSWORD and gives its email. */
	static String newAccount(String prefix) {
		String email = prefix + "-" + System.nanoTime() + "@example.com";
		sBackend.createUser(email, PASSWORD, "Dana", "Reyes");
		return email;
	}

	/** Logs the account in the way LogInActivity does, leaving the saved account and session behind. */
	static void logIn(String email) throws Exception {
		logInWith(email, PASSWORD).saveUser(
				RennoraApplication.getContext().getSharedPreferences("account_data", Context.MODE_PRIVATE));
	}

	/** Logs in, then starts the app from its launcher, which restores the account. */
	MainActivity startLoggedIn(String email) throws Exception {
		logIn(email);
		return startApp();
	}

	MainActivity startApp() throws Exception {
		RennoraApplication.setUser(null);
		SplashActivity splash = launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		Intent next = nextStartedActivity(splash);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		mMain = Robolectric.buildActivity(MainActivity.class, next).setup();
		return mMain.get();
	}

	/** Quits the running main screen and starts the app again. */
	MainActivity restart() throws Exception {
		mMain.pause().stop().destroy();
		return startApp();
	}

	/** The fragment of that class that FragmentControl stacked in the main screen, once it shows. */
	static <T extends Fragment> T waitForFragment(final MainActivity main, final Class<T> type) throws Exception {
		waitUntil(type.getSimpleName(), new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Fragment fragment = main.getSupportFragmentManager().findFragmentByTag(type.getCanonicalName());
				return fragment != null && fragment.isResumed() && fragment.getView() != null;
			}
		});
		return type.cast(main.getSupportFragmentManager().findFragmentByTag(type.getCanonicalName()));
	}

	static boolean isOpen(MainActivity main, Class<? extends Fragment> type) {
		return main.getSupportFragmentManager().findFragmentByTag(type.getCanonicalName()) != null;
	}

	/** The first shown view with that id under root, or null. */
	static View shown(View view, int id) {
		if (!view.isShown()) {
			return null;
		}
		if (view.getId() == id) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = shown(group.getChildAt(i), id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The message of the app's alert (RennoraAlertDialog) showing now, once one shows. */
	static String alertMessage() throws Exception {
		waitUntil("an alert", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Dialog dialog = ShadowDialog.getLatestDialog();
				return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.alert_message) != null;
			}
		});
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_message)).getText().toString();
	}

	static void confirmAlert() {
		ShadowDialog.getLatestDialog().findViewById(R.id.dlg_positive_button).performClick();
		settle();
	}

	/** Whether the stand-in lets that email and password log in, as another device would try. */
	static boolean canLogIn(String email, String password) throws Exception {
		HttpURLConnection login = (HttpURLConnection) new URL(sBackend.baseUrl() + "v2/login").openConnection();
		login.setRequestProperty("Authorization", "Basic "
				+ Base64.getEncoder().encodeToString((email + ":" + password).getBytes("UTF-8")));
		return login.getResponseCode() == 200;
	}

	/** The account as the stand-in now stores it. */
	static JSONObject stored(String email) {
		return sBackend.getUser(sBackend.findUserIdByEmail(email));
	}
}

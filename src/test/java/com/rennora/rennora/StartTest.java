/*
 * Checks where SplashActivity sends a user. With no saved account it opens WelcomeActivity, passes
 * the interests served by sBackend in the "interests" extra and finishes itself, and the welcome
 * screen shows both account buttons. With a saved account whose id the server does not know, it
 * also lands on WelcomeActivity.
 */
package com.rennora.rennora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.rennora.rennora.model.Interest;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class StartTest extends AppTestSupport {

	@Test
	public void launchWithoutAccountReachesWelcomeWithServedInterests() throws Exception {
		sBackend.addInterest("Hiking");
		sBackend.addInterest("Live music");

		SplashActivity splash = launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		Intent welcome = nextStartedActivity(splash);

		assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
		// Only titles are compared, and with contains, so other interests already on the backend
		// do not fail the test.
		ArrayList<Interest> interests = welcome.getParcelableArrayListExtra("interests");
		List<String> titles = new ArrayList<String>();
		for (Interest interest : interests) {
			titles.add(interest.getTitle());
		}
		assertTrue(titles.contains("Hiking"));
		assertTrue(titles.contains("Live music"));
		assertTrue(splash.isFinishing());

		WelcomeActivity screen = launch(WelcomeActivity.class, welcome);
		assertTrue(screen.findViewById(R.id.welcome_create_account).isShown());
		assertTrue(screen.findViewById(R.id.welcome_login_existing).isShown());
	}

	@Test
	public void savedAccountUnknownToServerEndsOnWelcome() throws Exception {
		// The saved_user entry under account_data holds a user whose id sBackend never issued;
		// commit writes it before the splash starts and reads it.
		RennoraApplication.getContext().getSharedPreferences("account_data", 0).edit()
				.putString("saved_user", "{\"username\":\"gone@example.com\",\"id\":\"no-such-user\",\"guest\":false}")
				.commit();

		SplashActivity splash = launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		Intent next = nextStartedActivity(splash);

		assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
	}
}

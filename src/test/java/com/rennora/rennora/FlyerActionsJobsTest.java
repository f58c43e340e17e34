/*
 * Tests the actions in a flyer's "more" menu on the main screen's day view. Each test creates
 * fresh users and a flyer set later today on the test backend, starts the main screen signed in as
 * one user, then picks an action from the menu and answers any alert. It then polls the backend,
 * and sometimes the screen, until the change shows. The RSVP tests also check the newest
 * notification the host received.
 */
package com.rennora.rennora;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.json.JSONArray;
import org.junit.Test;

import java.util.concurrent.Callable;

/** J14: the actions on a flyer, from its "more" button on the main screen's day view (edit is in CreateFlyerJobsTest). */
public class FlyerActionsJobsTest extends FlyerTestSupport {

	@Test
	public void deleteOwnFlyer() throws Exception {
		String me = newUser("Del");
		// todayAt keeps the flyer inside today's day view.
		final String flyerId = sBackend.createFlyer(me, "Garage sale", "Driveway", todayAt(10));
		MainActivity main = startMain(me);

		tapFlyerMenu(main, "Garage sale");
		chooseAction("Delete");
		answerAlert("Delete");
		// The backend is checked first, then the screen, since the row may go away only after the
		// request finishes.
		waitUntil("the flyer gone from the backend", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return sBackend.getFlyer(flyerId) == null;
			}
		});
		final View root = main.getWindow().getDecorView();
		waitUntil("the flyer gone from the day", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !visibleTexts(root).contains("Garage sale");
			}
		});
	}

	@Test
	public void makeOwnFlyerPrivateThenPublic() throws Exception {
		String me = newUser("Pub");
		final String flyerId = sBackend.createFlyer(me, "Open studio", "Atelier", todayAt(15));
		MainActivity main = startMain(me);

		tapFlyerMenu(main, "Open studio");
		chooseAction("Make Private");
		// The private or public state is read from the flyer's "public" boolean on the backend.
		awaitFlag(flyerId, "public", false);

		tapFlyerMenu(main, "Open studio");
		chooseAction("Make Public");
		awaitFlag(flyerId, "public", true);
	}

	@Test
	public void rsvpDownThenFlake() throws Exception {
		String host = newUser("Hana");
		final String flyerId = sBackend.createFlyer(host, "Trail run", "Ridge", todayAt(7));
		final String me = newUser("Rudy");
		// The viewer follows the host so that the host's flyer shows on the viewer's day.
		sBackend.follow(me, host);
		MainActivity main = startMain(me);

		tapFlyerMenu(main, "Trail run");
		chooseAction("I'm Down");
		waitUntil("the RSVP", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return contains(sBackend.getFlyer(flyerId).getJSONArray("buddies"), me);
			}
		});
		// The newest notification the host got must match the action, first an RSVP and then a
		// flake.
		assertEquals("flyerImDown", lastNotificationType(host));

		tapFlyerMenu(main, "Trail run");
		chooseAction("Flake");
		waitUntil("the flake", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return !contains(sBackend.getFlyer(flyerId).getJSONArray("buddies"), me);
			}
		});
		assertEquals("flyerFlake", lastNotificationType(host));
	}

	@Test
	public void addToThenRemoveFromMyProfile() throws Exception {
		String host = newUser("Pat");
		final String flyerId = sBackend.createFlyer(host, "Street fair", "Main St", todayAt(13));
		final String me = newUser("Ola");
		sBackend.follow(me, host);
		MainActivity main = startMain(me);

		tapFlyerMenu(main, "Street fair");
		chooseAction("Add to My Profile");
		// Adding a flyer to one's profile asks for confirmation, while removing it below needs
		// none.
		answerAlert("OK");
		waitUntil("the flyer on my profile", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return contains(sBackend.getFlyer(flyerId).getJSONArray("onProfileOf"), me);
			}
		});

		tapFlyerMenu(main, "Street fair");
		chooseAction("Remove from My Profile");
		waitUntil("the flyer off my profile", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return !contains(sBackend.getFlyer(flyerId).getJSONArray("onProfileOf"), me);
			}
		});
	}

	private static void awaitFlag(final String flyerId, final String name, final boolean value) throws Exception {
		waitUntil(name + " " + value, new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// This polls until the backend flag equals the wanted value, so it also waits out
				// any request still in flight.
				return sBackend.getFlyer(flyerId).getBoolean(name) == value;
			}
		});
	}

	private static boolean contains(JSONArray ids, String id) throws Exception {
		// This is a linear scan comparing each element as a string; an empty array gives false.
		for (int i = 0; i < ids.length(); i++) {
			if (id.equals(ids.getString(i))) {
				return true;
			}
		}
		return false;
	}

	private static String lastNotificationType(String userId) throws Exception {
		JSONArray events = sBackend.getNotifications(userId);
		// This takes the array's last entry as the newest; an empty array makes getJSONObject
		// throw a JSONException.
		return events.getJSONObject(events.length() - 1).getString("type");
	}
}

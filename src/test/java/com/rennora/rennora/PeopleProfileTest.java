/*
 * Starts the app as a user, then opens ProfileActivity directly with a "profile" extra and a
 * "date" extra. It checks profile behaviour against the backend: requesting to follow, inviting to
 * upcoming Adventures, unfollowing and withdrawing, following and sharing a page, paging the
 * Adventure list both ways, and paging a page's followers past a thousand. The helpers fetch a
 * page or an Adventure with the app's own commands and wait for the callback, so the extras carry
 * objects loaded the way the app loads them. Results between activities are handed back by hand
 * through Robolectric shadows.
 */
package com.rennora.rennora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.rennora.rennora.commands.GetFlyerCommand;
import com.rennora.rennora.commands.GetSubscriptionProfileCommand;
import com.rennora.rennora.model.Flyer;
import com.rennora.rennora.model.Subscription;
import com.rennora.rennora.model.User;

import org.joda.time.DateTime;
import org.junit.Test;

import java.util.concurrent.Callable;

/** J23: someone's profile, their Adventures, and a follow request. */
public class PeopleProfileTest extends PeopleTestSupport {

	@Test
	public void requestToFollowAPrivatePersonFromTheirProfile() throws Exception {
		final String me = newUser("Ada", true);
		final String other = newUser("Bruno", false);
		// One day in ms. The L makes the arithmetic long, so products like 5 * day cannot overflow
		// int.
		long day = 24L * 60 * 60 * 1000;
		// One past and one future Adventure, so the profile's list has entries on both sides of
		// today.
		sBackend.createFlyer(other, "Old hike", "Hills", System.currentTimeMillis() - 3 * day);
		sBackend.createFlyer(other, "Jazz night", "Blue Room", System.currentTimeMillis() + 2 * day);
		startAs(me);

		// Only an id and a display name are set on the profile extra, the same as in profileIntent
		// below.
		User tapped = new User();
		tapped.setId(other);
		tapped.setFirstName("Bruno Tester");
		Intent intent = new Intent(RennoraApplication.getContext(), ProfileActivity.class);
		intent.putExtra("profile", tapped);
		intent.putExtra("date", new DateTime());
		ProfileActivity profile = open(ProfileActivity.class, intent);
		View root = profile.getWindow().getDecorView();

		awaitText(root, "Jazz night");
		ListView adventures = (ListView) profile.findViewById(R.id.flyerList);
		// Scrolling down reaches the past hike; scrolling back to the start brings "Add Buddy"
		// near the top back on screen.
		scrollDownTo(adventures, "Old hike");
		scrollToStart(adventures);
		awaitText(root, "Add Buddy").performClick();

		// Bruno is private, so the button turns to "Request Sent" and the backend holds a request,
		// not a follow.
		awaitText(root, "Request Sent");
		assertTrue(sBackend.hasRequested(me, other));
		assertFalse(sBackend.follows(me, other));
	}

	@Test
	public void aProfileOpenedAtAnAdventurePagesToLaterOnesAboveAndEarlierOnesBelow() throws Exception {
		String me = newUser("Ada", true);
		String other = newUser("Bruno", true);
		long day = 24L * 60 * 60 * 1000;
		long now = System.currentTimeMillis();
		sBackend.createFlyer(other, "Old hike", "Hills", now - 3 * day);
		String picnic = sBackend.createFlyer(other, "Picnic", "Park", now + day);
		sBackend.createFlyer(other, "Jazz night", "Blue Room", now + 5 * day);
		startAs(me);

		Intent intent = profileIntent(other, "Bruno Tester");
		// "startingFlyer" opens the profile at the picnic. It is fetched with the app's command,
		// so it is the same Flyer the app would load.
		intent.putExtra("startingFlyer", fetchFlyer(picnic));
		ProfileActivity profile = open(ProfileActivity.class, intent);
		ListView adventures = (ListView) profile.findViewById(R.id.flyerList);

		// The profile starts at the picnic. The earlier hike appears when scrolling down and the
		// later jazz night when scrolling up.
		awaitText(adventures, "Picnic");
		scrollDownTo(adventures, "Old hike");
		scrollUpTo(adventures, "Jazz night");
	}

	@Test
	public void followingSomeoneWithUpcomingAdventuresInvitesThemToThePickedOnes() throws Exception {
		final String me = newUser("Ada", true);
		final String other = newUser("Bruno", false);
		long day = 24L * 60 * 60 * 1000;
		String picnic = sBackend.createFlyer(me, "Picnic", "Park", System.currentTimeMillis() + day);
		String dinner = sBackend.createFlyer(me, "Dinner", "Home", System.currentTimeMillis() + 2 * day);
		startAs(me);
		ProfileActivity profile = open(ProfileActivity.class, profileIntent(other, "Bruno Tester"));
		View root = profile.getWindow().getDecorView();

		awaitText(root, "Add Buddy").performClick();
		// One-element arrays let the anonymous Callable hand values back to the test method.
		final Intent[] started = new Intent[1];
		final ProfileActivity host = profile;
		waitUntil("the upcoming Adventures", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Polls the for-result starts, because after the tap ProfileActivity starts the
				// upcoming-Adventures picker for a result.
				org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(host).getNextStartedActivityForResult();
				started[0] = next == null ? null : next.intent;
				return next != null;
			}
		});
		assertEquals(UpcomingFlyersActivity.class.getName(), started[0].getComponent().getClassName());
		UpcomingFlyersActivity upcoming = open(UpcomingFlyersActivity.class, started[0]);
		// Only Dinner is picked, so Picnic must stay without an invite, as checked at the end.
		near(awaitText(upcoming.getWindow().getDecorView(), "Dinner"), R.id.invite_button).performClick();
		upcoming.findViewById(R.id.actionBarNextButton).performClick();
		// Robolectric does not route results between activities. After the picker finishes, its
		// result code and intent are handed to the profile with receiveResult, keyed by the same
		// intent it was started with.
		waitUntilFinishing("the invite sent", upcoming);
		shadowOf(profile).receiveResult(started[0], shadowOf(upcoming).getResultCode(), shadowOf(upcoming).getResultIntent());

		awaitText(root, "Request Sent");
		assertTrue(sBackend.hasRequested(me, other));
		assertTrue(sBackend.isInvited(dinner, other));
		assertFalse(sBackend.isInvited(picnic, other));
	}

	@Test
	public void unfollowingAndWithdrawingARequestFromProfilesLeaveThemToFollowAgain() throws Exception {
		final String me = newUser("Ada", true);
		final String followed = newUser("Bruno", true);
		final String asked = newUser("Carla", false);
		// One follow and one pending request are made directly, so each profile opens in a
		// different state.
		sBackend.follow(me, followed);
		sBackend.requestFollow(me, asked);
		startAs(me);

		ProfileActivity brunos = open(ProfileActivity.class, profileIntent(followed, "Bruno Tester"));
		// Tapping "Buddies" asks to unfollow; confirming clears the follow and the button returns
		// to "Add Buddy".
		awaitText(brunos.getWindow().getDecorView(), "Buddies").performClick();
		tapInDialog(brunos.getString(R.string.yes));
		awaitText(brunos.getWindow().getDecorView(), "Add Buddy");
		assertFalse(sBackend.follows(me, followed));

		ProfileActivity carlas = open(ProfileActivity.class, profileIntent(asked, "Carla Tester"));
		// For a pending request, tapping "Request Sent" and confirming withdraws the request.
		awaitText(carlas.getWindow().getDecorView(), "Request Sent").performClick();
		tapInDialog(carlas.getString(R.string.yes));
		awaitText(carlas.getWindow().getDecorView(), "Add Buddy");
		assertFalse(sBackend.hasRequested(me, asked));
	}

	@Test
	public void followingAPageAndSharingItWithPickedFollowers() throws Exception {
		final String me = newUser("Ada", true);
		final String follower = newUser("Bruno", true);
		final String club = sBackend.addPage("Trail Club", "socialclub", true);
		sBackend.follow(follower, me);
		startAs(me);
		Intent intent = new Intent(RennoraApplication.getContext(), ProfileActivity.class);
		intent.putExtra("profile", fetchPage(club));
		intent.putExtra("date", new DateTime());
		ProfileActivity page = open(ProfileActivity.class, intent);
		View root = page.getWindow().getDecorView();

		// Pages show "Follow" instead of "Add Buddy"; the follow is then awaited on the backend.
		awaitText(root, "Follow").performClick();
		waitUntil("the page followed", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return sBackend.follows(me, club);
			}
		});
		awaitText(root, "Share").performClick();
		// Share starts the picker for a result. Its intent is used both to open
		// PickBuddiesActivity and to key the result returned below.
		org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(PickBuddiesActivity.class.getName(), pick.intent.getComponent().getClassName());
		PickBuddiesActivity picker = open(PickBuddiesActivity.class, pick.intent);
		near(awaitText(picker.getWindow().getDecorView(), "Bruno Tester"), R.id.inviteButton).performClick();
		picker.findViewById(R.id.actionBarNextButton).performClick();
		// The same manual result hand-off as in the invite test, after the picker's next button
		// sets its result.
		shadowOf(page).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

		waitUntil("Bruno told", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The share reaches Bruno as a notification of type "shareOrg".
				return sBackend.notificationTypes(follower).contains("shareOrg");
			}
		});
	}

	@Test
	public void aPagesFollowersGoOnPastTheFirstThousand() throws Exception {
		final String club = sBackend.addPage("Trail Club", "socialclub", true);
		// i runs from 0 to 1000 inclusive, giving 1,001 followers, one past the first thousand.
		// Each email is made unique by i and nanoTime, and last names are zero-padded, from "0000"
		// to "1000".
		for (int i = 0; i <= 1000; i++) {
			sBackend.follow(sBackend.createUser("fan" + i + "-" + System.nanoTime() + "@example.com", "secret12", "Fan",
					String.format("%04d", i)), club);
		}
		startAs(newUser("Ada", true));
		Intent intent = new Intent(RennoraApplication.getContext(), ProfileActivity.class);
		intent.putExtra("profile", fetchPage(club));
		intent.putExtra("date", new DateTime());
		ProfileActivity page = open(ProfileActivity.class, intent);

		// The header shows the count with a thousands separator, here 1,001.
		awaitText(page.getWindow().getDecorView(), "1,001 Followers").performClick();
		final ListView list = (ListView) page.findViewById(R.id.flyerList);
		waitUntil("the first thousand followers", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The first load holds exactly 1000 followers.
				return followerRows(list) == 1000;
			}
		});
		waitUntil("the follower past them", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Selecting a row near the end on each poll keeps the list at its bottom while
				// rows arrive. The wait ends once the 1,001st follower is a row.
				list.setSelection(list.getCount() - 2);
				return followerRows(list) == 1001;
			}
		});
	}

	/** The list's rows that hold a follower, leaving out a loading row. */
	private static int followerRows(ListView list) {
		int rows = 0;
		// Only positions between headers and footers are counted. For example, with 1 header, 1000
		// followers and 1 footer, getCount is 1002 and the loop covers positions 1 to 1000.
		for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
			if (list.getItemAtPosition(i) != null) {
				rows++;
			}
		}
		return rows;
	}

	/**
	 * Builds the intent most profile tests use: a User with only an id and a name as "profile",
	 * and the current time as "date".
	 */
	private static Intent profileIntent(String userId, String name) {
		User tapped = new User();
		tapped.setId(userId);
		tapped.setFirstName(name);
		Intent intent = new Intent(RennoraApplication.getContext(), ProfileActivity.class);
		intent.putExtra("profile", tapped);
		intent.putExtra("date", new DateTime());
		return intent;
	}

	private static Subscription fetchPage(String pageId) throws Exception {
		final Subscription[] page = new Subscription[1];
		// Runs the app's fetch command. onSuccess fills the one-element array, which waitUntil
		// polls until the page arrives.
		new GetSubscriptionProfileCommand(pageId) {
			@Override
			public void onSuccess(Subscription fetched) {
				page[0] = fetched;
			}
		}.execute();
		waitUntil("page " + pageId, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return page[0] != null;
			}
		});
		return page[0];
	}

	private static Flyer fetchFlyer(String flyerId) throws Exception {
		final Flyer[] flyer = new Flyer[1];
		// Works the same way as fetchPage, for an Adventure fetched with GetFlyerCommand.
		new GetFlyerCommand(flyerId) {
			@Override
			public void onSuccess(Flyer fetched) {
				flyer[0] = fetched;
			}
		}.execute();
		waitUntil("flyer " + flyerId, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return flyer[0] != null;
			}
		});
		return flyer[0];
	}
}

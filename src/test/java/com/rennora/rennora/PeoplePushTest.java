/*
 * Delivers push payloads through the UAirship push manager to a running MainActivity and checks
 * their effects. Depending on type, a push marks an Adventure's post count, posts a notification,
 * or reaches the bus as an event. Once a notification's content intent is sent and handed back to
 * MainActivity, the matching screen is shown. The helpers build a bundle carrying just a type,
 * open a push from delivery to new intent, and wait for a fragment of a given type showing a given
 * text. PhotoComments collects PushNewPhotoCommentEvent from the bus.
 */
package com.rennora.rennora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.rennora.rennora.events.PushNewPhotoCommentEvent;
import com.rennora.rennora.fragments.BuddiesFragment;
import com.rennora.rennora.fragments.DayPagerFragment;
import com.rennora.rennora.fragments.NotificationsFragment;
import com.rennora.rennora.model.Flyer;
import com.squareup.otto.Subscribe;
import com.urbanairship.UAirship;

import org.joda.time.DateTime;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** J17: a push about a new post reaches the open screens, and its notification opens the post. */
public class PeoplePushTest extends PeopleTestSupport {

	@Test
	public void aNewPostPushMarksTheAdventureAndItsNotificationOpensTheDiscussion() throws Exception {
		String me = newUser("Ada", true);
		String friend = newUser("Bruno", true);
		// The picnic is set at noon today, so it is on today's list at any time of day and can be
		// found at once on the start screen.
		String picnic = sBackend.createFlyer(me, "Picnic", "Park", new DateTime().withTimeAtStartOfDay().plusHours(12).getMillis());
		sBackend.addFlyerBuddy(picnic, friend);
		MainActivity main = startAs(me);
		final View root = main.getWindow().getDecorView();
		// A post count with no background means nothing is marked unread before the push.
		assertNull(near(awaitText(root, "Picnic"), R.id.flyer_post_count).getBackground());

		String post = sBackend.createPost(picnic, friend, "On my way");
		// A newPost push carries its type, the flyer id, the post id and an offset string.
		Bundle push = new Bundle();
		push.putString("type", "newPost");
		push.putString("flyerId", picnic);
		push.putString("postId", post);
		push.putString("offset", "0");
		UAirship.shared().getPushManager().deliverPush(push, "Bruno is posting in Picnic");

		waitUntil("the unread mark", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Delivering the push alone, without opening its notification, gives the count a
				// background.
				return near(findText(root, "Picnic"), R.id.flyer_post_count).getBackground() != null;
			}
		});

		NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// The push posted one notification; sending its content intent records a start from
		// MainActivity.
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		notification.contentIntent.send();
		Intent opened = nextStartedActivity(main);
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
		// MainActivity is singleTop: Android pauses it, hands it the intent, then resumes it.
		controllerOf(main).pause().newIntent(opened).resume();

		// After receiving the new intent, MainActivity starts the discussion for the pushed flyer.
		Intent discussion = nextStartedActivity(main);
		assertEquals(DiscussionV2Activity.class.getName(), discussion.getComponent().getClassName());
		Flyer flyer = discussion.getParcelableExtra("flyer");
		assertEquals(picnic, flyer.getId());
	}

	@Test
	public void openedPushesLeadToRequestsUpdatesOrTheAdventureByType() throws Exception {
		// Ada is private, so Bruno's request stays pending, which the newBuddyRequest push leads
		// to.
		String me = newUser("Ada", false);
		String asker = newUser("Bruno", true);
		sBackend.requestFollow(asker, me);
		long tomorrow = System.currentTimeMillis() + 24L * 60 * 60 * 1000;
		String hike = sBackend.createFlyer(asker, "Ridge hike", "North trail", tomorrow);
		sBackend.addFlyerBuddy(hike, me);
		final MainActivity main = startAs(me);

		// Each type leads elsewhere: a request push to the buddies list showing Bruno, and an
		// accepted-buddy push to the notifications screen showing "Updates".
		open(main, push("newBuddyRequest"));
		awaitShown(main, BuddiesFragment.class, "Bruno Tester");

		open(main, push("acceptedBuddy"));
		awaitShown(main, NotificationsFragment.class, "Updates");

		// newFlyer also needs the flyer id and its date, given as the DateTime's ISO string, to
		// open the day pager at the hike.
		Bundle newFlyer = push("newFlyer");
		newFlyer.putString("flyerId", hike);
		newFlyer.putString("dateTime", new DateTime(tomorrow).toString());
		open(main, newFlyer);
		awaitShown(main, DayPagerFragment.class, "Ridge hike");
	}

	@Test
	public void aPhotoCommentPushReachesTheBusOnlyWithItsIds() throws Exception {
		final PhotoComments comments = listen(new PhotoComments());
		startAs(newUser("Ada", true));
		// The first push lacks sourcePostId; the second is a copy that adds it. The ids are plain
		// strings with no backend objects behind them.
		Bundle partial = push("newPhotoComment");
		partial.putString("flyerId", "f1");
		partial.putString("postId", "m2");
		partial.putString("offset", "0");
		UAirship.shared().getPushManager().deliverPush(partial, "A comment");
		Bundle whole = new Bundle(partial);
		whole.putString("sourcePostId", "m1");
		UAirship.shared().getPushManager().deliverPush(whole, "A comment");

		waitUntil("the comment event", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return comments.mEvents.size() > 0;
			}
		});
		// Exactly one event means the partial push posted none; the one that arrived carries the
		// source post id.
		assertEquals(1, comments.mEvents.size());
		assertEquals("m1", comments.mEvents.get(0).getSourcePostId());
	}

	/**
	 * Registered through listen, so it is taken off the bus after each test.
	 */
	public static class PhotoComments {
		final List<PushNewPhotoCommentEvent> mEvents = new ArrayList<PushNewPhotoCommentEvent>();

		@Subscribe
		public void onComment(PushNewPhotoCommentEvent event) {
			mEvents.add(event);
		}
	}

	/**
	 * Builds a bundle holding only the type; callers add any other fields.
	 */
	private static Bundle push(String type) {
		Bundle push = new Bundle();
		push.putString("type", type);
		return push;
	}

	/** Delivers the push, taps its notification and hands the resulting intent to MainActivity. */
	private void open(MainActivity main, Bundle push) throws Exception {
		// deliverPush returns the notification id, so the notification this push posted is picked
		// rather than another one.
		int id = UAirship.shared().getPushManager().deliverPush(push, "Something new");
		NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		shadowOf(notifications).getNotification(id).contentIntent.send();
		// The intent recorded by sending the content intent is delivered as a new intent between
		// pause and resume, the same way as in the first test.
		controllerOf(main).pause().newIntent(nextStartedActivity(main)).resume();
	}

	private static void awaitShown(final MainActivity main, final Class<?> fragment, final String text) throws Exception {
		waitUntil(fragment.getSimpleName() + " showing " + text, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Polls the main container. The check passes once the fragment is of the given
				// class, its view exists and the text is in it; the null view check comes before
				// findText.
				Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.main_view_container);
				return fragment.isInstance(shown) && shown.getView() != null && findText(shown.getView(), text) != null;
			}
		});
	}
}

/*
 * Checks the notifications tab of MainActivity: what it lists for activity seeded on the backend,
 * how its badge is set and cleared, and where each kind of row leads. A tapped row is verified
 * through the intent the activity starts, such as the discussion or a profile. For invitations it
 * is verified through the fragment shown in the main container or the dialog for a removed
 * Adventure.
 */
package com.rennora.rennora;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.view.View;

import com.rennora.rennora.fragments.DayPagerFragment;
import com.rennora.rennora.model.Flyer;
import com.rennora.rennora.model.Profile;
import com.rennora.rennora.utils.ProfileImageUtil;
import com.rennora.rennora.views.TabBar;

import org.junit.Test;

import java.util.concurrent.Callable;

/** J27: notifications, their badge, and where a row leads. */
public class PeopleNotificationsTest extends PeopleTestSupport {

	@Test
	public void aNewPostNotificationIsBadgedListedAndOpensItsDiscussion() throws Exception {
		String me = newUser("Ada", true);
		String friend = newUser("Bruno", true);
		// The picnic is set one day ahead (24 h in ms), so it is still upcoming.
		String picnic = sBackend.createFlyer(me, "Picnic", "Park", System.currentTimeMillis() + 24L * 60 * 60 * 1000);
		sBackend.addFlyerBuddy(picnic, friend);
		// Bruno gets a picture, so his user record carries the imageUpdatedAt value compared with
		// the cache below.
		sBackend.putImage(friend, FlyerTestSupport.png(Color.BLUE));
		sBackend.createPost(picnic, friend, "On my way");
		final Badges badges = listen(new Badges());
		MainActivity main = startAs(me);
		waitUntil("the news badge", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return badges.news != null && badges.news == 1;
			}
		});

		tapTab(main, TabBar.TAB_NOTIFICATIONS);
		View row = awaitText(main.getWindow().getDecorView(), "Bruno is posting in Picnic");
		// The cached timestamp for the poster's picture must equal the backend user's
		// imageUpdatedAt.
		assertEquals("the poster's picture time is cached", sBackend.getUser(friend).getString("imageUpdatedAt"),
				ProfileImageUtil.getImageTimeStampFromCache(friend));
		// news was already seen as 1, so no null check is needed. Opening the tab should bring it
		// down to 0.
		waitUntil("the news badge cleared", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return badges.news == 0;
			}
		});
		// tap climbs to the nearest ancestor with a click listener, because the matched text view
		// itself may not take clicks.
		tap(row);

		Intent discussion = nextStartedActivity(main);
		assertEquals(DiscussionV2Activity.class.getName(), discussion.getComponent().getClassName());
		assertEquals(picnic, ((Flyer) discussion.getParcelableExtra("flyer")).getId());
	}

	@Test
	public void aSharedPageOpensItsProfileAndAnInvitationItsDayOrTheRemovedMessage() throws Exception {
		String me = newUser("Ada", true);
		String friend = newUser("Bruno", true);
		String club = sBackend.addPage("Trail Club", "socialclub", true);
		long inTwoDays = System.currentTimeMillis() + 2 * 24L * 60 * 60 * 1000;
		String hike = sBackend.createFlyer(friend, "Ridge hike", "North trail", inTwoDays);
		sBackend.sharePage(club, friend, me);
		sBackend.inviteToFlyer(hike, friend, me);
		String swim = sBackend.createFlyer(friend, "Lake swim", "Lake", inTwoDays);
		sBackend.inviteToFlyer(swim, friend, me);
		final MainActivity main = startAs(me);
		View root = main.getWindow().getDecorView();

		tapTab(main, TabBar.TAB_NOTIFICATIONS);
		tap(awaitText(root, "Bruno suggested you follow Trail Club"));
		Intent page = nextStartedActivity(main);
		assertEquals(ProfileActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(club, ((Profile) page.getParcelableExtra("profile")).getId());

		View removed = awaitText(root, "Bruno posted Lake swim");
		// The swim is removed after its row is shown but before the tap, so tapping finds it gone
		// and the removal dialog appears.
		sBackend.removeFlyer(swim);
		tap(removed);
		tapInDialog("Bruno has removed this Adventure!");

		tap(awaitText(root, "Bruno posted Ridge hike"));
		waitUntil("the Adventure's day", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The day pager alone is not enough; the hike's title must also be on its page.
				return shown(main) instanceof DayPagerFragment && findText(shown(main).getView(), "Ridge hike") != null;
			}
		});
	}

	/**
	 * Returns the fragment currently in MainActivity's main container, or null if there is none.
	 */
	private static Fragment shown(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.main_view_container);
	}
}

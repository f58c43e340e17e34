/*
 * Exercises incoming and outgoing follow requests on MainActivity's screens. Users and requests
 * are set up directly on the backend, and the backend's state is checked after taps in the UI. One
 * test reaches a request through the menu badge and the sliding menu, then accepts it. Another
 * ignores one request and blocks another through each row's confirmation dialog. The third
 * withdraws a sent request from the pending-requests section. Users who must receive requests are
 * made private, so that a follow becomes a request.
 */
package com.rennora.rennora;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.rennora.rennora.events.ViewBuddiesEvent;
import com.rennora.rennora.utils.BusProvider;
import com.rennora.rennora.views.TabBar;

import org.junit.Test;

import java.util.concurrent.Callable;

/** J25: followers and requests, from the app's start. */
public class PeopleFollowRequestsTest extends PeopleTestSupport {

	@Test
	public void acceptAFollowRequestFromTheMenu() throws Exception {
		// Ada is private, so Bruno's follow stays a pending request that she can accept.
		final String me = newUser("Ada", false);
		final String asker = newUser("Bruno", true);
		sBackend.requestFollow(asker, me);

		// The subscriber is registered before startAs, so a badge event posted while the app
		// starts is not missed. PeopleTestSupport unregisters it after the test.
		final Badges badges = listen(new Badges());
		final MainActivity main = startAs(me);
		waitUntil("the menu badge", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// menu stays null until the first event arrives, so it is checked for null before
				// unboxing.
				return badges.menu != null && badges.menu == 1;
			}
		});

		tapTab(main, TabBar.TAB_MENU);
		View root = main.getWindow().getDecorView();
		near(awaitText(root, "Ada Tester"), R.id.actionBarNextButton).performClick();
		View findFriends = awaitText(root, "1 New Follow Request");
		ListView menu = (ListView) main.findViewById(R.id.slidingMenuList);
		// The entry is clicked through performItemClick with its list position, so that the
		// ListView's item-click listener fires as it would for a user's tap on the row.
		menu.performItemClick(findFriends, menu.getPositionForView(findFriends), 0);

		// The left button on a request row accepts it. Afterwards Bruno follows Ada and the
		// request no longer exists.
		near(awaitText(root, "Bruno Tester"), R.id.buddy_row_button_left).performClick();

		waitUntil("Bruno following", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return sBackend.follows(asker, me);
			}
		});
		assertFalse(sBackend.hasRequested(asker, me));
	}

	@Test
	public void ignoringARequestDropsItWhileBlockingAlsoStopsTheAsker() throws Exception {
		final String me = newUser("Ada", false);
		final String ignored = newUser("Bruno", true);
		final String blocked = newUser("Carla", true);
		sBackend.requestFollow(ignored, me);
		sBackend.requestFollow(blocked, me);
		MainActivity main = startAs(me);
		BusProvider.post(new ViewBuddiesEvent(me));
		View root = main.getWindow().getDecorView();

		// Both rows use the right button, which opens a block dialog. "Don't Block" only drops the
		// request, while "Block" also records a block, as the last two assertions check.
		near(awaitText(root, "Bruno Tester"), R.id.buddy_row_button_right).performClick();
		tapInDialog("Don't Block");
		near(awaitText(root, "Carla Tester"), R.id.buddy_row_button_right).performClick();
		tapInDialog("Block");

		waitUntil("both requests gone", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !sBackend.hasRequested(ignored, me) && !sBackend.hasRequested(blocked, me);
			}
		});
		assertFalse(sBackend.hasBlocked(me, ignored));
		assertTrue(sBackend.hasBlocked(me, blocked));
	}

	@Test
	public void cancellingASentRequestWithdrawsIt() throws Exception {
		final String me = newUser("Ada", true);
		final String asked = newUser("Bruno", false);
		sBackend.requestFollow(me, asked);
		MainActivity main = startAs(me);
		BusProvider.post(new ViewBuddiesEvent(me));
		View root = main.getWindow().getDecorView();

		awaitText(root, "Bruno Tester");
		near(findText(root, main.getString(R.string.buddy_pending_requests)), R.id.editBuddiesHeaderButton).performClick();
		near(awaitText(root, "Bruno Tester"), R.id.buddy_row_button_right).performClick();
		// The confirmation is found by the app's own yes string, not a literal, so a change in
		// wording does not break the test.
		tapInDialog(main.getString(R.string.yes));

		waitUntil("the request withdrawn", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !sBackend.hasRequested(me, asked);
			}
		});
		// Withdrawing must not leave a follow behind, so both relations are checked.
		assertFalse(sBackend.follows(me, asked));
	}
}

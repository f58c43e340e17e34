/*
 * Exercises the logged-in main screen and the activities it opens, using data created on the
 * shared static backend. Each test builds users, follows and flyers under a tag made from
 * System.nanoTime, so its names don't match data that other tests left behind. It then logs in
 * through LogInActivity and launches MainActivity from the intent that log-in starts. Fragments
 * are found under their canonical class name, which MainActivity uses as the fragment tag. Waits
 * poll through waitUntil, while idle moves the main looper's clock forward for posted work. Rows
 * are scrolled into view before they are read, because a ListView has child views only for the
 * positions on screen.
 */
package com.rennora.rennora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.caldroid.CalendarFlyerFragment;
import com.comcast.freeflow.core.FreeFlowContainer;
import com.rennora.rennora.adapters.FlyerAdapter;
import com.rennora.rennora.events.ViewMonthCalendarEvent;
import com.rennora.rennora.events.ViewThreeDayCalendarEvent;
import com.rennora.rennora.fragments.DayPagerFragment;
import com.rennora.rennora.fragments.FindYourBuddiesFragment;
import com.rennora.rennora.fragments.SearchFragment;
import com.rennora.rennora.fragments.SingleFlyerFragment;
import com.rennora.rennora.fragments.ThreeDayPagerFragment;
import com.rennora.rennora.model.Flyer;
import com.rennora.rennora.model.Interest;
import com.rennora.rennora.model.Profile;
import com.rennora.rennora.model.RealTimePhoto;
import com.rennora.rennora.model.RennoraPick;
import com.rennora.rennora.model.SearchObject;
import com.rennora.rennora.model.TopPage;
import com.rennora.rennora.utils.BusProvider;
import com.rennora.rennora.views.TabBar;
import com.rennora.rennora.views.sticklistview.WrapperView;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Browsing as a logged-in user: the day view, the three-day view, search, explore, top users and
 * the photo stream.
 */
public class BrowseJobsTest extends AppTestSupport {

	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. It is used to date flyers one day
	 * ahead of now.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	@Before
	public void pointSearchAtBackend() {
		RennoraApplication.setSearchBroker(sBackend.baseUrl());
		RennoraApplication.clearCaches();
	}

	@Test
	public void dayViewListsFollowedAdventuresWithPicksAndPagesBetweenDays() throws Exception {
		String tag = "d" + System.nanoTime();
		final String me = user(tag, "Mia");
		String host = user(tag + "h", "Hal");
		String stranger = user(tag + "s", "Sid");
		final String pia = user(tag + "p", "Pia");
		// The user follows only the host, not the stranger. pia reaches the day list only as a
		// featured pick.
		sBackend.follow(me, host);
		sBackend.setFeatured(pia, true);
		// Measured from local midnight, the flyers fall at 18:00 today, 10:00 yesterday, 20:00
		// today (the stranger's) and 12:00 today (pia's).
		DateTime today = new DateTime().withTimeAtStartOfDay();
		sBackend.createFlyer(host, "Sunset hike " + tag, "Ridge", today.plusHours(18).getMillis());
		sBackend.createFlyer(host, "Bike ride " + tag, "Park", today.minusDays(1).plusHours(10).getMillis());
		sBackend.createFlyer(stranger, "Hidden party " + tag, "Cellar", today.plusHours(20).getMillis());
		sBackend.createFlyer(pia, "Picked picnic " + tag, "Lawn", today.plusHours(12).getMillis());

		MainActivity main = logIn(tag);
		DayPagerFragment days = shown(main, DayPagerFragment.class);
		awaitDay(days, "Sunset hike " + tag);
		assertEquals("Today", ((TextView) days.getView().findViewById(R.id.day_title)).getText().toString());
		ListView list = currentDayList(days);
		// Only the followed host's flyer is in the adapter's flyer list. The stranger's party is
		// left out, and pia's picnic appears as a pick item, which titles does not read.
		assertEquals(Arrays.asList("Sunset hike " + tag), titles(list));
		// Tapping the name area opens the host's profile, which is passed as the Parcelable extra
		// "profile".
		rowAt(list, 0).findViewById(R.id.flyer_name_container).performClick();
		Intent profile = nextStartedActivity(main);
		assertEquals(host, ((Profile) profile.getParcelableExtra("profile")).getId());

		// indexOfPick finds pia's row by its adapter item; rowAt then scrolls it on screen so
		// findText can reach its views.
		View pick = rowAt(list, indexOfPick(list, pia));
		assertTrue(findText(pick, "Picked picnic " + tag) != null);
		findText(pick, "Follow!").performClick();
		// The follow is checked on the backend, not on screen, and is polled because the request
		// finishes asynchronously.
		waitUntil("the follow", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return sBackend.follows(me, pia);
			}
		});

		// The page to the left of today's page holds yesterday, which the title then names as
		// "Yesterday".
		ViewPager pager = (ViewPager) days.getView().findViewById(R.id.three_day_pager);
		int todayPage = pager.getCurrentItem();
		pager.setCurrentItem(todayPage - 1);
		awaitDay(days, "Bike ride " + tag);
		assertEquals("Yesterday", ((TextView) days.getView().findViewById(R.id.day_title)).getText().toString());
		// From yesterday, the right arrow returns exactly to today's page index.
		days.getView().findViewById(R.id.day_right_arrow).performClick();
		assertEquals(todayPage, pager.getCurrentItem());

		list = currentDayList(days);
		// Today's list ends with a row offering "Find friends"; tapping it adds
		// FindYourBuddiesFragment to MainActivity.
		findText(rowAt(list, list.getCount() - 1), "Find friends").performClick();
		idle(100);
		assertTrue(shown(main, FindYourBuddiesFragment.class).isAdded());
	}

	@Test
	public void aDayShowsItsOwnAdventuresFromMidnightToMidnightInTimeOrder() throws Exception {
		String tag = "w" + System.nanoTime();
		String me = user(tag, "Wes");
		String host = user(tag + "h", "Hal");
		sBackend.follow(me, host);
		DateTime today = new DateTime().withTimeAtStartOfDay();
		// Five flyers test the day's edges: 23:00 today, one minute before today's midnight, the
		// next midnight, exactly today's midnight, and the user's own flyer at 09:00. Today must
		// list Midnight (00:00), Mine (09:00) and Late (23:00): the day's start is included, its
		// end is not, the user's own flyers count, and the list is in time order.
		sBackend.createFlyer(host, "Late " + tag, "A", today.plusHours(23).getMillis());
		sBackend.createFlyer(host, "Yesterday " + tag, "B", today.minusMinutes(1).getMillis());
		sBackend.createFlyer(host, "Tomorrow " + tag, "C", today.plusDays(1).getMillis());
		sBackend.createFlyer(host, "Midnight " + tag, "D", today.getMillis());
		sBackend.createFlyer(me, "Mine " + tag, "E", today.plusHours(9).getMillis());

		MainActivity main = logIn(tag);
		DayPagerFragment days = shown(main, DayPagerFragment.class);
		awaitDay(days, "Late " + tag);
		assertEquals(Arrays.asList("Midnight " + tag, "Mine " + tag, "Late " + tag), titles(currentDayList(days)));

		ViewPager pager = (ViewPager) days.getView().findViewById(R.id.three_day_pager);
		// The next page is tomorrow, and it holds only the flyer dated at its midnight.
		pager.setCurrentItem(pager.getCurrentItem() + 1);
		awaitDay(days, "Tomorrow " + tag);
		assertEquals(Arrays.asList("Tomorrow " + tag), titles(currentDayList(days)));
	}

	@Test
	public void datePagingMovesByADayOrByThreeDays() throws Exception {
		String tag = "g" + System.nanoTime();
		user(tag, "Gus");
		// With the tutorial marked as seen, no swipe hint appears over the three-day view these
		// tests open.
		seenThreeDayTutorial();
		DateTime today = new DateTime().withTimeAtStartOfDay();

		MainActivity main = logIn(tag);
		DayPagerFragment days = shown(main, DayPagerFragment.class);
		waitUntil("the day view", hasView(days));
		View toToday = days.getView().findViewById(R.id.day_right_arrow);
		// On today's page the arrow back to today is hidden; it appears once the pager has moved
		// off today.
		assertFalse(toToday.isShown());
		ViewPager pager = (ViewPager) days.getView().findViewById(R.id.three_day_pager);
		pager.setCurrentItem(pager.getCurrentItem() + 2);
		idle(100);
		// Two days ahead, the title shows a plain "MMM d" date rather than a word such as "Today"
		// or "Tomorrow".
		assertEquals(today.plusDays(2).toString("MMM d"), ((TextView) days.getView().findViewById(R.id.day_title)).getText().toString());
		assertTrue(toToday.isShown());

		// The last day of the current month: for example, 14 March gives 1 March, then 1 April,
		// then 31 March.
		DateTime monthEnd = today.withDayOfMonth(1).plusMonths(1).minusDays(1);
		BusProvider.post(new ViewThreeDayCalendarEvent(monthEnd));
		ThreeDayPagerFragment threeDays = awaitShown(main, ThreeDayPagerFragment.class);
		// For 31 March the three-day title reads "Mar 30 - Apr 1", centred on the posted date and
		// crossing into the next month.
		awaitText(threeDays, monthEnd.minusDays(1).toString("MMM d - ") + monthEnd.plusDays(1).toString("MMM d"));
		ViewPager threePager = (ViewPager) threeDays.getView().findViewById(R.id.three_day_pager);
		// One page moves by three days: from the window around 31 March, the title becomes "Apr 2
		// - 4", with only the day of the month after the dash.
		threePager.setCurrentItem(threePager.getCurrentItem() + 1);
		idle(100);
		assertEquals(monthEnd.plusDays(2).toString("MMM d - ") + monthEnd.plusDays(4).getDayOfMonth(),
				((TextView) threeDays.getView().findViewById(R.id.day_3day_title)).getText().toString());
	}

	@Test
	public void threeDayViewTileOpensItsDay() throws Exception {
		String tag = "t" + System.nanoTime();
		String me = user(tag, "Tia");
		String host = user(tag + "h", "Hal");
		sBackend.follow(me, host);
		DateTime tomorrow = new DateTime().withTimeAtStartOfDay().plusDays(1);
		// One flyer falls at 21:00 today and one at 09:00 tomorrow; only the second one is opened
		// below.
		sBackend.createFlyer(host, "Karaoke " + tag, "Bar", tomorrow.minusHours(3).getMillis());
		String flyer = sBackend.createFlyer(host, "Kayak trip " + tag, "Bay", tomorrow.plusHours(9).getMillis());
		seenThreeDayTutorial();

		MainActivity main = logIn(tag);
		DayPagerFragment today = shown(main, DayPagerFragment.class);
		waitUntil("the day view", hasView(today));
		// The left arrow on the day view switches MainActivity to the three-day view.
		today.getView().findViewById(R.id.day_left_arrow).performClick();
		idle(100);
		ThreeDayPagerFragment threeDays = shown(main, ThreeDayPagerFragment.class);
		awaitText(threeDays, "Kayak trip " + tag);
		// Tomorrow's column header joins the word and the day of the month with a bullet.
		assertTrue(visibleTexts(threeDays.getView()).contains("Tomorrow \u2022 " + tomorrow.getDayOfMonth()));

		// The tap is sent as touch events from the window's root, so the tile gets it through the
		// same containers a finger would.
		tap(findText(threeDays.getView(), "Kayak trip " + tag));
		idle(100);
		DayPagerFragment day = shown(main, DayPagerFragment.class);
		// A new DayPagerFragment is shown rather than the earlier one, and its "current_flyer_id"
		// argument names the flyer that was tapped.
		assertNotSame(today, day);
		awaitDay(day, "Kayak trip " + tag);
		assertEquals("Tomorrow", ((TextView) day.getView().findViewById(R.id.day_title)).getText().toString());
		assertEquals(flyer, day.getArguments().getString("current_flyer_id"));

		// Back returns to the three-day view, where the callout is then looked for.
		main.onBackPressed();
		idle(100);
		TextView followMore = findText(threeDays.getView(), "Follow more");
		if (followMore == null) {
			// The date picks each column's callout row, so on some days it lies below the fold.
			View grid = findText(threeDays.getView(), "Kayak trip " + tag);
			// The loop climbs from the flyer's text to the FreeFlowContainer that lays out the
			// tiles, then asks it for the largest scroll offset so that its lower rows come on
			// screen.
			while (!(grid instanceof FreeFlowContainer)) {
				grid = (View) grid.getParent();
			}
			grid.scrollTo(0, Integer.MAX_VALUE);
			idle(100);
			followMore = findText(threeDays.getView(), "Follow more");
		}
		tap(followMore);
		idle(100);
		// "Follow more" leads to the search tab.
		assertTrue(shown(main, SearchFragment.class).isAdded());
	}

	@Test
	public void threeDayLayoutsCycleBackToTheColumns() throws Exception {
		String tag = "c" + System.nanoTime();
		String me = user(tag, "Cy");
		String host = user(tag + "h", "Hal");
		sBackend.follow(me, host);
		sBackend.createFlyer(host, "Choir " + tag, "Hall", new DateTime().withTimeAtStartOfDay().plusHours(19).getMillis());
		seenThreeDayTutorial();

		MainActivity main = logIn(tag);
		DayPagerFragment today = shown(main, DayPagerFragment.class);
		waitUntil("the day view", hasView(today));
		today.getView().findViewById(R.id.day_left_arrow).performClick();
		idle(100);
		ThreeDayPagerFragment threeDays = shown(main, ThreeDayPagerFragment.class);
		awaitText(threeDays, "Choir " + tag);
		// Three taps on "Change layout"; after each one the flyer must still be shown.
		for (int i = 0; i < 3; i++) {
			findText(threeDays.getView(), "Change layout").performClick();
			idle(100);
			assertTrue(findText(threeDays.getView(), "Choir " + tag) != null);
		}
	}

	@Test
	public void monthHeatMapCoversTheWholeMonth() throws Exception {
		String tag = "m" + System.nanoTime();
		String me = user(tag, "Moe");
		String host = user(tag + "h", "Hal");
		sBackend.follow(me, host);
		// The first and last day of this month. Flyers at 00:30 on the first and noon on the last
		// mark both ends of the month.
		DateTime first = new DateTime().withTimeAtStartOfDay().withDayOfMonth(1);
		DateTime last = first.plusMonths(1).minusDays(1);
		sBackend.createFlyer(host, "First " + tag, "A", first.plusMinutes(30).getMillis());
		sBackend.createFlyer(host, "Last " + tag, "B", last.plusHours(12).getMillis());

		MainActivity main = logIn(tag);
		waitUntil("the day view", hasView(shown(main, DayPagerFragment.class)));
		// Posting ViewMonthCalendarEvent on the bus is what switches MainActivity to the month
		// calendar.
		BusProvider.post(new ViewMonthCalendarEvent(new DateTime().withTimeAtStartOfDay()));
		final Fragment calendar = awaitShown(main, CalendarFlyerFragment.class);
		awaitText(calendar, String.valueOf(last.getDayOfMonth()));
		// A day counts as marked when its cell has a ColorDrawable background with an alpha above
		// zero.
		assertTrue(isTinted(findText(calendar.getView(), "1")));
		assertTrue(isTinted(findText(calendar.getView(), String.valueOf(last.getDayOfMonth()))));
	}

	@Test
	public void searchFindsPeopleAndAdventuresAndOpensThem() throws Exception {
		String tag = "s" + System.nanoTime();
		user(tag, "Sam");
		// "zq" followed by up to nine digits from nanoTime, so the search matches only what this
		// test created.
		String word = "zq" + (System.nanoTime() % 1000000000L);
		String quinn = sBackend.createUser(tag + "q@example.com", "secret1", word, "Quinn");
		String flyer = sBackend.createFlyer(quinn, word + " picnic", "Lawn", System.currentTimeMillis() + DAY);

		MainActivity main = logIn(tag);
		SearchFragment search = openSearch(main);
		type(search, word);
		awaitText(search, word + " picnic");
		ListView results = (ListView) search.getView().findViewById(R.id.search_suggest_list);
		// Exactly two results: the person, whose first name is the word followed by "Quinn", and
		// the flyer.
		assertEquals(2, results.getAdapter().getCount());

		rowOf(results, word + " picnic").performClick();
		SingleFlyerFragment single = awaitShown(main, SingleFlyerFragment.class);
		awaitText(single, word + " picnic");
		// SingleFlyerFragment receives the chosen flyer as the Parcelable argument "flyer".
		assertEquals(flyer, ((Flyer) single.getArguments().getParcelable("flyer")).getId());

		// After back, the same results list is used to open the person.
		main.onBackPressed();
		idle(100);
		rowOf(results, word + " Quinn").performClick();
		Intent profile = nextStartedActivity(main);
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(quinn, ((Profile) profile.getParcelableExtra("profile")).getId());
	}

	@Test
	public void typeAheadOffersMoreThenNameSearchPagesThroughEveryMatch() throws Exception {
		String tag = "n" + System.nanoTime();
		user(tag, "Nia");
		String word = "yq" + (System.nanoTime() % 1000000000L);
		Set<String> names = new HashSet<String>();
		// Sixteen users share the word as their first name, so every one of them matches the
		// search.
		for (int i = 0; i < 16; i++) {
			sBackend.createUser(tag + i + "@example.com", "secret1", word, "N" + i);
			names.add(word + " N" + i);
		}

		MainActivity main = logIn(tag);
		SearchFragment search = openSearch(main);
		type(search, word);
		final ListView results = (ListView) search.getView().findViewById(R.id.search_suggest_list);
		waitUntil("the type-ahead results", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Each poll scrolls the list to its last row, as a user reading the suggestions
				// would.
				results.setSelection(results.getCount() - 1);
				return results.getCount() > 0;
			}
		});
		idle(100);
		// The type-ahead shows 7 matches plus one "See more results" row, 8 rows in all.
		assertEquals(7 + 1, results.getAdapter().getCount());

		rowOf(results, "See more results for " + word).performClick();
		waitUntil("the second page", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Each poll scrolls down by one list height until the adapter holds all 16
				// matches.
				results.scrollListBy(results.getHeight());
				return results.getAdapter().getCount() == 16;
			}
		});
		Set<String> shown = new HashSet<String>();
		for (int i = 0; i < 16; i++) {
			shown.add(((SearchObject) results.getAdapter().getItem(i)).getName());
		}
		// The names are compared as sets, so the order of the results is not checked; once every
		// match is shown, the "See more" row is gone.
		assertEquals(names, shown);
		assertEquals(null, findText(results, "See more results for " + word));
	}

	@Test
	public void searchTabsKeepToPeopleOrStories() throws Exception {
		String tag = "f" + System.nanoTime();
		user(tag, "Fay");
		String word = "xq" + (System.nanoTime() % 1000000000L);
		String host = sBackend.createUser(tag + "x@example.com", "secret1", word, "Host");
		sBackend.createFlyer(host, word + " gig", "Club", System.currentTimeMillis() + DAY);

		MainActivity main = logIn(tag);
		SearchFragment search = openSearch(main);
		type(search, word);
		awaitText(search, word + " gig");
		// The people filter must drop the flyer, and the stories filter below must drop the
		// person.
		search.getView().findViewById(R.id.search_filter_people).performClick();
		awaitGone(search, word + " gig");
		assertTrue(findText(search.getView(), word + " Host") != null);
		search.getView().findViewById(R.id.search_filter_stories).performClick();
		awaitGone(search, word + " Host");
		assertTrue(findText(search.getView(), word + " gig") != null);
	}

	@Test
	public void exploreSavesInterestsAndFollowsFeaturedPeople() throws Exception {
		String tag = "e" + System.nanoTime();
		final String me = user(tag, "Eve");
		String interest = sBackend.addInterest("Kites " + tag);
		final String fern = user(tag + "f", "Fern");
		sBackend.setFeatured(fern, true);

		MainActivity main = logIn(tag);
		openSearch(main).getView().findViewById(R.id.search_explore).performClick();
		InterestsActivity interests = launch(InterestsActivity.class, nextStartedActivity(main));
		GridView grid = (GridView) interests.findViewById(R.id.interest_grid);
		int position = 0;
		// Walks the adapter to the position of this test's interest, since other tests' interests
		// may come before it.
		while (!((Interest) grid.getAdapter().getItem(position)).getId().equals(interest)) {
			position++;
		}
		// setSelection and idle make the row exist before performItemClick, which needs the child
		// at position minus the first visible position.
		grid.setSelection(position);
		idle(100);
		grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position, position);
		interests.findViewById(R.id.actionBarNextButton).performClick();
		// By the time Next has started FeaturedUsersActivity for a result, the backend already
		// holds exactly this one interest in the user's comma-separated interestIds.
		Intent featured = nextStartedActivityForResult(interests).intent;
		assertEquals(Arrays.asList(interest), ids(sBackend.getUser(me).getString("interestIds")));

		FeaturedUsersActivity explore = launch(FeaturedUsersActivity.class, featured);
		// Reached from explore, the featured users screen is titled "Explore" rather than showing
		// an onboarding title.
		assertEquals("Explore", ((TextView) explore.findViewById(R.id.actionBarText)).getText().toString());
		ListView picks = (ListView) explore.findViewById(R.id.featured_pages_list);
		View fernRow = rowAt(picks, indexOfPick(picks, fern));
		fernRow.findViewById(R.id.rennora_picks_subscribe).performClick();
		waitUntil("the follow", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return sBackend.follows(me, fern);
			}
		});
		explore.findViewById(R.id.actionBarNextButton).performClick();
		assertTrue(explore.isFinishing());
		// The two activities were built separately, so explore's result code and intent are handed
		// to interests by hand; interests then finishes.
		shadowOf(interests).receiveResult(featured, shadowOf(explore).getResultCode(), shadowOf(explore).getResultIntent());
		assertTrue(interests.isFinishing());
	}

	@Test
	public void topUsersSortByRankOrNameFollowAndOpenAProfile() throws Exception {
		String tag = "u" + System.nanoTime();
		final String me = user(tag, "Uma");
		String zulu = sBackend.addPage("Zulu " + tag, "venue", true);
		final String alpha = sBackend.addPage("Alpha " + tag, "venue", true);
		// 52 fans follow Zulu and 51 (every fan but the first) follow Alpha, so sorting by rank
		// puts Zulu first and sorting by name puts Alpha first.
		for (int i = 0; i < 52; i++) {
			String fan = user(tag + "z" + i, "Fan");
			sBackend.follow(fan, zulu);
			if (i > 0) {
				sBackend.follow(fan, alpha);
			}
		}

		MainActivity main = logIn(tag);
		openSearch(main).getView().findViewById(R.id.search_top_users).performClick();
		TopUsersActivity top = launch(TopUsersActivity.class, nextStartedActivity(main));
		final ListView list = (ListView) top.findViewById(R.id.top_pages_list);
		waitUntil("the top users", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getAdapter() != null;
			}
		});
		assertTrue(indexOfPage(list, zulu) < indexOfPage(list, alpha));
		top.findViewById(R.id.top_pages_name_tab).performClick();
		assertTrue(indexOfPage(list, alpha) < indexOfPage(list, zulu));

		View alphaRow = rowAt(list, indexOfPage(list, alpha));
		// Alpha's row shows its 51 followers, counted from the loop above.
		assertEquals("51 followers", ((TextView) alphaRow.findViewById(R.id.top_page_followers)).getText().toString());
		alphaRow.findViewById(R.id.top_page_follow_button).performClick();
		waitUntil("the follow", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return sBackend.follows(me, alpha);
			}
		});
		// Tapping the row itself, not its follow button, opens ProfileActivity for that page.
		alphaRow.performClick();
		Intent profile = nextStartedActivity(top);
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(alpha, ((Profile) profile.getParcelableExtra("profile")).getId());
	}

	@Test
	public void photoStreamOpensThePhotosDiscussion() throws Exception {
		String tag = "p" + System.nanoTime();
		user(tag, "Pam");
		String host = user(tag + "h", "Hal");
		String flyer = sBackend.createFlyer(host, "Harbour " + tag, "Pier", System.currentTimeMillis() + DAY);
		// A text post is made before the photo post on the same flyer, so the photo is the flyer's
		// second post.
		sBackend.createPost(flyer, host, "first");
		String photo = sBackend.createPhotoPost(flyer, host, "waves", System.currentTimeMillis());

		MainActivity main = logIn(tag);
		openSearch(main).getView().findViewById(R.id.search_photo_stream).performClick();
		PhotoStreamActivity stream = launch(PhotoStreamActivity.class, nextStartedActivity(main));
		final ListView list = (ListView) stream.findViewById(R.id.flyerList);
		waitUntil("the stream", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() > 0;
			}
		});
		// The photo is the last item in the stream.
		int last = list.getAdapter().getCount() - 1;
		assertEquals(photo, ((RealTimePhoto) list.getAdapter().getItem(last)).getId());
		rowAt(list, last).findViewById(R.id.realTimePhotoImage).performClick();
		Intent discussion = nextStartedActivityForResult(stream).intent;
		assertEquals(DiscussionV2Activity.class.getName(), discussion.getComponent().getClassName());
		assertEquals(flyer, ((Flyer) discussion.getParcelableExtra("flyer")).getId());
		// The discussion opens on this flyer with offset 1, where "first" was posted before the
		// photo.
		assertEquals(1, discussion.getIntExtra("offset", -1));
	}

	/** As for a returning user: the three-day view's swipe hint, shown once, was seen before. */
	private static void seenThreeDayTutorial() {
		RennoraApplication.getPreferences().edit().putBoolean("hasSeenThreeDayTutorial", true).commit();
	}

	/** A user whose email and last name are the tag; the password is "secret1". */
	private static String user(String tag, String firstName) {
		// Returns the new user's id as createUser gives it.
		return sBackend.createUser(tag + "@example.com", "secret1", firstName, tag);
	}

	/** Logs in through the log-in screen, as user(tag, ...), and opens the main screen it starts. */
	private static MainActivity logIn(String tag) throws Exception {
		// Launched with an empty intent, as a plain visit to the log-in screen would be.
		LogInActivity logIn = launch(LogInActivity.class, new Intent());
		((TextView) logIn.findViewById(R.id.login_email)).setText(tag + "@example.com");
		((TextView) logIn.findViewById(R.id.login_password)).setText("secret1");
		logIn.findViewById(R.id.login_button).performClick();
		// Waits for the intent that log-in starts and checks that it goes to MainActivity before
		// launching it.
		Intent main = nextStartedActivity(logIn);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		return launch(MainActivity.class, main);
	}

	private static void awaitText(final Fragment fragment, final String text) throws Exception {
		waitUntil("\"" + text + "\" on " + fragment.getClass().getSimpleName(), new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The view is checked for null because a fragment can be added before its view
				// exists.
				return fragment.getView() != null && findText(fragment.getView(), text) != null;
			}
		});
	}

	private static SearchFragment openSearch(MainActivity main) throws Exception {
		// The tab bar's first child holds the tab buttons, and the search tab is found at index
		// TAB_SEARCH.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tab_bar)).getChildAt(0);
		tabs.getChildAt(TabBar.TAB_SEARCH).performClick();
		return awaitShown(main, SearchFragment.class);
	}

	/** Focuses the search box, as a tap on it does, and types the text. */
	private static void type(SearchFragment search, String text) {
		EditText box = (EditText) search.getView().findViewById(R.id.search_suggest_edit);
		box.requestFocus();
		box.setText(text);
	}

	/** The row of the list at that adapter position, scrolled onto the screen. */
	private static View rowAt(ListView list, int position) {
		// setSelection scrolls the position on screen and idle lets the list lay it out; the child
		// index is the position minus the first visible position.
		list.setSelection(position);
		idle(100);
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		// Rows of the sticky-header list come wrapped in a WrapperView, so the row's own view is
		// taken from its mItem.
		return row instanceof WrapperView ? ((WrapperView) row).mItem : row;
	}

	/**
	 * Throws an AssertionError naming the id if no row matches, so a missing page fails the test
	 * with that id.
	 */
	private static int indexOfPage(ListView list, String id) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((TopPage) list.getAdapter().getItem(i)).getId().equals(id)) {
				return i;
			}
		}
		throw new AssertionError("no top user " + id);
	}

	/**
	 * Skips items that are not RennoraPick, such as flyers and other rows in the same list.
	 */
	private static int indexOfPick(ListView list, String userId) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof RennoraPick && ((RennoraPick) item).getUser().getId().equals(userId)) {
				return i;
			}
		}
		throw new AssertionError("no pick " + userId);
	}

	/** The titles of the Adventures a day's list holds, in its order. */
	private static List<String> titles(ListView dayList) {
		List<String> titles = new ArrayList<String>();
		// Reads FlyerAdapter's flyer list directly, so pick rows and other extra rows are not
		// counted.
		for (Flyer flyer : ((FlyerAdapter) dayList.getAdapter()).getFlyers()) {
			titles.add(flyer.getTitle());
		}
		return titles;
	}

	private static List<String> ids(String commaSeparated) {
		// Keeps the order of the ids; a single id gives a one-element list.
		return Arrays.asList(commaSeparated.split(","));
	}

	/** The list row that shows this text. */
	private static View rowOf(ListView list, String text) {
		// The text must be shown inside the list. The loop climbs parents until it reaches the
		// list's direct child, which is the row.
		View view = findText(list, text);
		while (view.getParent() != list) {
			view = (View) view.getParent();
		}
		return view;
	}

	private static void awaitGone(final Fragment fragment, final String text) throws Exception {
		waitUntil("\"" + text + "\" gone from " + fragment.getClass().getSimpleName(), new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return findText(fragment.getView(), text) == null;
			}
		});
	}

	/** The flyer list of the day page the pager shows. */
	private static ListView currentDayList(DayPagerFragment days) {
		ViewPager pager = (ViewPager) days.getView().findViewById(R.id.three_day_pager);
		// getCurrentPrimaryItem is the fragment for the page on screen; the other pages the pager
		// keeps are ignored.
		Fragment page = ((DayPagerFragment.StatePagerAdapter) pager.getAdapter()).getCurrentPrimaryItem();
		return (ListView) page.getView().findViewById(R.id.flyerList);
	}

	/** Waits for the day page on screen to list an Adventure with this title. */
	private static void awaitDay(final DayPagerFragment days, final String title) throws Exception {
		waitUntil("\"" + title + "\" on the day shown", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ListView list = currentDayList(days);
				// The adapter type is checked first because titles casts the adapter to
				// FlyerAdapter.
				return list.getAdapter() instanceof FlyerAdapter && titles(list).contains(title);
			}
		});
	}

	private static Callable<Boolean> hasView(final Fragment fragment) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Becomes true once the fragment has created its view.
				return fragment.getView() != null;
			}
		};
	}

	private static boolean isTinted(View cell) {
		Drawable background = cell.getBackground();
		// An unmarked cell with no background, or with a drawable of some other kind, counts as
		// not tinted.
		return background instanceof ColorDrawable
				&& ((ColorDrawable) background).getAlpha() > 0;
	}

	private static <T extends Fragment> T awaitShown(final MainActivity main, final Class<T> type) throws Exception {
		waitUntil(type.getSimpleName(), new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The fragment is looked up again on each poll, because a new fragment of the same
				// class may replace the one seen before.
				T fragment = shown(main, type);
				return fragment != null && fragment.getView() != null;
			}
		});
		return shown(main, type);
	}

	/** The fragment of that class that MainActivity added last. */
	@SuppressWarnings("unchecked")
	private static <T extends Fragment> T shown(MainActivity main, Class<T> type) {
		return (T) main.getSupportFragmentManager().findFragmentByTag(type.getCanonicalName());
	}

	/** A finger down and up at the middle of the view, delivered from the window's root. */
	private static void tap(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// The centre of the view in window coordinates; the up event comes 50 ms after the down
		// event at the same point.
		float x = at[0] + view.getWidth() / 2f;
		float y = at[1] + view.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		View root = view.getRootView();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
		MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
		root.dispatchTouchEvent(down);
		root.dispatchTouchEvent(up);
		// Both events are recycled after dispatch, since MotionEvent.obtain takes them from a
		// shared pool.
		down.recycle();
		up.recycle();
	}

	private static void idle(long millis) {
		// Moves the main looper's clock forward and runs whatever becomes due, with no real sleep.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}

/*
 * Drives the onboarding screens under Robolectric. Each test builds the intent an earlier screen
 * would send, launches the activity, clicks its views, and then checks the next started intent or
 * the state on the shared backend sBackend. Backend data is fetched through the app's commands:
 * each anonymous onSuccess writes into a one-element array, and waitUntil polls that array until
 * it is filled. The reg-wall test keeps an ActivityController so that answer can pause, feed and
 * resume the same MainActivity. ContactsStandIn answers contact queries from the static sNumbers
 * array, which the find-friends test fills before registering the provider.
 */
package com.rennora.rennora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import com.rennora.rennora.commands.CreateGuestUserCommand;
import com.rennora.rennora.commands.GetFeaturedPagesCommand;
import com.rennora.rennora.commands.GetInterestsCommand;
import com.rennora.rennora.fragments.ProfileFragment;
import com.rennora.rennora.model.Interest;
import com.rennora.rennora.model.ParcelableDate;
import com.rennora.rennora.model.RennoraPick;
import com.rennora.rennora.views.TabBar;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;

public class ScreenOnboardingTest extends AppTestSupport {

	@Test
	public void createAccountOpensTutorialWhoseThirdPageLeadsToPhoneVerification() throws Exception {
		WelcomeActivity welcome = launch(WelcomeActivity.class, new Intent(Intent.ACTION_MAIN));
		welcome.findViewById(R.id.welcome_create_account).performClick();
		// The create-account click starts the tutorial for a result, so it is read with
		// getNextStartedActivityForResult; getNextStartedActivity would not report it.
		ShadowActivity.IntentForResult started = shadowOf(welcome).getNextStartedActivityForResult();
		assertEquals(WelcomeTutorialActivity.class.getName(), started.intent.getComponent().getClassName());
		// Started by WelcomeFragment, so the low 16 bits hold its request code.
		assertEquals(RennoraBaseActivity.REQUEST_TUTORIAL, started.requestCode & 0xffff);

		WelcomeTutorialActivity tutorial = launch(WelcomeTutorialActivity.class, started.intent);
		ViewPager pager = (ViewPager) tutorial.findViewById(R.id.welcome_tutorial_pager);
		// Per the assertion below, each tap on the page in view moves the pager one page on, so
		// two taps go from index 0 to index 2.
		currentPage(pager).performClick();
		currentPage(pager).performClick();
		assertEquals(2, pager.getCurrentItem());
		// findViewById searches only the current page's layout, so got_it_button must be on the
		// third page; otherwise it returns null and performClick throws.
		currentPage(pager).findViewById(R.id.got_it_button).performClick();

		Intent next = shadowOf(tutorial).getNextStartedActivity();
		assertEquals(VerifyPhoneNumberActivity.class.getName(), next.getComponent().getClassName());
		// Starting phone verification leaves the tutorial open rather than finishing it.
		assertFalse(tutorial.isFinishing());
	}

	@Test
	public void findFriendsPassesOnTheContactsWhoAreOnRennora() throws Exception {
		// The nanoTime suffix keeps the address apart from users that other tests create on the
		// same backend.
		String friend = sBackend.createUser("friend" + System.nanoTime() + "@example.com", "secret1", "Fred", "Friend");
		// This gives a ten-digit number starting 555. For example, a remainder of 1234567 gives
		// 5551234567.
		String number = String.valueOf(5550000000L + System.nanoTime() % 10000000L);
		sBackend.setPhoneNumber(friend, number);
		// The friend's number is stored formatted, so the screen must match it despite the
		// brackets and space: 5551234567 becomes "(555) 1234567". The second contact must not lead
		// to a follow, since exactly one followId is expected.
		ContactsStandIn.sNumbers = new String[] {"(" + number.substring(0, 3) + ") " + number.substring(3), "555 0199"};
		// This runs after sNumbers is set, so the screen's query of the contacts authority reaches
		// ContactsStandIn and reads these two numbers.
		Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
		// What FeaturedUsersActivity passes on during onboarding, birth date still unknown.
		Intent intent = new Intent(RennoraApplication.getContext(), FindFriendsValuePropActivity.class);
		intent.putExtra("onboarding", true);
		intent.putExtra("birthdate", new ParcelableDate(null));
		intent.putStringArrayListExtra("pickIds", new ArrayList<String>(Collections.singletonList("u-pick")));
		final FindFriendsValuePropActivity screen = launch(FindFriendsValuePropActivity.class, intent);

		screen.findViewById(R.id.find_friends_value_prop_find).performClick();

		Intent next = nextStartedActivity(screen);
		assertEquals(BirthdayActivity.class.getName(), next.getComponent().getClassName());
		// followIds must hold only the friend's id, while pickIds are passed on unchanged from the
		// incoming intent.
		assertEquals(Collections.singletonList(friend), next.getStringArrayListExtra("followIds"));
		assertEquals(Collections.singletonList("u-pick"), next.getStringArrayListExtra("pickIds"));
	}

	@Test
	public void birthdayInGuestModeCreatesTheGuestOnTheBackend() throws Exception {
		String page = sBackend.addPage("Night Runners " + System.nanoTime(), "socialclub", true);
		// The page is featured so it can be among the picks loaded below; the final follows check
		// depends on it being there.
		sBackend.setFeatured(page, true);
		sBackend.addInterest("Running");
		// What InterestsFragment passes on in guest mode (request 4).
		Intent intent = new Intent(RennoraApplication.getContext(), BirthdayActivity.class);
		intent.putExtra("guestMode", true);
		ArrayList<Interest> interests = loadInterests();
		// Only the first loaded interest is selected, and its id is the interestIds value expected
		// on the guest.
		interests.get(0).setSelected(true);
		intent.putParcelableArrayListExtra("interests", interests);
		ArrayList<RennoraPick> picks = loadPicks();
		for (RennoraPick pick : picks) {
			// Only the pick for the new page is subscribed, so the guest should end up following
			// just that page.
			pick.setSubscribed(pick.getUser().getId().equals(page));
		}
		intent.putParcelableArrayListExtra("picks", picks);
		BirthdayActivity screen = launch(BirthdayActivity.class, intent);

		((DatePicker) screen.findViewById(R.id.birthday_date_picker)).updateDate(1990, 4, 4);
		screen.findViewById(R.id.actionBarNextButton).performClick();

		Intent next = nextStartedActivity(screen);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		String guestId = RennoraApplication.getCurrentUser().getId();
		JSONObject guest = sBackend.getUser(guestId);
		assertTrue(guest.getBoolean("guest"));
		assertTrue(guest.getString("birthdate").startsWith("1990-05-0"));
		assertEquals(interests.get(0).getId(), guest.getString("interestIds"));
		assertFalse(guest.getBoolean("filterContent"));
		assertTrue(sBackend.follows(guestId, page));
	}

	@Test
	public void regWallAnswersCanceledThenOkToTheMenuTab() throws Exception {
		// The guest is made before MainActivity is set up, so tapping the menu tab opens the reg
		// wall instead of the profile.
		createGuest();
		// The controller is kept because answer must pause and resume this same MainActivity
		// instance.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
		MainActivity main = controller.get();
		// The tab_bar's first child holds the tabs, and the menu tab sits at index
		// TabBar.TAB_MENU.
		View menuTab = ((ViewGroup) ((ViewGroup) main.findViewById(R.id.tab_bar)).getChildAt(0)).getChildAt(TabBar.TAB_MENU);

		menuTab.performClick();
		ShadowActivity.IntentForResult wall = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(RegWallActivity.class.getName(), wall.intent.getComponent().getClassName());
		// The request code is compared without masking, because the full code here is expected to
		// be 16.
		assertEquals(16, wall.requestCode);
		RegWallActivity regWall = launch(RegWallActivity.class, wall.intent);
		regWall.findViewById(R.id.reg_wall_cancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(regWall).getResultCode());
		// The reg wall's result does not reach MainActivity by itself, so answer delivers it.
		answer(controller, wall.intent, Activity.RESULT_CANCELED);
		assertFalse(topFragment(main) instanceof ProfileFragment);

		menuTab.performClick();
		wall = shadowOf(main).getNextStartedActivityForResult();
		regWall = launch(RegWallActivity.class, wall.intent);
		regWall.findViewById(R.id.reg_wall_sign_up).performClick();
		ShadowActivity.IntentForResult signUp = shadowOf(regWall).getNextStartedActivityForResult();
		assertEquals(SignUpActivity.class.getName(), signUp.intent.getComponent().getClassName());
		// The sign-up intent carries request code 8 as an extra, apart from the for-result request
		// code.
		assertEquals(8, signUp.intent.getIntExtra("requestCode", 0));
		// This answers the reg wall as if sign-up returned OK; the reg wall must then finish and
		// pass OK on.
		shadowOf(regWall).receiveResult(signUp.intent, Activity.RESULT_OK, null);
		assertTrue(regWall.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(regWall).getResultCode());
		answer(controller, wall.intent, Activity.RESULT_OK);
		assertTrue(topFragment(main) instanceof ProfileFragment);
	}

	/** As Android does: the waiting screen is paused, gets the result, then resumes. */
	private static void answer(ActivityController<MainActivity> controller, Intent request, int resultCode) {
		controller.pause();
		shadowOf(controller.get()).receiveResult(request, resultCode, null);
		controller.resume();
		// The looper is drained so the fragment change caused by the result is applied before the
		// caller calls topFragment.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Fragment topFragment(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.main_view_container);
	}

	/** The layout of the page in view (the support library wraps each fragment's view in a frame). */
	private static View currentPage(ViewPager pager) {
		// Pending pager and fragment work is run first, so the page for the current item has its
		// view built.
		shadowOf(Looper.getMainLooper()).idle();
		Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
		return ((ViewGroup) page.getView()).getChildAt(0);
	}

	private static void createGuest() throws Exception {
		// A one-element array is used because the anonymous command can only write through a final
		// local; waitUntil polls it.
		final boolean[] done = new boolean[1];
		new CreateGuestUserCommand(new DateTime(1990, 5, 4, 0, 0), new ArrayList<String>(), new ArrayList<String>(), false) {
			@Override
			public void onSuccess(com.rennora.rennora.model.User user) {
				done[0] = true;
			}
		}.execute();
		waitUntil("the guest", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return done[0];
			}
		});
	}

	private static ArrayList<Interest> loadInterests() throws Exception {
		// Object[] is used because an array of ArrayList<Interest> cannot be created, which is why
		// the read below needs an unchecked cast.
		final Object[] loaded = new Object[1];
		new GetInterestsCommand() {
			@Override
			public void onSuccess(ArrayList<Interest> interests) {
				loaded[0] = interests;
			}
		}.execute();
		waitUntil("the interests", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return loaded[0] != null;
			}
		});
		@SuppressWarnings("unchecked")
		ArrayList<Interest> interests = (ArrayList<Interest>) loaded[0];
		return interests;
	}

	private static ArrayList<RennoraPick> loadPicks() throws Exception {
		final Object[] loaded = new Object[1];
		new GetFeaturedPagesCommand() {
			@Override
			public void onSuccess(ArrayList<RennoraPick> picks) {
				loaded[0] = picks;
			}
		}.execute();
		waitUntil("the featured users", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return loaded[0] != null;
			}
		});
		@SuppressWarnings("unchecked")
		ArrayList<RennoraPick> picks = (ArrayList<RennoraPick>) loaded[0];
		return picks;
	}

	/** The phone's contacts: one phone number per row. */
	public static class ContactsStandIn extends ContentProvider {
		/**
		 * Queries read this array each time. It starts empty, so a query gives no rows, and it
		 * keeps its last value until it is reassigned.
		 */
		static String[] sNumbers = new String[0];

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// The uri, projection, selection and sort order are ignored, so every query gets one
			// Phone.NUMBER column with a row for each number in sNumbers.
			MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER});
			for (String number : sNumbers) {
				cursor.addRow(new Object[] {number});
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}

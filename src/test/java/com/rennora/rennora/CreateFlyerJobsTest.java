/*
 * End-to-end Robolectric tests that drive AfcwActivity the way a user would, in these cases:
 * creating a flyer from the main screen's middle tab, editing one from its action menu, choosing a
 * profile photo, making a discussion photo post, and picking a picture from image search. Other
 * tests cover the SelectTimeActivity wheels and image-search paging. Each test opens a screen,
 * taps its views, takes the request that screen started for a result with
 * nextStartedActivityForResult, and hands the child screen's result back with answer, so the same
 * chain of screens runs as on a device. Assertions then read what the test backend sBackend
 * stored. openEdit records the pending edit request in mEdit, and saveEdit reads it, so an edit
 * must be opened before it is saved.
 */
package com.rennora.rennora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.rennora.rennora.commands.DeleteFlyerCommand;
import com.rennora.rennora.commands.GetSingleFlyerCommand;
import com.rennora.rennora.commands.ImageSearchCommand;
import com.rennora.rennora.model.Flyer;
import com.rennora.rennora.model.User;
import com.rennora.rennora.views.TabBar;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.concurrent.Callable;

import antistatic.spinnerwheel.AbstractWheel;
import kankan.wheel.widget.WheelView;

/** J18: creating and editing an Adventure on AfcwActivity, in its four modes. */
public class CreateFlyerJobsTest extends FlyerTestSupport {
	/** The main screen's request that opened the edit screen. */
	private ShadowActivity.IntentForResult mEdit;

	/**
	 * sBackend.follow(a, b) makes a follow b, so here the friend becomes one of the creator's
	 * followers and can be picked on the share screen.
	 */
	@Test
	public void createFromMiddleTab() throws Exception {
		String friendId = newUser("Fran");
		String me = newUser("Cam");
		sBackend.follow(friendId, me);
		MainActivity main = startMain(me);

		tapTab(main, TabBar.TAB_RENNORA);
		ShadowActivity.IntentForResult create = nextStartedActivityForResult(main);
		// The main screen stays paused while the create flow runs and is resumed only after its
		// result has been delivered to it.
		pauseMain();
		assertScreen(AfcwActivity.class, create.intent);
		assertEquals(RennoraBaseActivity.REQUEST_CREATE_FLYER, create.requestCode);
		AfcwActivity afcw = open(AfcwActivity.class, create.intent);
		// The filter strip is filled only once a picture exists, which is why the picture is taken
		// before the sixth filter (child index 5) is clicked.
		snap(afcw);
		((ViewGroup) afcw.findViewById(R.id.afcw_filters)).getChildAt(5).performClick();
		((EditText) afcw.findViewById(R.id.afcw_text)).setText("Sunset picnic");

		afcw.findViewById(R.id.afcw_time).performClick();
		ShadowActivity.IntentForResult time = nextStartedActivityForResult(afcw);
		assertEquals(RennoraBaseActivity.REQUEST_SELECT_DURATION, time.requestCode);
		// The wheel choices below are checked at the end: a start of tomorrow at 22:00 and an end
		// 3 h 30 after it.
		SelectTimeActivity select = open(SelectTimeActivity.class, time.intent);
		((AbstractWheel) select.findViewById(R.id.dateWheel)).setCurrentItem(501);
		// Hour items run from 1 to 12, so index 9 is 10; minutes step by 5; AM/PM index 1 is PM.
		// That makes the start 10:00 PM. toNa 0 keeps an end time, where 1 means no end and 2
		// means all day, as the wheel test shows.
		setWheels(select, R.id.fromHour, 9, R.id.fromMinute, 0, R.id.fromAmPm, 1, R.id.toNa, 0);
		// The end is 1:30 AM (hour index 0 is 1, minute index 6 is 30). That falls on the next
		// day, 3 h 30 after the 10:00 PM start.
		setWheels(select, R.id.toHour, 0, R.id.toMinute, 6, R.id.toAmPm, 0);
		select.findViewById(R.id.dateTimeDoneButton).performClick();
		answer(afcw, time, select);

		afcw.findViewById(R.id.actionBarNextButton).performClick();
		ShadowActivity.IntentForResult share = nextStartedActivityForResult(afcw);
		assertScreen(PickFollowersActivity.class, share.intent);
		final PickFollowersActivity picker = open(PickFollowersActivity.class, share.intent);
		// The follower list loads asynchronously, so rows exist only after settling.
		settle();
		ListView followers = (ListView) picker.findViewById(R.id.spcw_share_follower_list);
		followers.getChildAt(1).performClick();
		picker.findViewById(R.id.actionBarNextButton).performClick();
		// Pressing next on the picker posts the flyer, and the picker finishes only after the post
		// returns.
		waitUntilFinishing("the post", picker);
		answer(afcw, share, picker);

		assertTrue(afcw.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(afcw).getResultCode());
		Intent result = shadowOf(afcw).getResultIntent();
		final Flyer flyer = result.getParcelableExtra("flyer");
		// The posted flyer can reach the backend after the screen has already returned its result,
		// so the test polls for it.
		waitUntil("the posted flyer", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return sBackend.getFlyer(flyer.getId()) != null;
			}
		});
		JSONObject stored = sBackend.getFlyer(flyer.getId());
		assertEquals("Sunset picnic", stored.getString("title"));
		// Shared with one chosen follower, the flyer is stored as not public, and that follower is
		// listed as its first pending buddy.
		assertFalse(stored.getBoolean("public"));
		assertEquals(friendId, stored.getJSONArray("pendingBuddies").getString(0));
		// optString with a null default yields null when imageUpdatedAt is missing, so the
		// assertion fails unless the picture was uploaded.
		assertNotNull("the picture was uploaded", stored.optString("imageUpdatedAt", null));
		DateTime start = new DateTime().plusDays(1).withTimeAtStartOfDay().plusHours(22);
		// Integer division drops seconds and milliseconds: for example, 22:00:17.250 becomes
		// 22:00:00.000 before it is compared with the expected start.
		assertEquals(start.getMillis(), flyer.getDateTime().getMillis() / 60000 * 60000);
		// The backend keeps times as UTC strings with milliseconds; the end is the start plus 3 h
		// 30, as chosen on the wheels.
		assertEquals(utc(flyer.getDateTime()), stored.getString("dateTime"));
		assertEquals(utc(flyer.getDateTime().plusHours(3).plusMinutes(30)), stored.getString("endTime"));

		// Delivers the create screen's result to the main screen for its original request, as the
		// system would when the create screen closes.
		shadowOf(main).receiveResult(create.intent, Activity.RESULT_OK, parcelled(result));
		resumeMain();
		final View root = main.getWindow().getDecorView();
		waitUntil("the new flyer on the main screen", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return visibleTexts(root).contains("Sunset picnic");
			}
		});
	}

	/**
	 * Edits a flyer that already has a picture and an invited follower, makes it all-day, and
	 * checks that saving keeps both. It then edits again with the caches emptied, so the all-day
	 * flag must survive the trip into the edit screen.
	 */
	@Test
	public void editFromFlyerActionsKeepsAllDay() throws Exception {
		String me = newUser("Eda");
		String flyerId = sBackend.createFlyer(me, "Board games", "Den", todayAt(12));
		sBackend.putImage(flyerId, png(Color.YELLOW));
		String follower = newUser("Ole");
		sBackend.follow(follower, me);
		sBackend.inviteToFlyer(flyerId, me, follower);
		// Saved so the test can later prove that an unchanged picture is not uploaded again.
		String pictureTime = sBackend.getFlyer(flyerId).getString("imageUpdatedAt");
		MainActivity main = startMain(me);

		AfcwActivity afcw = openEdit(main, "Board games");
		assertEquals("Board games", ((EditText) afcw.findViewById(R.id.afcw_text)).getText().toString());
		((EditText) afcw.findViewById(R.id.afcw_text)).setText("Board game night");
		afcw.findViewById(R.id.afcw_time).performClick();
		ShadowActivity.IntentForResult time = nextStartedActivityForResult(afcw);
		SelectTimeActivity select = open(SelectTimeActivity.class, time.intent);
		// toNa item 2 selects all day, with no end time.
		setWheels(select, R.id.toNa, 2);
		select.findViewById(R.id.dateTimeDoneButton).performClick();
		answer(afcw, time, select);
		saveEdit(main, afcw);

		JSONObject stored = sBackend.getFlyer(flyerId);
		assertEquals("Board game night", stored.getString("title"));
		assertTrue(stored.getBoolean("allDay"));
		assertEquals("the picture was not uploaded again", pictureTime, stored.getString("imageUpdatedAt"));
		assertTrue("the follower is still invited", sBackend.isInvited(flyerId, follower));
		final View root = main.getWindow().getDecorView();
		waitUntil("the new title on the main screen", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return visibleTexts(root).contains("Board game night");
			}
		});

		// The flyer reaches the edit screen in a parcel, which must keep it all-day.
		forgetCachedFlyers();
		// After the caches are cleared, the edit screen receives the flyer only through the
		// parcel.
		afcw = openEdit(main, "Board game night");
		((EditText) afcw.findViewById(R.id.afcw_text)).setText("Board games again");
		saveEdit(main, afcw);
		stored = sBackend.getFlyer(flyerId);
		assertEquals("Board games again", stored.getString("title"));
		assertTrue(stored.getBoolean("allDay"));
	}

	/**
	 * In "photo" mode, AfcwActivity returns the picture both as a file and as a key into the image
	 * cache; saving the profile then uploads the picture.
	 */
	@Test
	public void profilePhotoFromEditProfile() throws Exception {
		String me = newUser("Pia");
		logIn(me);
		final EditProfileActivity editProfile = launch(EditProfileActivity.class, new Intent());
		settle();
		editProfile.findViewById(R.id.edit_profile_image).performClick();
		ShadowActivity.IntentForResult photo = nextStartedActivityForResult(editProfile);
		assertEquals("photo", photo.intent.getStringExtra("mode"));
		AfcwActivity afcw = open(AfcwActivity.class, photo.intent);
		// The library pick goes through ACTION_GET_CONTENT, which is answered with a registered
		// content URI.
		pickFromLibrary(afcw, png(Color.BLUE));
		afcw.findViewById(R.id.actionBarNextButton).performClick();
		settle();
		assertTrue(afcw.isFinishing());
		Intent result = shadowOf(afcw).getResultIntent();
		// The returned file must be non-empty, and the cache must hold a bitmap under the returned
		// key.
		assertTrue(((File) result.getSerializableExtra("imageFile")).length() > 0);
		assertNotNull(RennoraApplication.getImageCache().get(result.getStringExtra("imageCacheKey")));
		answer(editProfile, photo, afcw);

		editProfile.findViewById(R.id.actionBarNextButton).performClick();
		waitUntilFinishing("the saved profile", editProfile);
		assertNotNull("the picture was uploaded", sBackend.getUser(me).optString("imageUpdatedAt", null));
	}

	/**
	 * The discussion's camera button opens AfcwActivity. Its caption comes back in the result and
	 * ends up in the local pending-posts table together with the image file.
	 */
	@Test
	public void photoPostFromDiscussion() throws Exception {
		String me = newUser("Dov");
		sBackend.createFlyer(me, "Harbor walk", "Pier 7", todayAt(12));
		MainActivity main = startMain(me);
		DiscussionV2Activity discussion = openDiscussion(main, "Harbor walk");

		discussion.findViewById(R.id.discussionCameraButton).performClick();
		ShadowActivity.IntentForResult photo = nextStartedActivityForResult(discussion);
		assertEquals(RennoraBaseActivity.REQUEST_GET_PHOTO_POST, photo.requestCode);
		AfcwActivity afcw = open(AfcwActivity.class, photo.intent);
		snap(afcw);
		((EditText) afcw.findViewById(R.id.afcw_text)).setText("Boats at dusk");
		afcw.findViewById(R.id.actionBarNextButton).performClick();
		settle();
		assertEquals("Boats at dusk", shadowOf(afcw).getResultIntent().getStringExtra("caption"));
		answer(discussion, photo, afcw);

		// The cursor is closed in finally, so a failed assertion does not leak it.
		Cursor pending = RennoraApplication.getDatabaseHelper().getPendingPosts();
		try {
			assertTrue(pending.moveToFirst());
			assertEquals("Boats at dusk", pending.getString(pending.getColumnIndex("caption")));
			assertNotNull(pending.getString(pending.getColumnIndex("image_file")));
		} finally {
			pending.close();
		}
	}

	/**
	 * Image search suggests phrases built from flyer titles and venues. Choosing a suggestion
	 * shows matching pictures, and tapping one returns its URL to the create screen.
	 */
	@Test
	public void pictureFromPictureSearch() throws Exception {
		// The remainder goes to base 36 and its digits become 'q'. For example, 12345 gives "9ix"
		// and then "qix". The word therefore varies between runs and holds only letters.
		String word = "kayak" + Long.toString(System.nanoTime() % 100000, 36).replaceAll("[0-9]", "q");
		String host = newUser("Hal");
		String flyerId = sBackend.createFlyer(host, word + " cove", "Bay", todayAt(9));
		sBackend.putImage(flyerId, png(Color.GREEN));
		String me = newUser("Sky");
		logIn(me);
		AfcwActivity afcw = launch(AfcwActivity.class, new Intent());

		afcw.findViewById(R.id.afcw_search).performClick();
		ShadowActivity.IntentForResult search = nextStartedActivityForResult(afcw);
		assertEquals(RennoraBaseActivity.REQUEST_IMAGE_SEARCH, search.requestCode);
		final ImageSearchActivity images = open(ImageSearchActivity.class, search.intent);
		((EditText) images.findViewById(R.id.search_suggest_edit)).setText(word.substring(0, 4));
		final ListView suggestions = (ListView) images.findViewById(R.id.search_suggest_list);
		// The suggestion is the title and the venue in lower case: "<word> cove" at "Bay" becomes
		// "<word> cove bay"; only the first four letters were typed.
		final String phrase = word + " cove bay";
		waitUntil("the suggestion", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return findText(suggestions, phrase) != null;
			}
		});
		// findChild returns the list's direct row, which performItemClick needs together with that
		// row's position.
		View row = findChild(suggestions, phrase);
		suggestions.performItemClick(row, suggestions.getPositionForView(row), 0);
		final ListView results = (ListView) images.findViewById(R.id.search_image_list);
		waitUntil("the pictures found", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return results.isShown() && results.getChildCount() > 0;
			}
		});
		results.getChildAt(0).findViewById(R.id.imageOne).performClick();
		assertTrue(images.isFinishing());
		// The returned URL is the flyer's imageBase with the 2x file name appended.
		assertEquals(sBackend.getFlyer(flyerId).getString("imageBase") + "image_2x.jpg",
				shadowOf(images).getResultIntent().getStringExtra("url"));
		answer(afcw, search, images);

		final ViewGroup filters = (ViewGroup) afcw.findViewById(R.id.afcw_filters);
		waitUntil("the picture on the create screen", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return filters.getChildCount() > 0 && filters.isShown();
			}
		});
	}

	/**
	 * One full page of results is followed by a loading row; when the next page's request fails,
	 * the loading row must go away and no further page is requested.
	 */
	@Test
	public void pictureSearchStopsPagingWhenAPageFails() throws Exception {
		String word = "canoe" + Long.toString(System.nanoTime() % 100000, 36).replaceAll("[0-9]", "q");
		String host = newUser("Hal");
		// RESULT_SIZE matching flyers fill exactly one page.
		for (int i = 0; i < ImageSearchCommand.RESULT_SIZE; i++) {
			sBackend.putImage(sBackend.createFlyer(host, word + " trip", "Lake", todayAt(9)), png(Color.GREEN));
		}
		Intent intent = new Intent(RennoraApplication.getContext(), ImageSearchActivity.class);
		intent.putExtra("searchText", word);
		ImageSearchActivity images = open(ImageSearchActivity.class, intent);
		final ListView results = (ListView) images.findViewById(R.id.search_image_list);
		// Each list row holds NUM_ROWS pictures, so a full page takes RESULT_SIZE / NUM_ROWS rows;
		// the adapter shows one more entry while the next page loads.
		final int rows = ImageSearchCommand.RESULT_SIZE / ImageSearchActivity.NUM_ROWS;
		waitUntil("a full page and the loading row", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return results.getAdapter() != null && results.getAdapter().getCount() == rows + 1;
			}
		});

		// Points the search at a path the backend does not serve, so the next page's request
		// fails.
		RennoraApplication.setImageSearch(sBackend.baseUrl() + "gone/");
		waitUntil("the loading row gone after the failed page", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Selecting the last picture row is what asks for the next page; it is repeated on
				// each poll until the count falls back to the page's rows.
				results.setSelection(rows - 1);
				return results.getAdapter().getCount() == rows;
			}
		});
	}

	/**
	 * The screen starts from noon at 12:07:30: hour index 11 is 12, minute index 1 is the 5-minute
	 * step that rounds :07 down to :05, AM/PM index 1 is PM, and with no toTime the end wheel
	 * shows "no end" (item 1).
	 */
	@Test
	public void timeWheelsTwelveHourClockNoEndAndAllDay() throws Exception {
		RennoraApplication.setUser(new User());
		DateTime noon = new DateTime(2025, 3, 12, 12, 7, 30);
		Intent intent = new Intent().putExtra("fromTime", noon).putExtra("allDay", false);
		SelectTimeActivity select = open(SelectTimeActivity.class, intent);
		assertEquals(11, wheel(select, R.id.fromHour));
		assertEquals(1, wheel(select, R.id.fromMinute));
		assertEquals(1, wheel(select, R.id.fromAmPm));
		assertEquals(1, wheel(select, R.id.toNa));
		select.findViewById(R.id.dateTimeDoneButton).performClick();
		Intent result = shadowOf(select).getResultIntent();
		assertEquals(SelectTimeActivity.RESULT_SELECT_DURATION, shadowOf(select).getResultCode());
		// Only the minute is rounded; the 30 seconds of the input are kept in the result.
		assertEquals(noon.withMinuteOfHour(5), result.getSerializableExtra("fromTime"));
		assertFalse(result.hasExtra("toTime"));
		assertFalse(result.hasExtra("allDay"));

		// 12 AM is the day's first hour; "To" starts an hour after the start.
		select = open(SelectTimeActivity.class, intent);
		// AM with hour 12 gives 00:05 on the same day, and toNa 0 adds an end one hour after the
		// start.
		setWheels(select, R.id.fromAmPm, 0, R.id.toNa, 0);
		select.findViewById(R.id.dateTimeDoneButton).performClick();
		result = shadowOf(select).getResultIntent();
		DateTime midnight = noon.withHourOfDay(0).withMinuteOfHour(5);
		assertEquals(midnight, result.getSerializableExtra("fromTime"));
		assertEquals(midnight.plusHours(1), result.getSerializableExtra("toTime"));

		select = open(SelectTimeActivity.class, new Intent().putExtra("fromTime", noon)
				.putExtra("toTime", noon.plusHours(2)).putExtra("allDay", true));
		// allDay in the intent puts the end wheel on item 2; the result then reports all day and
		// drops the given toTime.
		assertEquals(2, wheel(select, R.id.toNa));
		select.findViewById(R.id.dateTimeDoneButton).performClick();
		result = shadowOf(select).getResultIntent();
		assertTrue(result.getBooleanExtra("allDay", false));
		assertFalse(result.hasExtra("toTime"));
	}

	/**
	 * Editing with a newly captured picture uploads it and keeps the title. After the flyer is
	 * deleted on the backend, saving the same edit fails, shows an error dialog and keeps the
	 * screen open.
	 */
	@Test
	public void editUploadsANewPictureAndReportsAFailedSave() throws Exception {
		String me = newUser("Rae");
		final String flyerId = sBackend.createFlyer(me, "Rooftop", "Loft", todayAt(18));
		logIn(me);
		// A one-element array lets the anonymous callback hand the loaded flyer back to the test.
		final Flyer[] flyer = new Flyer[1];
		new GetSingleFlyerCommand(flyerId) {
			@Override
			public void onSuccess(Flyer found) {
				flyer[0] = found;
			}
		}.execute();
		waitUntil("the flyer", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return flyer[0] != null;
			}
		});
		// The same intent is reused for the second edit, after the flyer has been deleted.
		Intent edit = new Intent().putExtra("flyer", flyer[0]).putExtra("mode", "edit");
		final AfcwActivity afcw = open(AfcwActivity.class, edit);
		settle();
		afcw.findViewById(R.id.afcw_capture).performClick();
		snap(afcw);
		afcw.findViewById(R.id.actionBarNextButton).performClick();
		waitUntilFinishing("the saved Adventure", afcw);
		JSONObject stored = sBackend.getFlyer(flyerId);
		assertEquals("Rooftop", stored.getString("title"));
		assertNotNull("the new picture was uploaded", stored.optString("imageUpdatedAt", null));

		final boolean[] deleted = new boolean[1];
		new DeleteFlyerCommand(flyerId) {
			@Override
			public void onSuccess() {
				deleted[0] = true;
			}
		}.execute();
		waitUntil("the flyer deleted", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return deleted[0];
			}
		});
		final AfcwActivity again = open(AfcwActivity.class, edit);
		((EditText) again.findViewById(R.id.afcw_text)).setText("Rooftop party");
		again.findViewById(R.id.actionBarNextButton).performClick();
		waitUntil("the error", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The error is found by its text in the latest showing dialog.
				Dialog dialog = ShadowDialog.getLatestDialog();
				return dialog != null && dialog.isShowing()
						&& findText(dialog.getWindow().getDecorView(), "Couldn't save your Adventure. Please try again.") != null;
			}
		});
		// The failed save leaves the screen open so the user can retry.
		assertFalse(again.isFinishing());
	}

	// ---- helpers ----

	private static int wheel(Activity screen, int id) {
		// Returns the wheel's current item index, not the value it shows.
		return ((WheelView) screen.findViewById(id)).getCurrentItem();
	}

	/**
	 * Arguments come in pairs of view id and item index; an odd count makes the last read go past
	 * the array's end.
	 */
	private static void setWheels(Activity screen, int... idsAndItems) {
		for (int i = 0; i < idsAndItems.length; i += 2) {
			((WheelView) screen.findViewById(idsAndItems[i])).setCurrentItem(idsAndItems[i + 1]);
		}
	}

	private static String utc(DateTime time) {
		// Formats the time in UTC with milliseconds and a literal Z: for example, 22:00 at +02:00
		// becomes "...T20:00:00.000Z".
		return time.withZone(DateTimeZone.UTC).toString("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	}

	/** Edit from the flyer's actions on the main screen. */
	private AfcwActivity openEdit(MainActivity main, String title) throws Exception {
		tapFlyerMenu(main, title);
		chooseAction("Edit");
		ShadowActivity.IntentForResult edit = nextStartedActivityForResult(main);
		assertEquals(RennoraBaseActivity.REQUEST_EDIT_FLYER, edit.requestCode);
		pauseMain();
		// saveEdit reads this to return the editor's result to the main screen's request.
		mEdit = edit;
		return open(AfcwActivity.class, edit.intent);
	}

	private void saveEdit(MainActivity main, final AfcwActivity afcw) throws Exception {
		afcw.findViewById(R.id.actionBarNextButton).performClick();
		waitUntilFinishing("the saved Adventure", afcw);
		// Needs mEdit from the openEdit call before it.
		answer(main, mEdit, afcw);
		resumeMain();
	}

	private static void pickFromLibrary(AfcwActivity afcw, byte[] picture) throws Exception {
		afcw.findViewById(R.id.afcw_library).performClick();
		ShadowActivity.IntentForResult library = nextStartedActivityForResult(afcw);
		assertEquals(Intent.ACTION_GET_CONTENT, library.intent.getAction());
		// The nanoTime suffix gives each pick its own URI for the stream registered next.
		Uri uri = Uri.parse("content://media/external/images/media/" + System.nanoTime());
		shadowOf(afcw.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(picture));
		shadowOf(afcw).receiveResult(library.intent, Activity.RESULT_OK, new Intent().setData(uri));
		// The filter strip fills once the picked picture has been decoded.
		final ViewGroup filters = (ViewGroup) afcw.findViewById(R.id.afcw_filters);
		waitUntil("the picked picture", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return filters.getChildCount() > 0;
			}
		});
	}

	private DiscussionV2Activity openDiscussion(MainActivity main, String title) throws Exception {
		View row = flyerRow(main, title);
		// Climbs from the found view to the list's direct child, which is the row performItemClick
		// expects.
		while (!(row.getParent() instanceof ListView)) {
			row = (View) row.getParent();
		}
		ListView list = (ListView) row.getParent();
		list.performItemClick(row, list.getPositionForView(row), 0);
		Intent intent = nextStartedActivity(main);
		assertScreen(DiscussionV2Activity.class, intent);
		DiscussionV2Activity discussion = open(DiscussionV2Activity.class, intent);
		settle();
		return discussion;
	}

	/** The direct child of a list that shows the text. */
	private static View findChild(View view, String text) {
		// Depth first: the first visible direct child of a ListView that contains the text wins;
		// null when none does.
		if (view.getParent() instanceof ListView && view.isShown() && findText(view, text) != null) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = findChild(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}

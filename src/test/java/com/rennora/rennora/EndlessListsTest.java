package com.rennora.rennora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.rennora.rennora.commands.GetRealTimePhotosPagedCommand;
import com.rennora.rennora.commands.LogInCommand;
import com.rennora.rennora.model.Flyer;
import com.rennora.rennora.model.Profile;
import com.rennora.rennora.model.RealTimePhoto;
import com.rennora.rennora.model.User;
import com.rennora.rennora.views.sticklistview.WrapperView;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

/**
 * The endless lists of the photo stream (EndlessAdapterReversed, older pages above) and of the
 * profile (ProfileEndlessAdapter, earlier flyers below), with the stream's pinned header.
 */
public class EndlessListsTest extends AppTestSupport {

	private static final long DAY = 24L * 60 * 60 * 1000;

	@Test
	public void photoStreamPutsOlderPagesAboveUntilTheStreamEnds() throws Exception {
		String tag = "stream" + System.nanoTime();
		String viewer = signUpAndIn(sBackend, tag);
		List<String> mine = seedPhotos(tag, 13);
		final List<String> expected = wholeStream(viewer);
		assertEquals(mine, expected.subList(expected.size() - 13, expected.size()));

		PhotoStreamActivity screen = launch(PhotoStreamActivity.class, new Intent());
		final ListView list = (ListView) screen.findViewById(R.id.flyerList);
		// The first page (the newest ten) shows its top row, which loads the page before it.
		waitUntil("the first older page", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() > 11;
			}
		});
		int added = list.getAdapter().getCount() - 11;
		assertEquals(mine.get(2), photoId(list.getAdapter(), added));
		assertEquals(mine.get(3), photoId(list.getAdapter(), added + 1));
		// The rows that were on screen stay there rather than the list jumping to the loaded page.
		assertEquals(added, list.getFirstVisiblePosition());

		waitUntil("the whole stream", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				scrollToTop(list);
				return list.getAdapter().getCount() == expected.size() + 1;
			}
		});
		List<String> shown = new ArrayList<String>();
		for (int i = 1; i < list.getAdapter().getCount(); i++) {
			shown.add(photoId(list.getAdapter(), i));
		}
		assertEquals(expected, shown);
		// A short page ends the loading: the top row is blank and no further page is asked for.
		scrollToTop(list);
		idle(300);
		assertEquals(expected.size() + 1, list.getAdapter().getCount());
		assertEquals(0, list.getFirstVisiblePosition());
		WrapperView top = (WrapperView) list.getChildAt(0);
		assertNull(top.mItem.findViewById(R.id.throbber));
	}

	@Test
	public void pinnedStreamHeaderOpensTheProfileOfThePhotoAtTheTop() throws Exception {
		String tag = "pin" + System.nanoTime();
		signUpAndIn(sBackend, tag);
		seedPhotos(tag, 13);
		PhotoStreamActivity screen = launch(PhotoStreamActivity.class, new Intent());
		final ListView list = (ListView) screen.findViewById(R.id.flyerList);
		waitUntil("the first older page", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() > 11;
			}
		});

		// Two neighbouring photos, by different people, each scrolled so that its row's own header
		// is above the screen and only the pinned header shows it.
		int count = list.getAdapter().getCount();
		String[] photographers = new String[2];
		for (int i = 0; i < 2; i++) {
			int position = count - 3 + i;
			list.setSelectionFromTop(position, -100);
			render(list);
			assertEquals(position, list.getFirstVisiblePosition());
			tap(list, 5, 2);
			Intent profile = shadowOf(screen).getNextStartedActivity();
			assertNotNull("no profile opened at position " + position, profile);
			assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
			photographers[i] = ((Profile) profile.getParcelableExtra("profile")).getId();
			assertEquals(((RealTimePhoto) list.getAdapter().getItem(position)).getUserId(), photographers[i]);
		}
		assertFalse(photographers[0].equals(photographers[1]));
	}

	@Test
	public void profileAppendsEarlierAdventuresBelowUntilNoneAreLeft() throws Exception {
		String tag = "prof" + System.nanoTime();
		String olga = sBackend.createUser(tag + "-olga@example.com", "secret1", "Olga", "Owens");
		long now = System.currentTimeMillis();
		for (int i = 0; i < 14; i++) {
			sBackend.createFlyer(olga, "Outing " + i, "Place " + i, now - (14 - i) * DAY);
		}
		signUpAndIn(sBackend, tag);
		User shown = new User();
		shown.setId(olga);
		shown.setFirstName("Olga Owens");
		Intent intent = new Intent(RennoraApplication.getContext(), ProfileActivity.class);
		intent.putExtra("profile", shown);
		ProfileActivity screen = launch(ProfileActivity.class, intent);
		final ListView list = (ListView) screen.findViewById(R.id.flyerList);

		// Scrolling to the bottom shows the pending row, which loads the page before the last
		// Adventure shown; the page that comes back empty takes the pending row away for good.
		final List<String> expected = new ArrayList<String>();
		for (int i = 13; i >= 0; i--) {
			expected.add("Outing " + i);
		}
		waitUntil("every Adventure, newest first", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				list.scrollListBy(100000);
				shadowOf(Looper.getMainLooper()).idle();
				return flyerTitles(list).equals(expected) && list.findViewById(R.id.throbber) == null;
			}
		});
		int rows = list.getAdapter().getCount();
		list.scrollListBy(100000);
		idle(500);
		assertEquals(rows, list.getAdapter().getCount());
		assertNull(list.findViewById(R.id.throbber));
	}

	// ---- helpers ----

	/** Photos on one flyer, taken in turn by two people, newer than any other; oldest first. */
	private static List<String> seedPhotos(String tag, int count) {
		String ann = sBackend.createUser(tag + "-ann@example.com", "secret1", "Ann", "Archer");
		String bob = sBackend.createUser(tag + "-bob@example.com", "secret1", "Bob", "Baker");
		String flyer = sBackend.createFlyer(ann, "Harbour swim", "Pier 3", System.currentTimeMillis() + DAY);
		long taken = System.currentTimeMillis();
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			ids.add(sBackend.createPhotoPost(flyer, i % 2 == 0 ? ann : bob, "shot " + i, taken + i));
		}
		return ids;
	}

	/** Creates an account on the backend and signs the app in with it; returns its id. */
	public static String signUpAndIn(BackendServer backend, String tag) throws Exception {
		String email = tag + "@example.com";
		String id = backend.createUser(email, "secret1", "Val", "Viewer");
		signIn(email, "secret1");
		assertEquals(id, RennoraApplication.getCurrentUser().getId());
		return id;
	}

	/** Signs the app in as LogInActivity does, through LogInCommand. */
	public static void signIn(String email, String password) throws Exception {
		logInWith(email, password);
	}

	/** Every photo the viewer may see, oldest first, as the app's own command fetches them. */
	private static List<String> wholeStream(String viewer) throws Exception {
		final List<String> ids = new ArrayList<String>();
		final boolean[] done = new boolean[1];
		new GetRealTimePhotosPagedCommand(viewer, 100000, 0) {
			@Override
			public void onSuccess(List<RealTimePhoto> photos) {
				for (RealTimePhoto photo : photos) {
					ids.add(photo.getId());
				}
				done[0] = true;
			}
		}.execute();
		waitUntil("the whole stream", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return done[0];
			}
		});
		Collections.reverse(ids);
		return ids;
	}

	private static List<String> flyerTitles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) instanceof Flyer) {
				titles.add(((Flyer) list.getAdapter().getItem(i)).getTitle());
			}
		}
		return titles;
	}

	private static String photoId(ListAdapter adapter, int position) {
		return ((RealTimePhoto) adapter.getItem(position)).getId();
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Drags the list down as far as it goes, as a user reaching for older photos does. */
	private static void scrollToTop(ListView list) {
		shadowOf(Looper.getMainLooper()).idle();
		while (list.getChildCount() > 0 && (list.getFirstVisiblePosition() > 0 || list.getChildAt(0).getTop() < 0)) {
			list.scrollListBy(-list.getHeight());
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Lays the list out and draws it, as a frame on screen would. */
	private static void render(ListView list) {
		shadowOf(Looper.getMainLooper()).idle();
		Bitmap bitmap = Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888);
		list.draw(new Canvas(bitmap));
	}

	private static void tap(ListView list, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
		MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
		list.dispatchTouchEvent(down);
		list.dispatchTouchEvent(up);
		down.recycle();
		up.recycle();
		shadowOf(Looper.getMainLooper()).idle();
	}
}

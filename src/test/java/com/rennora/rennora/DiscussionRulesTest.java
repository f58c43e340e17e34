/*
 * Tests three parts of discussions: the local post queue, mentions, and balloon counts. The queue
 * tests freeze Joda time, add posts through DatabaseHelper, and read which callback ids are due at
 * chosen instants. The mention tests check Mention's span, pack and unpack rules, then type into a
 * MentionEditText one character at a time. The balloon tests build real posts on the test backend,
 * wire their rows through BalloonUtils, tap them, and collect celebration events from the app-wide
 * bus. The frozen clock and the bus listener are shared state, so each is undone in a finally
 * block.
 */
package com.rennora.rennora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennora.rennora.events.ShowAnimationEvent;
import com.rennora.rennora.model.DatabaseHelper;
import com.rennora.rennora.model.Mention;
import com.rennora.rennora.model.Post;
import com.rennora.rennora.model.User;
import com.rennora.rennora.utils.BalloonUtils;
import com.rennora.rennora.utils.BusProvider;
import com.rennora.rennora.views.MentionEditText;
import com.rennora.rennora.views.MentionSpan;
import com.squareup.otto.Subscribe;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** The rules the discussion jobs rest on: the post queue, mentions and balloon counts. */
public class DiscussionRulesTest extends AppTestSupport {

	@Test
	public void queueGivesTheOldestPostFirstAndBacksOffAfterFailures() {
		DatabaseHelper queue = RennoraApplication.getDatabaseHelper();
		long now = System.currentTimeMillis();
		try {
			// The clock is frozen first so that both posts get the same known queue time.
			DateTimeUtils.setCurrentMillisFixed(now);
			queue.addTextPost("f1", "u1", "later", new ArrayList<Mention>(), "cb-text");
			// A photo whose upload is done goes back in with the time it was first queued.
			queue.addPhotoPost("f1", "u1", "i1", "http://images/i1/", "caption", new DateTime(now - 60000), "cb-photo");
			// The photo was queued a minute earlier, so it comes out ahead of the text post even
			// though it was added later.
			assertEquals(Arrays.asList("cb-photo", "cb-text"), due(queue, now + 1));

			// Retries are keyed by temp_id, not by callback id, so the row's temp_id is looked up
			// first.
			String photo = tempId(queue, "cb-photo");
			queue.updatePostRetry(photo);
			assertEquals("due again at once after the first failure", Arrays.asList("cb-photo", "cb-text"),
					due(queue, now + 2));
			// After a second failure the photo waits: it is not due at now+3 ms but is due again
			// by now+10 minutes+3 ms.
			queue.updatePostRetry(photo);
			assertEquals(Arrays.asList("cb-text"), due(queue, now + 3));
			assertEquals(Arrays.asList("cb-photo", "cb-text"), due(queue, now + 10 * 60000L + 3));
			// Four more failures make six in all, after which the photo is never due again, even a
			// day later.
			for (int i = 0; i < 4; i++) {
				queue.updatePostRetry(photo);
			}
			assertEquals("dropped after its sixth failure", Arrays.asList("cb-text"), due(queue, now + 24 * 3600000L));
		} finally {
			// This restores the system clock so that later tests do not run with a frozen time.
			DateTimeUtils.setCurrentMillisSystem();
		}
	}

	@Test
	public void mentionsLinkTheFirstPlaceEachNameIsWrittenAndSurviveTheQueue() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<Mention> mentions = Arrays.asList(new Mention("Mia", "u1"), new Mention("Zed", "u9"), new Mention("Bo", "u2"));
		// In "Mia met Mia and Bo" only the first "Mia" (0-3) and "Bo" (16-18) are linked; "Zed"
		// never appears, so it gets no span.
		SpannableString text = Mention.applyMentions(activity, "Mia met Mia and Bo", mentions);

		assertEquals(Arrays.asList("0-3 u1", "16-18 u2"), spanRanges(text));
		// Exactly two clickable spans exist, so the unlinked second "Mia" has none either.
		assertEquals(2, text.getSpans(0, text.length(), ClickableSpan.class).length);

		// The queue keeps mentions as text; only whole name-and-id pairs come back.
		List<Mention> packed = new ArrayList<Mention>(mentions);
		// A mention with an empty id is left out of the packed text.
		packed.add(new Mention("Nobody", ""));
		assertEquals("Mia,u1;Zed,u9;Bo,u2", Mention.pack(packed));
		// "broken" has no comma-separated id, so it is skipped and only Mia and Bo come back.
		List<Mention> unpacked = Mention.unpack("Mia,u1;broken;Bo,u2");
		assertEquals(2, unpacked.size());
		assertEquals("u2", unpacked.get(1).id);
	}

	@Test
	public void typedMentionBecomesOneSpanAndGoesAwayWhole() throws Exception {
		// The current user follows one person, Mia Friend (u7), who is the only possible
		// suggestion.
		RennoraApplication.setUser(parseUser("{\"id\":\"u1\",\"firstName\":\"Dana\",\"following\":"
				+ "{\"0\":{\"id\":\"u7\",\"firstName\":\"Mia\",\"lastName\":\"Friend\"}}}"));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MentionEditText box = new MentionEditText(activity);
		ListView suggestions = new ListView(activity);
		LinearLayout root = new LinearLayout(activity);
		root.addView(box);
		root.addView(suggestions);
		activity.setContentView(root);
		box.setMentionListView(suggestions);

		// The lowercase "@mia" still matches "Mia", showing one suggestion.
		type(box, "Hi @mia");
		assertEquals(View.VISIBLE, suggestions.getVisibility());
		assertEquals(1, suggestions.getAdapter().getCount());
		// Typing the whole name and a space picks the match without a tap.
		type(box, "friend ");
		assertTrue(box.getText().toString().startsWith("Hi Mia "));
		// The typed "@mia friend" is replaced by the bare name, and the span covers "Mia" at 3-6.
		assertEquals(Arrays.asList("3-6 u7"), spanRanges(box.getText()));
		assertEquals(View.GONE, suggestions.getVisibility());

		box.setText("");
		type(box, "Hi @m");
		// Tapping the first suggestion picks it and adds a trailing space, so "there" follows as
		// "Hi Mia there".
		suggestions.performItemClick(null, 0, 0);
		settle();
		type(box, "there");
		assertEquals("Hi Mia there", box.getText().toString());
		assertEquals("u7", box.getMentions().get(0).id);
		// Deleting any letter of the name takes the whole mention and its space.
		box.getText().delete(5, 6);
		settle();
		assertEquals("Hi there", box.getText().toString());
		assertTrue(box.getMentions().isEmpty());
	}

	@Test
	public void balloonCountStepsAndRoundCountsAreCelebrated() throws Exception {
		// A nanoTime-based email keeps each run's account distinct on the shared backend.
		String email = "j7-" + System.nanoTime() + "@example.com";
		sBackend.createUser(email, "secret12", "Dana", "Fan");
		logInWith(email, "secret12");
		BalloonHost host = Robolectric.buildActivity(BalloonHost.class).setup().get();
		final List<Integer> celebrated = new ArrayList<Integer>();
		// Each ShowAnimationEvent adds one entry, so the list's size counts celebrations.
		Object listener = new Object() {
			@Subscribe
			public void onCelebration(ShowAnimationEvent event) {
				celebrated.add(event.getWidth());
			}
		};
		// The listener is registered before any tap and unregistered in finally, so it cannot
		// catch events from later tests.
		BusProvider.register(listener);
		try {
			// Nine balloons, none of them the user's: a tap adds the user's balloon to make 10,
			// which is celebrated, and a second tap takes it back to 9.
			ViewGroup nine = balloonRow(host, 9, false);
			tap(nine);
			assertEquals("10", label(nine));
			assertEquals("the tenth balloon is celebrated", 1, celebrated.size());
			tap(nine);
			assertEquals("9", label(nine));

			// Going from 10 to 11 adds nothing to the list.
			ViewGroup ten = balloonRow(host, 10, false);
			tap(ten);
			assertEquals("11", label(ten));
			assertEquals("the eleventh is not", 1, celebrated.size());

			// Going from 0 to 1 is celebrated, giving two in all; taking it back shows an empty
			// label rather than "0".
			ViewGroup none = balloonRow(host, 0, false);
			tap(none);
			assertEquals("1", label(none));
			assertEquals(2, celebrated.size());
			tap(none);
			assertEquals("no count is shown for no balloons", "", label(none));

			// The flyer is removed, so the server refuses the balloon and the count returns to
			// empty.
			final ViewGroup refused = balloonRow(host, 0, true);
			tap(refused);
			waitUntil("a refused balloon taken back", new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return label(refused).isEmpty();
				}
			});

			RelativeLayout photo = new RelativeLayout(host);
			host.setContentView(photo);
			final Post refusedPhoto = balloonPost(0, true);
			// The raised-balloon path for photos is set up beside R.id.realTimePhotoImage, and the
			// looper is idled so the button exists before it is looked up.
			BalloonUtils.setupBalloons(host, photo, refusedPhoto, R.id.realTimePhotoImage);
			shadowOf(Looper.getMainLooper()).idle();
			final Button raised = (Button) photo.findViewById(R.id.balloonImage);
			raised.performClick();
			waitUntil("a refused raised balloon popped", new Callable<Boolean>() {
				@Override
				public Boolean call() {
					// Both the post's own count and the button text must fall back.
					return refusedPhoto.getBalloonCount() == 0 && raised.getText().length() == 0;
				}
			});
		} finally {
			BusProvider.unregister(listener);
		}
	}

	/** A bare screen of the app's own kind, as BalloonUtils expects its rows to live in. */
	public static class BalloonHost extends RennoraBaseActivity {
	}

	// ---- helpers ----

	private static List<String> due(DatabaseHelper queue, long at) {
		// The queue decides what is due from the frozen clock, so this moves "now" to the given
		// instant before querying.
		DateTimeUtils.setCurrentMillisFixed(at);
		List<String> callbacks = new ArrayList<String>();
		Cursor pending = queue.getPendingPosts();
		while (pending.moveToNext()) {
			callbacks.add(pending.getString(pending.getColumnIndex("callback_id")));
		}
		pending.close();
		return callbacks;
	}

	private static String tempId(DatabaseHelper queue, String callbackId) {
		// This reads the PostQueue table directly; the assertion fails if no row carries that
		// callback id.
		Cursor row = queue.getReadableDatabase().rawQuery("SELECT temp_id FROM PostQueue WHERE callback_id = ?",
				new String[] {callbackId});
		assertTrue(row.moveToFirst());
		String tempId = row.getString(0);
		row.close();
		return tempId;
	}

	private static List<String> spanRanges(Spanned text) {
		List<String> ranges = new ArrayList<String>();
		for (MentionSpan span : text.getSpans(0, text.length(), MentionSpan.class)) {
			ranges.add(text.getSpanStart(span) + "-" + text.getSpanEnd(span) + " " + span.getMention().id);
		}
		// Sorting makes the result independent of the order getSpans returns.
		java.util.Collections.sort(ranges);
		return ranges;
	}

	private static User parseUser(String json) throws Exception {
		JsonParser parser = new JsonFactory().createJsonParser(json);
		// The parser must sit on the opening token before User.addUser reads it.
		parser.nextToken();
		return User.addUser(parser);
	}

	/**
	 * A post row holding another's post, on the user's own flyer, with that many balloons, none of
	 * them the user's; the server knows the post, so balloon requests go through, unless the flyer
	 * is removed.
	 */
	private static ViewGroup balloonRow(BalloonHost host, int balloons, boolean removed) throws Exception {
		ViewGroup row = (ViewGroup) host.getLayoutInflater().inflate(R.layout.discussion_v2_text_post_body, null);
		host.setContentView(row);
		BalloonUtils.setupTextBalloons(host, row, balloonPost(balloons, removed), null);
		return row;
	}

	private static Post balloonPost(int balloons, boolean removed) throws Exception {
		String me = RennoraApplication.getCurrentUser().getId();
		// The flyer belongs to the signed-in user, while the post is written by a separate author.
		String flyerId = sBackend.createFlyer(me, "Picnic", "Park", System.currentTimeMillis());
		String author = sBackend.createUser("j7-" + System.nanoTime() + "@example.com", "secret12", "Al", "Author");
		String postId = sBackend.createPost(flyerId, author, "Bring snacks");
		// Each balloon comes from a fresh user, so none counts as the viewer's.
		for (int i = 0; i < balloons; i++) {
			sBackend.addBalloon(flyerId, postId,
					sBackend.createUser("j7-" + System.nanoTime() + "@example.com", "secret12", "Fan", "" + i));
		}
		JsonParser parser = new JsonFactory().createJsonParser(sBackend.getPost(postId, me).toString());
		parser.nextToken();
		Post post = new Post(flyerId, parser);
		// The Post is built before the flyer is removed, so the row shows the counts but later
		// balloon requests fail.
		if (removed) {
			sBackend.removeFlyer(flyerId);
		}
		return post;
	}

	private static void tap(ViewGroup row) {
		row.findViewById(R.id.balloon_static).performClick();
		// The balloon rises (100 ms) or bursts (200 ms) before the count changes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private static String label(ViewGroup row) {
		return ((TextView) row.findViewById(R.id.balloon_count)).getText().toString();
	}

	private static void type(MentionEditText box, String text) {
		box.requestFocus();
		for (int i = 0; i < text.length(); i++) {
			// Characters go in one at a time at the cursor, with the looper settled between them,
			// so the box reacts to each keystroke.
			box.getText().insert(box.getSelectionStart(), text.substring(i, i + 1));
			settle();
		}
	}
}

/*
 * Types "@an" into a MentionEditText while signed in as Val, who follows Ann, and picks the one
 * suggestion. It checks that the text becomes "Thanks Ann " with a single mention carrying Ann's
 * id. Deleting a letter inside the name must then remove the whole name and the mention.
 */
package com.rennora.rennora.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.rennora.rennora.AppTestSupport;
import com.rennora.rennora.EndlessListsTest;
import com.rennora.rennora.model.Mention;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

public class MentionEditTextTest extends AppTestSupport {

	@Test
	public void aPickedMentionTravelsWithTheTextAndGoesWholeWhenCutInto() throws Exception {
		String tag = "men" + System.nanoTime();
		String ann = sBackend.createUser(tag + "-ann@example.com", "secret1", "Ann", "Archer");
		String me = sBackend.createUser(tag + "@example.com", "secret1", "Val", "Viewer");
		sBackend.follow(me, ann);
		EndlessListsTest.signIn(tag + "@example.com", "secret1");

		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		MentionEditText text = new MentionEditText(activity);
		ListView suggestions = new ListView(activity);
		root.addView(text);
		// A fixed 300-pixel height gives the suggestion list room to lay out a row, so its child
		// count reflects the suggestions shown.
		root.addView(suggestions, new LinearLayout.LayoutParams(-1, 300));
		activity.setContentView(root);
		text.setMentionListView(suggestions);

		type(text, "Thanks @an");
		assertEquals(View.VISIBLE, suggestions.getVisibility());
		assertEquals(1, suggestions.getChildCount());
		// Clicking position 0 replaces "@an" with the name plus a trailing space, as the next
		// assertion shows.
		suggestions.performItemClick(suggestions.getChildAt(0), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Thanks Ann ", text.getText().toString());
		List<Mention> mentions = text.getMentions();
		assertEquals(1, mentions.size());
		assertEquals("Ann", mentions.get(0).name);
		assertEquals(ann, mentions.get(0).id);

		// Cutting the last letter of the name takes the whole mention with it.
		text.getText().delete(9, 10);
		shadowOf(Looper.getMainLooper()).idle();
		// In "Thanks Ann " the A sits at index 7, so delete(9, 10) took the second n; the leftover
		// "An" and the space at 10 go with it, leaving seven characters.
		assertEquals("Thanks ", text.getText().toString());
		assertTrue(text.getMentions().isEmpty());
	}

	private static void type(MentionEditText text, String typed) {
		for (char c : typed.toCharArray()) {
			// Each character goes in at the cursor and the looper is drained after it, so text
			// watchers and posted lookups run once per character.
			text.getText().insert(text.getSelectionStart(), String.valueOf(c));
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}

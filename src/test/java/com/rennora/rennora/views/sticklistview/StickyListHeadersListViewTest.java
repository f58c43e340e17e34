/*
 * Puts a NotificationAdapter with "New" and "Old" events into a StickyListHeadersListView inside a
 * bare FragmentActivity. It checks that a row's WrapperView holds a header only where a section
 * starts, and that item clicks pass through unchanged. It also checks that a tap at the top edge
 * after scrolling reaches the header-click listener with the top section's label, position, id and
 * a sticky flag. render lays out and draws, and tap sends a down and an up at one point.
 */
package com.rennora.rennora.views.sticklistview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.rennora.rennora.AppTestSupport;
import com.rennora.rennora.R;
import com.rennora.rennora.adapters.NotificationAdapter;
import com.rennora.rennora.model.Event;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The notification list's sections ("New" above "Old") in a StickyListHeadersListView.
 */
public class StickyListHeadersListViewTest extends AppTestSupport {

	private FragmentActivity mActivity;
	private StickyListHeadersListView mList;
	private NotificationAdapter mAdapter;

	/**
	 * Each test calls this first; it replaces mActivity, mList and mAdapter with a fresh screen
	 * holding newCount "New" and oldCount "Old" events.
	 */
	private void showUpdates(int newCount, int oldCount) throws Exception {
		mActivity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		mList = new StickyListHeadersListView(mActivity);
		mActivity.setContentView(mList);
		// The adapter takes the old events before the new ones, yet the rows show the New section
		// first.
		mAdapter = new NotificationAdapter(mActivity, events("Old", oldCount), events("New", newCount));
		mList.setAdapter(mAdapter);
		render();
	}

	@Test
	public void rowsCarryTheirSectionHeaderOnlyWhereTheSectionChanges() throws Exception {
		showUpdates(2, 3);

		assertEquals(5, mList.getChildCount());
		// With 2 new and 3 old events, rows 0 and 1 are New and rows 2 to 4 are Old, so only rows
		// 0 and 2 hold a header.
		String[] headers = {"New", null, "Old", null, null};
		for (int i = 0; i < 5; i++) {
			WrapperView row = (WrapperView) mList.getChildAt(i);
			View header = row.mHeader;
			assertEquals("row " + i, headers[i], header == null ? null : ((TextView) header.findViewById(R.id.headerText)).getText().toString());
		}

		// Callers keep their own adapter and positions, and item clicks get the adapter's row.
		assertSame(mAdapter, mList.getAdapter());
		final Object[] clicked = new Object[2];
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				clicked[0] = view;
				clicked[1] = position;
			}
		});
		WrapperView third = (WrapperView) mList.getChildAt(3);
		// The click goes in with the WrapperView, but the listener must receive the wrapped item
		// view and the unchanged position 3.
		mList.performItemClick(third, 3, mAdapter.getItemId(3));
		assertSame(third.mItem, clicked[0]);
		assertEquals(3, clicked[1]);
	}

	@Test
	public void tapOnThePinnedHeaderReportsTheSectionAtTheTop() throws Exception {
		showUpdates(4, 20);
		final List<Object[]> taps = new ArrayList<Object[]>();
		mList.setOnHeaderClickListener(new StickyListHeadersListView.OnHeaderClickListener() {
			@Override
			public void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition, long headerId,
					boolean currentlySticky, int xPos) {
				taps.add(new Object[] {((TextView) header.findViewById(R.id.headerText)).getText().toString(),
						itemPosition, headerId, currentlySticky});
			}
		});

		// Rows scrolled part way under the top, so their own header is off screen.
		int[] tops = {1, 9, 2};
		// With 4 new and 20 old events, positions 0 to 3 are New with header id 0 and positions 4
		// to 23 are Old with id 1. Tops 1, 9 and 2 therefore expect New, then Old, then New again,
		// so the pinned header must switch both ways.
		for (int top : tops) {
			// The negative offset puts row top 20 pixels above the list's top edge.
			mList.setSelectionFromTop(top, -20);
			render();
			// The point (5, 2) lies just inside the top edge, where the pinned header is drawn.
			tap(5, 2);
		}

		assertEquals(3, taps.size());
		assertTap(taps.get(0), "New", 1, 0);
		assertTap(taps.get(1), "Old", 9, 1);
		assertTap(taps.get(2), "New", 2, 0);
	}

	private static void assertTap(Object[] tap, String label, int position, long headerId) {
		assertEquals(label, tap[0]);
		assertEquals(position, tap[1]);
		assertEquals(headerId, tap[2]);
		// Every tap must come from the header while it is pinned, not from a row's own header.
		assertTrue((Boolean) tap[3]);
	}

	private void render() {
		shadowOf(Looper.getMainLooper()).idle();
		// The bitmap is never read; drawing into it runs the list's draw pass once the looper has
		// settled layout.
		Bitmap bitmap = Bitmap.createBitmap(mList.getWidth(), mList.getHeight(), Bitmap.Config.ARGB_8888);
		mList.draw(new Canvas(bitmap));
	}

	private void tap(float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
		MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
		// Both events must be reported as handled by the list.
		assertTrue(mList.dispatchTouchEvent(down));
		assertTrue(mList.dispatchTouchEvent(up));
		down.recycle();
		up.recycle();
		// Draining the looper lets any click work the list posted run before the taps are counted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<Event> events(String who, int count) throws Exception {
		List<Event> events = new ArrayList<Event>();
		for (int i = 0; i < count; i++) {
			JsonParser parser = new JsonFactory().createJsonParser(
					"{\"id\":\"" + who + i + "\",\"type\":\"acceptedBuddy\",\"userFirstName\":\"" + who + i + "\"}");
			parser.nextToken();
			events.add(new Event(parser));
		}
		return events;
	}
}

/*
 * Shows that listeners on WelcomeActivity's scoped bus hear ActivityResumedEvent only while the
 * screen is resumed. A listener registered while the screen is paused waits until the next resume,
 * and unregistering stops delivery.
 */
package com.rennora.rennora.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.rennora.rennora.AppTestSupport;
import com.rennora.rennora.WelcomeActivity;
import com.rennora.rennora.events.ActivityResumedEvent;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

public class ScopedBusTest extends AppTestSupport {

	/** Stands for a view on the screen, such as a profile picture that reloads when it resumes. */
	public static class Listener {
		int mHeard;

		@Subscribe
		public void onResumed(ActivityResumedEvent event) {
			mHeard++;
		}
	}

	@Test
	public void screenObjectsHearTheBusOnlyWhileTheScreenIsResumed() {
		ActivityController<WelcomeActivity> screen = Robolectric.buildActivity(WelcomeActivity.class).setup();
		Listener early = new Listener();
		screen.get().getScopedBus().register(early);
		// The screen announces its resume a moment later, and what it holds hears it.
		idle(400);
		assertEquals(1, early.mHeard);

		screen.pause();
		Listener late = new Listener();
		screen.get().getScopedBus().register(late);
		// Posted while the screen is paused, the event reaches neither listener, not even the
		// newly registered one.
		BusProvider.post(new ActivityResumedEvent());
		assertEquals(1, early.mHeard);
		assertEquals(0, late.mHeard);

		screen.resume();
		idle(400);
		// The screen's own resume announcement reaches both listeners: early goes from 1 to 2,
		// late from 0 to 1.
		assertEquals(2, early.mHeard);
		assertEquals(1, late.mHeard);

		screen.get().getScopedBus().unregister(early);
		// With early unregistered, only late counts this event, going from 1 to 2.
		BusProvider.post(new ActivityResumedEvent());
		assertEquals(2, early.mHeard);
		assertEquals(2, late.mHeard);
	}

	private static void idle(long millis) {
		// idleFor moves the main looper's clock ahead and runs whatever falls due, so 400 ms
		// covers the screen's delayed announcement.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}

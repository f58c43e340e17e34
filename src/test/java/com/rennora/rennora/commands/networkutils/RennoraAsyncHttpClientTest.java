/*
 * Deletes a freshly made post through DeletePostCommand and forces garbage collections while the
 * answer waits. It then checks that onSuccess still fires and that a GetPostCommand for the same
 * post no longer hands back a post.
 */
package com.rennora.rennora.commands.networkutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.rennora.rennora.AppTestSupport;
import com.rennora.rennora.EndlessListsTest;
import com.rennora.rennora.commands.DeletePostCommand;
import com.rennora.rennora.commands.GetPostCommand;
import com.rennora.rennora.model.Post;

import org.junit.Test;

import java.util.concurrent.Callable;

public class RennoraAsyncHttpClientTest extends AppTestSupport {

	@Test
	public void deleteReachesTheServerAndAnswersEvenAfterAGarbageCollection() throws Exception {
		// The nanoTime suffix keeps this sign-up's name apart from other accounts on the same
		// backend.
		String tag = "del" + System.nanoTime();
		String me = EndlessListsTest.signUpAndIn(sBackend, tag);
		String flyer = sBackend.createFlyer(me, "Kite day", "North beach", System.currentTimeMillis());
		String post = sBackend.createPost(flyer, me, "Bring string");

		// One-element arrays let the anonymous callbacks store results that the test thread then
		// reads.
		final String[] outcome = new String[1];
		new DeletePostCommand(flyer, post) {
			@Override
			public void onSuccess() {
				outcome[0] = "deleted";
			}

			@Override
			public void onFailure() {
				outcome[0] = "failed";
			}
		}.execute();
		// The answer is queued on the main looper by now; a collection before it runs must not
		// lose it.
		Thread.sleep(1500);
		// System.gc is called three times with pauses, since a single call is only a request to
		// collect.
		for (int i = 0; i < 3; i++) {
			System.gc();
			Thread.sleep(50);
		}
		waitUntil("the delete's answer", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return outcome[0] != null;
			}
		});
		assertEquals("deleted", outcome[0]);

		final Post[] found = new Post[1];
		final boolean[] answered = new boolean[1];
		new GetPostCommand(flyer, post) {
			@Override
			public void onSuccess(Post gone) {
				found[0] = gone;
				answered[0] = true;
			}

			@Override
			public void onFailure(String errorMessage) {
				answered[0] = true;
			}
		}.execute();
		waitUntil("the post lookup", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return answered[0];
			}
		});
		// Either callback sets answered, so found stays null whether the lookup fails or succeeds
		// with null.
		assertNull(found[0]);
	}
}

/*
 * Covers the photo replies, ballooner list, ballooner-to-profile and change-password screens. Each
 * test seeds users, flyers, posts, replies and balloons on sBackend, signs in as the viewer, and
 * launches the screen. Because those screens load data asynchronously, tests poll with waitUntil,
 * checking visibleTexts or list children. photoCommentsIntent starts three commands together and
 * waits for all of them before it builds the PhotoCommentsActivity intent. All users get the
 * password "secret1", which signIn depends on.
 */
package com.rennora.rennora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.rennora.rennora.commands.GetCommentsCommand;
import com.rennora.rennora.commands.GetFlyerCommand;
import com.rennora.rennora.commands.GetPostCommand;
import com.rennora.rennora.model.Flyer;
import com.rennora.rennora.model.Post;
import com.rennora.rennora.model.PostContainer;
import com.rennora.rennora.model.User;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.Callable;

public class ScreenPeopleTest extends AppTestSupport {

	@Test
	public void photoCommentsListsThePhotosReplies() throws Exception {
		String viewer = newUser("Vera", "Viewer");
		String host = newUser("Hana", "Host");
		String flyerId = sBackend.createFlyer(host, "Lake swim", "North beach", DateTime.now().getMillis());
		String photoId = sBackend.createPhotoPost(flyerId, host, "The lake", DateTime.now().getMillis());
		sBackend.createComment(photoId, host, "Cold but worth it");
		sBackend.createComment(photoId, viewer, "Next time I'm in");
		// Sign-in comes after seeding, so the screen loads the replies as the viewer.
		signIn(viewer);

		final PhotoCommentsActivity screen = launch(PhotoCommentsActivity.class, photoCommentsIntent(flyerId, photoId));

		waitUntil("the replies", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				List<String> texts = visibleTexts(screen.getWindow().getDecorView());
				return texts.contains("Cold but worth it") && texts.contains("Next time I'm in");
			}
		});
		// The title comes from photoCommentsIntent: the poster "Hana Host" gives the first word
		// "Hana", which becomes "Hana's Photo".
		assertEquals("Hana's Photo", ((TextView) screen.findViewById(R.id.actionBarText)).getText().toString());
	}

	@Test
	public void balloonCountOfAReplyOpensTheListOfWhoBallooned() throws Exception {
		String viewer = newUser("Vera", "Viewer");
		String host = newUser("Hana", "Host");
		String fan = newUser("Finn", "Fan");
		String flyerId = sBackend.createFlyer(host, "Lake swim", "North beach", DateTime.now().getMillis());
		String photoId = sBackend.createPhotoPost(flyerId, host, "The lake", DateTime.now().getMillis());
		String replyId = sBackend.createComment(photoId, host, "Cold but worth it");
		// The fan and the viewer both balloon the reply, so both full names must appear in the
		// ballooner list.
		sBackend.addBalloon(flyerId, replyId, fan);
		sBackend.addBalloon(flyerId, replyId, viewer);
		signIn(viewer);
		final PhotoCommentsActivity comments = launch(PhotoCommentsActivity.class, photoCommentsIntent(flyerId, photoId));
		final ListView list = (ListView) comments.findViewById(R.id.post_list);
		waitUntil("the reply", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Rows appear only after the replies load, so this waits for a first row that
				// already has its balloon_count view.
				return list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.balloon_count) != null;
			}
		});

		// The reply is the only comment, so the first row is taken as its row.
		list.getChildAt(0).findViewById(R.id.balloon_count).performClick();
		Intent opened = shadowOf(comments).getNextStartedActivity();
		assertEquals(BalloonerListActivity.class.getName(), opened.getComponent().getClassName());
		final BalloonerListActivity ballooners = launch(BalloonerListActivity.class, opened);

		waitUntil("the ballooners", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				List<String> texts = visibleTexts(ballooners.findViewById(R.id.ballooner_list));
				return texts.contains("Finn Fan") && texts.contains("Vera Viewer");
			}
		});
	}

	@Test
	public void balloonerRowOpensProfileActivityShowingThatPerson() throws Exception {
		String viewer = newUser("Vera", "Viewer");
		String host = newUser("Hana", "Host");
		String fan = newUser("Finn", "Fan");
		String flyerId = sBackend.createFlyer(host, "Lake swim", "North beach", DateTime.now().getMillis());
		// The fan gets a flyer of his own so that his profile has "Finn's bike tour" to show.
		sBackend.createFlyer(fan, "Finn's bike tour", "Old town", DateTime.now().getMillis());
		// This balloon has a null reply id, unlike the one in the test above, and only the flyer
		// id is given.
		sBackend.addBalloon(flyerId, null, fan);
		signIn(viewer);
		Intent intent = new Intent(RennoraApplication.getContext(), BalloonerListActivity.class);
		intent.putExtra("flyerId", flyerId);
		// A Joda DateTime is Serializable, so it goes into the intent through putExtra's
		// Serializable overload.
		intent.putExtra("dateTime", DateTime.now());
		final BalloonerListActivity ballooners = launch(BalloonerListActivity.class, intent);
		final ListView list = (ListView) ballooners.findViewById(R.id.ballooner_list);
		waitUntil("the ballooner", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Exactly one row is expected, the fan's, before the row is tapped.
				return list.getChildCount() == 1;
			}
		});

		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent opened = shadowOf(ballooners).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), opened.getComponent().getClassName());
		final ProfileActivity profile = launch(ProfileActivity.class, opened);

		waitUntil("Finn's profile", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				List<String> texts = visibleTexts(profile.getWindow().getDecorView());
				return texts.contains("Finn Fan") && texts.contains("Finn's bike tour");
			}
		});
	}

	@Test
	public void changePasswordFromEditProfileChangesItOnTheBackend() throws Exception {
		String email = newEmail();
		sBackend.createUser(email, "secret1", "Pat", "Word");
		logInWith(email, "secret1");
		EditProfileActivity editProfile = launch(EditProfileActivity.class, new Intent());

		editProfile.findViewById(R.id.edit_profile_change_password).performClick();
		Intent opened = shadowOf(editProfile).getNextStartedActivity();
		assertEquals(ChangePasswordActivity.class.getName(), opened.getComponent().getClassName());
		ChangePasswordActivity screen = launch(ChangePasswordActivity.class, opened);
		((TextView) screen.findViewById(R.id.currentPassowrd)).setText("secret1");
		((TextView) screen.findViewById(R.id.newPassword)).setText("better22");
		((TextView) screen.findViewById(R.id.confirmPassword)).setText("better22");
		// All three password fields are filled, with the new password given twice.
		screen.findViewById(R.id.actionBarNextButton).performClick();

		waitUntil("the confirmation", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The dialog shows only after the backend has answered, so the test polls for it
				// rather than checking at once.
				return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
			}
		});
		assertTrue(visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Password Changed"));
		// A successful log-in with the new password shows the change reached the backend. The user
		// name returned is the email.
		assertEquals(email, logInWith(email, "better22").getUsername());
	}

	/** The intent DiscussionAdapter builds when a photo is tapped, from the photo's replies. */
	private static Intent photoCommentsIntent(String flyerId, String photoId) throws Exception {
		// Slot 0 holds the flyer, slot 1 the photo and slot 2 its replies. The three commands run
		// at the same time, and waitUntil waits for every slot.
		final Object[] loaded = new Object[3];
		new GetFlyerCommand(flyerId) {
			@Override
			public void onSuccess(Flyer flyer) {
				loaded[0] = flyer;
			}
		}.execute();
		new GetPostCommand(flyerId, photoId) {
			@Override
			public void onSuccess(Post post) {
				loaded[1] = post;
			}
		}.execute();
		new GetCommentsCommand(flyerId, photoId) {
			@Override
			public void onSuccess(List<Post> posts, int offset, int total) {
				loaded[2] = posts;
			}
		}.execute();
		waitUntil("the flyer, photo and replies", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return loaded[0] != null && loaded[1] != null && loaded[2] != null;
			}
		});
		Post photo = (Post) loaded[1];
		@SuppressWarnings("unchecked")
		List<Post> replies = (List<Post>) loaded[2];
		Intent intent = new Intent(RennoraApplication.getContext(), PhotoCommentsActivity.class);
		// The title uses the first word of the poster's full name, for example "Hana Host" becomes
		// "Hana's Photo".
		intent.putExtra("postable", new PostContainer(photo, photo.getUserFullName().split(" ")[0] + "'s Photo", replies));
		intent.putExtra("offset", photo.getOffset());
		intent.putExtra("flyer", (Flyer) loaded[0]);
		return intent;
	}

	private static String newEmail() {
		// The nanoTime suffix keeps each address distinct between calls and tests.
		return "people" + System.nanoTime() + "@example.com";
	}

	private static String newUser(String firstName, String lastName) {
		// This returns the backend's id for the new user, with the password that signIn assumes.
		return sBackend.createUser(newEmail(), "secret1", firstName, lastName);
	}

	private static User signIn(String userId) throws Exception {
		// The email is read from the backend's user JSON, so a caller only needs the id.
		return logInWith(sBackend.getUser(userId).getString("email"), "secret1");
	}
}

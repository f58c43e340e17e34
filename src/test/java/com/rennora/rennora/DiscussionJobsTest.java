/*
 * Robolectric tests of the flyer discussion screen against the test backend sBackend. They cover
 * reading and paging posts, posting text, mentions and photos through the queue service, replies
 * and their thread screen, post actions, balloons, sharing to Instagram, Facebook and Twitter,
 * opening a shared link, and queued posts when offline or refused. newUser records the email that
 * logIn signs in with, and sets mUserId, which later backend reads use as the viewer, so newUser
 * must come before startLoggedIn or logIn. startQueueService keeps the started service in mService
 * so the @After method can park its polling thread. Backend calls and the queue run
 * asynchronously, so the helpers poll with waitUntil and then return what they found.
 */
package com.rennora.rennora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.DeviceAccount;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.rennora.rennora.commands.CommandQueuer;
import com.rennora.rennora.commands.CreateSocialPostCommand;
import com.rennora.rennora.model.FacebookManager;
import com.rennora.rennora.model.Mention;
import com.rennora.rennora.model.Post;
import com.rennora.rennora.model.PostContainer;
import com.rennora.rennora.model.Profile;
import com.rennora.rennora.model.SocialPost;
import com.rennora.rennora.model.TwitterManager;
import com.rennora.rennora.model.User;
import com.rennora.rennora.utils.Action1;
import com.rennora.rennora.views.MentionEditText;
import com.rennora.rennora.views.TwitterShareDialog;
import com.rennora.rennora.views.action.ActionDialog;
import com.rennora.rennora.views.sticklistview.StickyListHeadersListView;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;

public class DiscussionJobsTest extends AppTestSupport {

	/**
	 * The logged-in user's id; also the viewer when awaitBalloons and awaitComment read posts from
	 * the backend.
	 */
	private String mUserId;
	/**
	 * Email of the latest newUser, read by logIn.
	 */
	private String mEmail;
	/**
	 * Set only by startQueueService and cleared after the test has parked it.
	 */
	private RennoraService mService;

	@Before
	public void clearAppCaches() {
		// Static caches outlive a test's application: a day's flyers and users from earlier tests.
		RennoraApplication.clearCaches();
		User.USER_CACHE.clear();
		User.FOLLOWED_USER_CACHE.clear();
	}

	@Test
	public void readDiscussion() throws Exception {
		String hostId = otherUser("Hana", "Host");
		String guestId = otherUser("Gus", "Guest");
		mUserId = newUser("Dana", "Reader");
		sBackend.follow(mUserId, hostId);
		long now = System.currentTimeMillis();
		String flyerId = sBackend.createFlyer(hostId, "Lake swim", "North shore", now);
		sBackend.createPost(flyerId, hostId, "Welcome all");
		for (int i = 0; i < 22; i++) {
			sBackend.createPost(flyerId, guestId, "guest post " + i);
		}
		sBackend.createPhotoPost(flyerId, hostId, "Sunset", new DateTime(now).minusWeeks(9).getMillis());
		sBackend.setFlyerBanner(flyerId, sBackend.baseUrl() + "images/flyer/" + flyerId + "/image_1x.jpg", null,
				"http://sponsor.example/swim");

		DiscussionV2Activity discussion = openDiscussion(startLoggedIn(), "Lake swim");
		final ListView list = (ListView) discussion.findViewById(R.id.discussion_post_list);
		List<String> header = visibleTexts(list);
		assertTrue(header.toString(), header.contains("Lake swim"));
		assertTrue(header.contains("Hana Host"));
		// The header joins venue and date with a bullet, the date formatted as "MMM d".
		assertTrue(header.contains("North shore \u2022 " + new DateTime(now).toString("MMM d")));
		waitUntil("the sponsor's banner", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getChildAt(0).findViewById(R.id.discussion_header_banner_image).isShown();
			}
		});
		// Tapping the banner opens the sponsor's URL and records one tap on the backend.
		list.getChildAt(0).findViewById(R.id.discussion_header_banner_image).performClick();
		assertEquals(Uri.parse("http://sponsor.example/swim"), nextStartedActivity(discussion).getData());
		final String flyer = flyerId;
		waitUntil("the banner tap counted", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return sBackend.getBannerTaps(flyer) == 1;
			}
		});

		// The first page holds 7 posts; the rest arrive in pages as the list scrolls down.
		scrollTo(list, "guest post 21").findViewById(R.id.post_header_profile_name).performClick();
		Intent profile = nextStartedActivity(discussion);
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(guestId, ((Profile) profile.getParcelableExtra("profile")).getId());
		View sunset = scrollTo(list, "Sunset");
		// The name line ends with the post's age; nine weeks shows as "9w".
		assertEquals("Hana Host 9w", ((TextView) sunset.findViewById(R.id.post_header_profile_name)).getText().toString());

		list.setSelection(0);
		settle();
		list.getChildAt(0).findViewById(R.id.discussion_header_profile_image).performClick();
		profile = nextStartedActivity(discussion);
		assertEquals(hostId, ((Profile) profile.getParcelableExtra("profile")).getId());

		// Only the host wrote "Welcome all" and the "Sunset" photo, so the host filter leaves two
		// posts and the photo filter leaves one.
		chooseFilter(discussion, R.id.discussion_filter_host);
		assertEquals(2, loadedPosts(list, 2).size());
		assertTrue(visibleTexts(list).contains("Welcome all"));
		chooseFilter(discussion, R.id.discussion_filter_photos);
		assertEquals("Sunset", loadedPosts(list, 1).get(0).getCaption());
	}

	@Test
	public void postTextWithMentionAndPhotoThroughTheQueue() throws Exception {
		String friendId = otherUser("Mia", "Friend");
		mUserId = newUser("Dana", "Poster");
		sBackend.follow(mUserId, friendId);
		String flyerId = sBackend.createFlyer(mUserId, "Picnic", "Park", System.currentTimeMillis());
		sBackend.createPost(flyerId, friendId, "See you there");
		MainActivity main = startLoggedIn();
		startQueueService();
		DiscussionV2Activity discussion = openDiscussion(main, "Picnic");
		ListView list = (ListView) discussion.findViewById(R.id.discussion_post_list);

		MentionEditText box = (MentionEditText) discussion.findViewById(R.id.discussionTextBox);
		type(box, "Bring snacks @mi");
		ListView mentionList = (ListView) discussion.findViewById(R.id.discussion_mention_list);
		assertEquals(View.VISIBLE, mentionList.getVisibility());
		mentionList.performItemClick(null, 0, 0);
		settle();
		assertEquals("Bring snacks Mia ", box.getText().toString());
		discussion.findViewById(R.id.discussionSendButton).performClick();

		JSONObject text = sBackend.getPost(sentPost(list).getId(), mUserId);
		assertEquals("Bring snacks Mia ", text.getString("text"));
		assertEquals(friendId, text.getJSONArray("mentions").getJSONObject(0).getString("id"));

		discussion.findViewById(R.id.discussionCameraButton).performClick();
		ShadowActivity.IntentForResult camera = startedForResult(discussion, AfcwActivity.class);
		// The discussion asks AfcwActivity for a photo with request code 11 and mode
		// "discussionPhoto".
		assertEquals(11, camera.requestCode);
		assertEquals("discussionPhoto", camera.intent.getStringExtra("mode"));
		// What AfcwActivity hands back in this mode: the caption and the picture's cache key.
		Bitmap picture = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		// The result refers to the picture only by its cache key, so the bitmap must be in the
		// cache before the result arrives.
		RennoraApplication.getImageCache().put("j7-picture", picture, false);
		shadowOf(discussion).receiveResult(camera.intent, Activity.RESULT_OK,
				new Intent().putExtra("caption", "Our spot").putExtra("imageCacheKey", "j7-picture"));

		Post photo = sentPost(list);
		JSONObject stored = sBackend.getPost(photo.getId(), mUserId);
		assertEquals("Our spot", stored.getJSONObject("caption").getString("text"));
		assertEquals(stored.getString("imageBase"), photo.getImageBase());
		// The uploaded photo must be served at its imageBase with the 1x file name.
		HttpURLConnection image = (HttpURLConnection) new URL(photo.getImageBase() + "image_1x.jpg").openConnection();
		assertEquals(200, image.getResponseCode());
	}

	@Test
	public void replyToAPhotoAndInItsThread() throws Exception {
		String authorId = otherUser("Gus", "Guest");
		String otherId = otherUser("Oli", "Other");
		mUserId = newUser("Dana", "Replier");
		sBackend.follow(mUserId, authorId);
		String flyerId = sBackend.createFlyer(mUserId, "Beach day", "Dunes", System.currentTimeMillis());
		String photoId = sBackend.createPhotoPost(flyerId, authorId, "Waves", System.currentTimeMillis());
		for (int i = 1; i <= 3; i++) {
			sBackend.createComment(photoId, otherId, "reply " + i);
		}
		MainActivity main = startLoggedIn();
		startQueueService();
		DiscussionV2Activity discussion = openDiscussion(main, "Beach day");
		View row = scrollTo((ListView) discussion.findViewById(R.id.discussion_post_list), "Waves");
		assertTrue(visibleTexts(row).containsAll(Arrays.asList("reply 2", "reply 3", "View all 3 replies")));

		// Tapping the photo makes it the reply target and mentions its author.
		row.findViewById(R.id.post_reply_container).performClick();
		MentionEditText box = (MentionEditText) discussion.findViewById(R.id.discussionTextBox);
		assertEquals("Gus Guest ", box.getText().toString());
		type(box, "nice");
		discussion.findViewById(R.id.discussionSendButton).performClick();
		// Index 3 means the comment count must exceed 3, so this waits for the fourth comment.
		JSONObject reply = awaitComment(photoId, 3);
		assertEquals("Gus Guest nice", reply.getString("text"));
		assertEquals(authorId, reply.getJSONArray("mentions").getJSONObject(0).getString("id"));

		row.findViewById(R.id.post_view_all_replies).performClick();
		ShadowActivity.IntentForResult thread = startedForResult(discussion, DiscussionV2RepliesActivity.class);
		// The thread screen is started with request code 7; it is launched from that intent
		// because Robolectric only records the start.
		assertEquals(7, thread.requestCode);
		DiscussionV2RepliesActivity replies = launch(DiscussionV2RepliesActivity.class, thread.intent);
		ListView replyList = (ListView) replies.findViewById(R.id.discussion_replies_list);
		scrollTo(replyList, "Gus Guest nice");
		type((EditText) replies.findViewById(R.id.discussionTextBox), "see you there");
		replies.findViewById(R.id.discussionSendButton).performClick();
		final Post sent = lastPost(replyList);
		// Until the queue sends it, the reply is a local post without a backend id.
		assertTrue(sent.isLocalPost());
		assertEquals("see you there", awaitComment(photoId, 4).getString("text"));
		waitUntil("the reply's id", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !sent.isLocalPost();
			}
		});
		// Five replies in five rows, with no loading row left below them.
		assertEquals(5, replyList.getAdapter().getCount());

		replies.onBackPressed();
		PostContainer back = shadowOf(replies).getResultIntent().getParcelableExtra("postContainer");
		// Going back returns the thread with the new reply as the fifth post, at index 4.
		assertEquals(5, back.getPostCount());
		assertEquals(sent.getId(), back.getPost(4).getId());
	}

	@Test
	public void postActions() throws Exception {
		String guestId = otherUser("Gus", "Guest");
		mUserId = newUser("Dana", "Host");
		String flyerId = sBackend.createFlyer(mUserId, "Dinner", "Home", System.currentTimeMillis());
		String menuId = sBackend.createPost(flyerId, mUserId, "Menu soon");
		final String oopsId = sBackend.createPost(flyerId, mUserId, "Oops");
		final String guestPostId = sBackend.createPost(flyerId, guestId, "Count me in");
		DiscussionV2Activity discussion = openDiscussion(startLoggedIn(), "Dinner");
		ListView list = (ListView) discussion.findViewById(R.id.discussion_post_list);

		openActions(list, "Menu soon", "Edit");
		ShadowActivity.IntentForResult edit = startedForResult(discussion, EditPostV2Activity.class);
		assertEquals(27, edit.requestCode);
		final EditPostV2Activity editor = launch(EditPostV2Activity.class, edit.intent);
		((EditText) editor.findViewById(R.id.edit_post_v2_text)).setText("Menu at 8");
		editor.findViewById(R.id.actionBarNextButton).performClick();
		waitUntilFinishing("the editor to close", editor);
		// The editor's result is handed back to the discussion by hand, as the system would for
		// request 27.
		shadowOf(discussion).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
		scrollTo(list, "Menu at 8");
		assertEquals("Menu at 8", sBackend.getPost(menuId, mUserId).getString("text"));

		openActions(list, "Oops", "Delete");
		// Delete and report both ask for confirmation, answered with "Yes".
		answer("Yes");
		waitUntil("the post deleted on the backend", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return sBackend.getPost(oopsId, mUserId) == null;
			}
		});
		assertFalse(visibleTexts(list).contains("Oops"));

		openActions(list, "Count me in", "Follow");
		final String guest = guestId;
		waitUntil("the follow", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return sBackend.follows(mUserId, guest);
			}
		});
		openActions(list, "Count me in", "Report");
		answer("Yes");
		waitUntil("the report", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return sBackend.getReports().toString().contains(guestPostId);
			}
		});
		openActions(list, "Count me in", "Balloons");
		Intent ballooners = nextStartedActivity(discussion);
		assertEquals(BalloonerListActivity.class.getName(), ballooners.getComponent().getClassName());
		assertEquals(guestPostId, ballooners.getStringExtra("postId"));
		assertEquals(flyerId, ballooners.getStringExtra("flyerId"));
	}

	@Test
	public void balloonOnAndOff() throws Exception {
		String guestId = otherUser("Gus", "Guest");
		String fanId = otherUser("Fay", "Fan");
		mUserId = newUser("Dana", "Visitor");
		final String flyerId = sBackend.createFlyer(mUserId, "Concert", "Arena", System.currentTimeMillis());
		final String postId = sBackend.createPost(flyerId, guestId, "Front row!");
		sBackend.addBalloon(flyerId, postId, fanId);
		DiscussionV2Activity discussion = openDiscussion(startLoggedIn(), "Concert");
		ListView list = (ListView) discussion.findViewById(R.id.discussion_post_list);
		View row = scrollTo(list, "Front row!");
		final TextView count = (TextView) row.findViewById(R.id.balloon_count);
		assertEquals("1", count.getText().toString());

		row.findViewById(R.id.balloon_static).performClick();
		awaitBalloons(count, "2", postId, 2);
		// Once ballooned, the post is no longer balloonable for this user.
		assertFalse(sBackend.getPost(postId, mUserId).getBoolean("balloonable"));
		row.findViewById(R.id.balloon_static).performClick();
		awaitBalloons(count, "1", postId, 1);

		View header = list.getChildAt(0);
		header.findViewById(R.id.balloon_static).performClick();
		// A null post id skips the backend check in awaitBalloons; the flyer's count is asserted
		// right after.
		awaitBalloons((TextView) header.findViewById(R.id.balloon_count), "1", null, 1);
		assertEquals(1, sBackend.getFlyer(flyerId).getInt("balloonersCount"));
	}

	@Test
	public void sharePhotoToInstagramAndOtherApps() throws Exception {
		// An Instagram app on the device: the start finds it among the image/png share targets.
		ResolveInfo instagram = new ResolveInfo();
		instagram.activityInfo = new ActivityInfo();
		instagram.activityInfo.name = "com.instagram.share.handleractivity.ShareHandlerActivity";
		instagram.activityInfo.packageName = "com.instagram.android";
		instagram.activityInfo.applicationInfo = new ApplicationInfo();
		instagram.activityInfo.applicationInfo.packageName = "com.instagram.android";
		// Registers Instagram as a resolver for image/png sends, which the app needs to find
		// before offering the Instagram action.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/png"), instagram);
		String hostId = otherUser("Hana", "Host");
		mUserId = newUser("Dana", "Sharer");
		sBackend.follow(mUserId, hostId);
		String flyerId = sBackend.createFlyer(hostId, "Road trip", "Coast", System.currentTimeMillis());
		final String photoId = sBackend.createPhotoPost(flyerId, hostId, "Cliffs", System.currentTimeMillis());
		DiscussionV2Activity discussion = openDiscussion(startLoggedIn(), "Road trip");
		ListView list = (ListView) discussion.findViewById(R.id.discussion_post_list);

		openActions(list, "Cliffs", "Instagram");
		Intent toInstagram = nextStartedActivity(discussion);
		assertEquals("com.instagram.android", toInstagram.getComponent().getPackageName());
		assertEquals(Intent.ACTION_SEND, toInstagram.getAction());
		assertEquals("image/png", toInstagram.getType());
		assertTrue(toInstagram.getParcelableExtra(Intent.EXTRA_STREAM) != null);
		assertTrue(toInstagram.getStringExtra(Intent.EXTRA_TEXT).contains("Road trip"));
		// The Instagram share also records a social post on the backend naming the photo.
		waitUntil("the shared post on the backend", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return sBackend.getSocialPosts().toString().contains(photoId);
			}
		});

		// The generic share uploads a snapshot image into the backend's "social" images; the count
		// is taken before the share to check for exactly one more.
		final int socialImages = sBackend.countImages("social");
		openActions(list, "Cliffs", "Share");
		Intent chooser = nextStartedActivity(discussion);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/png", send.getType());
		assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM) != null);
		waitUntil("the watermarked snapshot uploaded", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return sBackend.countImages("social") == socialImages + 1;
			}
		});
	}

	@Test
	public void shareAdventureAndPhotoToFacebookOnceLinked() throws Exception {
		String hostId = otherUser("Hana", "Host");
		mUserId = newUser("Dana", "Sharer");
		sBackend.follow(mUserId, hostId);
		String flyerId = sBackend.createFlyer(hostId, "Road trip", "Coast", System.currentTimeMillis());
		sBackend.putImage(flyerId, FlyerTestSupport.png(Color.BLUE));
		String photoId = sBackend.createPhotoPost(flyerId, hostId, "Cliffs", System.currentTimeMillis());
		MainActivity main = startLoggedIn();

		FlyerTestSupport.tapFlyerMenu(main, "Road trip");
		FlyerTestSupport.chooseAction("Facebook");
		answer("OK", "Failed to post to Facebook. Make sure your account is properly linked in preferences.");
		assertTrue(WebDialog.getPostedStories().isEmpty());

		DeviceAccount.signIn(new JSONObject().put("id", "fb" + System.nanoTime()).put("name", "Dana Sharer"), new ArrayList<JSONObject>());
		Session.openActiveSession(main, true, null);
		waitUntil("the Facebook session", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return FacebookManager.isConnected();
			}
		});
		FlyerTestSupport.tapFlyerMenu(main, "Road trip");
		FlyerTestSupport.chooseAction("Facebook");
		Bundle story = awaitStory(1);
		assertEquals("Road trip", story.getString("name"));
		JSONObject shared = sharedBy(story);
		// A flyer share carries a flyerId and no postId; the photo share made afterwards carries
		// the postId.
		assertEquals(null, shared.optString("postId", null));
		assertEquals(flyerId, shared.getString("flyerId"));

		ListView list = (ListView) openDiscussion(main, "Road trip").findViewById(R.id.discussion_post_list);
		openActions(list, "Cliffs", "Facebook");
		story = awaitStory(2);
		assertEquals(photoId, sharedBy(story).getString("postId"));
	}

	@Test
	public void shareAdventureAndPhotoToTwitterOnceLinked() throws Exception {
		final String screenName = "dana" + System.nanoTime();
		sBackend.addTwitterAccount(screenName);
		sBackend.signInToTwitter(screenName);
		String hostId = otherUser("Hana", "Host");
		mUserId = newUser("Dana", "Tweeter");
		sBackend.follow(mUserId, hostId);
		String flyerId = sBackend.createFlyer(hostId, "Road trip", "Coast", System.currentTimeMillis());
		sBackend.putImage(flyerId, FlyerTestSupport.png(Color.BLUE));
		String photoId = sBackend.createPhotoPost(flyerId, hostId, "Cliffs", System.currentTimeMillis());
		MainActivity main = startLoggedIn();
		// The callbacks do nothing; the test confirms the link through the dialog instead.
		Runnable none = new Runnable() {
			@Override
			public void run() {
			}
		};
		TwitterManager.authenticate(main, new Action1<String>() {
			@Override
			public void execute(String account) {
			}
		}, none, none);
		playTwitterSignIn();
		answer("OK", "Link to @" + screenName + "?");
		final int socialImages = sBackend.countImages("social");

		FlyerTestSupport.tapFlyerMenu(main, "Road trip");
		FlyerTestSupport.chooseAction("Twitter");
		tweet(null);
		String tweet = awaitTweet(screenName, 1);
		assertTrue(tweet, tweet.startsWith("Show me YOUR photos & videos in \"Road trip\" on @fiestabox! #jointheparty - http://share.fiestabox.example/"));
		assertEquals(flyerId, sharedBy(tweet).getString("flyerId"));
		// The flyer tweet also uploads one image into the "social" images.
		assertEquals(socialImages + 1, sBackend.countImages("social"));

		ListView list = (ListView) openDiscussion(main, "Road trip").findViewById(R.id.discussion_post_list);
		openActions(list, "Cliffs", "Twitter");
		tweet("Cliffs at dawn");
		assertEquals(photoId, sharedBy(awaitTweet(screenName, 2)).getString("postId"));

		openActions(list, "Cliffs", "Twitter");
		// Builds 120 'a' characters by replacing the NUL characters of a fresh array.
		tweet(new String(new char[120]).replace('\0', 'a'));
		answer("OK", "There was a problem sharing to Twitter. Please try again.");
		assertEquals(2, sBackend.getTweets(screenName).size());
	}

	@Test
	public void sharedLinkOpensThePost() throws Exception {
		String hostId = otherUser("Hana", "Host");
		mUserId = newUser("Dana", "Clicker");
		String flyerId = sBackend.createFlyer(hostId, "Harbor walk", "Pier", System.currentTimeMillis());
		for (int i = 0; i < 12; i++) {
			sBackend.createPost(flyerId, hostId, "stop " + i);
		}
		String postId = sBackend.createPost(flyerId, hostId, "The lighthouse");
		// logIn is enough here: the command only needs the saved account, not a running app.
		logIn();
		final String[] token = new String[1];
		new CreateSocialPostCommand(new SocialPost("twitter", flyerId, postId, hostId, null, mUserId)) {
			@Override
			public void onSuccess(String created) {
				token[0] = created;
			}
		}.execute();
		waitUntil("a share link", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return token[0] != null;
			}
		});

		// The VIEW intent is handled by the launcher screen, which leads through the main screen
		// to the post.
		MainActivity main = startApp(new Intent(Intent.ACTION_VIEW, Uri.parse("http://share.fiestabox.example/" + token[0])));
		Intent profile = nextStartedActivity(main);
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(hostId, ((Profile) profile.getParcelableExtra("profile")).getId());
		Intent discussion = nextStartedActivity(launch(ProfileActivity.class, profile));
		assertEquals(DiscussionV2Activity.class.getName(), discussion.getComponent().getClassName());
		assertEquals(12, discussion.getIntExtra("offset", -1));
		scrollTo((ListView) launch(DiscussionV2Activity.class, discussion).findViewById(R.id.discussion_post_list),
				"The lighthouse");
	}

	@Test
	public void postsMadeOfflineGoOutInOrderWhenTheNetworkIsBack() throws Exception {
		mUserId = newUser("Dana", "Offline");
		String flyerId = sBackend.createFlyer(mUserId, "Cabin", "Woods", System.currentTimeMillis());
		MainActivity main = startLoggedIn();
		startQueueService();
		DiscussionV2Activity discussion = openDiscussion(main, "Cabin");
		ListView list = (ListView) discussion.findViewById(R.id.discussion_post_list);
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		ShadowConnectivityManager network = shadowOf(connectivity);
		// A null active network is what the app reads as offline.
		network.setActiveNetworkInfo(null);

		EditText box = (EditText) discussion.findViewById(R.id.discussionTextBox);
		type(box, "first");
		discussion.findViewById(R.id.discussionSendButton).performClick();
		type(box, "second");
		discussion.findViewById(R.id.discussionSendButton).performClick();
		// A few of the service's 2-second passes go by with nothing sent.
		long end = System.currentTimeMillis() + 5000;
		// Settling inside the loop lets the queue's passes and UI updates run while the test
		// waits.
		while (System.currentTimeMillis() < end) {
			settle();
			Thread.sleep(100);
		}
		assertEquals(0, sBackend.getFlyer(flyerId).getInt("postCount"));
		assertTrue(((Post) list.getAdapter().getItem(list.getAdapter().getCount() - 1)).isLocalPost());

		network.setActiveNetworkInfo(online);
		sentPost(list);
		List<Post> posts = loadedPosts(list, 2);
		assertEquals("first", sBackend.getPost(posts.get(0).getId(), mUserId).getString("text"));
		assertEquals("second", sBackend.getPost(posts.get(1).getId(), mUserId).getString("text"));
		// The first post gets offset 0 because it is the flyer's first post.
		assertEquals(0, sBackend.getPost(posts.get(0).getId(), mUserId).getInt("offset"));
	}

	/** Rule: a post the backend refuses is tried again later, and does not hold back the next one. */
	@Test
	public void refusedPostIsRetriedLaterWithoutHoldingBackTheNext() throws Exception {
		String strangerId = otherUser("Sam", "Stranger");
		String hiddenFlyerId = sBackend.createFlyer(strangerId, "Private party", "Loft", System.currentTimeMillis(), false);
		mUserId = newUser("Dana", "Queued");
		String flyerId = sBackend.createFlyer(mUserId, "Open day", "Hall", System.currentTimeMillis());
		RennoraApplication.setUser(logIn());
		startQueueService();

		CommandQueuer.sendTextPost(hiddenFlyerId, "refused", new ArrayList<Mention>(), "cb-refused");
		CommandQueuer.sendTextPost(flyerId, "accepted", new ArrayList<Mention>(), "cb-accepted");
		final String open = flyerId;
		waitUntil("the later post on the backend", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return sBackend.getFlyer(open).getInt("postCount") == 1;
			}
		});
		// Reads the queue row directly to see its retry state.
		Cursor refused = RennoraApplication.getDatabaseHelper().getReadableDatabase().rawQuery(
				"SELECT attempt_count, next_attempt FROM PostQueue WHERE callback_id = 'cb-refused'", null);
		assertTrue(refused.moveToFirst());
		// Tried twice: at once, then again on the next pass; the third try waits ten minutes.
		assertEquals(2, refused.getInt(0));
		// The margin is nine minutes rather than ten, which allows for time spent since the retry
		// was scheduled.
		assertTrue(refused.getLong(1) > System.currentTimeMillis() + 9 * 60 * 1000L);
		refused.close();
	}

	// ---- helpers ----

	private static String otherUser(String firstName, String lastName) {
		// Does not touch mEmail, so logIn still uses the last newUser.
		return sBackend.createUser("j7-" + UUID.randomUUID() + "@example.com", "secret12", firstName, lastName);
	}

	private String newUser(String firstName, String lastName) {
		mEmail = "j7-" + UUID.randomUUID() + "@example.com";
		return sBackend.createUser(mEmail, "secret12", firstName, lastName);
	}

	private MainActivity startLoggedIn() throws Exception {
		logIn();
		return startApp(new Intent(Intent.ACTION_MAIN));
	}

	/**
	 * Logs in as the last new user as LogInActivity does, saving the account the app starts with,
	 * and returns that user; the app itself starts with no user in memory.
	 */
	private User logIn() throws Exception {
		User loggedIn = logInWith(mEmail, "secret12");
		// The preferences are saved first so the app restores the account on start, and then the
		// in-memory user is cleared.
		loggedIn.saveUser(RennoraApplication.getContext().getSharedPreferences("account_data", 0));
		RennoraApplication.setUser(null);
		return loggedIn;
	}

	/** Launches the app at its launcher with the intent and returns the main screen it opens. */
	private static MainActivity startApp(Intent launcherIntent) throws Exception {
		SplashActivity splash = launch(SplashActivity.class, launcherIntent);
		Intent main = nextStartedActivity(splash);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		return launch(MainActivity.class, main);
	}

	/**
	 * RennoraApplication asks for RennoraService at its start; Robolectric only records that, so
	 * this starts the service from the recorded intent, as the system would.
	 */
	private void startQueueService() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(RennoraService.class.getName(), intent.getComponent().getClassName());
		// Flags 0 and start id 1, as for a first start.
		mService = Robolectric.buildService(RennoraService.class, intent).create().startCommand(0, 1).get();
	}

	/**
	 * The service's polling thread never ends by itself; holding its one permit parks it, so it
	 * does not read the next test's queue.
	 */
	@After
	public void parkQueueService() throws Exception {
		if (mService != null) {
			// Reads the service's private semaphore by reflection.
			Field field = RennoraService.class.getDeclaredField("mSemaphore");
			field.setAccessible(true);
			final Semaphore semaphore = (Semaphore) field.get(mService);
			// tryAcquire succeeds only when the thread is not holding the permit, so polling waits
			// out a pass in progress; the permit is never released afterward.
			waitUntil("the queue to be idle", new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return semaphore.tryAcquire();
				}
			});
			// Cleared so a later test without a service skips the parking.
			mService = null;
		}
	}

	/** Types the text at the cursor, a character at a time, as the keyboard does. */
	private static void type(EditText box, String text) {
		box.requestFocus();
		for (int i = 0; i < text.length(); i++) {
			// Each character goes in at the cursor as its own edit, so text watchers such as
			// mention lookup see every keystroke.
			box.getText().insert(box.getSelectionStart(), text.substring(i, i + 1));
		}
		settle();
	}

	/**
	 * Waits for the user's newest post (the list's last) to come back from the queue with the id
	 * the backend gave it.
	 */
	private static Post sentPost(final ListView list) throws Exception {
		final Post[] sent = new Post[1];
		waitUntil("the post to come back with its id", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ListAdapter adapter = list.getAdapter();
				Object last = adapter.getItem(adapter.getCount() - 1);
				// A last item that is not a post, such as a loading row, yields null and keeps the
				// wait going.
				sent[0] = last instanceof Post ? (Post) last : null;
				return sent[0] != null && !sent[0].isLocalPost() && sent[0].getId() != null;
			}
		});
		return sent[0];
	}

	/** Waits for the label to show the count, and the backend's post (or flyer) to hold it. */
	private void awaitBalloons(final TextView label, final String shown, final String postId, final int stored)
			throws Exception {
		waitUntil(shown + " balloons", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				JSONObject balloonable = postId == null ? null : sBackend.getPost(postId, mUserId);
				// Both the label and, when a post is given, the backend count must match on the
				// same poll.
				return label.getText().toString().equals(shown)
						&& (balloonable == null || balloonable.getInt("balloonersCount") == stored);
			}
		});
	}

	/** Opens the post's action sheet from its more button and picks the action with that label. */
	private static void openActions(ListView list, String postText, String action) throws Exception {
		scrollTo(list, postText).findViewById(R.id.post_header_more_button).performClick();
		final Dialog[] sheet = new Dialog[1];
		waitUntil("the post's actions", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				sheet[0] = ShadowDialog.getLatestDialog();
				return sheet[0] instanceof ActionDialog && sheet[0].isShowing();
			}
		});
		GridView grid = (GridView) sheet[0].findViewById(R.id.action_dialog_action_grid);
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Each item view is built fresh from the adapter, and clicking its image runs the
			// action the adapter attached to it.
			View item = grid.getAdapter().getView(i, null, grid);
			String label = ((TextView) item.findViewById(R.id.action_item_label)).getText().toString();
			if (label.equals(action)) {
				item.findViewById(R.id.action_item_image).performClick();
				settle();
				return;
			}
			labels.add(label);
		}
		// The labels seen are listed so a missing action shows what was offered.
		throw new AssertionError("no action " + action + " in " + labels);
	}

	/**
	 * Waits for the Facebook feed story number count, checks that its picture is an uploaded
	 * image, and returns it.
	 */
	private static Bundle awaitStory(final int count) throws Exception {
		waitUntil("the Facebook story", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return WebDialog.getPostedStories().size() == count;
			}
		});
		Bundle story = WebDialog.getPostedStories().get(count - 1);
		// The story's picture must answer HTTP 200 with an image content type.
		HttpURLConnection picture = (HttpURLConnection) new URL(story.getString("picture")).openConnection();
		assertEquals(200, picture.getResponseCode());
		assertTrue(picture.getContentType().startsWith("image/"));
		return story;
	}

	/** Sends the open tweet dialog, with its text replaced when text is given. */
	private static void tweet(String text) throws Exception {
		final Dialog[] dialog = new Dialog[1];
		waitUntil("the tweet dialog", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				dialog[0] = ShadowDialog.getLatestDialog();
				return dialog[0] instanceof TwitterShareDialog && dialog[0].isShowing();
			}
		});
		// With null, the dialog's default text is sent.
		if (text != null) {
			((EditText) dialog[0].findViewById(R.id.twitter_text)).setText(text);
		}
		dialog[0].findViewById(R.id.twitter_send).performClick();
	}

	/** Waits for the Twitter account's tweet number count and returns it. */
	private static String awaitTweet(final String screenName, final int count) throws Exception {
		waitUntil("the tweet", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return sBackend.getTweets(screenName).size() == count;
			}
		});
		// count is 1-based; the list is read at count - 1.
		return sBackend.getTweets(screenName).get(count - 1);
	}

	/** The social post whose share link the story carries. */
	private static JSONObject sharedBy(Bundle story) throws Exception {
		return sharedBy(story.getString("link"));
	}

	/** The social post whose share link ends the text. */
	private static JSONObject sharedBy(String text) throws Exception {
		// The link is the text after the last space; a text without spaces is taken whole.
		String link = text.substring(text.lastIndexOf(' ') + 1);
		assertTrue(link, link.startsWith("http://share.fiestabox.example/"));
		for (JSONObject socialPost : sBackend.getSocialPosts()) {
			// A social post matches when the link ends with "/" and its token.
			if (link.endsWith("/" + socialPost.getString("token"))) {
				return socialPost;
			}
		}
		throw new AssertionError("no social post for " + link);
	}

	/** Waits for a dialog showing the message, then taps its button with that text. */
	private static void answer(String button, final String message) throws Exception {
		waitUntil("the message " + message, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Dialog dialog = ShadowDialog.getLatestDialog();
				return dialog != null && dialog.isShowing() && findText(dialog.getWindow().getDecorView(), message) != null;
			}
		});
		answer(button);
	}

	/** Taps the button with that text in the latest dialog. */
	private static void answer(String button) throws Exception {
		final Dialog[] dialog = new Dialog[1];
		waitUntil("a dialog", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				dialog[0] = ShadowDialog.getLatestDialog();
				// Action sheets are skipped so a sheet still showing is not mistaken for the
				// confirmation dialog.
				return dialog[0] != null && dialog[0].isShowing() && !(dialog[0] instanceof ActionDialog);
			}
		});
		View found = findText(dialog[0].getWindow().getDecorView(), button);
		assertTrue("no " + button + " in " + visibleTexts(dialog[0].getWindow().getDecorView()), found != null);
		found.performClick();
		settle();
	}

	/** Waits for a post at the end of the list (one the user just sent) and returns it. */
	private static Post lastPost(final ListView list) throws Exception {
		final Post[] last = new Post[1];
		waitUntil("a post at the end of the list", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ListAdapter adapter = list.getAdapter();
				// Unlike sentPost, this returns the post while it is still local.
				Object item = adapter.getItem(adapter.getCount() - 1);
				last[0] = item instanceof Post ? (Post) item : null;
				return last[0] != null && last[0].isLocalPost();
			}
		});
		return last[0];
	}

	/** Waits for the backend to hold the post's comment at that index, and returns it. */
	private JSONObject awaitComment(final String postId, final int index) throws Exception {
		final JSONObject[] comment = new JSONObject[1];
		waitUntil("comment " + index + " on the backend", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				JSONObject post = sBackend.getPost(postId, mUserId);
				// Waits until more than index comments exist; index 3 needs at least four.
				if (post.getInt("commentCount") <= index) {
					return false;
				}
				JSONObject last = post.getJSONObject("lastComment");
				// Returns the backend's last comment, read in full through its id.
				comment[0] = sBackend.getPost(last.getString("id"), mUserId);
				return true;
			}
		});
		return comment[0];
	}

	/**
	 * Waits for the activity to start that screen for a result. Robolectric lists every start
	 * there, so the earlier ones are skipped.
	 */
	private static ShadowActivity.IntentForResult startedForResult(final Activity activity, final Class<?> screen)
			throws Exception {
		final ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
		waitUntil(screen.getSimpleName() + " started for a result", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				next[0] = shadowOf(activity).getNextStartedActivityForResult();
				// Starts of other screens are consumed and dropped as they are skipped.
				while (next[0] != null && !screen.getName().equals(next[0].intent.getComponent().getClassName())) {
					next[0] = shadowOf(activity).getNextStartedActivityForResult();
				}
				return next[0] != null;
			}
		});
		return next[0];
	}

	/** Taps the day view's row for the flyer and returns the discussion screen it opens. */
	private DiscussionV2Activity openDiscussion(final MainActivity main, final String title) throws Exception {
		final View[] row = new View[1];
		waitUntil("the flyer row", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Only rows of a StickyListHeadersListView count as flyer rows.
				row[0] = findRow(main.getWindow().getDecorView(), title);
				return row[0] != null;
			}
		});
		ListView list = (ListView) row[0].getParent();
		int position = list.getPositionForView(row[0]);
		// The adapter's item id is passed, as a real tap would pass it.
		list.performItemClick(row[0], position, list.getItemIdAtPosition(position));
		Intent intent = nextStartedActivity(main);
		assertEquals(DiscussionV2Activity.class.getName(), intent.getComponent().getClassName());
		return launch(DiscussionV2Activity.class, intent);
	}

	private static View findRow(View view, String title) {
		// Depth first: the first visible direct child of that list whose texts include the title.
		if (view.getParent() instanceof StickyListHeadersListView && view.isShown()
				&& visibleTexts(view).contains(title)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = findRow(group.getChildAt(i), title);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Scrolls the list down until a row shows the text, and returns that row. */
	private static View scrollTo(final ListView list, final String text) throws Exception {
		final View[] row = new View[1];
		waitUntil("a row showing " + text, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (int i = 0; i < list.getChildCount(); i++) {
					if (visibleTexts(list.getChildAt(i)).contains(text)) {
						row[0] = list.getChildAt(i);
						return true;
					}
				}
				// Moves down two positions per poll, capped at the last one: for example, first
				// visible 5 selects 7. Only the list's current children are searched.
				list.setSelection(Math.min(list.getCount() - 1, list.getFirstVisiblePosition() + 2));
				return false;
			}
		});
		return row[0];
	}

	private static void chooseFilter(Activity discussion, int filterId) throws Exception {
		discussion.findViewById(R.id.discussion_filter).performClick();
		final View overlay = discussion.findViewById(R.id.discussion_filter_overlay);
		waitUntil("the filter overlay", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return overlay.getVisibility() == View.VISIBLE;
			}
		});
		discussion.findViewById(filterId).performClick();
		// The overlay closes after a filter is chosen; waiting for GONE ensures the filter has
		// been applied before posts are read.
		waitUntil("the filter overlay to close", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return overlay.getVisibility() == View.GONE;
			}
		});
	}

	/** Waits until the list's adapter holds that many posts, and returns them in order. */
	private static List<Post> loadedPosts(final ListView list, final int count) throws Exception {
		final List<Post> posts = new ArrayList<Post>();
		waitUntil(count + " posts in the list", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				posts.clear();
				ListAdapter adapter = list.getAdapter();
				// Index 0 is the header, so counting starts at 1.
				for (int i = 1; i < adapter.getCount(); i++) {
					if (adapter.getItem(i) instanceof Post) {
						posts.add((Post) adapter.getItem(i));
					}
				}
				// The count must also equal posts plus the header, so no loading row remains.
				return posts.size() == count && adapter.getCount() == count + 1;
			}
		});
		return posts;
	}
}

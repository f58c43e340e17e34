/*
 * Adapts a chat-style discussion of posts into list rows for a PostActivity, reading posts from a
 * Postable whose positions may not all be loaded yet. getView draws each post as a text or image
 * row, on the right for the current user's posts and on the left for others. When a row is
 * missing, or a gap lies within ten positions, it requests a page through GetPostsCommand, which
 * fills the Postable and triggers a refresh if a placeholder was drawn. No page is requested until
 * setEnabled(true) is called. Posts the user sends appear at once as pending entries keyed by
 * callback id; bus events and push handlers later supply server ids, insert new posts at their
 * offsets, or redraw the list.
 */
package com.rennora.rennora.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.rennora.rennora.PhotoCommentsActivity;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.RennoraBaseActivity;
import com.rennora.rennora.PostActivity;
import com.rennora.rennora.ProfileActivity;
import com.rennora.rennora.R;
import com.rennora.rennora.commands.GetCommentsCommand;
import com.rennora.rennora.commands.GetPostCommand;
import com.rennora.rennora.commands.GetPostsCommand;
import com.rennora.rennora.events.NewPostAddedEvent;
import com.rennora.rennora.events.PostContainerUpdatedEvent;
import com.rennora.rennora.events.PostDiscussionMesssage;
import com.rennora.rennora.events.PostUploadedEvent;
import com.rennora.rennora.events.PushNewPhotoCommentEvent;
import com.rennora.rennora.events.PushNewPostEvent;
import com.rennora.rennora.events.RefreshListEvent;
import com.rennora.rennora.events.ScrollToEndEvent;
import com.rennora.rennora.model.EventManager;
import com.rennora.rennora.model.Flyer;
import com.rennora.rennora.model.Post;
import com.rennora.rennora.model.PostContainer;
import com.rennora.rennora.model.Postable;
import com.rennora.rennora.model.User;
import com.rennora.rennora.utils.Action;
import com.rennora.rennora.utils.ActionUtil;
import com.rennora.rennora.utils.BalloonUtils;
import com.rennora.rennora.utils.BusProvider;
import com.rennora.rennora.utils.FontUtil;
import com.rennora.rennora.utils.ImageUtil;
import com.rennora.rennora.utils.UIUtils;
import com.rennora.rennora.utils.ValidClickChecker;
import com.rennora.rennora.utils.ViewTracker;
import com.rennora.rennora.views.RennoraAlertDialog;
import com.rennora.rennora.views.RoundImageView;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

public class DiscussionAdapter extends BaseAdapter {
	private static final String TAG = "DiscussionAdapter";

	/**
	 * Held weakly so the adapter does not keep the activity alive; every use goes through get().
	 */
	private WeakReference<PostActivity> mActivity = new WeakReference<PostActivity>(null);
	/**
	 * Set when getView draws an empty placeholder for an unloaded post. The next successful page
	 * load then calls notifyDataSetChanged once and clears the flag.
	 */
	private boolean mNeedsRefresh = false;
	private final Postable mPostable;
	private final Flyer mFlyer;
	/**
	 * Posts sent by this user, keyed by upload callback id. An entry leaves the map when
	 * PostUploadedEvent supplies its server id, or when removeTempPost drops it.
	 */
	private Map<String, Post> mPendingPosts = new HashMap<String, Post>();
	/**
	 * getPosts only logs and returns while this is false.
	 */
	private boolean mEnabled = false;

	public DiscussionAdapter(PostActivity activity, Postable postable, Flyer flyer) {
		mActivity = new WeakReference<PostActivity>(activity);
		mPostable = postable;
		mFlyer = flyer;

		// Registers with the bus so the @Subscribe handlers below receive refresh, upload and
		// container update events.
		BusProvider.register(this);
	}

	@Override
	public int getCount() {
		// The total may include positions whose post is not loaded yet; getPost returns null for
		// those, and getView handles that case.
		return mPostable.getPostCount();
	}

	@Override
	public Object getItem(int position) {
		return mPostable.getPost(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Post post = mPostable.getPost(position);

		View endResultingView;
		// Unloaded position: start a fetch, return an empty TextView as a placeholder, and flag a
		// refresh so the real row replaces it when the page arrives.
		if (post == null) {
			getPostPageIncluding(position);
			endResultingView = new TextView(mActivity.get());
			mNeedsRefresh = true;
		}
		else {
			// Prefetch ahead: check ten rows on, clamped to the last index. For example, at
			// position 95 with a count of 100 it checks 99. Because of the else-if, at most one
			// direction is fetched per call.
			if (mPostable.getPost(Math.min(mPostable.getPostCount() - 1, position + 10)) == null) {
				getPostPageAfter(position);
			}
			else if (mPostable.getPost(Math.max(0, position - 10)) == null) {
				getPostPageBefore(position);
			}

			LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

			// The viewed flag makes the tracking call and the unread decrement happen once per
			// post, however often the row is redrawn.
			if (!post.isViewed()) {
				ViewTracker.postViewed(post.getPostId());
				post.setViewed(true);
				mPostable.setUnreadPostCount(mPostable.getUnreadPostCount() - 1);
			}

			// Reported on every render, unlike the once-only tracking above.
			EventManager.viewedPost(post.getId());
			if (isPostFromMe(post)) {				
				// Own posts also check the local bitmap, so a photo still uploading, which has no
				// image base yet, gets the image layout. Other users' posts are judged by image
				// base alone.
				if (TextUtils.isEmpty(post.getImageBase()) && post.getBitmap() == null) {
					endResultingView = inflateDiscussion(layoutInflater, R.layout.discussion_right_side, parent, post);

					// Long press
					endResultingView.setOnLongClickListener(getPostShareListener(post, endResultingView));
				}
				else {
					endResultingView = inflateImageDiscussion(layoutInflater, R.layout.discussion_right_side_image, parent, post);
				}
			}
			else {					
				if (TextUtils.isEmpty(post.getImageBase())) {
					endResultingView = inflateDiscussion(layoutInflater, R.layout.discussion_left_side, parent, post);

					// Long press
					endResultingView.setOnLongClickListener(getPostShareListener(post, endResultingView));
				}
				else {
					endResultingView = inflateImageDiscussion(layoutInflater, R.layout.discussion_left_side_image, parent, post);
				}
			}
		}

		return endResultingView;
	}

	private boolean isPostFromMe(Post post) {
		String postUser = post.getUserId();
		// TextUtils.equals tolerates a null user id on either side.
		return TextUtils.equals(postUser, RennoraApplication.getCurrentUser().getId());
	}

	/**
	 * Builds the long-press handler shared by text rows, the photo and the options button.
	 */
	private View.OnLongClickListener getPostShareListener(
			final Post post, final View endResultingView) {
		return new View.OnLongClickListener() {				

			@Override
			public boolean onLongClick(View v) {
				boolean isImageOwner = post.getUserId().equals(User.getCurrentProfileId());
				boolean isFlyerOwner = mFlyer.getUserId().equals(User.getCurrentProfileId());
				// The menu opens only for the post's owner, the flyer's owner, or any image post;
				// it returns true only when the menu was shown, so the press is consumed.
				// Ownership here uses User.getCurrentProfileId, not the id used by isPostFromMe.
				if (isImageOwner || isFlyerOwner || !TextUtils.isEmpty(post.getImageBase()))
				{
					ActionUtil.showPostActions(
							(RennoraBaseActivity)mActivity.get(), post, mFlyer, endResultingView,
							isImageOwner, isFlyerOwner, null,
							new Action() {
						@Override
						public void execute() {
							// The delete action removes the post at its own offset, shrinks the
							// count by one and redraws.
							Log.d(TAG, "Removing post at offset: " + post.getOffset());
							mPostable.removePost(post.getOffset());
							mPostable.setPostCount(mPostable.getPostCount() - 1);
							notifyDataSetChanged();
						}
					});
					return true;
				}
				else return false;
			}
		};
	}

	/**
	 * Called only when position itself is unloaded, so the forward scan stops at or before
	 * position. For example, at position 25 with 15..19 loaded and 20 missing, it fetches from
	 * offset 20.
	 */
	private void getPostPageIncluding(int position) {
		int currentPosition = Math.max(0, position - 10);
		while (mPostable.getPost(currentPosition) != null) ++currentPosition;

		getPosts(currentPosition);
	}

	/**
	 * Walks back to the nearest gap at or before position; if every row down to 0 is loaded,
	 * nothing is fetched.
	 */
	private void getPostPageBefore(int position) {
		int currentPosition = position;
		while (currentPosition >= 0 && mPostable.getPost(currentPosition) != null) --currentPosition;

		if (currentPosition >= 0) {
			getPosts(currentPosition);
		}
	}

	/**
	 * Walks forward to the first gap below the count; nothing is fetched if none exists.
	 */
	private void getPostPageAfter(int position) {
		int currentPosition = position;
		while (currentPosition < mPostable.getPostCount() && mPostable.getPost(currentPosition) != null) ++currentPosition;

		if (currentPosition < mPostable.getPostCount()) {
			getPosts(currentPosition);
		}
	}

	private void getPosts(final int offset) {
		Log.d(TAG, "Getting posts");
		if (!mEnabled) {
			Log.d(TAG, "Can't get posts - not enabled");
		}
		else {
			new GetPostsCommand(mPostable.getId(), offset, GetPostsCommand.FilterMode.All) {
				@Override
				public void onSuccess(List<Post> posts, int offset, int total) {
					Log.d(TAG, "Updating post list");
					mPostable.putPosts(posts, offset);
					// Pages fetched only as a prefetch do not redraw; only a page that was
					// requested while a placeholder was showing triggers notifyDataSetChanged.
					if (mNeedsRefresh) {
						Log.d(TAG, "Refreshing post list");
						notifyDataSetChanged();
						mNeedsRefresh = false;
					}
				}
	
				@Override
				public void onFailure() {
					// A failure is only logged. The placeholder stays, and a later getView on that
					// row asks again.
					Log.d(TAG, "Get posts failed");
				}
			}.execute();
		}
	}

	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}

	private View inflateImageDiscussion(LayoutInflater layoutInflater, int item, final ViewGroup parent, final Post post) {
		final View view = FontUtil.inflate(layoutInflater, item, parent, false);

		setDiscussionDate(post, view);

		// Profile Image
		final RoundImageView profilePicture = ((RoundImageView) view.findViewById(R.id.discussionPicture));
		profilePicture.setProfileImageUrl(post.getUserId(), ImageUtil.smallThumbnail(post.getUserImageBase(), post.getUserImageUpdatedAt()),
				RennoraApplication.getImageLoader());
		profilePicture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity.get(), ProfileActivity.class);
				intent.putExtra("profile", post.getProfile());
				intent.putExtra("date", post.getCreatedAt());
				mActivity.get().startActivity(intent);                	
				mActivity.get().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_slight_out);
			}
		});

		// Name
		final TextView author = (TextView) view.findViewById(R.id.discussionAuthor);
		if (author != null) {
			author.setText(post.getUserFullName());
			author.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mActivity.get(), ProfileActivity.class);
					intent.putExtra("profile", post.getProfile());
					intent.putExtra("date", post.getCreatedAt());
					mActivity.get().startActivity(intent);                	
					mActivity.get().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_slight_out);
				}
			});
		}

		// Post Image
		final NetworkImageView photoView = (NetworkImageView) view.findViewById(R.id.discussionPostImage);
		// A local bitmap, from a photo this user just sent, takes priority over the network copy.
		final Bitmap bitmap = post.getBitmap();
		if (bitmap != null) {
			photoView.setImageBitmap(bitmap);	
		} else {
			final String imageUrl = ImageUtil.image(post.getImageBase(), post.getImageUpdatedAt());
			// While the full image is not yet cached, a decoded low-resolution preview, if
			// present, fills the view until the NetworkImageView finishes loading the URL.
			if (!RennoraApplication.getImageCache().contains(imageUrl)) {
				String lowResImage = post.getLowResImage();
				if (lowResImage != null) {
					Bitmap lowResBitmap = ImageUtil.decodeBase64Bitmap(lowResImage);
					CacheableBitmapDrawable bitmapDrawable = new CacheableBitmapDrawable(lowResBitmap, RennoraApplication.RECYCLE_POLICY);
					photoView.setImageDrawable(bitmapDrawable);
				}
			}
			photoView.setImageUrl(imageUrl, RennoraApplication.getImageLoader());	
		}

		// Long press on the photo
		photoView.setOnLongClickListener(getPostShareListener(post, photoView));

		// Balloon Comment Image
		BalloonUtils.setupBalloons(mActivity.get(), (RelativeLayout) view, post, R.id.discussionFooterComments);

		// Photo Options
		final Button moreButton = new Button(mActivity.get());
		moreButton.setBackgroundResource(R.drawable.option_button_selector);
		// Keeps the button from taking focus away from the list row.
		moreButton.setFocusable(false);
		moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getPostShareListener(post, photoView).onLongClick(view);
			}
		});

		RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(
				(int) UIUtils.convertDpToPixel(69, mActivity.get()), (int) UIUtils.convertDpToPixel(30, mActivity.get()));
		relativeLayoutParams.addRule(RelativeLayout.BELOW, R.id.discussionFooterComments);
		relativeLayoutParams.setMargins((int) UIUtils.convertDpToPixel(7, mActivity.get()), (int) UIUtils.convertDpToPixel(8, mActivity.get()), 0, 0);

		((RelativeLayout) view).addView(moreButton, relativeLayoutParams);

		// Photo Comments
		final ViewGroup commentContainer = (ViewGroup) view.findViewById(R.id.discussionFooterComments);
		final TextView noCommentsTextView = (TextView) commentContainer.findViewById(R.id.noCommentsTextView);	
		final TextView commentsTextView = (TextView) commentContainer.findViewById(R.id.commentsTextView);		
		final TextView commentCountTextView = (TextView) commentContainer.findViewById(R.id.commentCount);		
		final RoundImageView buddyImage = (RoundImageView) commentContainer.findViewById(R.id.buddyImage);
		// Resets the thumbnail to the default before the comment summary may load one.
		buddyImage.setImageResource(R.drawable.profile_photo_default_thumbnail_36);
		
		final int commentCount = post.getCommentCount();
		final Post lastComment = post.getLastComment();
		// The count label counts comments besides the one shown. For example, 1 shows "1 Comment",
		// 2 shows "+1 Comment" and 5 shows "+4 Comments".
		if (commentCount == 0 || lastComment == null) {
			noCommentsTextView.setVisibility(View.VISIBLE);
			commentsTextView.setVisibility(View.GONE);
			commentCountTextView.setVisibility(View.GONE);
		}
		else {				
			commentsTextView.setText(lastComment.getText());
			if (commentCount == 1) {
				commentCountTextView.setText("1 Comment");
			}
			else if (commentCount == 2) {
				commentCountTextView.setText("+1 Comment");
			}
			else {
				commentCountTextView.setText(String.format("+%s Comments", String.valueOf(commentCount - 1)));
			}						

			buddyImage.setImageUrl(
					ImageUtil.smallThumbnail(lastComment.getUserImageBase(), lastComment.getUserImageUpdatedAt()),
					RennoraApplication.getImageLoader());

			noCommentsTextView.setVisibility(View.GONE);
			commentsTextView.setVisibility(View.VISIBLE);
			commentCountTextView.setVisibility(View.VISIBLE);
		}

		commentContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null id means the upload has not been confirmed; handlePostUploadedEvent sets
				// it. Comments cannot be fetched until then.
				if (post.getId() == null) {
					new RennoraAlertDialog
					.Builder(parent.getContext())
					.setMessage("Gimmie a sec I'm still uploading the photo. You can comment on it in minute")
					.setPositiveButton(R.string.back,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.create()
					.show();								
				}
				else {						
					// The click check gates rapid repeat taps. Progress stays up until the
					// comments command succeeds or fails.
					if (ValidClickChecker.allowClick())
					{			
						mActivity.get().showProgress();

						new GetCommentsCommand(post.getFlyerId(), post.getId()) {
							@Override
							public void onSuccess(List<Post> posts, int offset, int total) {
								mActivity.get().hideProgress();

								// The title is the first space-separated word of the author's full
								// name plus "'s Photo".
								String name = post.getUserFullName().split(" ")[0] + "'s Photo";
								PostContainer postable = new PostContainer(post, name, posts);
								Intent intent = new Intent(mActivity.get(), PhotoCommentsActivity.class);
								intent.putExtra("postable", postable);
								intent.putExtra("offset", post.getOffset());
								// The cast requires mPostable to be a Flyer whenever photo
								// comments are opened from this adapter.
								intent.putExtra("flyer", (Flyer) mPostable);
								mActivity.get().startActivityForResult(intent, RennoraBaseActivity.REQUEST_SHOW_COMMENTS);
								mActivity.get().overridePendingTransition(R.anim.slide_up_in, R.anim.no_op);
							}

							@Override
							public void onFailure() {
								mActivity.get().hideProgress();
								try {
									Toast.makeText(parent.getContext(), "failed to download comments", Toast.LENGTH_SHORT).show();
								} catch (Exception e) {
									mActivity.get().hideProgress();
								}
							}
						}.execute();
					}
				}
			}
		});

		return view;
	}

	/**
	 * Builds a text post row; unlike image rows, the author name here has no click handler.
	 */
	private View inflateDiscussion(LayoutInflater inflater, int item, ViewGroup parent, final Post post) {
		final View view = FontUtil.inflate(inflater, item, parent, false);

		setDiscussionDate(post, view);

		// Text
		TextView textView = (TextView) view.findViewById(R.id.discussionText);
		textView.setText(post.getText());

		// Profile Image
		RoundImageView profileImage = (RoundImageView) view.findViewById(R.id.discussionPicture);
		profileImage.setProfileImageUrl(post.getUserId(), ImageUtil.smallThumbnail(post.getUserImageBase(), post.getUserImageUpdatedAt()),
				RennoraApplication.getImageLoader());
		profileImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity.get(), ProfileActivity.class);
				intent.putExtra("profile", post.getProfile());
				intent.putExtra("date", post.getCreatedAt());
				mActivity.get().startActivity(intent);                	
				mActivity.get().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_slight_out);
			}
		});

		// Name
		TextView author = (TextView)view.findViewById(R.id.discussionAuthor);
		if(author != null)
		{
			author.setText(post.getUserFullName());
		}

		// Balloon		
		BalloonUtils.setupTextBalloons(mActivity.get(), (RelativeLayout) view, post, null);

		return view;
	}

	private void setDiscussionDate(final Post post, final View view) {
		final DateTime postTime = post.getCreatedAt();
		final DateTime todayTime = new DateTime();
		// Compares the calendar day in the default time zone. A post from today shows only its
		// time inside the discussion_today format; older posts show month, day and time.
		final boolean onlyTime = postTime.getYear() == todayTime.getYear()
				&& postTime.getMonthOfYear() == todayTime.getMonthOfYear()
				&& postTime.getDayOfMonth() == todayTime.getDayOfMonth();

		final TextView timeStamp = ((TextView) view.findViewById(R.id.discussionDate));
		if (onlyTime) {
			final String formatStr = timeStamp.getContext().getString(R.string.discussion_today);
			final String todayTimeStr = postTime.toString("h:mm aa");
			final String msg = String.format(formatStr, todayTimeStr);
			timeStamp.setText(msg);
		} else {
			timeStamp.setText(postTime.toString("MMM d h:mm aa"));
		}
	}

	public void handlePushNewPostEvent(final PushNewPostEvent event) {
		String flyerId = event.getFlyerId();
		// Only pushes for the flyer shown here are handled. The post is fetched, then inserted on
		// the UI thread.
		if (TextUtils.equals(flyerId, mPostable.getId())) {
			new GetPostCommand(flyerId, event.getPostId()) {

				@Override
				public void onSuccess(final Post post) {
					mActivity.get().runOnUiThread(new Runnable() {						

						@Override
						public void run() {
							// The count grows to at least offset + 1. For example, with a count of
							// 38 and an offset of 40 the count becomes 41, and positions 38 and 39
							// stay as gaps that getView fetches later.
							mPostable.setPostCount(Math.max(mPostable.getPostCount(), event.getOffset() + 1));
							mPostable.putPost(post, event.getOffset());
							DiscussionAdapter.this.notifyDataSetChanged();
							BusProvider.post(new NewPostAddedEvent(event.getOffset()));
						}
					});
				}
			}.execute();
		}
	}

	public void handlePushNewPhotoCommentEvent(final PushNewPhotoCommentEvent event) {
		String flyerId = event.getSourcePostId();
		// The push's source post id is compared with this Postable's id, so this branch applies
		// when the adapter is showing a photo's comment thread. All its comments are fetched and
		// only the one matching the pushed id is inserted.
		if (TextUtils.equals(flyerId, mPostable.getId())) {
			new GetCommentsCommand(event.getFlyerId(), flyerId) {

				@Override
				public void onSuccess(final List<Post> posts, int offset, int total) {
					for (Post post : posts) {
						if (TextUtils.equals(post.getId(), event.getPostId())) {
							mPostable.setPostCount(Math.max(mPostable.getPostCount(), event.getOffset() + 1));
							mPostable.putPost(post, event.getOffset());
							DiscussionAdapter.this.notifyDataSetChanged();
							BusProvider.post(new NewPostAddedEvent(event.getOffset()));
							break;
						}
					}
				}
			}.execute();
		}
	}

	/**
	 * Undoes a pending send: drops the pending entry, shrinks the count and removes the post by
	 * object rather than by offset.
	 */
	public void removeTempPost(final PostDiscussionMesssage postDiscussionMesssage, final String callbackId) {
		mPendingPosts.remove(callbackId);

		mPostable.setPostCount(mPostable.getPostCount() - 1);
		Post post = postDiscussionMesssage.getPost();
		mPostable.removePost(post);
		notifyDataSetChanged();
	}

	/**
	 * Shows a just-sent post at once: it registers it as pending and grows the count on the UI
	 * thread, then fills the last slot after a short delay.
	 */
	public void handleNewUserPostedMessage(
			final PostDiscussionMesssage postDiscussionMesssage, final String callbackId, final boolean hostPost) {

		mActivity.get().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mPendingPosts.put(callbackId, postDiscussionMesssage.getPost());
				mPostable.setPostCount(mPostable.getPostCount() + 1);
				final Post post = postDiscussionMesssage.getPost();
				final Action profileReadyAction = new Action() {					
					@Override
					public void execute() {
						mActivity.get().runOnUiThread(new Runnable() {								
							@Override
							public void run() {
								if (postDiscussionMesssage.getBitmap() != null) {
									// The post is stored in the last slot only when update returns
									// true. The bitmap branch is used for photos and the message
									// branch for text.
									if (post.update(mPostable.getId(), postDiscussionMesssage.getBitmap(), true)) {
										mPostable.putPost(post, mPostable.getPostCount() - 1);
									}
								}
								else {
									if (post.update(mPostable.getId(), postDiscussionMesssage.getMessage(), null, true)) {
										mPostable.putPost(post, mPostable.getPostCount() - 1);
									}
								}

								notifyDataSetChanged();
								// Scrolls the list so the new post at the end is visible.
								BusProvider.post(new ScrollToEndEvent());
							}			
						});
					}
				};

				// The Handler is created inside the UI-thread runnable, so it posts to the main
				// looper, and the 50 ms delayed action again runs on the UI thread.
				new Handler().postDelayed(new Runnable() {									
					@Override
					public void run() {
						profileReadyAction.execute();
					}
				}, 50);
			}
		});
	}

	@Subscribe
	public void handleRefreshListEvent(RefreshListEvent event) {
		notifyDataSetChanged();
	}

	@Subscribe
	public void handlePostUploadedEvent(PostUploadedEvent event) {
		// Removing the entry means a repeated event for the same callback id does nothing. The
		// post then gets its server id and image base.
		Post post = mPendingPosts.remove(event.getCallbackId());
		if (post != null) {
			post.setId(event.getId());
			post.setImageBase(event.getImageBase());
		}
	}

	@Subscribe
	public void handlePostUpdatedEvent(PostContainerUpdatedEvent event) {
		final PostContainer updatedPostContainer = event.getPostContainer();
		if (updatedPostContainer != null) {
			int offset = event.getOffset();
			// An offset of -1 means there is no position to replace, but the list is still
			// redrawn.
			if (offset != -1) {
				mPostable.putPost(updatedPostContainer.getPost(), offset);
			}
				
			notifyDataSetChanged();
		}
	}
}

/*
 * Shares flyer and post images to other apps and to Instagram, Facebook and Twitter, and every
 * public entry point first passes through SignUpUtil.SignUpWall. findShareTargets fills the static
 * SHARE_TARGETS map from the package manager, and the Instagram and Twitter paths later read
 * explicit component names from it. Images are rendered by ImageUtil from a flyer or a View,
 * watermarked, saved to MediaStore to get a content Uri and uploaded through
 * UploadSocialImageCommand. The Facebook and Twitter paths first record a SocialPost through
 * CreateSocialPostCommand, build the shared link from the token it returns, and upload the image
 * before posting.
 */
package com.rennora.rennora.utils;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.RennoraBaseActivity;
import com.rennora.rennora.commands.CreateSocialPostCommand;
import com.rennora.rennora.commands.UploadSocialImageCommand;
import com.rennora.rennora.commands.networkutils.GetFlyerPhotoCountCommand;
import com.rennora.rennora.model.FacebookManager;
import com.rennora.rennora.model.Flyer;
import com.rennora.rennora.model.Post;
import com.rennora.rennora.model.SocialPost;
import com.rennora.rennora.model.TwitterManager;
import com.rennora.rennora.model.User;
import com.rennora.rennora.views.RennoraAlertDialog;
import com.rennora.rennora.views.TwitterShareDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import twitter4j.StatusUpdate;

public class ShareUtil
{
	private static final String TAG = ShareUtil.class.getSimpleName();
	
	public static final int TARGET_INSTAGRAM = 1;
	public static final int TARGET_FACEBOOK = 2;
	public static final int TARGET_TWITTER = 3;
	
	private static final String ACTIVITY_INSTAGRAM = "com.instagram";
	private static final String ACTIVITY_FACEBOOK = "com.facebook";
	private static final String ACTIVITY_TWITTER = "com.twitter";
	
	/**
	 * Keyed by the TARGET_ constants and holding only targets that findShareTargets found, so it
	 * is empty until that method runs; containsKey(TARGET_INSTAGRAM) is used as the check that
	 * Instagram can be launched.
	 */
	private static final Map<Integer, ComponentName> SHARE_TARGETS = new HashMap<Integer, ComponentName>();

	/**
	 * Asks the package manager for every activity that accepts an ACTION_SEND of image/png and
	 * records one component per target, stopping early once all three are present; if some target
	 * never matches, the loop runs to the end and a later match for an already found target
	 * replaces the earlier one.
	 */
	public static void findShareTargets()
	{
		Context context = RennoraApplication.getContext();

		// Obtain list of share targets
		PackageManager pm = context.getPackageManager();
		
		final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("image/png");
		List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent, 0);
		for (final ResolveInfo app : activityList)
		{
			checkShareTarget(app, TARGET_INSTAGRAM, ACTIVITY_INSTAGRAM);
			checkShareTarget(app, TARGET_FACEBOOK, ACTIVITY_FACEBOOK);
			checkShareTarget(app, TARGET_TWITTER, ACTIVITY_TWITTER);
			
			if (SHARE_TARGETS.size() == 3)
			{
				break;
			}
		}
	}
	
	/**
	 * Matches on the activity class name, not the package name: an activity named
	 * com.instagram.share.ShareHandler contains the com.instagram prefix and is stored under
	 * TARGET_INSTAGRAM together with its own package.
	 */
	private static void checkShareTarget(ResolveInfo app, int shareTarget, String activityName)
	{
		ActivityInfo activity = app.activityInfo;
		
		if (activity.name.contains(activityName))
		{
			final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
			SHARE_TARGETS.put(shareTarget, name);
		}
	}
	
	/**
	 * Returns null for a target that was not discovered, including every target when
	 * findShareTargets has not run.
	 */
	private static ComponentName getShareTargetName(int shareTarget)
	{
		return SHARE_TARGETS.get(shareTarget);
	}

	/**
	 * Runs GetFlyerPhotoCountCommand and, on success, replaces the intent's EXTRA_TEXT with a
	 * message naming the flyer before running onCountObtained; only onSuccess is overridden here,
	 * so the caller's launch happens from that callback.
	 */
	private static void getCountForSocialShare(final Flyer flyer, final Intent shareIntent, final Runnable onCountObtained, final boolean isTwitter)
	{
		new GetFlyerPhotoCountCommand(flyer.getFlyerId())
		{
			@Override
			public void onSuccess(int photoCount)
			{
				// isTwitter selects the @-prefixed handle as the closing name.
				String message = "Show me YOUR photos & videos in \"" + flyer.getTitle() + "\" on " + (isTwitter ? "@Fiestabox!" : "Fiestabox!");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				onCountObtained.run();
			};
		}.execute();
	}
		
	
	/**
	 * Renders the flyer through shareFlyerImage and opens the system chooser on the saved image;
	 * with includeShareMessage the text comes from getShareMessage with target 0, so it gets the
	 * default closing name and no hashtag.
	 */
	public static void shareFlyer(final RennoraBaseActivity activity, final Flyer flyer, final boolean includeShareMessage)
	{
		SignUpUtil.SignUpWall(activity, new Runnable()
		{
			@Override
			public void run()
			{
				shareFlyerImage(activity, flyer, new ShareCallback()
				{
					@Override
					public void bitmapPrepared(Uri uri)
					{
						Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
						shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
						shareIntent.putExtra(Intent.EXTRA_SUBJECT, flyer.getTitle());
						if (includeShareMessage)
						{
							shareIntent.putExtra(Intent.EXTRA_TEXT, getShareMessage(flyer, 0));
						}
						shareIntent.setType("image/png");

						activity.startActivity(Intent.createChooser(shareIntent, "Share flyer to..."));
					}
				});
			}
		}, null);
	}
	
	/**
	 * The work runs inside ImageUtil.performSafeBitmapAction, which is given the out-of-memory
	 * message to show to the user.
	 */
	private static void shareFlyerImage(final RennoraBaseActivity activity, final Flyer flyer, final ShareCallback shareCallback)
	{
		SignUpUtil.SignUpWall(activity, new Runnable()
		{
			@Override
			public void run()
			{
				ImageUtil.performSafeBitmapAction(new Action()
				{
					@Override
					public void execute()
					{
						ImageUtil.createFlyerSnapshot(activity, flyer, 612, new Action1<Bitmap>()
						{
							@Override
							public void execute(final Bitmap bitmap)
							{
								// The image is saved before the upload starts because both upload
								// callbacks recycle the bitmap, and a recycled bitmap can no
								// longer be written out.
								String bitmapPath = MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap, flyer.getTitle(), null);
								
								new UploadSocialImageCommand(bitmap, flyer.getImageBase())
								{
									@Override
									public void onSuccess(String url)
									{
										bitmap.recycle();
									}
									
									@Override
									public void onFailure(Throwable t, String message)
									{
										bitmap.recycle();
									}
								}.execute();
								
								// insertImage returns null when saving fails; the callback is then
								// skipped and nothing is shared.
								Uri bitmapUri = bitmapPath == null ? null : Uri.parse(bitmapPath);
								if (shareCallback != null && bitmapUri != null)
								{
									shareCallback.bitmapPrepared(bitmapUri);
								}
							}
						});
					}
				}, activity, "Ran out of memory creating flyer image to share. Please try again.");
			}
		}, null);
	}
	
	/**
	 * Passes a null target to the six-argument overload, so the share always ends in the chooser.
	 */
	public static void shareImage(final RennoraBaseActivity activity, final View image, final String title, final Flyer flyer, final Post post)
	{

		SignUpUtil.SignUpWall(activity, new Runnable()
		{
			@Override
			public void run()
			{
				shareImage(activity, flyer, image, title, post, null);
			}
		}, null);
		
	}
	
	/**
	 * Saves the bitmap to MediaStore and launches the Instagram component found by
	 * findShareTargets directly, returning silently if the save fails.
	 */
	private static void shareToInstagram(final RennoraBaseActivity activity, final Bitmap bitmap, final Flyer flyer, final String description, final SocialPost socialPost)
	{
		SignUpUtil.SignUpWall(activity, new Runnable()
		{
			@Override
			public void run()
			{
				String bitmapPath = MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap, flyer.getTitle(), null);
				if (bitmapPath == null)
				{
					return;
				}
				
				Uri bitmapUri = Uri.parse(bitmapPath);
				
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, flyer.getTitle());
				shareIntent.putExtra(Intent.EXTRA_TEXT, description);
				shareIntent.putExtra(Intent.EXTRA_STREAM, bitmapUri);
				shareIntent.setType("image/png");
				shareIntent.setComponent(getShareTargetName(TARGET_INSTAGRAM));
				
				// The SocialPost is recorded without waiting for its result; the Instagram
				// activity is started right after.
				new CreateSocialPostCommand(socialPost).execute();
				
				activity.startActivity(shareIntent);
			}
		}, null);
	}
	
	/**
	 * Snapshots the view, watermarks it with the poster's name, uploads and saves it, then
	 * launches targetName directly, or shows a chooser when targetName is null.
	 */
	public static void shareImage(final RennoraBaseActivity activity, final Flyer flyer, final View image, final String title, final Post post, final ComponentName targetName)
	{
		SignUpUtil.SignUpWall(activity, new Runnable()
		{
			@Override
			public void run()
			{
				Bitmap bitmap = ImageUtil.createViewSnapshot(image, 0, 640);
				ImageUtil.applyWatermark(bitmap, post.getUserFullName());
				
				// The upload starts before the save, and unlike shareFlyerImage the bitmap is not
				// recycled in this path.
				new UploadSocialImageCommand(bitmap, post.getImageBase()).execute();
				
				
				String bitmapPath = MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap, title, null);
				if (bitmapPath == null)
				{
					return;
				}
				
				Uri bitmapUri = Uri.parse(bitmapPath);
				
				final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
				shareIntent.putExtra(Intent.EXTRA_TEXT, getShareMessage(flyer, 0));
				shareIntent.putExtra(Intent.EXTRA_STREAM, bitmapUri);
				shareIntent.setType("image/png");
				
				if (targetName != null)
				{
					shareIntent.setComponent(targetName);
					
					Runnable onCountObtained = new Runnable()
					{
						@Override
						public void run()
						{
							activity.startActivity(shareIntent);
						}
					};
					
					// For the discovered Twitter component, getCountForSocialShare rewrites the
					// message with the @ handle before the launch; any other explicit target
					// starts at once with the default text from getShareMessage(flyer, 0).
					if (targetName.equals(ShareUtil.getShareTargetName(ShareUtil.TARGET_TWITTER)) || targetName.equals(ShareUtil.getShareTargetName(ShareUtil.TARGET_TWITTER)))
					{
						getCountForSocialShare(flyer, shareIntent, onCountObtained, targetName.equals(ShareUtil.getShareTargetName(ShareUtil.TARGET_TWITTER)));
					}
					else
					{
						onCountObtained.run();
					}
				}
				else
				{
					activity.startActivity(Intent.createChooser(shareIntent, "Share photo to..."));
				}
			}
		}, null);
	}
	
	/**
	 * Maps a TARGET_ constant to its store package id and display name; an unknown target leaves
	 * appId null and no dialog is shown.
	 */
	private static void openTargetGooglePlayListing(final RennoraBaseActivity activity, int shareTarget)
	{
		String appId = null;
		String appName = null;
		
		switch (shareTarget)
		{
			case TARGET_INSTAGRAM:
				appId = "com.instagram.android";
				appName = "Instagram";
				break;
				
			case TARGET_FACEBOOK:
				appId = "com.facebook.katana";
				appName = "Facebook";
				break;
				
			case TARGET_TWITTER:
				appId = "com.twitter.android";
				appName = "Twitter";
				break;
		}
		
		if (appId != null)
		{
			// Copied into a final local so the anonymous listener can capture it.
			final String storeId = appId;
			
			new RennoraAlertDialog.Builder(activity)
				.setMessage("Continue to Play Store to download " + appName + "?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						try
						{
							// The market: scheme opens the store app; ActivityNotFoundException
							// means no app handles it, so the web listing is opened instead.
							activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + storeId)));
						}
						catch (ActivityNotFoundException e2)
						{
							activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + storeId)));
						}
					};
				})
				.setNegativeButton("No", null)
				.create()
				.show();
		}
	}
	
	/**
	 * Checks that the target is usable before rendering: Instagram must be in SHARE_TARGETS or the
	 * user is offered the store listing, Twitter must be linked, and every other value,
	 * TARGET_FACEBOOK included, needs a connected Facebook account.
	 */
	public static void shareFlyerToTarget(final RennoraBaseActivity activity, final Flyer flyer, final int shareTarget)
	{
		SignUpUtil.SignUpWall(activity, new Runnable()
		{
			@Override
			public void run()
			{
				switch (shareTarget)
				{
					case TARGET_INSTAGRAM:
						if (!SHARE_TARGETS.containsKey(TARGET_INSTAGRAM))
						{
							openTargetGooglePlayListing(activity, TARGET_INSTAGRAM);
							return;
						}
						break;
						
					// Although default is listed before TARGET_TWITTER, Java takes it only when no
					// case label matches, so Twitter still reaches its own case.
					default:
						if (!FacebookManager.isConnected())
						{
							new RennoraAlertDialog.Builder(activity).setMessage("Failed to post to Facebook. Make sure your account is properly linked in preferences.").setPositiveButton("OK", null).create().show();
							return;
						}
						break;
						
					case TARGET_TWITTER:
						if (!TwitterManager.isConnected())
						{
							new RennoraAlertDialog.Builder(activity).setMessage("Failed to post to Twitter. Make sure your account is properly linked in preferences.").setPositiveButton("OK", null).create().show();
							return;
						}
						break;
				}
				
				// Create flyer snapshot
				ImageUtil.createFlyerSnapshot(activity, flyer, 612, new Action1<Bitmap>()
				{
					@Override
					public void execute(Bitmap bitmap)
					{
						// A null snapshot ends the share with no message to the user.
						if (bitmap != null)
						{
							// Flyers get the watermark with no name, while posts carry the
							// poster's full name.
							ImageUtil.applyWatermark(bitmap, null);
							
							shareToTarget(activity, bitmap, flyer, null, shareTarget);
						}
					}
				});
			}
		}, null);
	}
	
	/**
	 * Runs the same target checks as shareFlyerToTarget, but the image is a synchronous snapshot
	 * of the given View, watermarked with the poster's full name.
	 */
	public static void sharePostToTarget(final RennoraBaseActivity activity, final View image, final Flyer flyer, final Post post, final int shareTarget)
	{
		SignUpUtil.SignUpWall(activity, new Runnable()
		{
			@Override
			public void run()
			{
				switch (shareTarget)
				{
					case TARGET_INSTAGRAM:
						if (!SHARE_TARGETS.containsKey(TARGET_INSTAGRAM))
						{
							openTargetGooglePlayListing(activity, TARGET_INSTAGRAM);
							return;
						}
						break;
						
					default:
						if (!FacebookManager.isConnected())
						{
							new RennoraAlertDialog.Builder(activity).setMessage("Failed to post to Facebook. Make sure your account is properly linked in preferences.").setPositiveButton("OK", null).create().show();
							return;
						}
						break;
						
					case TARGET_TWITTER:
						if (!TwitterManager.isConnected())
						{
							new RennoraAlertDialog.Builder(activity).setMessage("Failed to post to Twitter. Make sure your account is properly linked in preferences.").setPositiveButton("OK", null).create().show();
							return;
						}
						break;
				}
				
				Bitmap bitmap = ImageUtil.createViewSnapshot(image, 0, 640);
				if (bitmap != null)
				{
					ImageUtil.applyWatermark(bitmap, post.getUserFullName());
					
					shareToTarget(activity, bitmap, flyer, post, shareTarget);
				}
			}
		}, null);
		
	}
	
	/**
	 * Builds the share text from the flyer title: Twitter and Instagram each get their own @
	 * handle plus a trailing hashtag, and any other value, including 0 and TARGET_FACEBOOK, gets
	 * the plain closing name with no hashtag. For a flyer titled Beach Night and TARGET_TWITTER,
	 * the text is Show me YOUR photos & videos in "Beach Night" on, then the Twitter handle, then
	 * #jointheparty.
	 */
	private static String getShareMessage(Flyer flyer, int shareTarget)
	{
		String onTarget = "Fiestabox!";
		
		if (shareTarget == TARGET_TWITTER)
		{
			onTarget = "@fiestabox!";
		}
		else if (shareTarget == TARGET_INSTAGRAM)
		{
			onTarget = "@fiestaboxapp!";
		}
		
		
		String message = "Show me YOUR photos & videos in \"" + flyer.getTitle() + "\" on " + onTarget;
		if (shareTarget == TARGET_INSTAGRAM || shareTarget == TARGET_TWITTER)
		{
			message += " #jointheparty";
		}
		
		return message;
	}
	
	/**
	 * Dispatches on the target: Instagram launches the app directly, Twitter opens the in-app
	 * tweet dialog, and any other value goes to the Facebook feed dialog.
	 */
	private static void shareToTarget(RennoraBaseActivity activity, Bitmap bitmap, Flyer flyer, Post post, int shareTarget)
	{
		String description = getShareMessage(flyer, shareTarget);
		SocialPost socialPost = buildSocialPost(flyer, post, shareTarget);
		
		if (shareTarget == TARGET_INSTAGRAM)
		{
			shareToInstagram(activity, bitmap, flyer, description, socialPost);
		}
		else if (shareTarget == TARGET_TWITTER)
		{
			promptForTwitterShare(activity, description, socialPost, bitmap, flyer, post);
		}
		else
		{
			promptForFacebookShare(activity, bitmap, "Fiestabox", description, socialPost, flyer, post);
		}
	}
	
	/**
	 * The share type follows the same three-way split as shareToTarget, so an unknown target is
	 * recorded as facebook. A flyer share passes a null post id, and a post share passes the post
	 * id alongside the flyer id.
	 */
	private static SocialPost buildSocialPost(Flyer flyer, Post post, int shareTarget)
	{
		String shareType;
		if (shareTarget == TARGET_TWITTER)
		{
			shareType = "twitter";
		}
		else if (shareTarget == TARGET_INSTAGRAM)
		{
			shareType = "instagram";
		}
		else
		{
			shareType = "facebook";
		}
		
		return post == null ?
			new SocialPost(shareType, flyer.getId(), null, flyer.getUserId(), null, User.getCurrentProfileId()) :
				new SocialPost(shareType, flyer.getId(), post.getId(), flyer.getUserId(), null, User.getCurrentProfileId());
				
	}
	
	/**
	 * Shows TwitterShareDialog with editable text and the image. On send, the chain is
	 * CreateSocialPostCommand for a token, then UploadSocialImageCommand, then the tweet, and a
	 * failure at either command shows its own alert.
	 */
	private static void promptForTwitterShare(final RennoraBaseActivity activity, String description, final SocialPost socialPost, final Bitmap bitmap, final Flyer flyer, final Post post)
	{
		
		final Action2<String, String> completeTweet = new Action2<String, String>()
		{
			@Override
			public void execute(String shareText, String socialPostUrl)
			{
				// With shareText Great night and token abc, the tweet is Great night, then a
				// spaced dash, then the share link ending in /abc.
				String tweetText = String.format("%s - %s", shareText, socialPostUrl);
				StatusUpdate statusUpdate = new StatusUpdate(tweetText);
				
				// The Runnable handed to tweet shows the failure alert when it is run.
				TwitterManager.tweet(null, statusUpdate, new Runnable()
				{
					@Override
					public void run()
					{
						new RennoraAlertDialog.Builder(activity).setMessage("There was a problem sharing to Twitter. Please try again.").setPositiveButton("OK", null).create().show();
					}
				});
				
			}
		};
		
		TwitterShareDialog dialog = new TwitterShareDialog(activity);
		dialog.setText(description);
		dialog.setBitmap(bitmap);
		dialog.setOnSend(new Action1<String>()
		{
			@Override
			public void execute(final String shareText)
			{
				new CreateSocialPostCommand(socialPost)
				{
					@Override
					public void onSuccess(final String token)
					{
						// Uploads the post's image when a post is being shared, else the flyer's
						// image.
						new UploadSocialImageCommand(bitmap, post == null ? flyer.getImageBase() : post.getImageBase())
						{
							@Override
							public void onSuccess(String imageUrl)
							{
								// The shared link is built from the token returned by
								// CreateSocialPostCommand, not from imageUrl.
								String url = String.format("http://share.fiestabox.example/%s", token);
								completeTweet.execute(shareText, url);
							}
							
							@Override
							public void onFailure(Throwable t, String message)
							{
								new RennoraAlertDialog.Builder(activity).setMessage("There was a problem preparing to share to Twitter. Please try again.").setPositiveButton("OK", null).create().show();
							};
						}.execute();
					};
					
					@Override
					public void onFailure(Throwable t, JSONObject jsonVal)
					{
						new RennoraAlertDialog.Builder(activity).setMessage("There was a problem preparing to share to Twitter. Please try again.").setPositiveButton("OK", null).create().show();
					};
				}.execute();
			}
		});
		dialog.show();
	}
	
	/**
	 * Records the SocialPost first, and builds the feed parameters from the returned token only on
	 * success, so no Facebook request is made if that command fails.
	 */
	private static void promptForFacebookShare(final RennoraBaseActivity activity, final Bitmap bitmap, final String caption, final String description, final SocialPost socialPost, final Flyer flyer, final Post post)
	{
		final Action1<String> onTokenReceived = new Action1<String>()
		{
			public void execute(String token)
			{
				// The token passed in here is already the full share URL built in onSuccess below.
				final String url = token;
				final Bundle params = new Bundle();
				params.putString("name", flyer.getTitle());
				params.putString("caption", caption);
				params.putString("description", description);
				params.putString("link", url);
				
				// The picture parameter is added only once the upload returns its URL, so the feed
				// dialog is built after the upload completes.
				Runnable doThePost = new Runnable()
				{
					@Override
					public void run()
					{
						new UploadSocialImageCommand(bitmap, post == null ? flyer.getImageBase() : post.getImageBase())
						{
							@Override
							public void onSuccess(String imageUrl)
							{
								params.putString("picture", imageUrl);
								
								WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(activity, Session.getActiveSession(), params)).setOnCompleteListener(new WebDialog.OnCompleteListener()
								{
									@Override
									public void onComplete(Bundle values, FacebookException error)
									{
									}
								}).build();
								feedDialog.show();
							}
							
							@Override
							public void onFailure(Throwable t, String message)
							{
								new RennoraAlertDialog.Builder(activity).setMessage("There was a problem preparing to share to Facebook. Please try again.").setPositiveButton("OK", null).create().show();
							};
						}.execute();
					}
				};
				
				// Only the connected path runs doThePost; otherwise the call only opens a Facebook
				// session, reusing an existing one that is neither opened nor closed, and no feed
				// dialog is shown from this call.
				if (FacebookManager.isConnected())
				{
					doThePost.run();
				}
				else
				{
					Session session = Session.getActiveSession();
					
					if (session != null && !session.isOpened() && !session.isClosed())
					{
						session.openForRead(new Session.OpenRequest(activity).setPermissions(FacebookManager.READ_PERMISSIONS));
					}
					else
					{
						Session.openActiveSession(activity, true, null);
					}
				}
			}
		};
		
		new CreateSocialPostCommand(socialPost)
		{
			@Override
			public void onSuccess(String token)
			{
				String url = String.format("http://share.fiestabox.example/%s", token);
				onTokenReceived.execute(url);
			};
			
			@Override
			public void onFailure(Throwable t, JSONObject jsonVal)
			{
				new RennoraAlertDialog.Builder(activity).setMessage("There was a problem preparing to share to Facebook. Please try again.").setPositiveButton("OK", null).create().show();
			};
		}.execute();
		
	}
	
	
	/**
	 * Receives the MediaStore content Uri of the saved flyer image; shareFlyerImage calls it only
	 * when the save succeeded.
	 */
	private interface ShareCallback
	{
		void bitmapPrepared(Uri uri);
	}
	
}

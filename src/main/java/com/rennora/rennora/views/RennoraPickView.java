/*
 * Fills a pick card from a RennoraPick with the user's thumbnail, first name and bio, a
 * Follow/Following link, and flyer thumbnails that open a discussion screen. Read-only mode omits
 * the profile and flyer click handlers, while the follow link stays active. Following is shown
 * when the user, the pick or the static followed-users list says so. Clicking the link switches
 * the label at once, sends a follow or unfollow request when a current user exists, and reverts on
 * failure. Success marks the pick and posts an event on the bus.
 */
package com.rennora.rennora.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.rennora.rennora.DiscussionV2Activity;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.RennoraBaseActivity;
import com.rennora.rennora.ProfileActivity;
import com.rennora.rennora.R;
import com.rennora.rennora.commands.RequestSubscriptionCommand;
import com.rennora.rennora.commands.UnfollowCommand;
import com.rennora.rennora.events.UserFollowedEvent;
import com.rennora.rennora.events.UserUnfollowedEvent;
import com.rennora.rennora.model.Flyer;
import com.rennora.rennora.model.RennoraPick;
import com.rennora.rennora.model.User;
import com.rennora.rennora.utils.BusProvider;
import com.rennora.rennora.utils.FontUtil;
import com.rennora.rennora.utils.ImageUtil;
import com.rennora.rennora.utils.ValidClickChecker;

import java.util.List;

import org.joda.time.DateTime;

/**
 * Card for a RennoraPick: the pick's user with a follow link, and at most two flyers. The Context
 * must be an Activity, because navigation casts it.
 */
public class RennoraPickView extends RelativeLayout {
	/**
	 * Set only by the two-argument constructor; setPick reads it when attaching listeners, so it
	 * has to be in place before that call.
	 */
	private boolean mIsReadOnlyMode;
		
	public RennoraPickView(Context context) {
		this(context, null);
	}
	
	public RennoraPickView(Context context, boolean inReadOnlyMode) {
		this(context, null);
		mIsReadOnlyMode = inReadOnlyMode;
	}
	
	public RennoraPickView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RennoraPickView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflates the card layout into this view itself, so the ids looked up in setPick are its
		// children.
		FontUtil.inflate(inflater, R.layout.rennora_picks, this, true);
	}
	 	
	public void setPick(final RennoraPick pick) {
		final User user = pick.getUser();
		// With no user, the whole user section including the follow link is left untouched and
		// only the flyers are filled.
		if(user != null) {
			NetworkImageView userImage = (NetworkImageView)findViewById(R.id.rennora_picks_profile_image);
			userImage.setImageUrl(
					ImageUtil.smallThumbnail(user.getImageBase(), user.getImageUpdateAt()), 
					RennoraApplication.getImageLoader());
			
			if (!mIsReadOnlyMode) {
				userImage.setOnClickListener(getClickListener(user));
			}
	
			TextView userName = (TextView)findViewById(R.id.rennora_picks_name);
			userName.setText(user.getFirstName());			
			if (!mIsReadOnlyMode) {
				userName.setOnClickListener(getClickListener(user));
			}
			
			TextView userBio = (TextView)findViewById(R.id.rennora_picks_bio);
			userBio.setText(user.getBio());
					
			final TextView subscriptionLink = (TextView)findViewById(R.id.rennora_picks_subscribe);
			// Any one of three sources is enough: the user's own flag, the pick's flag, or the
			// user's id in User.getFollowedUsers().
			if(user.isFollowing() || pick.isSubscribed() || isSubscribed(pick)) {
				subscriptionLink.setText("Following");			
				subscriptionLink.setTextColor(getResources().getColor(R.color.gray_2));
			} else {
				subscriptionLink.setText("Follow!");			
				subscriptionLink.setTextColor(getResources().getColor(R.color.blue));
			}
			subscriptionLink.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (ValidClickChecker.allowClick()) {
						// The link stays disabled until the request ends, which blocks a second
						// toggle while one is pending; with no current user it is re-enabled at
						// once.
						subscriptionLink.setEnabled(false);
		
						// The current label, not the pick, decides the direction, so the link
						// toggles whatever state was shown last.
						if (TextUtils.equals(subscriptionLink.getText(), "Following")) {
							// The label flips before any request is sent, and onFailure restores
							// it.
							setAsUnfollowed("Follow!");	
	
							// When getCurrentUser() is null, no request is sent and only the local
							// state and bus event change.
							if (RennoraApplication.getCurrentUser() != null) {
								new UnfollowCommand(pick.getUser().getId()) {
									@Override
									public void onSuccess() {
										setUnfollowed();
									}
		
									@Override
									public void onFailure() {
										setAsFollowed("Following");
										subscriptionLink.setEnabled(true);
									}
								}.execute();
							} else {
								setUnfollowed();
							}
						} else {
							setAsFollowed("Following");
							
							if (RennoraApplication.getCurrentUser() != null) {
								new RequestSubscriptionCommand(pick.getUser().getId()) {
									@Override
									public void onSuccess() {
										setFollowed();
									}
		
									@Override
									public void onFailure() {
										subscriptionLink.setEnabled(true);
										setAsUnfollowed("Follow!");	
									}
								}.execute();
							} else {
								setFollowed();
							}
						}
					}
				}
				
				// Completes an unfollow by re-enabling the link, clearing the pick's flag and
				// posting the event; it runs on success and also when no request is sent.
				protected void setUnfollowed() {
					subscriptionLink.setEnabled(true);
					pick.setSubscribed(false);
	
					BusProvider.post(new UserUnfollowedEvent());
				}
				
				protected void setFollowed() {
					subscriptionLink.setEnabled(true);
					pick.setSubscribed(true);
	
					BusProvider.post(new UserFollowedEvent());
				}
		
				private void setAsFollowed(String followedText) {				
					subscriptionLink.setText(followedText);
					subscriptionLink.setTextColor(getResources().getColor(R.color.gray_2));
				}
				
				private void setAsUnfollowed(String unfollowedText) {
					subscriptionLink.setText(unfollowedText);
					subscriptionLink.setTextColor(getResources().getColor(R.color.blue));					
				}
			});
		}
		
		// Only the first two flyers of a pick are shown.
		List<Flyer> flyers = pick.getFlyers();
		View leftFlyerView = findViewById(R.id.rennora_picks_flyer_left);
		View rightFlyerView = findViewById(R.id.rennora_picks_flyer_right);
		// Both slots are hidden first, so a card given a pick with fewer flyers than a previous
		// one shows none left over.
		leftFlyerView.setVisibility(View.INVISIBLE);
		rightFlyerView.setVisibility(View.INVISIBLE);		
		
		if (flyers != null && flyers.size() > 0) {
			// Flyers 0 and 1 fill the left and right slots; their large thumbnails get null as the
			// update time, unlike the user's small thumbnail.
			final Flyer leftFlyer = flyers.get(0);
			leftFlyerView.setVisibility(View.VISIBLE);
			((TextView)leftFlyerView.findViewById(R.id.flyer_title)).setText(leftFlyer.getTitle());
		
			((NetworkImageView)leftFlyerView.findViewById(R.id.flyer_image)).setImageUrl(
					ImageUtil.largeThumbnail(leftFlyer.getImageBase(), null), 
					RennoraApplication.getImageLoader());
			if (!mIsReadOnlyMode) {
				leftFlyerView.setOnClickListener(new OnClickListener() {
		
					@Override
					public void onClick(View view) {
						viewDiscussion(leftFlyer);
					}
					
				});
			}
			
			if (flyers.size() > 1) {
				final Flyer rightFlyer = flyers.get(1);
				rightFlyerView.setVisibility(View.VISIBLE);
				((TextView)rightFlyerView.findViewById(R.id.flyer_title)).setText(rightFlyer.getTitle());
					
				((NetworkImageView)rightFlyerView.findViewById(R.id.flyer_image)).setImageUrl(
						ImageUtil.largeThumbnail(rightFlyer.getImageBase(), null), 
						RennoraApplication.getImageLoader());
				if (!mIsReadOnlyMode) {
					rightFlyerView.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View view) {
							viewDiscussion(rightFlyer);
						}
						
					});
				}
			}
		}
	}

	private void viewDiscussion(Flyer flyer) {
		// The cast requires the context to be an Activity; startActivityForResult lets that
		// Activity receive the discussion's result.
		Activity activity = ((Activity)getContext());
		Intent thisIntent = new Intent(getContext(), DiscussionV2Activity.class);
    	thisIntent.putExtra("flyer", flyer);    	
		// REQUEST_DISCUSSION identifies the discussion result in the host Activity's onActivityResult.
		activity.startActivityForResult(thisIntent, RennoraBaseActivity.REQUEST_DISCUSSION);		
	    // Called right after the start call so the slide animation applies to this transition.
	    activity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_slight_out);
	}
	
	private boolean isSubscribed(RennoraPick pick) {
		List<String> followUsers = User.getFollowedUsers();		
		boolean isSubscribed = false;

		// A null or empty list means not followed, without scanning.
		if(followUsers != null && followUsers.size() > 0) {
			isSubscribed = pickIsInSubscriptionList(pick, followUsers);
		}
		
		return isSubscribed;
	}

	private boolean pickIsInSubscriptionList(RennoraPick pick, List<String> followUsers) {
		for(String followUserId : followUsers) {
			// pick.getUser() is non-null here because isSubscribed is only reached inside
			// setPick's user branch; TextUtils.equals also accepts null ids.
			if(TextUtils.equals(followUserId, pick.getUser().getId())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Opens the profile screen with the user parcel under "profile" and the current time under
	 * "date"; unlike flyers it uses startActivity, so no result comes back.
	 */
	private OnClickListener getClickListener(final User user) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ValidClickChecker.allowClick()) {
					Bundle bundle = new Bundle();
					bundle.putParcelable("profile", user);
					bundle.putSerializable("date", DateTime.now());
					
					Intent thisIntent = new Intent(getContext(), ProfileActivity.class);
					thisIntent.putExtras(bundle);
					getContext().startActivity(thisIntent);
					((Activity)getContext()).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_slight_out);
				}
			}
		};
	}
}

/*
 * Builds one row of a notification list from an Event: a header row named by its header id, and a
 * body row with the actor's avatar, a styled text label, and either a round image or a mini flyer
 * image. getLabelText chooses the sentence by event type and styles names and titles with the name
 * and link spans. inflateView picks the image and attaches a click handler. That handler also
 * switches on event type and posts navigation events on the bus; for flyer events it first fetches
 * the flyer while a spinner is shown over the activity's pager container. The row keeps no state
 * beyond its final event and header id.
 */
package com.rennora.rennora.model;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.R;
import com.rennora.rennora.commands.GetFlyerCommand;
import com.rennora.rennora.events.GoToFlyerEvent;
import com.rennora.rennora.events.GoToPostEvent;
import com.rennora.rennora.events.ViewProfileEvent;
import com.rennora.rennora.utils.BusProvider;
import com.rennora.rennora.utils.FontUtil;
import com.rennora.rennora.utils.ImageUtil;
import com.rennora.rennora.utils.UIUtils;
import com.rennora.rennora.views.MiniFlyerView;
import com.rennora.rennora.views.RennoraAlertDialog;
import com.rennora.rennora.views.RoundImageView;

import java.util.List;

import org.joda.time.DateTime;

public class NotificationListRowItem{
	private final Event mEvent;
    /**
     * Section key for the list: 0 gives the "New" header and any other value gives the "Old"
     * header.
     */
    private final int mHeaderId;

    public NotificationListRowItem( Event event, int headerId ) {
    	mEvent = event;
        mHeaderId = headerId;
    }

    public View inflateHeader( LayoutInflater inflater, ViewGroup parent )
    {
        ViewGroup view = (ViewGroup)FontUtil.inflate( inflater, R.layout.updates_header, parent, false );
        TextView text = (TextView)view.findViewById( R.id.headerText );
        text.setText(mHeaderId == 0 ? "New" : "Old");
        return view;
    }

    /**
     * Widened to long for callers, but it is the same header id given to the constructor.
     */
    public long getHeaderId() {
    	return mHeaderId;
    }

    public View inflateView( LayoutInflater inflater, ViewGroup parent )
    {
        View view = FontUtil.inflate( inflater, R.layout.notification_row, parent, false );
        RoundImageView buddyImage = (RoundImageView)view.findViewById(R.id.buddyImage);
        // The avatar always shows the event's user, apart from the right-hand image chosen below.
        buddyImage.setImageUrl(ImageUtil.largeThumbnail(mEvent.getUserImageBase(), mEvent.getUserImageUpdatedAt()),
        		RennoraApplication.getImageLoader());

        TextView text = (TextView)view.findViewById( R.id.text );
        text.setText( getLabelText(), TextView.BufferType.SPANNABLE);

        RoundImageView notificationImage = (RoundImageView)view.findViewById(R.id.notificationImage);
        // Large events are the flyer event types, plus a newPost that carries an image base. They
        // always take the last branch below, which shows the mini flyer view and hides the round
        // image.
        boolean largeEvent = isFlyerEvent( mEvent.getType() ) || isNewPostWithFlyerImage( mEvent );
        MiniFlyerView flyerImage = (MiniFlyerView)view.findViewById(R.id.notificationFlyer);
    	// Buddy events show the event's own image in the round view. The flyer view is made
    	// INVISIBLE, not GONE, so it still takes up its layout space.
    	if( !largeEvent && ( mEvent.getType() == EventType.acceptedBuddy || mEvent.getType() == EventType.newBuddyRequest ) ) {
        	flyerImage.setVisibility(View.INVISIBLE);
            notificationImage.setImageUrl(ImageUtil.largeThumbnail(mEvent.getImageBase(), mEvent.getImageUpdatedAt()),
            		RennoraApplication.getImageLoader());
        } else if ( !largeEvent && ( mEvent.getType() == EventType.shareOrg ) ) {
        	// Org shares show the organisation's image instead of the event image.
        	flyerImage.setVisibility(View.INVISIBLE);
            notificationImage.setImageUrl(ImageUtil.largeThumbnail(mEvent.getOrgImageBase(), mEvent.getOrgImageUpdatedAt()),
            		RennoraApplication.getImageLoader());
        } else {
            // The second argument is true only for events that are not large; for example, an
            // addPhotoBalloon event reaches this branch with largeEvent false and passes true.
            flyerImage.setImageUrl(ImageUtil.largeThumbnail(mEvent.getImageBase(), mEvent.getImageUpdatedAt()), !largeEvent);
        	notificationImage.setVisibility(View.INVISIBLE);
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View notificationView) {
                // Event types with no case here, such as acceptedBuddy or removedFlyer, do nothing
                // when the row is tapped.
                switch (mEvent.getType()) {
					case shareOrg:
						// The profile is opened from a Subscription built from the event's org id,
						// org image and data string; getLabelText also shows that data string as
						// the org name. Nothing is posted without an org id.
						String orgId = mEvent.getOrgId();
						if (orgId != null) {
	       					Subscription subscription = new Subscription();
	       					subscription.setId(orgId);
	       					subscription.setImageBase(mEvent.getOrgImageBase());
	       					subscription.setTitle(mEvent.getData());
	       	    			BusProvider.post(new ViewProfileEvent(subscription, new DateTime()));
						}
						   					
	   					break;
                	case flyerImDown:
                		String flyerId = mEvent.getFlyerId();
                		if (flyerId != null) {
                			mEvent.getPostId();
                			// Opens the flyer with no post selected and -1 as the offset, the same
                			// as the no-post path below.
                			BusProvider.post(new GoToPostEvent(flyerId, null, -1, null));
                		}
                		
                		break;
                	case addPhotoBalloon:
                	case addCommentBalloon:
                	case addPhotoCommentBalloon:
                	case sharedSocialPost:
                	case mention:
                	case newPost:
                		String parentId = mEvent.getFlyerId();
                		if (parentId != null) {
                			String postId = mEvent.getPostId();
                			int offset = mEvent.getOffset();

                			// When a parent post id is present, it and the parent offset replace
                			// the event's own post id and offset.
                			if (mEvent.getParentPostId() != null) {
                				postId = mEvent.getParentPostId();
                				offset = mEvent.getParentPostOffset();
                			}
                			
                			// With no post id at all, the flyer is opened at no post, as
                			// flyerImDown does.
                			if (postId == null) {
                				BusProvider.post(new GoToPostEvent(parentId, null, -1, null));
                			} else {
                				BusProvider.post(new GoToPostEvent(parentId, postId, offset, null));
                			}
                		}
                		
                		break;
                	case addFlyerBalloon:
                	case newFlyer:
                		// Held in a final local so the anonymous command's callbacks can read it.
                		final String flyerIdCapture = mEvent.getFlyerId();
                		if (flyerIdCapture != null) {
          	       			// The spinner is shown before the fetch starts, and both callbacks
          	       			// hide it, so it stays up for the whole request.
          	       			createLoadingSpinner(notificationView);
                			new GetFlyerCommand(flyerIdCapture) {
                				@Override
                				public void onSuccess(Flyer flyer) {
                	    			hideLoadingSpinner(notificationView);
                	    			// The fetched Flyer is not passed on; the navigation event
                	    			// carries only the id and the event's flyer time.
                	    			BusProvider.post(new GoToFlyerEvent(flyerIdCapture, mEvent.getFlyerTime(), ActionBarMode.FlyerBack, null, null));
                				}

				                @Override
				                public void onFailure(String errorMessage) {
				        			hideLoadingSpinner(notificationView);
				                	// Only an error text containing "Could not find flyer" is
				                	// treated as a removal, and it names the user when a first
				                	// name exists. Any other failure, including an empty message,
				                	// gets the broken-link text.
				                	if (!TextUtils.isEmpty(errorMessage) 
				                			&& errorMessage.contains("Could not find flyer")) {
				                        String userName = mEvent.getUserFirstName();
				                        if (!TextUtils.isEmpty(userName)) {
				                        	showErrorMessage("Oh no!", userName + " has removed this Adventure!", notificationView.getContext());
				                        } else {
				                        	showErrorMessage("Oh no!", "This Adventure has been removed.", notificationView.getContext());				                        	
				                        }
				                    } else {
				                    	showErrorMessage("Oh no!", "This link appears to be broken", notificationView.getContext());
				                    }
				                }
                			}.execute();
                		}
			                    
                		break;
                }
            }
        } );
        
        return view;
    }

    private void showErrorMessage(String title, String message, Context context) {
        // Without a context no dialog is built or shown.
        if (context != null) {
        	new RennoraAlertDialog.Builder(context)
        		.setTitle(title)
        		.setMessage(message)
        		.setCancelable(true)
        		.setPositiveButton("OK", null)
        		.create()
        		.show();
        }
	}

	/**
	 * Shows a 50 dp spinner in the activity's pager container. A spinner already found there by
	 * its id is reused, so repeated taps never add a second one. The RelativeLayout params with
	 * CENTER_IN_PARENT are only applied when a new spinner is added.
	 */
	public void createLoadingSpinner(View view) {
		ViewGroup parentView = (ViewGroup)getParent(view);
		
		if (parentView != null) {
			ProgressBar spinner = (ProgressBar)parentView.findViewById(R.id.loading_spinner);
			boolean exists = true;
		    
			if (spinner == null) {
				spinner = new ProgressBar(view.getContext());
				exists = false;
			}
			
			spinner.setVisibility(View.VISIBLE);
			// The fixed id lets later calls and hideLoadingSpinner find this spinner through
			// findViewById.
			spinner.setId(R.id.loading_spinner);
			int widthHeight = (int) UIUtils.convertDpToPixel(50, view.getContext());
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(widthHeight, widthHeight);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			if (!exists) {
				parentView.addView(spinner, params);
			}
		}
	}
	
	/**
	 * Hides the spinner rather than removing it, so createLoadingSpinner can find it and show it
	 * again.
	 */
	public void hideLoadingSpinner(View view) {
		View parentView = getParent(view);
		if (parentView != null) {
    		ProgressBar spinner = (ProgressBar)parentView.findViewById(R.id.loading_spinner);
    		if (spinner != null) {
    			spinner.setVisibility(View.GONE);
    		}
		}
	}
	
	/**
	 * Searches the whole activity, not the row, so the view's context must be an Activity; any
	 * other context makes the cast throw ClassCastException.
	 */
	private View getParent(View view) {
		return ((Activity)view.getContext()).findViewById(R.id.pager_container);
	}
	
	/**
	 * True only for newPost events with a non-empty image base; these rows use the mini flyer
	 * view, as flyer events do.
	 */
	private boolean isNewPostWithFlyerImage(Event event) {
		return event.getType() == EventType.newPost && ! TextUtils.isEmpty(event.getImageBase());
	}
	
	/**
	 * Includes addCommentBalloon but not addPhotoBalloon or addFlyerBalloon, so comment balloons
	 * are the only balloon type treated as large.
	 */
	private boolean isFlyerEvent( EventType et ) {
		return et == EventType.flyerFlake ||
				et == EventType.flyerImDown ||
				et == EventType.newFlyer ||
				et == EventType.removedFlyer ||
				et == EventType.addCommentBalloon;
	}
	
	/**
	 * Builds the sentence for the event type. The actor's first name gets the name span from index
	 * 0, and a trailing title or org name gets the link span, measured back from the end of the
	 * text.
	 */
	final SpannableString getLabelText(){
		String title = mEvent.getTitle();
		String userName = mEvent.getUserFirstName();
		SpannableString result;
		switch( mEvent.getType() )
		{
            case shareOrg:
                String orgUsername = mEvent.getData();
                // For example, user Ann and org Hikers give "Ann suggested you follow Hikers", and
                // the link span covers the last 6 characters.
                result = new SpannableString(String.format("%s suggested you follow %s", userName, orgUsername));
                if (userName != null) {
                    applyNameSpan( result, 0, userName.length() );
                }
                if (orgUsername != null) {
                    applyLinkSpan( result, result.length() - orgUsername.length(), result.length() );
                }
                break;
			case newPost:
			case flyerImDown:
				// The first name starts the text, so the name span can later be applied from index
				// 0.
				SpannableStringBuilder builder = new SpannableStringBuilder( String.valueOf( userName ) );
                List<String> users = mEvent.getUsers();
                boolean multipleUsers = false;
				// More than two users switches to a count: 5 users read "and 4 others", and more
				// than 10 are capped at "and 9+ others". Otherwise a second first name, if there
				// is one, is joined with "&".
				if( users.size() > 2 ){
                    if (users.size() > 10) {
                        builder.append( " and 9+ others" );
                    } else {
                        builder.append( String.format( " and %d others", users.size() - 1 ) );
                    }
					multipleUsers = true;
				}else if( !TextUtils.isEmpty( mEvent.getSecondUserFirstName() ) ){
					builder.append( String.format(" & %s", mEvent.getSecondUserFirstName() ) );
					multipleUsers = true;
				}
				// A second name or a count makes the verb plural, as in "Ann & Ben are posting in
				// Beach".
				if( mEvent.getType() == EventType.newPost ){
					builder.append( String.format( " %s posting in ", multipleUsers ? "are" : "is" ) );
				}else{
					builder.append( String.format( " %s down for ", multipleUsers ? "are" : "is" ) );
				}
				// The location title is the fallback when the event has no title. With neither,
				// the sentence ends after the verb phrase and has no link span.
				if( TextUtils.isEmpty( title ) ){
					title = mEvent.getLocationTitle();
				}
				if( !TextUtils.isEmpty( title ) ){
					builder.append( title );
					applyLinkSpan( builder, builder.length()-title.length(), builder.length() );
				}
				result = new SpannableString(builder);
				// Like the other branches, the name span is only applied when a first name is
				// present.
				if (userName != null) {
					applyNameSpan( result, 0, userName.length() );
				}
				break;
			case addPhotoCommentBalloon:
				// Uses the same "comment" noun as addCommentBalloon.
				result = new SpannableString(getBalloonMessage(userName, mEvent.getCount(), "comment"));
				if (userName != null) {
					applyNameSpan( result, 0, userName.length() );
				}
				break;
			case acceptedBuddy: {
                String name = mEvent.getUserFirstName();
				// Html.fromHtml drops the anchor tags, so the name starts at index 0 of the plain
				// text and both spans cover exactly the name.
				Spanned html = Html.fromHtml("<a>"+name+"</a> accepted your Follower request!");
				result = new SpannableString( html );
				if (name != null) {
					applyNameSpan( result, 0, name.length() );
					applyLinkSpan(  result, 0, name.length());
				}
            }
                break;
			case addPhotoBalloon:
				result = new SpannableString(getBalloonMessage(userName, mEvent.getCount(), "photo"));
				if (userName != null) {
					applyNameSpan( result, 0, userName.length() );
				}
				break;
			case addCommentBalloon:
				result = new SpannableString(getBalloonMessage(userName, mEvent.getCount(), "comment"));
				if (userName != null) {
					applyNameSpan( result, 0, userName.length() );
				}
				break;
            case sharedSocialPost:
                // The data string picks the network. Any value other than twitter or instagram,
                // including null, falls through to the Facebook wording.
                if (TextUtils.equals(mEvent.getData(), "twitter")) {
                    result = new SpannableString(userName + " tweeted your photo!");
                }  else if (TextUtils.equals(mEvent.getData(), "instagram")) {
                    result = new SpannableString(userName + "  reposted your photo to Instagram!");
                } else {
                    result = new SpannableString(userName + " shared your photo to Facebook!");
                }   

                if (userName != null) {
                    applyNameSpan( result, 0, userName.length() );
                }
                break;
            case mention:      
                // Unlike newPost, this case has no location fallback, and the link span is set
                // only for a non-empty title.
                result = new SpannableString(userName + " mentioned you in " + title);
                if (userName != null) {
                    applyNameSpan( result, 0, userName.length() );
                }
                if (!TextUtils.isEmpty(title)) {
                    applyLinkSpan( result, result.length() - title.length(), result.length() );
                }
                break;
			case newFlyer:
				result = new SpannableString(String.format("%s posted %s", userName, title));
				if (userName != null) {
					applyNameSpan( result, 0, userName.length() );
				}
				if (title != null) {
					applyLinkSpan( result, result.length() - title.length(), result.length() );
				}
				break;
			case addFlyerBalloon:
				result = new SpannableString(getBalloonMessage(userName, mEvent.getCount(), "Story"));
				if (userName != null) {
					applyNameSpan( result, 0, userName.length() );
				}
				break;
			case removedFlyer:
				// As with newFlyer, the title ends the text, so its link span runs from the length
				// minus the title length to the end.
				result = new SpannableString(String.format("%s canceled %s", userName, title));
				if (userName != null) {
					applyNameSpan( result, 0, userName.length() );
				}
				if (title != null) {
					applyLinkSpan( result, result.length() - title.length(), result.length() );
				}
				break;
			default:
				// Types with no label case, such as newBuddyRequest, get an empty label.
				result = new SpannableString("");
		}
		
		return result;
	}
	
	/**
	 * Marks a range as bold sans-serif in the gray_5 colour, passing 0 as the span flags.
	 */
	final void applyNameSpan( Spannable text, int start, int end ){
		int color = RennoraApplication.getContext().getResources().getColor(R.color.gray_5);
		text.setSpan( new ForegroundColorSpan(color), start, end, 0 );
		text.setSpan(new TypefaceSpan("sans-serif"), start, end, 0);
		text.setSpan( new StyleSpan(Typeface.BOLD), start, end, 0 );
	}
	
	/**
	 * Same styling as applyNameSpan but in the blue colour; it is used for titles, org names and
	 * the accepted-buddy name.
	 */
	final void applyLinkSpan( Spannable text, int start, int end ){
		int color = RennoraApplication.getContext().getResources().getColor(R.color.blue);
		text.setSpan( new ForegroundColorSpan(color), start, end, 0 );
		text.setSpan(new TypefaceSpan("sans-serif"), start, end, 0);
		text.setSpan( new StyleSpan(Typeface.BOLD), start, end, 0 );
	}
	
	/**
	 * count includes the named user, so count - 1 is the number of others. A count of 1 gives "Ann
	 * ballooned your photo", 2 gives "Ann & 1 other", and 4 gives "Ann & 3 others"; the last two
	 * put a line break before "ballooned".
	 */
	final String getBalloonMessage(String name, int count, String type){
		String msg;
		if((count - 1) == 0) {
			msg = String.format("%s ballooned your %s", name, type);
		} else if ((count - 1) == 1) {
			msg = String.format("%s & 1 other\nballooned your %s", name, type);
		} else {
			msg = String.format("%s & %d others\nballooned your %s", name, count - 1, type);
		}
		return msg;
	}
}

/*
 * Binds a list of real-time photos into a sticky-header list, where each position gets its own
 * header row and its own image row. The header row shows the poster's avatar, name, elapsed time,
 * a post count and a mini flyer, and tapping the avatar or the mini flyer opens ProfileActivity.
 * Tapping the photo loads its flyer with GetFlyerCommand, and GetPostCommand as well when the
 * offset is unknown, and then opens DiscussionV2Activity. Any failure whose message lacks "403"
 * posts a ViewFlyersEvent for the current user instead. The caller's list is held by reference and
 * the activity only weakly.
 */
package com.rennora.rennora.adapters;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.crashlytics.android.Crashlytics;
import com.rennora.rennora.DiscussionV2Activity;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.RennoraBaseActivity;
import com.rennora.rennora.ProfileActivity;
import com.rennora.rennora.R;
import com.rennora.rennora.commands.GetFlyerCommand;
import com.rennora.rennora.commands.GetFlyerListCommand;
import com.rennora.rennora.commands.GetPostCommand;
import com.rennora.rennora.commands.GetPostsCommand;
import com.rennora.rennora.events.GoToPostEvent;
import com.rennora.rennora.events.ViewDiscussionEvent;
import com.rennora.rennora.events.ViewFlyersEvent;
import com.rennora.rennora.fragments.RealTimeAdapter;
import com.rennora.rennora.model.DynamicAdapter;
import com.rennora.rennora.model.Flyer;
import com.rennora.rennora.model.Post;
import com.rennora.rennora.model.Profile;
import com.rennora.rennora.model.RealTimeHeaderViewHolder;
import com.rennora.rennora.model.RealTimePhoto;
import com.rennora.rennora.model.ScrollPosition;
import com.rennora.rennora.model.User;
import com.rennora.rennora.utils.BalloonUtils;
import com.rennora.rennora.utils.BusProvider;
import com.rennora.rennora.utils.DateTimeUtil;
import com.rennora.rennora.utils.FontUtil;
import com.rennora.rennora.utils.ImageUtil;
import com.rennora.rennora.views.MiniFlyerView;
import com.rennora.rennora.views.RoundImageView;
import com.rennora.rennora.views.sticklistview.StickyListHeadersAdapter;

import java.lang.ref.WeakReference;
import java.util.List;

import org.joda.time.DateTime;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

public class RealTimePhotoAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer, DynamicAdapter, RealTimeAdapter {

    /**
     * Declared but not read by any code in this class.
     */
    private static final String TAG = RealTimePhotoAdapter.class.getSimpleName();
    /**
     * The same list object the caller passed in, so any change the caller makes to it is seen
     * through getCount, getItem and the row builders.
     */
    private final List<RealTimePhoto> mRealTimePhotos;
    /**
     * Held weakly so the adapter does not keep the activity alive; the click listeners null-check
     * it before use.
     */
    private final WeakReference<RennoraBaseActivity> mActivity;

    public RealTimePhotoAdapter(RennoraBaseActivity activity, List<RealTimePhoto> realTimePostsList, ListView listview) {
        this.mActivity = new WeakReference<RennoraBaseActivity>(activity);
        this.mRealTimePhotos = realTimePostsList;
    }

    /**
     * Methods required for support sticky header view.
     */
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {

        View rowView;
        // Positions at or past the list size get the plain empty layout instead of a bound header.
        if (position < this.mRealTimePhotos.size()) {
            RealTimePhoto realTimePhoto = mRealTimePhotos.get(position);
            // mActivity.get() is dereferenced without a null check here, so headers must be built
            // while the activity is still alive.
            rowView = inflateHeaderRow(this.mActivity.get().getLayoutInflater(), parent, realTimePhoto, convertView);
        } else {
            // empty row
            rowView = FontUtil.inflate(this.mActivity.get().getLayoutInflater(), R.layout.empty, parent, false);
        }
        return rowView;
    }

    /**
     * Reuses headerView when it is given, and otherwise inflates the header layout and attaches a
     * RealTimeHeaderViewHolder as its tag. Either way it rebinds every field and listener, so a
     * recycled header never shows the previous photo's data.
     */
    public View inflateHeaderRow(LayoutInflater inflater, ViewGroup parent, final RealTimePhoto realTimePhoto, View headerView) {
        final Flyer flyer = realTimePhoto.getFlyer();
        View convertView;
        if (headerView == null) {
            convertView = FontUtil.inflate(inflater, R.layout.real_time_photo_header_row, parent, false);
            // The holder caches the child views once per inflated header; the flyer and photo
            // passed here are overwritten again just below on every bind.
            convertView.setTag(new RealTimeHeaderViewHolder((RoundImageView) convertView.findViewById(R.id.buddyImage),
                    (TextView) convertView.findViewById(R.id.rtp_location),
                    (MiniFlyerView) convertView.findViewById(R.id.notificationFlyer),
                    (TextView) convertView.findViewById(R.id.rtp_user),
                    (TextView) convertView.findViewById(R.id.rtp_timestamp), flyer , realTimePhoto));
        } else {
            convertView = headerView;
        }
        RealTimeHeaderViewHolder viewHolder = (RealTimeHeaderViewHolder) convertView.getTag();
        // Refreshes the holder's model references on every bind, because a recycled view still
        // carries the objects from its last position.
        viewHolder.setFlyer(flyer);
        viewHolder.setRealTimePhoto(realTimePhoto);

        RoundImageView imageView = viewHolder.getBuddyImage();
        imageView.setProfileImageUrl(realTimePhoto.getUserId(), ImageUtil.largeThumbnail(realTimePhoto.getUserImageBase(), realTimePhoto.getImageUpdatedAt()), RennoraApplication.getImageLoader());

        // A new listener is set on each bind so that it captures this call's realTimePhoto rather
        // than an earlier one.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final RennoraBaseActivity activity = mActivity.get();
                if(activity != null) {
                    Intent intent = new Intent(activity, ProfileActivity.class);
                    Profile profile = realTimePhoto.getProfile();
                    intent.putExtra("profile", profile);
                    intent.putExtra("date", DateTime.now());
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_slight_out);
                }
            }
        });

        TextView loc = viewHolder.getText();
        String location = flyer.getLocationTitle();
        // Only a non-null title is trimmed; a null title reaches miniFlyerView.setText unchanged.
        if(location != null){ location = location.trim(); }
        // Shows the flyer's post count, for example a count of 12 gives "12 Posts"; the location
        // goes to the mini flyer below.
        loc.setText(String.format("%s Posts", flyer.getFullPostCount()));

        TextView timestamp = viewHolder.getTimeStamp();
        String timeElapsedText = DateTimeUtil.getElapsedTimeString(realTimePhoto.getCreateTime());
        timestamp.setText(timeElapsedText);

        TextView user = viewHolder.getBuddyName();
        user.setText(realTimePhoto.getUserFullName());

        MiniFlyerView miniFlyerView = viewHolder.getMiniFlyerView();
        miniFlyerView.setText(location);

        String imageUrl = ImageUtil.smallThumbnail(flyer.getImageBase(), flyer.getImageUpdatedAt());
        miniFlyerView.setImageUrl(imageUrl, false);
        // Also passes the flyer as "startingFlyer", which the avatar tap above does not.
        miniFlyerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final RennoraBaseActivity activity = mActivity.get();
                if(activity != null) {
                    Intent intent = new Intent(activity, ProfileActivity.class);
                    Profile profile = flyer.getProfile();
                    intent.putExtra("startingFlyer", flyer);
                    intent.putExtra("profile", profile);
                    intent.putExtra("date", DateTime.now());
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_slight_out);
                }
            }
        });

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Returning the position gives every row its own header id, so each photo has a separate
        // sticky header.
        return position; // should be unique with each header
    }

    @Override
    public boolean skipStickyHeaders() {
        return false;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // Sections are not used: every position maps to section 0 and getSections returns an empty
        // array.
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    @Override
    public Object[] getSections() {
        return new Object[0];
    }

    /*************************************************************
     * Regular adapter code
     ************************************************************/

    @Override
    public int getCount() {
        return mRealTimePhotos.size();
    }

    /**
     * Records where the list is scrolled as the first visible adapter position plus the pixel top
     * of child 0. For example, item 7 scrolled 35px above the edge gives (7, -35). A null list, or
     * a list with no children, falls back to a top of 0.
     */
    protected ScrollPosition getScrollPosition(ListView listView) {
        ScrollPosition position;
        if (listView != null) {
            int firstVisiblePosition = listView.getFirstVisiblePosition();
            View firstVisibleView = listView.getChildAt(0);
            int top = (firstVisibleView != null) ? firstVisibleView.getTop() : 0;
            position = new ScrollPosition(firstVisiblePosition, top);
        } else {
            position = new ScrollPosition(0, 0);
        }
        return position;
    }

    @Override
    public Object getItem(int position) {
        // Returns null rather than throwing for an empty list or an out-of-range index, for
        // example getItem(-1).
        if (mRealTimePhotos.size() == 0 || position < 0 || position >= mRealTimePhotos.size()){
            return null;
        }
        return mRealTimePhotos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on each call and convertView is not used, so the listeners and
        // balloons set below always belong to this row alone.
        View rowView = FontUtil.inflate(this.mActivity.get().getLayoutInflater(), R.layout.real_time_photo_image_row, parent, false);
        if(position >= mRealTimePhotos.size()) {
            // An out-of-range position is logged to Crashlytics and the unbound row is returned.
            Crashlytics.logException(new Exception("position > count"));
        }else {
            final RealTimePhoto realTimePhoto;
            try {
                realTimePhoto = mRealTimePhotos.get(position);
            }catch(IndexOutOfBoundsException x) {
                rowView = FontUtil.inflate(this.mActivity.get().getLayoutInflater(), R.layout.real_time_photo_image_row, parent, false);
                return rowView;
            }
            final NetworkImageView view = (NetworkImageView) rowView.findViewById(R.id.realTimePhotoImage);
            String imageUrl = ImageUtil.image(realTimePhoto.getImageBase(), realTimePhoto.getImageUpdatedAt());
            // The low-res image is decoded and shown only when the full-size URL is not already
            // cached. The NetworkImageView then replaces it once setImageUrl finishes loading.
            if(RennoraApplication.getImageCache().get(imageUrl) == null){
                String lowResImageString = realTimePhoto.getLowResImage();
                if(lowResImageString != null) {
                       CacheableBitmapDrawable cacheableBitmapDrawable = new CacheableBitmapDrawable(ImageUtil.decodeBase64Bitmap(lowResImageString), RennoraApplication.RECYCLE_POLICY);
                       view.setImageDrawable(cacheableBitmapDrawable);
                    }
            }
            view.setImageUrl(imageUrl, RennoraApplication.getImageLoader());
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GoToPostEvent goToPostEvent = new GoToPostEvent(realTimePhoto.getFlyerId(), realTimePhoto.getId(), realTimePhoto.getOffset(), null);
                    openPost(goToPostEvent);
                }

                // Builds a ViewDiscussionEvent from the loaded flyer and the event's offset and
                // animations, then starts the discussion activity with that flyer and offset.
                private void goToPost(Flyer flyerItem, GoToPostEvent goToPostEvent) {
                    ViewDiscussionEvent event = new ViewDiscussionEvent(flyerItem, flyerItem.getTitle(), goToPostEvent.getOffset(), goToPostEvent.getEnterAnimations(), goToPostEvent.getExitAnimations());
                    // Clears the bitmap and post caches and marks that day's flyer cache stale
                    // before opening the discussion with REQUEST_DISCUSSION.
                    RennoraApplication.clearInMemoryBitmapCaches();
                    GetPostsCommand.clearCache();
                    final Activity activity = mActivity.get();
                    if(activity != null) {
                        // The flyer cache key is the flyer's date truncated to the start of its
                        // day, turned into a string. When no cache exists for that day, nothing is
                        // marked.
                        final GetFlyerListCommand.FlyerCache flyerCache = GetFlyerListCommand.sFlyerCache.get(event.getFlyer().getDateTime().withTimeAtStartOfDay().toString());
                        if(flyerCache != null){
                            flyerCache.needsUpdate = true;
                        }
                        Intent intent = new Intent(activity, DiscussionV2Activity.class);
                        intent.putExtra("flyer", event.getFlyer());
                        intent.putExtra("offset", event.getOffset());
                        activity.startActivityForResult(intent, RennoraBaseActivity.REQUEST_DISCUSSION);
                        activity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_slight_out);
                    }
                }

                private void openPost(final GoToPostEvent event) {
                    // Requests the flyer with a start of max(0, offset − 12) and a count of 24.
                    // For example, offset 40 gives start 28 and offset 5 gives start 0. An unknown
                    // offset of -1 also clamps to 0.
                    new GetFlyerCommand(event.getFlyerId(), Math.max(0, event.getOffset() - 12), 24){
                        @Override
                        public void onSuccess(final Flyer flyerItem) {
                            // An offset of -1 means the post's position is unknown. In that case
                            // the post is fetched first, its offset is copied into the event, and
                            // only then does navigation happen.
                            if(event.getOffset() != -1) {
                                GoToPostEvent goToPostEvent = event;
                                goToPost(flyerItem, goToPostEvent);
                            } else {
                                new GetPostCommand(flyerItem.getId(), event.getPostId()){
                                    @Override
                                    public void onSuccess(Post post) {
                                        event.setOffset(post.getOffset());
                                        goToPost(flyerItem, event);
                                    }

                                    @Override
                                    public void onFailure(String errorString) {
                                        // A failure message containing "403" posts nothing. An
                                        // empty or null message, or any other error, sends the
                                        // user to their own flyers.
                                        if(TextUtils.isEmpty(errorString) || errorString.contains("403") == false) {
                                            BusProvider.post(new ViewFlyersEvent(RennoraApplication.getCurrentUser().getId(), null));
                                        }
                                    }
                                }.execute();
                            }
                        }

                        @Override
                        public void onFailure(String errorString) {
                            // Same rule as the post lookup: only failures without "403" post a
                            // ViewFlyersEvent for the current user.
                            if(TextUtils.isEmpty(errorString) || errorString.contains("403") == false) {
                                BusProvider.post(new ViewFlyersEvent(RennoraApplication.getCurrentUser().getId(), null));
                            }
                        }
                    }.execute();
                 }
            });

            final View view1 = rowView;
            // The long-press result is always true, which marks the press as consumed.
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    view1.findViewById(R.id.real_time_photo_container);
                    realTimePhoto.getUserId().equals(User.getCurrentProfileId());
                    return true;
                }
            });
            // Balloons are attached to this row's photo view. The row root is cast to
            // RelativeLayout, so the row layout's root must be one.
            BalloonUtils.setupBalloons(this.mActivity.get(), (RelativeLayout)rowView, realTimePhoto, R.id.realTimePhotoImage);
         }

        return rowView;
    }

}

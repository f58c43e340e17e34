/*
 * Drives a ListView showing one flyer's discussion. Row 0 is either a header built from the flyer
 * or, while earlier posts are still unloaded, a pending spinner. Then comes one row per loaded
 * post, and while posts remain past the loaded range, a trailing pending row. Posts live in the
 * flyer's sparse PostContainer, indexed by absolute offset, and mFirstLoadedPost maps list
 * position p (p ≥ 1) to offset mFirstLoadedPost + p - 1. Rendering rows near unloaded offsets
 * triggers paged GetPostsCommand loads, which merge results into the container and keep the
 * visible rows in place. The hosting activity calls the public handlers to add locally posted
 * messages, apply upload results and refresh the list.
 */
package com.rennora.rennora.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RSRuntimeException;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.crashlytics.android.Crashlytics;
import com.rennora.rennora.DiscussionV2RepliesActivity;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.RennoraBaseActivity;
import com.rennora.rennora.ProfileActivity;
import com.rennora.rennora.R;
import com.rennora.rennora.commands.AddToProfileCommand;
import com.rennora.rennora.commands.DeletePostCommand;
import com.rennora.rennora.commands.GetCommentsCommand;
import com.rennora.rennora.commands.GetFlyerListCommand;
import com.rennora.rennora.commands.GetPostsCommand;
import com.rennora.rennora.commands.GetSingleFlyerCommand;
import com.rennora.rennora.commands.GetUserProfileCommand;
import com.rennora.rennora.commands.GetUserStatusCommand;
import com.rennora.rennora.commands.RemoveFromProfileCommand;
import com.rennora.rennora.commands.TrackBannerTappedCommand;
import com.rennora.rennora.events.PostContainerUpdatedEvent;
import com.rennora.rennora.events.PostDiscussionMesssage;
import com.rennora.rennora.events.RefreshListEvent;
import com.rennora.rennora.events.ScrollToEndEvent;
import com.rennora.rennora.model.EventManager;
import com.rennora.rennora.model.Flyer;
import com.rennora.rennora.model.Mention;
import com.rennora.rennora.model.Post;
import com.rennora.rennora.model.PostContainer;
import com.rennora.rennora.model.Postable;
import com.rennora.rennora.model.User;
import com.rennora.rennora.model.UserStatus;
import com.rennora.rennora.utils.Action;
import com.rennora.rennora.utils.ActionUtil;
import com.rennora.rennora.utils.BalloonUtils;
import com.rennora.rennora.utils.BusProvider;
import com.rennora.rennora.utils.CircleTransformation;
import com.rennora.rennora.utils.FontUtil;
import com.rennora.rennora.utils.ImageUtil;
import com.rennora.rennora.utils.UIUtils;
import com.rennora.rennora.utils.ValidClickChecker;
import com.rennora.rennora.utils.ViewTracker;
import com.rennora.rennora.views.BalloonView;
import com.rennora.rennora.views.GifMovieView;
import com.rennora.rennora.views.MentionEditText;
import com.rennora.rennora.views.MutableVideoView;
import com.rennora.rennora.views.RennoraAlertDialog;
import com.rennora.rennora.views.RoundImageView;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

/**
 * Post rows are bound through PostViewHolder. The same header-binding code serves both posts and
 * the two inline reply previews, which is why most binding methods take a holder rather than a
 * view.
 */
public class DiscussionV2Adapter extends BaseAdapter {
    private static final String TAG = "DiscussionV2Adapter";

    /**
     * Header and pending rows report view type -1 from getItemViewType, which ListView treats as
     * "ignore". Those rows are never recycled, so a convertView passed to getView is always a post
     * row of the matching layout.
     */
    private final static int VIEW_TYPE_TEXT_POST = 0;
    private final static int VIEW_TYPE_PHOTO_POST = 1;
    private static final int VIEW_TYPE_COUNT = 2;
    /**
     * Held weakly so the adapter does not keep the activity alive.
     */
    private final WeakReference<RennoraBaseActivity> mActivity;
    /**
     * Used for the recycler listener, for posting deferred work, and for reading and restoring the
     * scroll position after earlier posts are inserted above.
     */
    private final ListView mListView;
    private Flyer mFlyer;
    /**
     * The same container object the flyer holds. Unloaded offsets read back as null, and
     * getPostCount is the server's total, not the number loaded.
     */
    private PostContainer mPosts;
    /**
     * The post the user tapped to reply to. Its active flag drives the checked highlight, and
     * replyListener keeps at most one post active.
     */
    private Post mCurrentReplyPost = null;
    /**
     * Inflated once and reused for both the top and the bottom pending row.
     */
    private View mPendingView;


    /**
     * Posts written locally but not yet confirmed, keyed by the callback id of their upload.
     * Filled by addPendingPost and drained by handlePostUploadedEvent or removeTempPost.
     */
    private Map<String, Post> mPendingPosts = new HashMap<>();
    private GetPostsCommand.FilterMode mFilterMode = GetPostsCommand.FilterMode.All;
    /**
     * Absolute offset of the first loaded post. Page loads only ever lower it, through Math.min;
     * resetAdapter and loadLastPostIfNeeded are the only places that set it outright.
     */
    private int mFirstLoadedPost;
    /**
     * While false, getPosts returns without a request, so pending rows and prefetching request
     * nothing until setEnabled(true).
     */
    private boolean mEnabled = false;
    private ViewGroup mHeader;
    /**
     * List position to select first, derived in the constructor from the offset the screen was
     * opened at.
     */
    private int mInitialSelection = 0;
    private boolean mIsFollowing = true;
    /**
     * Each hint counter is examined at most once per adapter instance, so scrolling the first post
     * in and out does not count as repeated views.
     */
    private boolean mCheckedMoreHintInThisInstance = false;
    private boolean mCheckedLikeHintInThisInstance = false;

    /**
     * Builds the header before reading the container. The header binding uses only the flyer and
     * the activity.
     */
    public DiscussionV2Adapter(RennoraBaseActivity activity, Flyer flyer, ListView listView, int offset) {
        mActivity = new WeakReference<>(activity);
        mListView = listView;
        mFlyer = flyer;

        setupHeader();

        mPosts = mFlyer.getPostContainer();

        // Finds the lowest loaded offset. If the container has no loaded post, mFirstLoadedPost
        // keeps its default of 0.
        for (int i = 0; i < mPosts.getPostCount(); i++) {
            if (mPosts.getPost(i) != null) {
                mFirstLoadedPost = i;
                break;
            }
        }

        // Example: opened at offset 30 with posts loaded from 25 gives 30 - 25 + 1 = 6. The +1
        // skips the header row. Offset 0, or an offset before the first loaded post, leaves the
        // selection at 0.
        if (mFirstLoadedPost <= offset && offset != 0) {
            mInitialSelection = offset - mFirstLoadedPost + 1;
        }

        // When a post row goes to the scrap heap, its video is stopped and its gif cleared so
        // off-screen rows neither play nor keep animating. Header, pending and placeholder views
        // carry no tag, so the holder is null and nothing happens.
        mListView.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                PostViewHolder viewHolder = (PostViewHolder) view.getTag();
                if (viewHolder != null) {
                    if (viewHolder.postVideo != null) {
                        viewHolder.postVideo.stopPlayback();
                    }
                    if (viewHolder.postGif != null) {
                        viewHolder.postGif.setGifUrl(null);
                    }
                }
            }
        });
    }

    /**
     * A list position, not a post offset; it already accounts for the header row.
     */
    public int getInitialSelection() {
        return mInitialSelection;
    }

    public void setFilterMode(GetPostsCommand.FilterMode filterMode) {
        if (filterMode != mFilterMode) {
            mFilterMode = filterMode;
            // Changing the filter drops every loaded post and reloads from offset 0. Setting the
            // same mode does nothing. The offsets requested under the old mode name other posts,
            // so their "recently requested" marks must not hold back this load.
            mPosts.clear();
            GetPostsCommand.clearCache();
            getPosts(0, false);
        }
    }

    /**
     * Empties the loaded posts and returns to the top. If the container still reports unloaded
     * posts afterwards, the trailing pending row renders next and requests posts from offset 0
     * again.
     */
    public void resetAdapter() {
        mPosts.clear();
        mFirstLoadedPost = 0;
        notifyDataSetChanged();
        mListView.setSelection(0);
    }

    /**
     * Unregisters the adapter from the event bus when it is garbage-collected.
     */
    @Override
    protected void finalize() throws Throwable {
        BusProvider.unregister(this);
        super.finalize();
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    /**
     * Returns -1 for the header row, for the trailing pending row and for gaps. A post gets the
     * photo layout when it has an image base, or when it is a local post that already holds a
     * bitmap.
     */
    @Override
    public int getItemViewType(int position) {
        // The trailing-row test mirrors getCount: it is a pending row only while the loaded range
        // stops short of the total.
        if (position == 0 || (position == getCount() - 1 && mPosts.getLoadedPostsCount() + mFirstLoadedPost < mPosts.getPostCount())) {
            return -1;
        } else {
            Post post = (Post) getItem(position);
            if (post != null) {
                // Example: a local photo post not yet uploaded has an empty image base but a
                // bitmap, so it still gets the photo layout.
                return TextUtils.isEmpty(post.getImageBase()) && !(post.isLocalPost() && post.getBitmap() != null) ?
                        VIEW_TYPE_TEXT_POST : VIEW_TYPE_PHOTO_POST;
            } else {
                return -1;
            }
        }
    }

    /**
     * One row per loaded post, plus the header row, plus a trailing pending row while more posts
     * exist. Example: 20 posts loaded from offset 10 out of 40 gives 20 + 1 + 1 = 22 rows.
     */
    @Override
    public int getCount() {
        return mPosts.getLoadedPostsCount() + 1 + ((mFirstLoadedPost + mPosts.getLoadedPostsCount()) < mPosts.getPostCount() ? 1 : 0);
    }

    /**
     * Position 1 maps to mFirstLoadedPost. Only positions from 1 up to the last post row name
     * posts; position 0 reads the offset before the first loaded one.
     */
    @Override
    public Object getItem(int position) {
        return mPosts.getPost(mFirstLoadedPost + position - 1);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Inflated lazily and then shared, so at most one pending row is on screen at a time in
     * practice.
     */
    public View getPendingView() {
        if (mPendingView == null) {
            mPendingView = FontUtil.inflate(mActivity.get().getLayoutInflater(), R.layout.discussion_v2_pending, null);
        }
        return mPendingView;
    }

    /**
     * Rows are resolved in three branches: position 0 (header or pending), the trailing pending
     * row, and post rows.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (position == 0) {
            // Posts before the loaded range exist, so the top row becomes a spinner and requests
            // the 20 offsets before it. atTop tells the load to scroll so the previously first
            // post stays visible.
            if (mFirstLoadedPost > 0) {
                getPostPageBefore(mFirstLoadedPost, true);
                view = getPendingView();
            } else {
                NetworkImageView headerImage = (NetworkImageView) mHeader.findViewById(R.id.discussion_header_image);
                // Rebuilds the whole header as long as its background image has no drawable. This
                // re-inflates mHeader and re-issues its profile and image requests, for example
                // when the earlier image response carried no bitmap.
                if (headerImage.getDrawable() == null) {
                    setupHeader();
                }

                view = mHeader;
            }
        } else if ((position == getCount() - 1) && (mPosts.getLoadedPostsCount() + mFirstLoadedPost) < mPosts.getPostCount()) {
            // Position getCount() - 1 maps to offset mFirstLoadedPost + loadedCount, the first
            // offset past the loaded range. Example: 20 loaded from 10 gives a request starting at
            // offset 30.
            getPostPageAfter(mFirstLoadedPost + position - 1);
            view = getPendingView();
        } else {
            final Post post = (Post) getItem(position);

            // A null inside the loaded range means the container has a gap. The reset is posted to
            // run after the current layout pass, and an empty view stands in for this row
            // meanwhile.
            if (post == null) {
                mListView.post(new Runnable() {
                    @Override
                    public void run() {
                        resetAdapter();
                    }
                });
                view = new View(mActivity.get());
            } else {
                // Crashlytics keys record the post rendered last, so crash reports show which post
                // was on screen.
                Crashlytics.setString("LAST_VIEWED_POST_ID", post.getId());
                Crashlytics.setString("LAST_VIEWED_POST_OWNER", post.getUserFullName());
                // Prefetches about ten posts ahead of the scroll. Example: a post at offset 45 of
                // 100, with posts loaded from 30 to 49, finds offset 55 empty.
                // getPostPageAfter(45) then walks to 50 and loads from there. Otherwise, if offset
                // - 10 (clamped to 0) is empty, the page before the loaded range is loaded.
                if (mPosts.getPost(Math.min(mPosts.getPostCount() - 1, post.getOffset() + 10)) == null) {
                    getPostPageAfter(post.getOffset());
                } else if (mPosts.getPost(Math.max(0, ((Post) getItem(position)).getOffset() - 10)) == null) {
                    getPostPageBefore(mFirstLoadedPost, false);
                }

                int viewType = getItemViewType(position);
                final PostViewHolder viewHolder;

                // New post rows are inflated by type and their views cached in a holder. Recycled
                // rows reuse the holder stored in the tag, which the ignore type of -1 for other
                // rows makes safe to cast.
                if (convertView == null) {
                    viewHolder = new PostViewHolder();

                    if (viewType == VIEW_TYPE_PHOTO_POST) {
                        view = FontUtil.inflate(mActivity.get().getLayoutInflater(), R.layout.discussion_v2_photo_post, null);
                        view.findViewById(R.id.post_header_shim).setVisibility(View.VISIBLE);
                        viewHolder.postImage = (NetworkImageView) view.findViewById(R.id.post_image);

                        viewHolder.postVideo = (MutableVideoView) view.findViewById(R.id.post_video);

                        viewHolder.postGif = (GifMovieView) view.findViewById(R.id.post_gif);

                        viewHolder.videoPlayButton = view.findViewById(R.id.post_video_play);
                        viewHolder.videoTapArea = view.findViewById(R.id.post_video_tap_area);
                        viewHolder.videoUnmuteButton = view.findViewById(R.id.post_video_unmute);

                        viewHolder.caption = (TextView) view.findViewById(R.id.post_caption);
                        // LinkMovementMethod makes the clickable spans added by
                        // Mention.applyMentions respond to taps.
                        viewHolder.caption.setMovementMethod(LinkMovementMethod.getInstance());
                        viewHolder.replyShim = view.findViewById(R.id.post_reply_shim);

                        viewHolder.shareHint = view.findViewById(R.id.discussion_post_share_hint);
                        viewHolder.likeHint = view.findViewById(R.id.discussion_post_like_hint);

                        viewHolder.hostBadge = view.findViewById(R.id.post_host_badge);
                        viewHolder.hostBadgePopup = view.findViewById(R.id.post_host_balloon_wrapper);
                        viewHolder.hostBadgeText = (TextView) view.findViewById(R.id.post_host_balloon_text);
                    } else {
                        view = FontUtil.inflate(mActivity.get().getLayoutInflater(), R.layout.discussion_v2_text_post, null);
                        viewHolder.postText = (TextView) view.findViewById(R.id.post_text);
                        viewHolder.postText.setMovementMethod(LinkMovementMethod.getInstance());
                    }

                    viewHolder.replyContainer = view.findViewById(R.id.post_reply_container);
                    viewHolder.profileImage = (RoundImageView) view.findViewById(R.id.post_header_profile_image);
                    viewHolder.profileName = (TextView) view.findViewById(R.id.post_header_profile_name);

                    // Text rows also look up a video view, which may be null. The recycler
                    // listener and setupPhotoOrVideo both check for null before using it.
                    if (viewHolder.postVideo == null) {
                        viewHolder.postVideo = (MutableVideoView) view.findViewById(R.id.post_video);
                    }

                    if (viewType == VIEW_TYPE_PHOTO_POST) {
                        // Photo rows allow the name-and-time line to wrap to two lines.
                        viewHolder.profileName.setMaxLines(2);
                    }

                    viewHolder.balloonCount = (TextView) view.findViewById(R.id.balloon_count);

                    viewHolder.viewAllReplies = (TextView) view.findViewById(R.id.post_view_all_replies);

                    viewHolder.moreButton = view.findViewById(R.id.post_header_more_button);

                    // The two inline reply previews each get a nested holder, so setupHeader can
                    // bind them exactly like a post. Only the fields set here are non-null in
                    // those holders.
                    viewHolder.lastReply1 = (ViewGroup) view.findViewById(R.id.post_last_reply_1);
                    viewHolder.lastReply1Holder = new PostViewHolder();
                    viewHolder.lastReply1Holder.profileImage = (RoundImageView) viewHolder.lastReply1.findViewById(R.id.post_header_profile_image);
                    viewHolder.lastReply1Holder.profileName = (TextView) viewHolder.lastReply1.findViewById(R.id.post_header_profile_name);
                    viewHolder.lastReply1Holder.balloonCount = (TextView) viewHolder.lastReply1.findViewById(R.id.balloon_count);
                    viewHolder.lastReply1Holder.postText = (TextView) viewHolder.lastReply1.findViewById(R.id.post_text);
                    viewHolder.lastReply1Holder.postText.setMovementMethod(LinkMovementMethod.getInstance());
                    viewHolder.lastReply1Holder.moreButton = viewHolder.lastReply1.findViewById(R.id.post_header_more_button);

                    viewHolder.lastReply2 = (ViewGroup) view.findViewById(R.id.post_last_reply_2);
                    viewHolder.lastReply2Holder = new PostViewHolder();
                    viewHolder.lastReply2Holder.profileImage = (RoundImageView) viewHolder.lastReply2.findViewById(R.id.post_header_profile_image);
                    viewHolder.lastReply2Holder.profileName = (TextView) viewHolder.lastReply2.findViewById(R.id.post_header_profile_name);
                    viewHolder.lastReply2Holder.balloonCount = (TextView) viewHolder.lastReply2.findViewById(R.id.balloon_count);
                    viewHolder.lastReply2Holder.postText = (TextView) viewHolder.lastReply2.findViewById(R.id.post_text);
                    viewHolder.lastReply2Holder.postText.setMovementMethod(LinkMovementMethod.getInstance());
                    viewHolder.lastReply2Holder.moreButton = viewHolder.lastReply2.findViewById(R.id.post_header_more_button);

                    // Stored on the row so the recycled branch and the recycler listener can
                    // recover it.
                    view.setTag(viewHolder);
                } else {
                    view = convertView;
                    viewHolder = (PostViewHolder) view.getTag();
                }
                // The first render of each Post object reports it to ViewTracker and lowers the
                // flyer's unread count by one; the viewed flag stops it from happening again.
                // EventManager, by contrast, is told on every render.
                if (!post.isViewed()) {
                    ViewTracker.postViewed(post.getPostId());
                    post.setViewed(true);
                    mFlyer.setUnreadPostCount(mFlyer.getUnreadPostCount() - 1);
                }
                EventManager.viewedPost(post.getId());

                // The reply container implements Checkable. Its checked state mirrors
                // post.isActive, so the post being replied to stays highlighted after recycling.
                if (viewHolder.replyContainer != null) {
                    ((Checkable) viewHolder.replyContainer).setChecked(post.isActive());
                }

                // The header and footer are bound for both layouts; only the body differs by type.
                setupHeader((ViewGroup) view, viewHolder, post, null);
                setupFooter((ViewGroup) view, viewHolder, post);

                if (viewType == VIEW_TYPE_PHOTO_POST) {
                    setupPhotoOrVideo(view, viewHolder, post);
                } else {
                    SpannableString textWithMentions = Mention.applyMentions(mActivity.get(), post.getText(), post.getMentions());
                    viewHolder.postText.setText(textWithMentions);
                }
            }
        }

        return view;
    }

    /**
     * Resets every photo-row view, because the row may have been showing a different post, then
     * picks an image, gif or video source.
     */
    private void setupPhotoOrVideo(View view, final PostViewHolder viewHolder, final Post post) {
        if (viewHolder.postVideo != null) {
            viewHolder.postVideo.stopPlayback();
        }

        // The unmute button and gif start hidden, and the image starts visible. setupVideo and
        // setupGif reveal their views again when needed.
        viewHolder.videoUnmuteButton.setVisibility(View.GONE);
        viewHolder.postImage.setVisibility(View.VISIBLE);
        viewHolder.postImage.setOnLongClickListener(getPostShareListener(post, null, viewHolder.postImage));

        // A single tap on the photo does nothing. A double tap clicks the row's balloon view, the
        // same gesture the name line and header image support.
        viewHolder.postImage.setOnClickListener(new DoubleClickListener() {
            @Override
            public void onSingleClick(View v) {

            }

            @Override
            public void onDoubleClick(View v) {
                BalloonView balloonView = (BalloonView) view.findViewById(R.id.balloon_static);
                if (balloonView != null) {
                    balloonView.performClick();
                }
            }
        });
        viewHolder.postGif.setVisibility(View.GONE);

        // Tutorial hints apply only to the first post. The share hint shows while the stored count
        // is 2 to 4 and the count stops growing at 5. Traced: the 1st and 2nd qualifying visits
        // raise it to 1 and 2, the 3rd, 4th and 5th show the hint, and from the 6th on nothing
        // changes.
        if (post.getOffset() == 0) {
            if (!mCheckedMoreHintInThisInstance) {

                mCheckedMoreHintInThisInstance = true;

                int shareViewCount = getShareViewCount();

                // The hint hides itself when tapped.
                if (shareViewCount >= 2 && shareViewCount <= 4) {
                    viewHolder.shareHint.setVisibility(View.VISIBLE);
                    viewHolder.shareHint.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            viewHolder.shareHint.setVisibility(View.GONE);
                        }
                    });
                }
                // Incremented whether or not the hint was shown, so the count also tracks visits
                // before the hint window.
                if (shareViewCount < 5) {
                    updateShareViewCount();
                }
            }

            if (!mCheckedLikeHintInThisInstance) {
                mCheckedLikeHintInThisInstance = true;

                int likeViewCount = getLikeViewCount();

                // The same scheme as the share hint, with a window of 12 to 14: the like hint
                // appears on the 13th, 14th and 15th qualifying visits. A double tap on it both
                // dismisses it and balloons the post.
                if (likeViewCount >= 12 && likeViewCount <= 14) {
                    viewHolder.likeHint.setVisibility(View.VISIBLE);
                    viewHolder.likeHint.setOnClickListener(new DoubleClickListener() {
                        @Override
                        public void onSingleClick(View v) {
                            viewHolder.likeHint.setVisibility(View.GONE);
                        }

                        @Override
                        public void onDoubleClick(View v) {
                            viewHolder.likeHint.setVisibility(View.GONE);
                            BalloonView balloonView = (BalloonView) view.findViewById(R.id.balloon_static);
                            if (balloonView != null) {
                                balloonView.performClick();
                            }
                        }
                    });
                }
                if (likeViewCount < 15) {
                    updateLikeViewCount();
                }
            }
        } else {
            // Rows for other offsets may be recycled from the first post, so both hints are hidden
            // explicitly.
            viewHolder.shareHint.setVisibility(View.GONE);
            viewHolder.likeHint.setVisibility(View.GONE);
        }

        // Order of sources: a bitmap held by the post (such as a photo just posted), otherwise the
        // network image. Gif posts without a bitmap skip both branches, since setupGif handles
        // their placeholder.
        Bitmap bitmap = post.getBitmap();

        if (bitmap != null) {
            viewHolder.postImage.setImageBitmap(bitmap);
        } else if (!post.isGif()) {
            String imageUrl = ImageUtil.image(post.getImageBase(), post.getImageUpdatedAt());
            // When the full image is not in the cache yet, the base64 low-resolution preview
            // shipped with the post is shown until the network image arrives.
            if (!RennoraApplication.getImageCache().contains(imageUrl)) {
                String lowResImage = post.getLowResImage();
                if (lowResImage != null) {
                    viewHolder.postImage.setImageDrawable(new CacheableBitmapDrawable(ImageUtil.decodeBase64Bitmap(lowResImage), RennoraApplication.RECYCLE_POLICY));
                }
            }
            viewHolder.postImage.setImageUrl(imageUrl, RennoraApplication.getImageLoader());
        }

        // The host-badge popup is closed on every bind, so it never carries over to another post.
        viewHolder.hostBadgePopup.setVisibility(View.GONE);
        if (post.isVideo()) {
            setupVideo(viewHolder, post);
            viewHolder.hostBadge.setVisibility(View.GONE);

        } else {
            if (viewHolder.postVideo != null) {
                viewHolder.postVideo.setVisibility(View.GONE);
            }
            viewHolder.videoPlayButton.setVisibility(View.GONE);
            viewHolder.videoTapArea.setVisibility(View.GONE);
            updateHostBadge(viewHolder, post);
        }

        // Gifs are handled after the video/photo branch, so a gif post also passes through
        // updateHostBadge.
        if (post.isGif()) {
            setupGif(viewHolder, post);
        }

        // The caption is hidden when empty or null; otherwise it is shown with mention spans
        // applied.
        String caption = post.getCaption();

        if (TextUtils.isEmpty(caption)) {
            viewHolder.caption.setVisibility(View.GONE);
        } else {
            viewHolder.caption.setVisibility(View.VISIBLE);
            SpannableString textWithMentions = Mention.applyMentions(mActivity.get(), caption, post.getCaptionMentions());
            viewHolder.caption.setText(textWithMentions);
        }

        // The shim spaces the photo from the inline replies only when there are replies to show.
        if (post.getLastComments() != null && post.getLastComments().size() > 0) {
            viewHolder.replyShim.setVisibility(View.VISIBLE);
        } else {
            viewHolder.replyShim.setVisibility(View.GONE);
        }
    }

    /**
     * The badge shows when the flyer's host ballooned someone else's post. Tapping it toggles a
     * popup whose text depends on the viewer. The host reads "You ballooned this post!", the
     * post's author reads that the host ballooned their post, and anyone else reads the generic
     * wording.
     */
    private void updateHostBadge(final PostViewHolder viewHolder, final Post post) {
        if (viewHolder.hostBadge != null) {
            // Host posts never get the badge, even if the host ballooned them.
            if (post.getHostBallooned() && !post.isHostPost()) {
                viewHolder.hostBadge.setVisibility(View.VISIBLE);
                viewHolder.hostBadge.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (viewHolder.hostBadgePopup.getVisibility() == View.GONE) {
                            // The host check comes first, so the host viewing a post by someone
                            // else always sees the first wording.
                            if (mFlyer.getUserId().equals(User.getCurrentProfileId())) {
                                viewHolder.hostBadgeText.setText("You ballooned this post!");
                            } else if (post.getUserId().equals(User.getCurrentProfileId())) {
                                viewHolder.hostBadgeText.setText(mFlyer.getUserFullName() + " ballooned your post!");
                            } else {
                                viewHolder.hostBadgeText.setText(mFlyer.getUserFullName() + " ballooned this post!");
                            }
                            viewHolder.hostBadgePopup.setVisibility(View.VISIBLE);
                            viewHolder.hostBadgePopup.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    viewHolder.hostBadgePopup.setVisibility(View.GONE);
                                }
                            });
                        } else {
                            viewHolder.hostBadgePopup.setVisibility(View.GONE);
                        }
                    }
                });
            } else {
                viewHolder.hostBadge.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A gif already decoded in GifMovieView's cache is set directly. Otherwise the download starts
     * and the low-resolution preview fills the image view underneath. Either way the gif view
     * turns visible only when its movie-loaded callback runs.
     */
    private void setupGif(final PostViewHolder viewHolder, Post post) {
        String gifUrl = ImageUtil.gif(post.getImageBase(), null);
        Movie cachedMovie = GifMovieView.getCachedMovie(gifUrl);
        viewHolder.postGif.setOnMovieLoaded(new Runnable() {
            @Override
            public void run() {
                viewHolder.postGif.setVisibility(View.VISIBLE);
            }
        });
        // A cache miss is the only case that needs the low-resolution placeholder.
        if (cachedMovie == null) {
            viewHolder.postGif.setGifUrl(gifUrl);
            String lowResImage = post.getLowResImage();
            if (lowResImage != null) {
                viewHolder.postImage.setImageDrawable(new CacheableBitmapDrawable(ImageUtil.decodeBase64Bitmap(lowResImage), RennoraApplication.RECYCLE_POLICY));
            }
        } else {
            viewHolder.postGif.setMovie(cachedMovie);
        }
    }

    /**
     * Shows the video surface and tap area, wires mute toggling and looping, and points the player
     * at imageBase + "video.mp4". Playback starts only when the play button is pressed.
     */
    private void setupVideo(final PostViewHolder viewHolder, Post post) {
        viewHolder.postVideo.setVisibility(View.VISIBLE);
        viewHolder.videoTapArea.setVisibility(View.VISIBLE);
        // Taps toggle mute. The unmute button is shown only after the user has muted, as a cue
        // that sound is off.
        viewHolder.videoTapArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewHolder.postVideo.isMuted()) {
                    viewHolder.postVideo.unmute();
                    viewHolder.videoUnmuteButton.setVisibility(View.GONE);
                } else {
                    viewHolder.postVideo.mute();
                    viewHolder.videoUnmuteButton.setVisibility(View.VISIBLE);
                }
            }
        });

        // Restarting on completion makes the video loop.
        viewHolder.postVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                viewHolder.postVideo.start();
            }
        });
        // Example: an image base ending in "/p/123/" yields ".../p/123/video.mp4", so the base is
        // expected to end with a separator.
        viewHolder.postVideo.setVideoURI(Uri.parse(post.getImageBase() + "video.mp4"));
        viewHolder.videoPlayButton.setVisibility(View.VISIBLE);
        // Once playing, the still image and play button become INVISIBLE rather than GONE, so the
        // row keeps its size.
        viewHolder.videoPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewHolder.postVideo.start();
                viewHolder.postImage.setVisibility(View.INVISIBLE);
                viewHolder.videoPlayButton.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Binds the author line, the menu button and the balloons for a post or for a reply preview.
     * parentPost is null for top-level posts. For replies it is handed to the action menu, so a
     * delete removes the comment from its parent instead of the container.
     */
    private void setupHeader(final ViewGroup view, final PostViewHolder viewHolder, final Post post, final Post parentPost) {
        final View.OnClickListener profileClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity.get(), ProfileActivity.class);
                intent.putExtra("profile", post.getProfile());
                intent.putExtra("date", post.getCreatedAt());
                mActivity.get().startActivity(intent);
                mActivity.get().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_slight_out);
            }
        };

        // Only the flyer host's avatar is drawn with the circle treatment.
        viewHolder.profileImage.setProfileImageUrl(post.getUserId(),
                ImageUtil.smallThumbnail(post.getUserImageBase(), post.getUserImageUpdatedAt()),
                RennoraApplication.getImageLoader());
        viewHolder.profileImage.setShouldDrawCircle(TextUtils.equals(post.getUserId(), mFlyer.getUserId()));
        viewHolder.profileImage.setOnClickListener(profileClickListener);
        String timeString = getTimeString(post.getCreatedAt());
        // The time is styled as a suffix. Example: name "Pat" and time "3h" give "Pat 3h", so the
        // span covers characters 4 to 6 and is gray, bold and 13dp.
        SpannableString nameAndTime = new SpannableString(post.getUserFullName() + " " + timeString);
        int timeSpanStart = nameAndTime.length() - timeString.length();
        int timeSpanEnd = nameAndTime.length();
        nameAndTime.setSpan(new ForegroundColorSpan(mActivity.get().getResources().getColor(R.color.gray_1point5)), timeSpanStart, timeSpanEnd, 0);
        nameAndTime.setSpan(new StyleSpan(Typeface.BOLD), timeSpanStart, timeSpanEnd, 0);
        nameAndTime.setSpan(new AbsoluteSizeSpan(13, true), timeSpanStart, timeSpanEnd, 0);
        viewHolder.profileName.setText(nameAndTime);
        // A single tap opens the author's profile, after the double-click window of 300 ms. A
        // double tap balloons the row.
        viewHolder.profileName.setOnClickListener(new DoubleClickListener() {
            @Override
            public void onSingleClick(View v) {
                profileClickListener.onClick(v);
            }

            @Override
            public void onDoubleClick(View v) {
                BalloonView balloonView = (BalloonView) view.findViewById(R.id.balloon_static);
                if (balloonView != null) {
                    balloonView.performClick();
                }
            }
        });

        // The "more" button opens the same action menu as a long press on the photo. For text rows
        // postImage is null, so the menu gets no anchor image. The share hint is dismissed because
        // the user has found the menu.
        viewHolder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPostShareListener(post, parentPost, viewHolder.postImage).onLongClick(viewHolder.postImage);
                if (viewHolder.shareHint != null) {
                    viewHolder.shareHint.setVisibility(View.GONE);
                }
            }
        });

        // When the viewer is the host and balloons someone else's post, the callback flips the
        // local hostBallooned flag and redraws the badge at once, without waiting for a reload.
        BalloonUtils.setupTextBalloons(mActivity.get(), view, post, new Runnable() {
            @Override
            public void run() {
                if (TextUtils.equals(mFlyer.getUserId(), User.getCurrentProfileId())
                        && !TextUtils.equals(post.getUserId(), User.getCurrentProfileId())) {
                    post.setHostBallooned(!post.getHostBallooned());
                    updateHostBadge(viewHolder, post);
                }
            }
        });
    }

    /**
     * Binds the reply tap target, up to two inline reply previews and the "View all N replies"
     * link.
     */
    private void setupFooter(ViewGroup view, PostViewHolder viewHolder, final Post post) {
        int replyCount = post.getCommentCount();

        // Both previews start hidden and are revealed only when there are comments to show, since
        // the row may be recycled.
        viewHolder.lastReply1.setVisibility(View.GONE);
        viewHolder.lastReply2.setVisibility(View.GONE);

        // Toggles the reply target. Tapping the current target clears it. Tapping another post
        // deactivates the old one, activates this one, and fills the activity's text box with a
        // mention of the author (or empties it for the viewer's own post) before focusing it and
        // opening the keyboard.
        final View.OnClickListener replyListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCurrentReplyPost != null) {
                    mCurrentReplyPost.setActive(false);
                }

                // The old target was already deactivated above, so tapping it again leaves nothing
                // active.
                if (mCurrentReplyPost == post) {
                    mCurrentReplyPost = null;
                    notifyDataSetChanged();
                } else {
                    mCurrentReplyPost = post;

                    RennoraBaseActivity activity = mActivity.get();
                    if (activity != null && post != null) {
                        post.setActive(true);
                        MentionEditText textBox = (MentionEditText) activity.findViewById(R.id.discussionTextBox);
                        if (textBox != null) {
                            // No mention is inserted when replying to one's own post.
                            if (TextUtils.equals(post.getUserId(), User.getCurrentProfileId())) {
                                textBox.setText("");
                            } else {
                                textBox.initWithMention(new Mention(post.getUserFullName(), post.getUserId()));
                            }
                            textBox.requestFocus();

                            UIUtils.showKeyboard(mActivity.get(), textBox);
                        }
                        notifyDataSetChanged();
                    }
                }
            }
        };

        if (viewHolder.replyContainer != null) {
            viewHolder.replyContainer.setOnClickListener(replyListener);
        }

        if (viewHolder.postText != null) {
            viewHolder.postText.setOnClickListener(replyListener);
        }

        // The previews always show the last two comments. With n = 5 they use indices 3 and 4;
        // with n = 2, indices 0 and 1; with n = 1, only index 0 in the first slot.
        int lastCommentsSize = post.getLastComments() == null ? 0 : post.getLastComments().size();
        if (post.getLastComments() != null && lastCommentsSize > 0) {
            viewHolder.lastReply1.setVisibility(View.VISIBLE);
            int i = lastCommentsSize > 1 ? lastCommentsSize - 2 : 0;
            setupHeader(viewHolder.lastReply1, viewHolder.lastReply1Holder, post.getLastComments().get(i), post);

            SpannableString textWithMentions = Mention.applyMentions(mActivity.get(), post.getLastComments().get(i).getText(), post.getLastComments().get(i).getMentions());
            viewHolder.lastReply1Holder.postText.setText(textWithMentions);
        }

        // The second slot needs at least two comments; for n ≥ 2 the expression always picks n -
        // 1.
        if (post.getLastComments() != null && lastCommentsSize > 1) {
            int i = lastCommentsSize > 2 ? lastCommentsSize - 1 : 1;
            viewHolder.lastReply2.setVisibility(View.VISIBLE);
            setupHeader(viewHolder.lastReply2, viewHolder.lastReply2Holder, post.getLastComments().get(i), post);

            SpannableString textWithMentions = Mention.applyMentions(mActivity.get(), post.getLastComments().get(i).getText(), post.getLastComments().get(i).getMentions());
            viewHolder.lastReply2Holder.postText.setText(textWithMentions);
        }

        // The link appears only when there are more replies than the two previews can show.
        // Tapping it fetches the comments and opens the replies screen with them preloaded.
        if (replyCount > 2) {
            viewHolder.viewAllReplies.setVisibility(View.VISIBLE);
            viewHolder.viewAllReplies.setText("View all " + post.getCommentCount() + " replies");
            viewHolder.viewAllReplies.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ValidClickChecker throttles rapid taps so only one request and one screen
                    // start.
                    if (ValidClickChecker.allowClick()) {
                        mActivity.get().showProgress();
                        new GetCommentsCommand(post.getFlyerId(), post.getId()) {
                            @Override
                            public void onSuccess(List<Post> posts, final int offset, int total) {
                                mActivity.get().hideProgress();

                                // The replies container is rooted at the parent post, placed at
                                // the returned offset, and given the server's total, so the
                                // replies screen can page the same way.
                                PostContainer postable = new PostContainer(post, mFlyer.getTitle(), posts);
                                postable.putPosts(posts, offset);
                                postable.setPostCount(total);
                                Intent intent = new Intent(mActivity.get(), DiscussionV2RepliesActivity.class);
                                intent.putExtra("postable", postable);
                                intent.putExtra("offset", post.getOffset());
                                intent.putExtra("flyer", mFlyer);
                                // REQUEST_SHOW_COMMENTS identifies this replies screen in the activity's
                                // result handling.
                                mActivity.get().startActivityForResult(intent, RennoraBaseActivity.REQUEST_SHOW_COMMENTS);
                                mActivity.get().overridePendingTransition(R.anim.slide_up_in, R.anim.no_op);
                            }

                            @Override
                            public void onFailure() {
                                mActivity.get().hideProgress();

                                // The toast is wrapped so a failure to show it still hides the
                                // progress indicator.
                                try {
                                    Toast.makeText(mActivity.get(), "Failed to download replies.", Toast.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                    mActivity.get().hideProgress();
                                }
                            }
                        }.execute();
                    }
                }
            });
        } else {
            viewHolder.viewAllReplies.setVisibility(View.GONE);
        }
    }

    /**
     * Requests a page of up to 20 posts ending just before the given offset. Example: 45 gives
     * start 25, and 10 gives start 0, which re-requests nothing outside the range.
     */
    private void getPostPageBefore(int position, boolean atTop) {
        int startingOffset = Math.max(0, position - 20);
        getPosts(startingOffset, atTop);
    }

    /**
     * Walks forward past offsets that are already loaded and requests from the first empty one.
     * Nothing is requested when every offset up to the total is loaded.
     */
    private void getPostPageAfter(int position) {
        int i = position;
        while (i < mPosts.getPostCount() && mPosts.getPost(i) != null) {
            i++;
        }
        if (i < mPosts.getPostCount()) {
            getPosts(i, false);
        }
    }

    /**
     * Loads a page at the given offset and merges it into the container. Loads that extend the
     * range upward re-anchor the scroll so the user's view does not jump.
     */
    private void getPosts(int offset, final boolean atTop) {
        Log.d(TAG, "Getting posts");
        // Requests made before setEnabled(true) are dropped, not queued; later rendering issues
        // them again.
        if (!mEnabled) {
            Log.d(TAG, "Can't get posts - not enabled");
            return;
        }

        new GetPostsCommand(mFlyer.getId(), offset, mFilterMode) {
            @Override
            public void onSuccess(List<Post> posts, int offset, int total) {
                Log.d(TAG, "Updating post list");

                // Only a page earlier than the loaded range lowers mFirstLoadedPost. Pages after
                // it leave it unchanged and need no scroll correction.
                int previousFirstPost = mFirstLoadedPost;

                mFirstLoadedPost = Math.min(mFirstLoadedPost, offset);

                mPosts.putPosts(posts, offset);
                mPosts.setPostCount(total);

                // The first visible position and its top pixel are captured before
                // notifyDataSetChanged, which re-lays out the rows.
                int firstViewPos = mListView.getFirstVisiblePosition();
                View firstView = mListView.getChildAt(0);
                int viewOffset = firstView.getTop();

                notifyDataSetChanged();

                // Inserting k posts above shifts every existing row down by k positions.
                if (mFirstLoadedPost < previousFirstPost) {
                    // From the top spinner: the row that holds the previously first post is placed
                    // 80dp from the top. Example: previously 45, now 25 gives position 21, the
                    // post at offset 45.
                    if (atTop) {
                        mListView.setSelectionFromTop(
                                (previousFirstPost - mFirstLoadedPost + 1),
                                (int) UIUtils.convertDpToPixel(80, mActivity.get()));
                    } else {
                        // Otherwise the row the user was looking at is kept at the same pixel
                        // offset, shifted by the number of posts inserted.
                        mListView.setSelectionFromTop(
                                (previousFirstPost - mFirstLoadedPost) + firstViewPos,
                                viewOffset);
                    }
                }
            }

            @Override
            public void onFailure() {
                Log.d(TAG, "Get posts failed");
            }
        }.execute();
    }

    /**
     * Lets the activity know which post a message it sends replies to.
     */
    public Post getCurrentReplyPost() {
        return mCurrentReplyPost;
    }

    /**
     * Clears the highlight flag without redrawing; callers refresh the list themselves.
     */
    public void clearCurrentReplyPost() {
        if (mCurrentReplyPost != null) {
            mCurrentReplyPost.setActive(false);
        }
        mCurrentReplyPost = null;
    }

    /**
     * The server total including unloaded posts, or 0 when there is no container.
     */
    public int getPostCount() {
        return mPosts == null ? 0 : mPosts.getPostCount();
    }

    /**
     * Makes sure the newest posts are loaded, for example before jumping to the end. If the loaded
     * range already reaches the total, onLoaded runs at once. Otherwise the container is replaced
     * by the last page and onLoaded runs once it arrives.
     */
    public void loadLastPostIfNeeded(final Runnable onLoaded) {
        if ((mPosts.getLoadedPostsCount() + mFirstLoadedPost) < getPostCount()) {
            // Example: a total of 50 loads from offset 42, the final 8 posts, and that offset
            // becomes mFirstLoadedPost.
            final int loadOffset = Math.max(0, getPostCount() - 8);
            new GetPostsCommand(mFlyer.getFlyerId(), loadOffset, mFilterMode) {
                @Override
                public void onSuccess(List<Post> posts, int offset, int total) {
                    mFirstLoadedPost = loadOffset;
                    mPosts.clear();
                    mPosts.putPosts(posts, offset);
                    mPosts.setPostCount(total);
                    onLoaded.run();
                }
            }.execute();
        } else {
            onLoaded.run();
        }
    }

    /**
     * Formats a post's age as a compact label in years, weeks, days, hours or minutes. Null
     * returns null. Each branch widens the span slightly before reading a whole unit, so values
     * just past a threshold round up to 1.
     */
    private static String getTimeString(DateTime dateTime) {
        if (dateTime == null) {
            return null;
        }

        // At least 51 weeks and a second old shows the years field, never below 1. Example: 52
        // weeks ago has a years field of 0, so it shows 1y.
        if (dateTime.isBefore(DateTime.now().minusWeeks(51).minusSeconds(1))) {
            Period period = new Period(dateTime, DateTime.now()).plusWeeks(1).minusSeconds(1);
            return String.format("%sy", Math.max(1, period.getYears()));
        } else if (dateTime.isBefore(DateTime.now().minusDays(6).minusSeconds(1))) {
            // Between six days and 51 weeks, the weeks count runs to now plus one day less one
            // second. Example: 6.5 days ago gives just under 7.5 days, which is 1w.
            Period period = new Period(dateTime, DateTime.now().plusDays(1).minusSeconds(1), PeriodType.weeks());
            return String.format("%sw", period.getWeeks());
        } else if (dateTime.isBefore(DateTime.now().minusHours(23).minusSeconds(1))) {
            // Between 23 hours and six days, the days count runs to now plus one hour less one
            // second. Example: 23.5 hours ago gives about 24.5 hours, which is 1d.
            Period period = new Period(dateTime, DateTime.now().plusHours(1).minusSeconds(1));
            return String.format("%sd", period.getDays());
        } else if (dateTime.isBefore(DateTime.now().minusMinutes(59).minusSeconds(1))) {
            // Between 59 minutes and 23 hours, the hours count runs to now plus one minute less
            // one second. Example: 59.5 minutes ago gives 1h.
            Period period = new Period(dateTime, DateTime.now().plusMinutes(1).minusSeconds(1));
            return String.format("%sh", period.getHours());
        } else {
            // Under an hour shows whole minutes. Example: 5 minutes 30 seconds shows 5m, and
            // anything under a minute shows 0m.
            Period period = new Period(dateTime, DateTime.now());
            return String.format("%sm", period.getMinutes());
        }
    }

    /**
     * Redraws rows from the data already held; nothing is reloaded.
     */
    public void handleRefreshListEvent(RefreshListEvent event) {
        notifyDataSetChanged();
    }

    /**
     * Applies the server id and image base to the local post matching the upload's callback id.
     * Unknown or already handled ids are ignored, and no redraw happens here.
     */
    public void handlePostUploadedEvent(String callbackId, String id, String imageBase) {
        Post post = mPendingPosts.remove(callbackId);

        if (post != null) {
            post.setId(id);
            post.setImageBase(imageBase);
        }
    }

    /**
     * Reverses handleNewUserPostedMessage: it drops the pending entry, gives back the count
     * increment and removes the temporary post before redrawing.
     */
    public void removeTempPost(final PostDiscussionMesssage postDiscussionMesssage, String callbackId) {
        mPendingPosts.remove(callbackId);
        mPosts.setPostCount(mPosts.getPostCount() -1);
        Post post = postDiscussionMesssage.getPost();
        mPosts.removePost(post);
        notifyDataSetChanged();
    }

    /**
     * Replaces the post at the event's offset with the updated container's post, unless the offset
     * is -1. The list is redrawn in either case.
     */
    public void handlePostUpdatedEvent(PostContainerUpdatedEvent event) {
        PostContainer updatedPostContainer = event.getPostContainer();
        if (updatedPostContainer != null) {
            int offset = event.getOffset();
            if (offset != -1) {
                mPosts.putPost(updatedPostContainer.getPost(), offset);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Must be called with the same callback id the upload result will carry, or
     * handlePostUploadedEvent cannot find the post.
     */
    public void addPendingPost(Post post, String callbackId) {
        mPendingPosts.put(callbackId, post);
    }

    /**
     * Adds a message the user just sent as the newest post. The total is raised first, so the
     * post's slot is the last offset. Example: a total of 40 becomes 41 and the post goes to
     * offset 40. The redraw then asks the screen to scroll to the end.
     */
    public void handleNewUserPostedMessage(final PostDiscussionMesssage postDiscussionMesssage, final String callbackId) {
        final Postable postable = mPosts;
        // The work is done on the UI thread because it changes adapter data and creates a Handler.
        mActivity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                addPendingPost(postDiscussionMesssage.getPost(), callbackId);
                // The container is captured at call time, so the new post lands in the container
                // that was current when the message was sent.
                if (postable != null) {
                    postable.setPostCount(postable.getPostCount() + 1);
                }
                final Post post = postDiscussionMesssage.getPost();

                final Action profileReadyAction = new Action() {
                    @Override
                    public void execute() {
                        mActivity.get().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (postable != null) {
                                    if (postDiscussionMesssage.getBitmap() != null) {
                                        // The post is placed only when update reports success.
                                        // Bitmap posts and text posts take different update
                                        // overloads.
                                        if (post.update(postable.getId(), postDiscussionMesssage.getBitmap(), true)) {
                                            postable.putPost(post, postable.getPostCount() - 1);
                                        }
                                    } else {
                                        if (post.update(postable.getId(), postDiscussionMesssage.getMessage(),
                                                postDiscussionMesssage.getMentions(), true)) {
                                            postable.putPost(post, postable.getPostCount() - 1);
                                        }
                                    }
                                }
                                notifyDataSetChanged();
                                BusProvider.post(new ScrollToEndEvent());
                            }
                        });
                    }
                };

                // The Handler is created on the UI thread inside this runnable, so the delayed
                // action also runs there, 50 ms later.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        profileReadyAction.execute();
                    }
                }, 50l);
            }
        });
    }

    /**
     * Builds the post action menu opener shared by a long press on the photo and the "more"
     * button. It returns true so the long press is consumed and no click follows.
     */
    private View.OnLongClickListener getPostShareListener(final Post post, final Post parentPost, final View endResultingView) {
        return new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Top-level posts record parent offset -1 and a null parent id.
                int parentPostOffset = parentPost != null ? parentPost.getOffset() : -1;
                String parentPostId = parentPost != null ? parentPost.getId() : null;
                post.setParentData(parentPostOffset, parentPostId);

                final boolean isPostOwner = post.getUserId().equals(User.getCurrentProfileId());
                final boolean isFlyerOwner = mFlyer.getUserId().equals(User.getCurrentProfileId());

                Action deleteAction = getDeleteAction(mActivity.get(), post, parentPost, mPosts, mFlyer);

                // The viewer's own posts open the menu at once. For others the follow status is
                // fetched first and passed as true or false, or as null when the lookup fails.
                if (isPostOwner) {
                    ActionUtil.showPostActions(mActivity.get(), post, mFlyer, endResultingView, isFlyerOwner, true, null, deleteAction);
                } else {
                    new GetUserStatusCommand(post.getUserId()) {
                        @Override
                        public void onSuccess(UserStatus userStatus) {
                            final boolean friendStatus = userStatus == UserStatus.following;
                            ActionUtil.showPostActions(mActivity.get(), post, mFlyer, endResultingView, isFlyerOwner, false, friendStatus, deleteAction);
                        }

                        @Override
                        public void onFailure(Throwable throwable, String s) {
                            ActionUtil.showPostActions(mActivity.get(), post, mFlyer, endResultingView, isFlyerOwner, false, null, deleteAction);
                        }
                    }.execute();
                }
                return true;
            }
        };
    }

    /**
     * Returns an action that confirms, then deletes optimistically: the post leaves the container
     * (or its parent's comments) and the list is redrawn before the request goes out. On failure
     * it is put back at its offset, or re-added as a comment, and an error dialog is shown.
     * Protected, so subclasses can supply their own delete behaviour.
     */
    protected Action getDeleteAction(final RennoraBaseActivity activity, final Post post, final Post parentPost, final PostContainer postContainer, final Flyer flyer) {
        return new Action() {
            @Override
            public void execute() {
                if (activity != null) {
                    new RennoraAlertDialog.Builder(activity)
                            .setMessage(getDeleteWarningMessage(parentPost))
                            .setPositiveButton("Yes",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // A local post has no server id yet, so deletion is
                                            // refused until the upload completes.
                                            if (post.isLocalPost()) {
                                                ActionUtil.showMessage(activity, "This post is still uploading. Please try again in a moment");
                                            } else {
                                                if (parentPost == null) {
                                                    postContainer.removePost(post.getId());
                                                } else {
                                                    parentPost.removeComment(post);
                                                }
                                                notifyDataSetChanged();
                                                // Nothing more is needed on success, since the list
                                                // was already updated.
                                                new DeletePostCommand(flyer.getFlyerId(), post.getId()) {
                                                    @Override
                                                    public void onSuccess() {
                                                    }

                                                    @Override
                                                    public void onFailure() {
                                                        new RennoraAlertDialog.Builder(activity)
                                                                .setMessage(getFailureDeletionMessage(parentPost))
                                                                .setPositiveButton("OK", null)
                                                                .create().show();
                                                        if (parentPost == null) {
                                                            postContainer.putPost(post, post.getOffset());
                                                        } else {
                                                            parentPost.addComment(post);
                                                        }
                                                        notifyDataSetChanged();
                                                    }

                                                    protected String getFailureDeletionMessage(Post parentPost) {
                                                        return parentPost == null ?
                                                                "There was a problem deleting the post. Please try again" :
                                                                "There was a problem deleting this comment. Please try again";
                                                    }
                                                }.execute();
                                            }
                                        }
                                    })
                            .setNegativeButton("No", null)
                            .create().show();
                }
            }

            // The wording says "comment" when a parent post exists and "post" otherwise.
            protected String getDeleteWarningMessage(Post parentPost) {
                return parentPost == null ?
                        "Do you want to delete this post?" :
                        "Do you want to delete this comment?";
            }
        };
    }

    /**
     * Must be set true before any page loads take effect.
     */
    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    /**
     * Each call inflates a fresh header, so anything wired to an earlier header view is dropped.
     * It binds balloons, the banner, the blurred background, the profile image, the title area and
     * the add-to-profile button.
     */
    private void setupHeader() {
        mHeader = (ViewGroup) FontUtil.inflate(mActivity.get().getLayoutInflater(), R.layout.discussion_v2_header, null);

        // A null callback: ballooning the flyer itself needs no local follow-up.
        BalloonUtils.setupTextBalloons(mActivity.get(), mHeader, mFlyer, null);

        // The host's profile response is used only as the point at which the banner is shown; the
        // returned user is not read.
        new GetUserProfileCommand(mFlyer.getUserId()) {
            @Override
            public void onSuccess(User user) {
                if (!TextUtils.isEmpty(mFlyer.getBannerImageUrl())) {
                    ImageView bannerImage = (ImageView) mHeader.findViewById(R.id.discussion_header_banner_image);
                    bannerImage.setVisibility(View.VISIBLE);
                    Display display = mActivity.get().getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    final int width = size.x;
                    // A target height of 0 with a screen-width resize keeps the banner's aspect
                    // ratio.
                    Picasso.with(mActivity.get()).load(mFlyer.getBannerImageUrl()).resize(width, 0).into(bannerImage);
                    bannerImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String url = mFlyer.getBannerWebUrl();
                            if (!TextUtils.isEmpty(url)) {
                                new TrackBannerTappedCommand(mFlyer.getId()).execute();
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                mActivity.get().startActivity(browserIntent);
                            }
                        }
                    });

                    mHeader.findViewById(R.id.discussion_header_banner_divider).setVisibility(View.VISIBLE);

                    if (!TextUtils.isEmpty(mFlyer.getBannerLogoUrl())) {
                        ImageView bannerLogo = (ImageView) mHeader.findViewById(R.id.discussion_header_banner_logo);
                        bannerLogo.setVisibility(View.VISIBLE);
                        Picasso.with(mActivity.get()).load(mFlyer.getBannerLogoUrl()).transform(new CircleTransformation()).into(bannerLogo);
                    }
                }
            }
        }.execute();

        final NetworkImageView headerImage = (NetworkImageView) mHeader.findViewById(R.id.discussion_header_image);
        String imageUrl = ImageUtil.image2x(mFlyer.getUserImageBase(), mFlyer.getUserImageUpdatedAt());

        // Fetches the host's image through the shared Volley loader and turns it into a blurred
        // background.
        RennoraApplication.getImageLoader().get(imageUrl, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                CacheableBitmapDrawable responseBitmap = response.getBitmap();
                // No bitmap means nothing is drawn yet. getView's drawable check then rebuilds the
                // header on a later render.
                if (responseBitmap != null) {
                    try {
                        // Downscale, then blur the profile image for the header background
                        Bitmap profileBitmap = convertAndResample(responseBitmap.getBitmap(), Bitmap.Config.ARGB_8888);
                        // Downscaling to a quarter first means the radius-18 blur, the intrinsic's
                        // maximum, covers four times as much of the original. Every RenderScript
                        // object is destroyed after the result is copied back.
                        RenderScript rs = RenderScript.create(mActivity.get());
                        Allocation input = Allocation.createFromBitmap(rs, profileBitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
                        Allocation output = Allocation.createTyped(rs, input.getType());
                        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
                        script.setRadius(18f);
                        script.setInput(input);
                        script.forEach(output);
                        output.copyTo(profileBitmap);
                        input.destroy();
                        output.destroy();
                        script.destroy();
                        rs.destroy();
                        headerImage.setImageBitmap(profileBitmap);
                    } catch (RSRuntimeException ex) {
                        // When RenderScript fails, the unblurred image is shown with a shade view
                        // made visible over it.
                        Crashlytics.logException(ex);
                        headerImage.setImageBitmap(responseBitmap.getBitmap());
                        mHeader.findViewById(R.id.discussion_header_image_shade).setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

        // As on photo rows, a single tap does nothing and a double tap balloons the flyer.
        headerImage.setOnClickListener(new DoubleClickListener() {
            @Override
            public void onSingleClick(View v) {

            }

            @Override
            public void onDoubleClick(View v) {
                BalloonView balloonView = (BalloonView) mHeader.findViewById(R.id.balloon_static);
                if (balloonView != null) {
                    balloonView.performClick();
                }
            }
        });

        updateHeader();

        RoundImageView profileImage = (RoundImageView) mHeader.findViewById(R.id.discussion_header_profile_image);
        profileImage.setShouldDrawCircle(true);
        profileImage.setProfileImageUrl(mFlyer.getUserId(),
                ImageUtil.largeThumbnail(mFlyer.getUserImageBase(), mFlyer.getUserImageUpdatedAt()),
                RennoraApplication.getImageLoader());
        // Fetches a fresh copy of the flyer to open the host's profile, falling back to the cached
        // flyer on failure. When the flyer has no date, the current time is passed.
        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.get().showProgress();
                new GetSingleFlyerCommand(mFlyer.getFlyerId()) {
                    @Override
                    public void onSuccess(Flyer flyer) {
                        mActivity.get().hideProgress();
                        Intent intent = new Intent(mActivity.get(), ProfileActivity.class);
                        intent.putExtra("profile", flyer.getProfile());
                        DateTime dateTime = flyer.getDateTime();
                        intent.putExtra("date", dateTime == null ? new DateTime() : dateTime);
                        mActivity.get().startActivity(intent);
                        mActivity.get().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_slight_out);
                    }

                    @Override
                    public void onFailure(String s) {
                        mActivity.get().hideProgress();
                        Intent intent = new Intent(mActivity.get(), ProfileActivity.class);
                        intent.putExtra("profile", mFlyer.getProfile());
                        DateTime dateTime = mFlyer.getDateTime();
                        intent.putExtra("date", dateTime == null ? new DateTime() : dateTime);
                        mActivity.get().startActivity(intent);
                        mActivity.get().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_slight_out);
                    }
                }.execute();
            }
        });

        setupAddToProfileButton();
    }

    /**
     * The button appears only when the flyer's profile is not the viewer's own.
     */
    private void setupAddToProfileButton() {
        if (!TextUtils.equals(mFlyer.getProfile().getId(), User.getCurrentProfileId())) {
            View addToProfileButton = mHeader.findViewById(R.id.discussion_header_add_to_profile);

            addToProfileButton.setVisibility(View.VISIBLE);
            updateAddToProfileButton();
            addToProfileButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ValidClickChecker.allowClick()) {
                        // The local flag flips before the command is sent, and only adding shows a
                        // confirmation dialog.
                        if (mFlyer.isOnProfile()) {
                            mFlyer.setOnProfile(false);
                            new RemoveFromProfileCommand(mFlyer.getId()).execute();
                        } else {
                            mFlyer.setOnProfile(true);
                            new AddToProfileCommand(mFlyer.getId()).execute();
                            new RennoraAlertDialog.Builder(mActivity.get())
                                    .setMessage(R.string.added_to_profile)
                                    .setPositiveButton("OK", null)
                                    .create().show();
                        }

                        updateAddToProfileButton();
                        // The copy of this flyer held in the flyer list cache is updated too, so
                        // other screens show the same state.
                        Flyer cacheFlyer = GetFlyerListCommand.findFlyerInCache(mFlyer);
                        if (cacheFlyer != null) {
                            cacheFlyer.setOnProfile(mFlyer.isOnProfile());
                        }
                    }
                }
            });
        }
    }

    /**
     * Only the first line of the label changes; the second line is fixed in the layout.
     */
    private void updateAddToProfileButton() {
        TextView line1 = (TextView) mHeader.findViewById(R.id.discussion_header_add_1);
        if (mFlyer.isOnProfile()) {
            line1.setText("Remove from");
        } else {
            line1.setText("Add to");
        }
    }

    /**
     * Returns a quarter-size copy in the requested config. Integer division rounds down, so
     * 402x300 becomes 100x75.
     */
    private Bitmap convertAndResample(Bitmap bitmap, Bitmap.Config config) {
        Bitmap scaledImage = Bitmap.createBitmap(bitmap.getWidth() / 4, bitmap.getHeight() / 4, config);
        Canvas canvas = new Canvas(scaledImage);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(0, 0, bitmap.getWidth() / 4, bitmap.getHeight() / 4), paint);
        return scaledImage;
    }

    /**
     * Shrinks the title from 36dp, one dp per attempt, until wordWrapText fits it in at most two
     * lines, with 21dp the last size tried. Top padding then grows by the size reduction, so a
     * smaller title keeps roughly its place.
     */
    private static void wrapTitle(String s, TextView titleView) {
        Paint textPaint = titleView.getPaint();

        int textWidth = titleView.getWidth();

        float startingSize = 36;
        float size = startingSize;
        String wrappedTitle = null;

        // size-- uses the current value, then lowers it, so size ends one below the size that fit.
        // Example: success at 32 leaves 31, so padding grows by 5dp, and even success at 36 adds
        // 1dp. If nothing fits, the text is set unwrapped at 21dp and padding grows by 16dp.
        while (wrappedTitle == null && size > 20) {
            textPaint.setTextSize(UIUtils.convertDpToPixel(size--, titleView.getContext()));
            wrappedTitle =
                    wordWrapText(s, textPaint, textWidth);
        }

        if (wrappedTitle != null) {
            titleView.setText(wrappedTitle);
        } else {
            titleView.setText(s);
        }

        // The padding is added to the current top padding.
        titleView.setPadding(
                titleView.getPaddingLeft(),
                titleView.getPaddingTop() + (int) UIUtils.convertDpToPixel(startingSize - size, titleView.getContext()),
                titleView.getPaddingRight(),
                titleView.getPaddingBottom());
    }

    /**
     * Returns the text on one line if it fits. Otherwise it breaks at the last space whose prefix
     * fits, provided the remainder fits too. Null means no two-line split works.
     */
    private static String wordWrapText(String text, Paint paint, int width) {
        int pos = text.length();
        // Each pass moves pos back to the space before the current cut. -1 means no prefix fits.
        while (pos != -1 && paint.measureText(text, 0, pos) > width) {
            pos = text.lastIndexOf(' ', Math.max(pos - 1, 0));
        }

        // Also reached when the text has no spaces and is too wide.
        if (pos == -1) {
            return null;
        } else if (pos == text.length()) {
            return text;
        } else {
            // The remainder begins with the space itself, so the second line starts with a space.
            // Example: "Summer Rooftop Party" becomes "Summer Rooftop\n Party".
            if (paint.measureText(text, pos, text.length()) > width) {
                return null;
            } else {
                return text.substring(0, pos) + '\n' + text.substring(pos);
            }
        }
    }

    /**
     * Fills the header's location and date line, the host name and the title. It can be called
     * again after the flyer changes.
     */
    public void updateHeader() {
        TextView flyerDate = (TextView) mHeader.findViewById(R.id.discussion_header_date);

        String locationString = mFlyer.getLocationTitle();
        DateTime dateTime = mFlyer.getDateTime();
        // Shows "location • date" when both exist, just the location or just the date otherwise,
        // with the date as an abbreviated month and day.
        String dateString = dateTime == null ? null : dateTime.toString("MMM d");

        if (!TextUtils.isEmpty(locationString)) {
            flyerDate.setText(dateString == null ? locationString : locationString + " \u2022 " + dateString);
        } else {
            flyerDate.setText(dateString);
        }

        TextView profileName = (TextView) mHeader.findViewById(R.id.discussion_header_profile_name);
        profileName.setText(mFlyer.getUserFullName());

        final TextView titleView = (TextView) mHeader.findViewById(R.id.discussion_header_title);

        // Wrapping needs the title view's measured width, which is 0 before layout, so it waits
        // for the next global layout. The listener removes itself, so it runs once.
        ViewTreeObserver viewTreeObserver = titleView.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                titleView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // Titles longer than 28 characters become 27 characters plus an ellipsis, 28 in
                // all.
                String title = mFlyer.getTitle().length() <= 28 ? mFlyer.getTitle() : mFlyer.getTitle().substring(0, 27) + "\u2026";
                wrapTitle(title, titleView);
            }
        });
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Serves both post rows and the nested reply previews. Fields a layout lacks stay null:
     * photo-only views in text rows, and everything except the author line, balloon count, text
     * and menu button in reply previews.
     */
    private class PostViewHolder {
        private View replyButton;
        private View replyContainer;
        private View replyShim;
        private RoundImageView profileImage;
        private NetworkImageView postImage;
        private GifMovieView postGif;
        private MutableVideoView postVideo;
        private TextView postText;
        private TextView balloonCount;
        private View videoPlayButton;
        private View videoUnmuteButton;
        private View videoTapArea;
        private TextView profileName;
        private TextView viewAllReplies;
        private TextView caption;
        private View balloons;
        private View moreButton;
        private ViewGroup lastReply1;
        private ViewGroup lastReply2;
        private PostViewHolder lastReply1Holder;
        private PostViewHolder lastReply2Holder;
        private View shareHint;
        private View likeHint;
        private View hostBadge;
        private View hostBadgePopup;
        private TextView hostBadgeText;
    }

    /**
     * The hint counters live in the "account_data" preferences and read 0 when the activity is
     * gone.
     */
    private int getShareViewCount() {
        SharedPreferences sharedPreferences = getPreferencesForTutorials();
        return (sharedPreferences != null) ? sharedPreferences.getInt("hasSeenPhotoShare", 0) : 0;
    }

    private int getLikeViewCount() {
        SharedPreferences sharedPreferences = getPreferencesForTutorials();
        return (sharedPreferences != null) ? sharedPreferences.getInt("hasSeenPhotoLike", 0) : 0;
    }

    /**
     * Increments the stored counter and returns the new value, or returns 0 without writing when
     * there is no activity. apply() writes asynchronously.
     */
    private int updateShareViewCount() {
        int count = 0;
        SharedPreferences sharedPreferences = getPreferencesForTutorials();
        if (sharedPreferences != null) {
            count = sharedPreferences.getInt("hasSeenPhotoShare", 0);
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putInt("hasSeenPhotoShare", ++count);
            edit.apply();
        }
        return count;
    }

    private int updateLikeViewCount() {
        int count = 0;
        SharedPreferences sharedPreferences = getPreferencesForTutorials();
        if (sharedPreferences != null) {
            count = sharedPreferences.getInt("hasSeenPhotoLike", 0);
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putInt("hasSeenPhotoLike", ++count);
            edit.apply();
        }
        return count;
    }

    /**
     * Private-mode preferences of the activity, or null once the activity has been collected.
     */
    private SharedPreferences getPreferencesForTutorials() {
        return (mActivity.get() == null) ? null :
                mActivity.get().getSharedPreferences("account_data", Context.MODE_PRIVATE);
    }

    /**
     * Separates single from double taps with a 300 ms window. The first tap starts a timer. A
     * second tap inside the window cancels it and fires onDoubleClick. Otherwise the timer posts
     * onSingleClick to the Handler's thread, so single taps always arrive 300 ms late.
     */
    public abstract class DoubleClickListener implements View.OnClickListener {
        private static final long DOUBLE_CLICK_TIME_DELTA = 300;//milliseconds
        Handler handler = new Handler();

        Timer timer;

        @Override
        public void onClick(final View v) {
            // A non-null timer means a first tap is still waiting.
            if (timer == null) {
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    public void run() {
                        handler.post(new Runnable() {
                            public void run() {
                                // The timer has fired but a second tap may have come in before
                                // this runnable ran. That tap cleared timer and already fired
                                // onDoubleClick, so this check makes exactly one of the two
                                // callbacks run.
                                if (timer != null) {
                                    timer = null;
                                    onSingleClick(v);
                                }
                            }
                        });
                    }
                }, DOUBLE_CLICK_TIME_DELTA);

            } else {
                // The pending single-click task is cancelled so only the double-click fires.
                timer.cancel();
                timer = null;
                onDoubleClick(v);
            }
        }

        public abstract void onDoubleClick(View v);

        public abstract void onSingleClick(View v);
    }
}

/*
 * Shows the replies of one post container attached to a flyer as a paged list, lets the user send
 * a new text reply, and lets them delete or act on existing replies. The container comes from the
 * launching intent. The inner adapter maps list rows onto the container's post slots, starting at
 * mFirstLoadedPost, and GetCommentsCommand pages fill those slots as edge rows come into view. A
 * sent reply passes a sign-up check and a load of the final page, then is queued for upload and
 * kept as a pending post under a random callback id; the matching upload event later gives that
 * post its server id. The activity and adapter share mPostable, mFirstLoadedPost and mPendingView,
 * and the updated container is returned as the activity result when the user leaves.
 */
package com.rennora.rennora;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rennora.rennora.commands.CommandQueuer;
import com.rennora.rennora.commands.DeletePostCommand;
import com.rennora.rennora.commands.GetCommentsCommand;
import com.rennora.rennora.commands.GetUserStatusCommand;
import com.rennora.rennora.events.ImageCommentPostUploadedEvent;
import com.rennora.rennora.events.ScrollToEndEvent;
import com.rennora.rennora.model.Flyer;
import com.rennora.rennora.model.Mention;
import com.rennora.rennora.model.Post;
import com.rennora.rennora.model.PostContainer;
import com.rennora.rennora.model.User;
import com.rennora.rennora.model.UserStatus;
import com.rennora.rennora.utils.Action;
import com.rennora.rennora.utils.ActionUtil;
import com.rennora.rennora.utils.BalloonUtils;
import com.rennora.rennora.utils.BusProvider;
import com.rennora.rennora.utils.FontUtil;
import com.rennora.rennora.utils.ImageUtil;
import com.rennora.rennora.utils.KeyBoardDetector;
import com.rennora.rennora.utils.SignUpUtil;
import com.rennora.rennora.utils.UIUtils;
import com.rennora.rennora.views.MentionEditText;
import com.rennora.rennora.views.RennoraAlertDialog;
import com.rennora.rennora.views.RoundImageView;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;

public class DiscussionV2RepliesActivity extends RennoraBaseActivity {
    private static final String TAG = "DiscussionV2Replies";
    /**
     * A single lazily inflated loading row, reused for both the top and the bottom placeholder
     * rows of the list.
     */
    private View mPendingView;
    private ListView mPostList;
    /**
     * Slot index in mPostable of the reply shown in the first post row; any value above zero means
     * earlier replies are not loaded and a placeholder sits at row 0.
     */
    private int mFirstLoadedPost;
    private Flyer mFlyer;
    /**
     * Holds reply slots by offset plus the total reply count; the activity and adapter share it,
     * and onBackPressed returns it to the caller.
     */
    private PostContainer mPostable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both extras are read before super.onCreate, so they are already set while the base
        // class's onCreate runs; the adapter constructor reads mPostable, so the "postable" extra
        // must be present.
        mFlyer = getIntent().getParcelableExtra("flyer");
        mPostable = getIntent().getParcelableExtra("postable");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.discussion_v2_replies);
        if (mPostable != null) {
            final TextView title = (TextView) findViewById(R.id.actionBarText);
            title.setText(mPostable.getTitle());
        }
        View closeButton = findViewById(R.id.actionBarBackButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mPostList = (ListView) findViewById(R.id.discussion_replies_list);
        mPostList.setAdapter(new DiscussionV2RepliesAdapter());

        setupControls();

        // Registered here and unregistered in onDestroy, so the @Subscribe handlers get upload and
        // scroll events only during this activity's lifetime.
        BusProvider.register(this);
    }

    /**
     * Empties the container's loaded replies, points the window at slot 0 and scrolls to the top;
     * drawing the remaining rows then starts page fetches again, for example a lone bottom
     * placeholder calls getPostPageAfter(0).
     */
    public void resetAdapter() {
        mPostable.clear();
        mFirstLoadedPost = 0;
        getDiscussionV2RepliesAdapter(mPostList.getAdapter()).notifyDataSetChanged();
        mPostList.setSelection(0);
    }

    @Override
    public void onBackPressed() {
        // The caller receives the container under "postContainer", including replies added,
        // deleted or edited here.
        final Intent resultIntent = new Intent();
        resultIntent.putExtra("postContainer", mPostable);
        setResult(Activity.RESULT_OK, resultIntent);
        super.onBackPressed();
    }

   @Override
   protected void onDestroy() {
       BusProvider.unregister(this);
       super.onDestroy();
   }

    protected void setupControls() {
        // Keyboard visibility callbacks drive the send button's visibility and the list scroll
        // below.
        KeyBoardDetector.assistActivity(this,
                new KeyBoardDetector.KeyboardEvent() {
                    @Override
                    public void onKeyboardShown() {
                        keyboardOpened();
                    }

                    @Override
                    public void onKeyboardHidden() {
                        keyboardClosed();
                    }
                });

        View cameraButton = findViewById(R.id.discussionCameraButton);

        // Remove the photo button
        cameraButton.setVisibility(View.GONE);

        final View sendButton = findViewById(R.id.discussionSendButton);
        // The send button starts hidden only when no hardware keyboard is exposed; keyboardOpened
        // reveals it later.
        hideSendButton(sendButton);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                MentionEditText replyText = (MentionEditText) findViewById(R.id.discussionTextBox);
                final String message = replyText.getText().toString();
                final List<Mention> mentions = replyText.getMentions();
                // Empty text sends nothing and leaves the text box and keyboard as they are.
                if (!TextUtils.isEmpty(message)) {
                    // The message and mentions were captured above, so the box can be cleared and
                    // the soft keyboard dismissed before the upload starts.
                    replyText.setText("");
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    final ListAdapter current = mPostList.getAdapter();
                    final DiscussionV2RepliesAdapter adapter = getDiscussionV2RepliesAdapter(current);

                    final Post post = new Post();
                    // The local post's offset is the adapter row count at this moment, which
                    // includes any placeholder rows.
                    post.setOffset(adapter.getCount());
                    // The random id ties the queued upload to this local post;
                    // handlePostUploadedEvent uses it to find the post in mPendingPosts.
                    final String callbackId = UUID.randomUUID().toString();
                    post.update(mFlyer.getFlyerId(), message, mentions, true);

                    // The reply is sent only from the first Runnable; the second Runnable passed
                    // to SignUpWall is a no-op.
                    SignUpUtil.SignUpWall(DiscussionV2RepliesActivity.this, new Runnable() {
                        @Override
                        public void run() {
                            // The final page is loaded first so the new reply, placed in the last
                            // slot, sits next to loaded rows; the upload is queued and the local
                            // post added only after that.
                            adapter.loadLastPostIfNeeded(new Runnable() {
                                @Override
                                public void run() {
                                    CommandQueuer.sendPhotoCommentPost(mFlyer.getFlyerId(), mPostable.getId(), message, mentions, callbackId);
                                    adapter.handleNewUserPostedMessage(post, callbackId);
                                }
                            });
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {}
                    });
                }
            }
        });
    }

    protected void keyboardOpened() {
        if (!isFinishing()) {
            final View sendButton = findViewById(R.id.discussionSendButton);
            // Reveal the send button while the keyboard is open
            sendButton.setVisibility(View.VISIBLE);

            // Looks up a list by the discussionList id; when that view exists and has rows, its
            // last row is selected after 200 ms.
            final ListView discussionList = (ListView) findViewById(R.id.discussionList);
            if (discussionList != null && discussionList.getCount() > 0) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        discussionList.setSelection(discussionList.getCount() - 1);
                    }
                }, 200);
            }
        }
    }

    protected void keyboardClosed() {
        if (!isFinishing()) {
            final View sendButton = findViewById(R.id.discussionSendButton);

            MentionEditText replyText = (MentionEditText) findViewById(R.id.discussionTextBox);
            ListView mentionList = (ListView) findViewById(R.id.discussion_replies_mention_list);

            // The mention suggestion list is attached to the text box each time the keyboard
            // closes.
            replyText.setMentionListView(mentionList);
            String text = replyText.getText().toString();

            // Only hide the send button if there's no text
            if (TextUtils.isEmpty(text)) {
                hideSendButton(sendButton);
            }

            // Clearing focus leaves the text box without a cursor once the keyboard is gone.
            replyText.clearFocus();
        }
    }

    protected void hideSendButton(final View sendButton) {
        // With a hardware keyboard exposed, the button's visibility is left unchanged, so it can
        // stay visible.
        final Configuration config = getResources().getConfiguration();
        if (config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
            // Hide the send button while the hardware keyboard is hidden
            sendButton.setVisibility(View.GONE);
        }
    }

    /**
     * ListView wraps its adapter in a HeaderViewListAdapter when header or footer views are added,
     * so the real adapter is unwrapped before the cast.
     */
    private DiscussionV2RepliesAdapter getDiscussionV2RepliesAdapter(ListAdapter adapter) {
        return (DiscussionV2RepliesAdapter) ((adapter instanceof HeaderViewListAdapter) ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter);
    }

    /**
     * Turns a creation time into a short age label in the largest unit that fits; a null date
     * gives null. Each branch measures to a point slightly past now, so the count rounds up near a
     * boundary: 2 days 23 hours 30 minutes ago measures 3 days 0 h 29 m 59 s and gives 3d.
     */
    private static String getTimeString(DateTime date) {
        String createdAtString;
        if (date == null) {
            createdAtString = null;
        } else {
            // Dates older than 51 weeks use years; the period runs to a week past now, and
            // Math.max keeps the label at 1y or more.
            if (date.isBefore(DateTime.now().minusWeeks(51).minusSeconds(1))) {
                // Year
                Period p = new Period(date, DateTime.now().plusWeeks(1).minusSeconds(1));
                createdAtString = String.format("%sy", Math.max(1, p.getYears()));
            } else if (date.isBefore(DateTime.now().minusDays(6).minusSeconds(1))) {
                // weeks
                Period p = new Period(date, DateTime.now().plusDays(1).minusSeconds(1), PeriodType.weeks());
                // A weeks-only PeriodType gives whole weeks; a date 10 days ago measures 10 days
                // 23 h 59 m 59 s, which is 1w.
                createdAtString = String.format("%sw", p.getWeeks());
            } else if (date.isBefore(DateTime.now().minusHours(23).minusSeconds(1))) {
                // Days
                Period p = new Period(date, DateTime.now().plusHours(1).minusSeconds(1));
                // This branch covers about 23 hours to 6 days, so the standard period's weeks
                // field stays zero and getDays holds the full day count.
                createdAtString = String.format("%sd", p.getDays());
            } else if (date.isBefore(DateTime.now().minusMinutes(59).minusSeconds(1))) {
                // hours
                Period p = new Period(date, DateTime.now().plusMinutes(1).minusSeconds(1));
                // This branch covers about 59 minutes to 23 hours; 5 hours ago measures 5 h 0 m 59
                // s and gives 5h.
                createdAtString = String.format("%sh", p.getHours());
            } else {
                // Minutes @ minimum
                Period p = new Period(date, DateTime.now());
                // Under about an hour only whole minutes count, with no rounding up, so a reply
                // less than a minute old shows 0m.
                createdAtString = String.format("%sm", p.getMinutes());
            }
        }
        return createdAtString;
    }

    @Subscribe
    public void handleImageCommentPostUploadedEvent(ImageCommentPostUploadedEvent event) {
        DiscussionV2RepliesAdapter adapter = getDiscussionV2RepliesAdapter(mPostList.getAdapter());
        if (adapter != null) {
            // The upload event carries no image base, so the pending post's image base is set to
            // null; a null adapter skips the update.
            adapter.handlePostUploadedEvent(event.getCallbackId(), event.getId(), null);
        }
    }

    @Subscribe
    public void handleScrollToEndEvent(ScrollToEndEvent event) {
        if (!isFinishing()) {
            // The delay lets the list process the preceding notifyDataSetChanged before the last
            // row is selected; the runnable runs on the list's own queue.
            mPostList.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mPostList.setSelection(mPostList.getCount() - 1);
                }
            }, 300);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int responseCode, final Intent data) {
        // Only REQUEST_EDIT_POST with RESULT_OK and a non-null post updates a reply, and only while
        // the activity is not finishing.
        if (!isFinishing() &&
                requestCode == REQUEST_EDIT_POST &&
                responseCode == Activity.RESULT_OK &&
                data != null) {
            final Post post = data.getParcelableExtra("post");
            if (post != null) {
                // The returned post replaces the container's matching reply, and the list is
                // redrawn from the container.
                mPostable.updateMatchingPost(post);
                getDiscussionV2RepliesAdapter(mPostList.getAdapter()).notifyDataSetChanged();
            }
        }
    }

    /**
     * Rows are an optional placeholder at row 0 when earlier replies are unloaded, then one row
     * per loaded slot, then an optional placeholder when later replies are unloaded; drawing a
     * placeholder fetches the adjacent page.
     */
    private class DiscussionV2RepliesAdapter extends BaseAdapter {
        private static final int VIEW_TYPE_TEXT_POST = 0;
        private static final int VIEW_TYPE_COUNT = 2;
        /**
         * Local posts still uploading, keyed by callback id; each entry is removed when its upload
         * event arrives.
         */
        private Map<String, Post> mPendingPosts = new HashMap<String, Post>();

        /**
         * Sets mFirstLoadedPost to the first non-null slot, for example 20 when slots 0 to 19 are
         * empty; if every slot is null, it keeps its current value.
         */
        public DiscussionV2RepliesAdapter() {
            for (int i = 0; i < mPostable.getPostCount(); i++) {
                if (mPostable.getPost(i) != null) {
                    mFirstLoadedPost = i;
                    break;
                }
            }
        }

        @Override
        public int getViewTypeCount() {
            return VIEW_TYPE_COUNT;
        }

        @Override
        public int getItemViewType(int position) {
            // Placeholder rows return -1, the value ListView treats as ignored for recycling, so
            // the shared pending view is never handed back as convertView for a post row.
            int viewType = VIEW_TYPE_TEXT_POST;
            if (position == 0 && mFirstLoadedPost != 0 ||
                    position == getCount() - 1 && (mPostable.getLoadedPostsCount() + mFirstLoadedPost) < mPostable.getPostCount()) {
                viewType = -1;
            }
            return viewType;
        }

        @Override
        public int getCount() {
            // Worked example: with 50 replies, first loaded slot 20 and 20 replies loaded, the
            // count is 20 + 1 + 1 = 22 rows, with placeholders at rows 0 and 21.
            return mPostable.getLoadedPostsCount() + (mFirstLoadedPost == 0 ? 0 : 1) + ((mFirstLoadedPost + mPostable.getLoadedPostsCount() >= mPostable.getPostCount()) ? 0 : 1);
        }

        @Override
        public Object getItem(int position) {
            // Subtracts the top placeholder when present: with mFirstLoadedPost at 20, row 1 maps
            // to slot 20 and row 20 to slot 39; with mFirstLoadedPost at 0, row n is slot n.
            return mPostable.getPost(position + mFirstLoadedPost - (mFirstLoadedPost == 0 ? 0 : 1));
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        public View getPendingView() {
            // The instance lives on the activity, so both placeholder rows share it, and it
            // survives a new adapter.
            if (mPendingView == null) {
                mPendingView = FontUtil.inflate(getLayoutInflater(), R.layout.discussion_v2_pending, null);
            }
            return mPendingView;
        }

        public void addPendingPost(final Post post, final String callbackId) {
            mPendingPosts.put(callbackId, post);
        }

        /**
         * On the UI thread, records the pending post and grows the total count by one. After 50 ms
         * it puts the post in the last slot if post.update returns true, redraws, and posts a
         * ScrollToEndEvent.
         */
        public void handleNewUserPostedMessage(final Post post, final String callbackId) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addPendingPost(post, callbackId);

                    if (mPostable != null) {
                        // The count grows before putPost, so getPostCount() - 1 below is the new
                        // reply's slot.
                        mPostable.setPostCount(mPostable.getPostCount()+ 1);
                    }

                    final Action profileReadyAction = new Action() {
                        @Override
                        public void execute() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mPostable != null) {
                                        if (post.update(mPostable.getId(), post.getText(), post.getMentions(), true)) {
                                            mPostable.putPost(post, mPostable.getPostCount() - 1);
                                        }
                                    }

                                    notifyDataSetChanged();
                                    BusProvider.post(new ScrollToEndEvent());
                                }
                            });
                        }
                    };

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            profileReadyAction.execute();
                        }
                    }, 50);
                }
            });

        }

        /**
         * Looks up the local post by callback id and gives it its server id and image base; an
         * unknown or already handled id only redraws the list.
         */
        public void handlePostUploadedEvent(final String callbackId, final String id, final String imageBase) {
            Post post = mPendingPosts.remove(callbackId);
            if (post != null) {
                post.setId(id);
                post.setImageBase(imageBase);
            }
            notifyDataSetChanged();
        }

        /**
         * Reverses handleNewUserPostedMessage: forgets the pending entry, shrinks the count by one
         * and removes the post from the container.
         */
        public void removeTempPost(final Post post, final String callbackId) {
            mPendingPosts.remove(callbackId);
            mPostable.setPostCount(mPostable.getPostCount() - 1);
            mPostable.removePost(post);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (position == 0 && mFirstLoadedPost > 0) {
                // The top placeholder requests the page before the first loaded slot and asks to
                // keep the earlier top reply anchored.
                getPostPageBefore(mFirstLoadedPost, true);
                view = getPendingView();
            } else if (position == getCount() - 1 && (mPostable.getLoadedPostsCount() + mFirstLoadedPost < mPostable.getPostCount())) {
                // Passes the slot just past the loaded window, for example 40 when slots 20 to 39
                // are loaded; getPostPageAfter skips any slots already filled.
                getPostPageAfter(mFirstLoadedPost + position - (mFirstLoadedPost == 0 ? 0 : 1));
                view = getPendingView();
            } else {
                final Post post = (Post) getItem(position);
                // A null slot inside the window resets the whole adapter; the reset is posted to
                // the list's queue rather than run inside getView, and an empty View fills this
                // row meanwhile.
                if (post == null) {
                    mPostList.post(new Runnable() {
                        @Override
                        public void run() {
                            resetAdapter();
                        }
                    });
                    return new View(DiscussionV2RepliesActivity.this);
                } else {
                    // Prefetch: if the slot ten past this reply (clamped to the last slot) is
                    // empty, the next page is requested; otherwise, if the slot ten before it
                    // (clamped to 0) is empty, the earlier page is requested without anchoring.
                    if (mPostable.getPost(Math.min(mPostable.getPostCount() - 1, post.getOffset() + 10)) == null) {
                        getPostPageAfter(post.getOffset());
                    } else if (mPostable.getPost(Math.max(0, ((Post) getItem(position)).getOffset() - 10)) == null) {
                        getPostPageBefore(mFirstLoadedPost, false);
                    }
                    PostViewHolder viewHolder;
                    // A fresh row inflates the text-post layout and caches its child views in a
                    // PostViewHolder tag; a recycled row reuses that tag.
                    if (convertView == null) {
                        viewHolder = new PostViewHolder();
                        view = FontUtil.inflate(getLayoutInflater(), R.layout.discussion_v2_text_post_body, null);
                        viewHolder.postText = (TextView) view.findViewById(R.id.post_text);
                        // LinkMovementMethod makes clickable spans, such as those from
                        // Mention.applyMentions, respond to taps.
                        viewHolder.postText.setMovementMethod(LinkMovementMethod.getInstance());
                        viewHolder.profileImage = (RoundImageView) view.findViewById(R.id.post_header_profile_image);
                        viewHolder.profileName = (TextView) view.findViewById(R.id.post_header_profile_name);
                        viewHolder.balloonCount = (TextView) view.findViewById(R.id.balloon_count);
                        viewHolder.postViewMore = view.findViewById(R.id.post_header_more_button);
                        viewHolder.balloons = view.findViewById(R.id.post_header_balloon);
                        view.setTag(viewHolder);
                    } else {
                        view = convertView;
                        viewHolder = (PostViewHolder) view.getTag();
                    }
                    setupHeader((ViewGroup) view, viewHolder, post);
                    final String text = post.getText();
                    // Mention spans are rebuilt from the post's text and mention list each time a
                    // row is bound.
                    final SpannableString mentionedText = Mention.applyMentions(DiscussionV2RepliesActivity.this, text, post.getMentions());
                    viewHolder.postText.setText(mentionedText);
                }
            }

            return view;
        }

        private void setupHeader(final ViewGroup mainView, final PostViewHolder viewHolder, final Post post)
        {
            // Set the poster's profile picture
            viewHolder.profileImage.setProfileImageUrl(post.getUserId(), ImageUtil.smallThumbnail(post.getUserImageBase(), post.getUserImageUpdatedAt()), RennoraApplication.getImageLoader());
            // The circle is drawn only on replies written by the flyer's owner.
            viewHolder.profileImage.setShouldDrawCircle(TextUtils.equals(post.getUserId(), mFlyer.getUserId()));
            viewHolder.profileImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Intent profileIntent = new Intent(DiscussionV2RepliesActivity.this, ProfileActivity.class);
                    profileIntent.putExtra("profile", post.getProfile());
                    profileIntent.putExtra("date", post.getCreatedAt());
                    startActivity(profileIntent);
                    overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_slight_out);
                }
            });

            final String createdAtString = getTimeString(post.getCreatedAt());
            final SpannableString span = new SpannableString(post.getUserFullName() + " " + createdAtString);
            // The time label is the span's tail: a six-character name plus a space and "3d" gives
            // length 9, so start 7 and end 9 make only "3d" gray, bold and 13 dp.
            final int start = span.length() - createdAtString.length();
            final int end = span.length();
            span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.gray_1point5)), start, end, 0);
            span.setSpan(new StyleSpan(Typeface.BOLD), start, end, 0);
            span.setSpan(new AbsoluteSizeSpan(13, true), start, end, 0);
            viewHolder.profileName.setText(span);

            // Local posts hide the balloon and more controls with INVISIBLE, so the header keeps
            // its layout. The old click listener is also cleared, because rows are recycled.
            if (!post.isLocalPost()) {
                viewHolder.balloons.setVisibility(View.VISIBLE);
                viewHolder.postViewMore.setVisibility(View.VISIBLE);
                viewHolder.postViewMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // The container's own post is passed as the parent, so a delete also
                        // removes the reply from that post's comments.
                        Post parentPost = mPostable.getPost();
                        getPostShareListener(post, parentPost, mainView).onLongClick(mainView);
                    }
                });
                BalloonUtils.setupTextBalloons(DiscussionV2RepliesActivity.this, mainView, post, null);
            } else {
                viewHolder.postViewMore.setOnClickListener(null);
                viewHolder.balloons.setVisibility(View.INVISIBLE);
                viewHolder.postViewMore.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Opens the post action menu at once for the current user's own replies. For others it
         * first looks up follow status; a failed lookup still opens the menu, with a null
         * following value.
         */
        private View.OnLongClickListener getPostShareListener(final Post post, final Post parentPost, final View endResultingView) {
            return new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View v) {
                    final boolean postOwner = post.getUserId().equals(User.getCurrentProfileId());
                    final boolean flyerOwner = mFlyer.getUserId().equals(User.getCurrentProfileId());
                    final Action deleteAction = getDeleteAction(post, parentPost);

                    if (postOwner) {
                        ActionUtil.showPostActions(DiscussionV2RepliesActivity.this, post, mFlyer, endResultingView,
                                flyerOwner, true, null, deleteAction);
                    }
                    else {
                        new GetUserStatusCommand(post.getUserId()) {
                            @Override
                            public void onSuccess(UserStatus result) {
                                boolean following = (result == UserStatus.following);
                                ActionUtil.showPostActions(DiscussionV2RepliesActivity.this, post,
                                        mFlyer, endResultingView, flyerOwner, false, following, deleteAction);
                            }

                            @Override
                            public void onFailure(Throwable t, String message) {
                                ActionUtil.showPostActions(DiscussionV2RepliesActivity.this, post,
                                        mFlyer, endResultingView, flyerOwner, false, null, deleteAction);
                            }
                        }.execute();
                    }
                    // Returning true marks the long click as handled.
                    return true;
                }
            };
        }

        /**
         * Builds the delete action offered in the post menu; it asks for confirmation first and
         * refuses while the reply is still local.
         */
        protected Action getDeleteAction(final Post thePost, final Post parentPost) {
            return new Action() {
                @Override
                public void execute() {
                    if (!isFinishing()) {
                        new RennoraAlertDialog.Builder(DiscussionV2RepliesActivity.this)
                                .setMessage("Do you want to delete this comment?")
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        if (thePost.isLocalPost()) {
                                            ActionUtil.showMessage(DiscussionV2RepliesActivity.this,
                                                    "This comment is still uploading. Please try again in a moment");

                                        } else {
                                            // Removal is optimistic: the reply leaves the parent,
                                            // the container and the count before the server
                                            // answers.
                                            final boolean removed = parentPost.removeComment(thePost);
                                            mPostable.removePost(thePost);
                                            mPostable.setPostCount(mPostable.getPostCount() - 1);
                                            DiscussionV2RepliesAdapter.this.notifyDataSetChanged();
                                            new DeletePostCommand(mFlyer.getFlyerId(), thePost.getId()) {
                                                @Override
                                                public void onSuccess() {

                                                }

                                                @Override
                                                public void onFailure() {
                                                    new RennoraAlertDialog.Builder(DiscussionV2RepliesActivity.this)
                                                            .setMessage("There was a problem deleting this comment. Please try again")
                                                            .setPositiveButton("OK", null)
                                                            .create()
                                                            .show();
                                                    // The reply goes back into the parent only if
                                                    // removeComment reported a removal; then the count
                                                    // and the reply's original slot are restored.
                                                    if (removed) {
                                                        parentPost.addComment(thePost);
                                                    }
                                                    mPostable.setPostCount(mPostable.getPostCount() + 1);
                                                    mPostable.putPost(thePost, thePost.getOffset());
                                                    DiscussionV2RepliesAdapter.this.notifyDataSetChanged();
                                                }
                                            }.execute();
                                        }
                                    }
                                })
                                .setNegativeButton("No", null)
                                .create()
                                .show();
                    }
                }
            };
        }

        private void getPostPageBefore(final int currentFirstLoaded, final boolean shouldStayOnTopPost) {
            // Requests from 20 slots before the current first one, floored at 0; for example 35
            // gives 15, and 12 gives 0.
            final int offset = Math.max(0, currentFirstLoaded - 20);
            getPosts(offset, shouldStayOnTopPost);
        }
        private void getPostPageAfter(final int offset) {
            int nextOffset = offset;
            // Walks forward past slots already filled and fetches from the first empty one; if
            // every remaining slot is filled, nothing is requested.
            while (nextOffset < mPostable.getPostCount() && mPostable.getPost(nextOffset) != null) {
                nextOffset++;
            }
            if (nextOffset < mPostable.getPostCount()) {
                getPosts(nextOffset, false);
            }
        }

        private void getPosts(final int offset, final boolean shouldStayOnTopPost) {
            Log.d(TAG, "Getting posts");
            new GetCommentsCommand(mFlyer.getId(), mPostable.getId(), offset) {
                @Override
                public void onSuccess(List<Post> posts, final int offset, final int postCount) {
                    Log.d(TAG, "Updating post list");
                    final int previousFirstPost = mFirstLoadedPost;
                    // mFirstLoadedPost only moves down, so a page fetched after the window never
                    // shifts its start.
                    mFirstLoadedPost = Math.min(mFirstLoadedPost, offset);
                    mPostable.putPosts(posts, offset);
                    mPostable.setPostCount(postCount);
                    // The first visible row and its pixel offset are read before
                    // notifyDataSetChanged changes the row mapping.
                    final int firstPos = mPostList.getFirstVisiblePosition();
                    final View firstView = mPostList.getChildAt(0);
                    final int topPos = firstView.getTop();
                    notifyDataSetChanged();
                    if (mFirstLoadedPost < previousFirstPost) {
                        // Earlier posts were added above; keep the list anchored
                        if (shouldStayOnTopPost) {
                            // Anchored case: with previousFirstPost at 20 and a new first slot of
                            // 0, row 21 is placed 80 dp below the top.
                            mPostList.setSelectionFromTop(previousFirstPost - mFirstLoadedPost + 1, (int) UIUtils.convertDpToPixel(80, DiscussionV2RepliesActivity.this));
                        } else {
                            // Otherwise the old first visible row moves down by the number of
                            // inserted slots and keeps its pixel offset, so the visible content
                            // does not jump.
                            mPostList.setSelectionFromTop(previousFirstPost - mFirstLoadedPost + firstPos, topPos);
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
         * Makes sure the slots through the end are loaded before a new reply is appended. If they
         * are not, the container is cleared and refilled with the final page, and onLoaded runs
         * after that; if the window already reaches the end, onLoaded runs at once.
         */
        public void loadLastPostIfNeeded(final Runnable onLoaded) {
            if (mPostable.getLoadedPostsCount() + mFirstLoadedPost < mPostable.getPostCount()) {
                // Fetches from eight slots before the end: with 50 replies the offset is 42,
                // floored at 0 when there are fewer than eight.
                final int finalLoadOffset = Math.max(0, mPostable.getPostCount() - 8);
                new GetCommentsCommand(mFlyer.getFlyerId(), mPostable.getId(), finalLoadOffset) {
                    @Override
                    public void onSuccess(final List<Post> posts, final int offset, final int postCount) {
                        // The window start is set to the fetched offset to match the container,
                        // which is cleared just before this page is stored.
                        mFirstLoadedPost = finalLoadOffset;
                        mPostable.clear();
                        mPostable.putPosts(posts, offset);
                        mPostable.setPostCount(postCount);
                        onLoaded.run();
                    }
                }.execute();
            } else {
                onLoaded.run();
            }
        }

        /**
         * Caches a row's child views so recycled rows skip findViewById.
         */
        private class PostViewHolder {
            private TextView postText;
            private RoundImageView profileImage;
            private TextView profileName;
            private View balloons;
            private View moreButton;
            private TextView balloonCount;
            private View postViewMore;
        }
    }
}

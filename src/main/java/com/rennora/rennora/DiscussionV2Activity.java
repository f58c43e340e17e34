/*
 * Shows one flyer's discussion as a list driven by DiscussionV2Adapter, with a composer for text
 * posts, replies to a chosen post and photo posts picked in another activity. onCreate reads the
 * flyer from the intent, builds the adapter at a starting offset, and wires the nav bar, the
 * filter overlay and the keyboard-driven swap between camera and send buttons. A send puts a
 * temporary item into the adapter under a random callback id and queues the upload through
 * CommandQueuer. Bus events carrying that id are passed back to the adapter while the activity is
 * registered, from onCreate until onDestroy. onActivityResult merges results from the photo
 * picker, sign-up wall, comments screen and edit screens back into the flyer's post container.
 */
package com.rennora.rennora;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.crashlytics.android.Crashlytics;
import com.rennora.rennora.adapters.DiscussionV2Adapter;
import com.rennora.rennora.commands.CommandQueuer;
import com.rennora.rennora.commands.GetPostsCommand;
import com.rennora.rennora.events.ImageCommentPostUploadedEvent;
import com.rennora.rennora.events.PostContainerUpdatedEvent;
import com.rennora.rennora.events.PostDiscussionMesssage;
import com.rennora.rennora.events.PostUploadedEvent;
import com.rennora.rennora.events.RefreshListEvent;
import com.rennora.rennora.events.ScrollToEndEvent;
import com.rennora.rennora.model.Flyer;
import com.rennora.rennora.model.Mention;
import com.rennora.rennora.model.Post;
import com.rennora.rennora.model.PostContainer;
import com.rennora.rennora.utils.BusProvider;
import com.rennora.rennora.utils.FontUtil;
import com.rennora.rennora.utils.KeyBoardDetector;
import com.rennora.rennora.utils.SignUpUtil;
import com.rennora.rennora.utils.UIUtils;
import com.rennora.rennora.views.MentionEditText;
import com.squareup.otto.Subscribe;

import java.util.List;
import java.util.UUID;

public class DiscussionV2Activity extends RennoraBaseActivity {

    private static final String TAG = DiscussionV2Activity.class.getSimpleName();

    private Flyer mFlyer;

    private ListView mPostList;

    private DiscussionV2Adapter mAdapter;

    /**
     * Static, so it outlives this activity; it is assigned only in onCreate from the flyer owner's
     * user id and is not cleared in onDestroy.
     */
    public static String sCurrentHostId;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The flyer is read before super.onCreate so the Crashlytics keys below tag any later
        // crash report with this flyer.
        mFlyer = getIntent().getParcelableExtra( "flyer" );
        if ( mFlyer != null ) {
            sCurrentHostId = mFlyer.getUserId();
            Crashlytics.setString( "FLYER_ID", mFlyer.getId() );
            Crashlytics.setString( "FLYER_TITLE", mFlyer.getTitle() );
        }

        super.onCreate(savedInstanceState);
        setContentView(FontUtil.inflate(getLayoutInflater(), R.layout.discussion_v2_activity, null));

        // Build the list adapter
        mPostList = (ListView) findViewById( R.id.discussion_post_list );
        // An offset of -1 means the caller gave none.
        int initialOffset = getIntent().getIntExtra( "offset", -1 );
        int originalOffset = initialOffset;
        if ( initialOffset == -1 ) {
            // Default start is the first unread post, e.g. 40 posts with 6 unread gives offset 34.
            initialOffset = mFlyer.getPostCount() - mFlyer.getUnreadPostCount();
        }
        mAdapter = new DiscussionV2Adapter( this, mFlyer, mPostList, initialOffset );
        mPostList.setAdapter( mAdapter );
        mAdapter.setEnabled( true );
        // Only a positive explicit offset leaves a 30dp gap above the selected row; offset 0 or
        // the default uses a plain setSelection.
        if ( originalOffset > 0 ) {
            mPostList.setSelectionFromTop(
                    mAdapter.getInitialSelection(),
                    (int) UIUtils.convertDpToPixel( 30.0f, this ) );
        }
        else {
            mPostList.setSelection( mAdapter.getInitialSelection() );
        }
        MentionEditText editText = (MentionEditText) findViewById( R.id.discussionTextBox );
        ListView mentionList = (ListView) findViewById( R.id.discussion_mention_list );
        // Mention suggestions for the composer appear in this separate list view.
        editText.setMentionListView(mentionList);

        View scrollToTopButton = findViewById( R.id.discussion_scroll_to_top );
        scrollToTopButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                mAdapter.resetAdapter();
            }
        });

        // Both setups call findViewById, so they must run after setContentView.
        setupNavButtons();
        setupControls();

        // Registration lets the @Subscribe handlers below receive events; it is undone in
        // onDestroy.
        BusProvider.register( this );
    }

    private void setupNavButtons() {
        setupBackButton();
        setupShareButton();
        setupPostFilter();
    }

    private void setupShareButton() {
        findViewById( R.id.discussion_share ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity( new Intent( DiscussionV2Activity.this, FindFriendsActivity.class ) );
                overridePendingTransition(R.anim.slide_up_in, R.anim.no_op );
            }
        });
    }

    /**
     * Each of the three filter options shows its own check, hides the other two, relabels the
     * button and closes the overlay. The new filter mode is applied and the list jumps to row 0
     * only once the hide animation has ended.
     */
    private void setupPostFilter() {
        final Button filterButton = (Button) findViewById( R.id.discussion_filter );
        final View filterOverlay = findViewById( R.id.discussion_filter_overlay );
        filterButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFilterOverlay( filterOverlay );
                // The overlay's own click listener is set again on every open; tapping the
                // backdrop closes it without changing the filter.
                filterOverlay.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick( View view ) {
                        hideFilterOverlay( filterOverlay, null );
                    }
                } );
                // Opening the filter once hides the hint for good through markHintAsSeen.
                findViewById( R.id.discussion_filter_all_hint ).setVisibility( View.GONE );
                markHintAsSeen();


            }
        } );

        // shouldSeeFilterHint changes the stored load count, so each call counts as one load.
        if(!shouldSeeFilterHint()){
            findViewById( R.id.discussion_filter_all_hint ).setVisibility(View.GONE);
        }else{
            findViewById( R.id.discussion_filter_all_hint ).setVisibility(View.VISIBLE);
        }


        final View allButton = findViewById( R.id.discussion_filter_all );
        final View hostButton = findViewById( R.id.discussion_filter_host );
        final View photosButton = findViewById( R.id.discussion_filter_photos );
        final View allCheck = findViewById( R.id.discussion_filter_all_check );
        final View hostCheck = findViewById( R.id.discussion_filter_host_check );
        final View photosCheck = findViewById( R.id.discussion_filter_photos_check );
        allButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                allCheck.setVisibility( View.VISIBLE );
                hostCheck.setVisibility( View.INVISIBLE );
                photosCheck.setVisibility( View.INVISIBLE );
                filterButton.setText( "All Posts" );
                hideFilterOverlay( filterOverlay, new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.setFilterMode( GetPostsCommand.FilterMode.All);
                        mPostList.setSelection(0);
                    }
                } );
            }
        } );
        hostButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                allCheck.setVisibility( View.INVISIBLE );
                hostCheck.setVisibility( View.VISIBLE );
                photosCheck.setVisibility( View.INVISIBLE );
                filterButton.setText( "Host Only" );
                hideFilterOverlay( filterOverlay, new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.setFilterMode( GetPostsCommand.FilterMode.Host );
                        mPostList.setSelection( 0 );
                    }
                } );
            }
        } );
        photosButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                allCheck.setVisibility( View.INVISIBLE );
                hostCheck.setVisibility( View.INVISIBLE );
                photosCheck.setVisibility( View.VISIBLE );
                filterButton.setText( "Photos & Videos" );
                hideFilterOverlay( filterOverlay, new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.setFilterMode( GetPostsCommand.FilterMode.Photos );
                        mPostList.setSelection( 0 );
                    }
                } );
            }
        } );
    }

    /**
     * Once hasClickedPosts is true, shouldSeeFilterHint returns false without touching the counter
     * again.
     */
    private void markHintAsSeen(){
        SharedPreferences prefs = getPreferencesForTutorials();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean( "hasClickedPosts", true );
        editor.apply();
    }

    private void increaseFilterHintCount(){
        SharedPreferences prefs = getPreferencesForTutorials();
        int currentCount = prefs.getInt( "loadCount", 0 );
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt( "loadCount", ++currentCount );
        editor.apply();
    }

    /**
     * Traced by stored count: 0 to 7 bumps the count and returns false; 8, 9, 10 or 11 bumps it
     * and returns true, so the hint shows on four loads; 12 or more marks the hint seen and
     * returns false from then on.
     */
    private boolean shouldSeeFilterHint(){
        // The hint shows between the 8th and 12th load, until the filter is clicked
        SharedPreferences prefs = getPreferencesForTutorials();
        boolean hasClicked = prefs.getBoolean( "hasClickedPosts", false );
        if(!hasClicked){
            int currentCount = prefs.getInt("loadCount", 0);
            if(currentCount < 8){
                increaseFilterHintCount();
                return false;
            }else if(currentCount > 11){
                markHintAsSeen();
                return false;
            }else{
                increaseFilterHintCount();
                return true;
            }
        }
        return false;
    }

    private SharedPreferences getPreferencesForTutorials() {
        return getSharedPreferences( "account_data",
                RennoraApplication.MODE_PRIVATE);
    }

    /**
     * Slides the filter container from 272dp above its place down to 0 over 500ms after a 100ms
     * delay. The overlay only becomes visible when the animation actually starts, after that
     * delay.
     */
    private void showFilterOverlay( final View overlay ) {
        View filterContainer = overlay.findViewById( R.id.discussion_filter_container );
        ObjectAnimator anim = ObjectAnimator.ofFloat( filterContainer, "translationY",
                -UIUtils.convertDpToPixel( 272.0f, this ), 0.0f );
        anim.setDuration( 500 );
        anim.setStartDelay( 100 );
        anim.setInterpolator(new AccelerateDecelerateInterpolator() );
        anim.addListener( new BasicAnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                overlay.setVisibility( View.VISIBLE );
            }
        } );
        anim.start();
    }

    /**
     * Reverse slide with no delay; the overlay is set GONE and the optional callback runs only in
     * onAnimationEnd, so the filter change waits for the slide to finish.
     */
    private void hideFilterOverlay( final View overlay, final Runnable onAnimationEnd ) {
        View filterContainer = overlay.findViewById( R.id.discussion_filter_container );
        ObjectAnimator anim = ObjectAnimator.ofFloat( filterContainer, "translationY",
                0.0f, -UIUtils.convertDpToPixel( 272.0f, this ) );
        anim.setDuration( 500 );
        anim.setInterpolator(new AccelerateDecelerateInterpolator() );
        anim.addListener( new BasicAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                overlay.setVisibility( View.GONE );
                if ( onAnimationEnd != null ) {
                    onAnimationEnd.run();
                }
            }
        } );
        anim.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Crashlytics.setString( "ACTIVITY", "DiscussionV2Activity" );
    }

    @Override
    protected void onDestroy() {
        BusProvider.unregister( this );
        super.onDestroy();
    }

    private void setupBackButton() {
        findViewById( R.id.discussion_back_button ).setOnClickListener(  new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                onBackPressed();
            }
        });
    }

    /**
     * Runs from the keyboard detector once the soft keyboard goes away. An empty composer also
     * drops the selected reply target, so closing the keyboard without text cancels a reply; typed
     * text and the reply target are kept otherwise.
     */
    protected void keyboardClosed() {
        if( !isFinishing() ) {
            View cameraButton = findViewById(R.id.discussionCameraButton);
            View sendButton = findViewById(R.id.discussionSendButton);
            EditText editText = (EditText) findViewById(R.id.discussionTextBox);
            cameraButton.setVisibility(View.VISIBLE);
            String text = editText.getText().toString();
            if (TextUtils.isEmpty(text)) {
                hideSendButton(sendButton);
                DiscussionV2Adapter adapter = getDiscussionV2Adapter( mPostList.getAdapter() );
                adapter.clearCurrentReplyPost();
                adapter.notifyDataSetChanged();
            }
            editText.clearFocus();
        }
    }

    protected void setupControls() {
        // mKeyboardShown makes hide events before the first show do nothing; it is never set back
        // to false, so after one show every hide runs keyboardClosed.
        KeyBoardDetector.assistActivity( this, new KeyBoardDetector.KeyboardEvent() {
            private boolean mKeyboardShown = false;
            @Override
            public void onKeyboardShown() {
                mKeyboardShown = true;
                keyboardOpened();
            }

            @Override
            public void onKeyboardHidden() {
                if (mKeyboardShown) {
                    View mentionList = findViewById( R.id.discussion_mention_list );
                    // The mention suggestions are hidden together with the keyboard.
                    mentionList.setVisibility( View.GONE );
                    keyboardClosed();
                }
            }
        } );

        View cameraButton = findViewById(R.id.discussionCameraButton);
        View sendButton = findViewById(R.id.discussionSendButton);
        cameraButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                // Clearing the reply target first makes a photo chosen here a top-level post
                // rather than a reply.
                DiscussionV2Adapter adapter = getDiscussionV2Adapter( mPostList.getAdapter() );
                adapter.clearCurrentReplyPost();
                SignUpUtil.SignUpWall( DiscussionV2Activity.this, new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(DiscussionV2Activity.this, AfcwActivity.class);
                        intent.putExtra("mode", "discussionPhoto");
                        // REQUEST_GET_PHOTO_POST is handled in onActivityResult, which posts the chosen
                        // image.
                        startActivityForResult(intent, REQUEST_GET_PHOTO_POST);
                        overridePendingTransition(R.anim.no_op, R.anim.slide_down_out);
                    }
                }, null );
            }
        });
        // The send button starts hidden, subject to the hardware-keyboard check in hideSendButton.
        hideSendButton(sendButton);
        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                EditText editText = (EditText) findViewById(R.id.discussionTextBox);
                final String message = editText.getText().toString();
                final List<Mention> mentions = ((MentionEditText) editText).getMentions();
                // Empty text is ignored, and the composer and keyboard are left as they are.
                if(TextUtils.isEmpty( message ) ) {
                    return;
                }
                // The composer is cleared and the keyboard hidden before the sign-up wall, so the
                // text is gone even if the second runnable below undoes the post.
                editText.setText("");
                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                final ListAdapter listAdapter = mPostList.getAdapter();
                final DiscussionV2Adapter adapter = getDiscussionV2Adapter(listAdapter);
                // The reply target and its current last comment are captured now so the undo
                // runnable can restore exactly this state after the target is cleared below.
                final Post currentReplyPost = adapter.getCurrentReplyPost();
                final Post originalLastComment =
                        currentReplyPost != null ? currentReplyPost.getLastComment() : null;
                Post post = new Post();
                post.setMentions( mentions );
                // The new post's offset equals the adapter's current row count, placing it after
                // the rows now shown.
                post.setOffset( adapter.getCount() );

                // The random id ties the temporary list item to the upload events that later carry
                // the same id.
                final String callbackId = UUID.randomUUID().toString();
                PostDiscussionMesssage messageData = new PostDiscussionMesssage(mFlyer.getId(),
                        message, mentions,
                        currentReplyPost != null ? currentReplyPost : post);

                final PostDiscussionMesssage finalMessageData = messageData;
                SignUpUtil.SignUpWall(DiscussionV2Activity.this, new Runnable() {
                    @Override
                    public void run() {

                        // A top-level post first lets the adapter load the last post if needed,
                        // then queues the upload and adds the temporary item inside that callback.
                        if ( currentReplyPost == null) {
                            adapter.loadLastPostIfNeeded( new Runnable() {
                                @Override
                                public void run() {
                                    CommandQueuer.sendTextPost(
                                            mFlyer.getFlyerId(), message, mentions, callbackId);
                                    adapter.handleNewUserPostedMessage( finalMessageData, callbackId );
                                }
                            });
                        }
                        else {
                            // A reply builds a local comment, shows it at once as the target's
                            // last comment and registers it as pending under the callback id
                            // before queuing the comment upload.
                            Post lastComment = new Post();
                            lastComment.update(
                                    currentReplyPost.getFlyerId(), message, mentions, true );
                            currentReplyPost.setLastComment( lastComment );
                            adapter.addPendingPost( lastComment, callbackId );
                            CommandQueuer.sendPhotoCommentPost(
                                    mFlyer.getFlyerId(), currentReplyPost.getId(),
                                    message, mentions, callbackId);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        if ( currentReplyPost == null ) {
                            adapter.removeTempPost( finalMessageData, callbackId );
                        }
                        else {
                            currentReplyPost.revertLastComment(
                                    originalLastComment );
                            adapter.notifyDataSetChanged();
                        }
                    }
                });

                // Runs as soon as SignUpWall returns, not after either runnable; the runnables use
                // the captured currentReplyPost, so clearing here does not affect them.
                adapter.clearCurrentReplyPost();



            }
        });
    }

    /**
     * ListView.getAdapter returns a HeaderViewListAdapter wrapper once header or footer views are
     * added, so the real adapter is unwrapped; any other adapter type would fail the cast.
     */
    private DiscussionV2Adapter getDiscussionV2Adapter(ListAdapter adapter) {
        return (DiscussionV2Adapter) ( adapter instanceof HeaderViewListAdapter
                ? ( (HeaderViewListAdapter) adapter).getWrappedAdapter()
                : adapter );
    }

    /**
     * While typing, the camera button is hidden and send is always shown.
     */
    protected void keyboardOpened() {
        if(!isFinishing()) {
            View cameraButton = findViewById(R.id.discussionCameraButton);
            View sendButton = findViewById(R.id.discussionSendButton);
            cameraButton.setVisibility(View.GONE);
            sendButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the button only when no hardware keyboard is exposed; with one exposed, send stays
     * visible.
     */
    protected void hideSendButton(View button) {
        if(getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
            button.setVisibility(View.GONE);
        }
    }

    /**
     * Each bus handler looks up the adapter through the same unwrapping and forwards the event
     * only when an adapter is set.
     */
    @Subscribe
    public void handleRefreshListEvent( RefreshListEvent event ) {
        DiscussionV2Adapter adapter = getDiscussionV2Adapter( mPostList.getAdapter() );
        if ( adapter != null ) {
            adapter.handleRefreshListEvent( event );
        }
    }

    @Subscribe
    public void handlePostUploadedEvent( PostUploadedEvent event ) {
        DiscussionV2Adapter adapter = getDiscussionV2Adapter( mPostList.getAdapter() );
        if ( adapter != null ) {
            // Text and photo uploads pass the server id and image base so the adapter can swap the
            // temporary item matching the callback id.
            adapter.handlePostUploadedEvent( event.getCallbackId(), event.getId(), event.getImageBase() );
        }
    }

    @Subscribe
    public void handleImageCommentPostUploadedEvent( ImageCommentPostUploadedEvent event ) {
        DiscussionV2Adapter adapter = getDiscussionV2Adapter( mPostList.getAdapter() );
        if ( adapter != null ) {
            // Comment uploads use the same adapter path with no image base.
            adapter.handlePostUploadedEvent( event.getCallbackId(), event.getId(), null );
        }
    }

    @Subscribe
    public void handlePostUpdatedEvent( PostContainerUpdatedEvent event ) {
        DiscussionV2Adapter adapter = getDiscussionV2Adapter( mPostList.getAdapter() );
        if ( adapter != null ) {
            adapter.handlePostUpdatedEvent( event );
        }
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Photo result: the picker returns a caption and a key into the application image cache,
        // and nothing is posted unless the cached drawable and its bitmap both exist.
        if(requestCode == REQUEST_GET_PHOTO_POST && resultCode == RESULT_OK){
            String text = intent.getStringExtra("caption");
            String cacheKey = intent.getStringExtra("imageCacheKey");
            if (cacheKey != null) {
                BitmapDrawable drawable = RennoraApplication.getImageCache().get(cacheKey);
                if ( drawable != null ) {
                    Bitmap bitmap = drawable.getBitmap();
                    if (bitmap != null) {
                        Post post = new Post();
                        post.setCaption( text );
                        final String callbackId = UUID.randomUUID().toString();
                        DiscussionV2Adapter adapter = getDiscussionV2Adapter( mPostList.getAdapter() );
                        PostDiscussionMesssage messageData = new PostDiscussionMesssage(
                                mFlyer.getId(), bitmap, post );
                        // Unlike text posts, the temporary item is added before the upload is
                        // queued, both under the same callback id.
                        adapter.handleNewUserPostedMessage( messageData, callbackId );
                        CommandQueuer.sendPhotoPost(mFlyer.getId(), text, bitmap, callbackId);
                    }
                }
            }


        }
        else if(requestCode == REQUEST_REG_WALL){
            if(resultCode == RESULT_OK){
                if(mOnRegWallSuccess != null) {
                    mOnRegWallSuccess.run();
                }
            }else if(resultCode == RESULT_CANCELED){
                if(mOnRegWallCancel != null){
                    mOnRegWallCancel.run();
                }
            }
        }
        else if (requestCode == REQUEST_SHOW_COMMENTS && intent != null) {
            PostContainer postContainer = intent.getParcelableExtra( "postContainer" );
            Post post = postContainer.getPost();
            mFlyer.getPostContainer().updateMatchingPost( post );
            getDiscussionV2Adapter( mPostList.getAdapter() ).notifyDataSetChanged();
        }
        else if ( requestCode == REQUEST_EDIT_FLYER && resultCode == RESULT_OK && intent != null ) {
            Flyer flyer = (Flyer) intent.getParcelableExtra( "flyer" );
            if ( flyer != null ) {
                mFlyer.updateFromFlyer( flyer );
                // The header is redrawn from the flyer's merged fields.
                mAdapter.updateHeader();
            }
        }
        else if ( requestCode == REQUEST_EDIT_POST && resultCode == RESULT_OK && intent != null ) {

            Post post = (Post) intent.getParcelableExtra( "post" );
            if ( post != null ) {
                PostContainer postContainer = mFlyer.getPostContainer();
                // A parent offset of -1 marks a top-level post; otherwise the edited post is a
                // comment, looked up by id in its parent's last comments.
                if ( post.getParentPostOffset() == -1 ) {
                    postContainer.updateMatchingPost( post );
                }
                else {
                    Post parentPost = postContainer.getPost( post.getParentPostOffset() );
                    if ( parentPost != null ) {
                        List<Post> lastComments = parentPost.getLastComments();
                        if ( lastComments != null ) {
                            Post lastComment = null;
                            for ( Post comment : lastComments ) {
                                if ( TextUtils.equals( comment.getId(), post.getId() ) ) {
                                    lastComment = comment;
                                    break;
                                }
                            }
                            if ( lastComment != null ) {
                                // A deleted comment is removed from the parent's list; otherwise
                                // only its text is copied over.
                                if (post.isMarkedDeleted()) {
                                    lastComments.remove( lastComment );
                                }
                                else {
                                    lastComment.setText(post.getText());
                                }
                            }
                        }
                    }
                }
                // The list is refreshed even when no parent or matching comment was found.
                getDiscussionV2Adapter( mPostList.getAdapter() ).notifyDataSetChanged();
            }
        }

    }

    @Override
    public void onBackPressed() {
        View filterOverlay = findViewById( R.id.discussion_filter_overlay );
        if ( filterOverlay.getVisibility() == View.VISIBLE ) {
            hideFilterOverlay( filterOverlay, null );
        }
        else {
            Intent intent = new Intent();
            intent.putExtra("flyer", mFlyer);
            setResult(RESULT_OK, intent);
            super.onBackPressed();
            overridePendingTransition(R.anim.no_op, R.anim.slide_right_out);
        }
    }

    /**
     * Waits 300ms before selecting the last row, giving the list time to lay out newly added rows;
     * isFinishing is checked only when the delay is scheduled.
     */
    @Subscribe public void handleScrollToEndEvent( ScrollToEndEvent event ) {
        if(!isFinishing()) {
            mPostList.postDelayed( new Runnable() {
                @Override
                public void run() {
                    mPostList.setSelection(mPostList.getCount() - 1);
                }
            }, 300 );
        }
    }

    /**
     * Empty implementation of every callback, so the anonymous listeners above override only the
     * one event they need.
     */
    private class BasicAnimatorListener implements Animator.AnimatorListener {

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {

        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }

    }
}

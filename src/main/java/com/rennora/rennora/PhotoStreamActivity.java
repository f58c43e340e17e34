/*
 * Shows a stream of real-time photos in a sticky-header list. It fetches the first page on create,
 * and when that page is full it wraps the list adapter in an endless adapter that fetches older
 * pages for the top of the list. Pages arrive newest first and are reversed, so the list runs
 * oldest to newest. mCurrentPhotos is the one list shared by the base adapter, the endless loader
 * (which prepends older pages) and the push handler (which appends new photos at the end). Bus
 * events are received only between onResume and onPause, and header taps open a profile screen.
 */
package com.rennora.rennora;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.endless.EndlessAdapterReversed;
import com.crashlytics.android.Crashlytics;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.rennora.rennora.adapters.RealTimePhotoAdapter;
import com.rennora.rennora.commands.GetFlyerCommand;
import com.rennora.rennora.commands.GetPostCommand;
import com.rennora.rennora.commands.GetRealTimePhotosPagedCommand;
import com.rennora.rennora.events.PushNewPostEvent;
import com.rennora.rennora.events.RefreshListEvent;
import com.rennora.rennora.fragments.RealTimeAdapter;
import com.rennora.rennora.model.DynamicAdapter;
import com.rennora.rennora.model.Flyer;
import com.rennora.rennora.model.Post;
import com.rennora.rennora.model.RealTimeHeaderViewHolder;
import com.rennora.rennora.model.RealTimePhoto;
import com.rennora.rennora.utils.BusProvider;
import com.rennora.rennora.utils.FontUtil;
import com.rennora.rennora.views.NonSwipingViewPager;
import com.rennora.rennora.views.sticklistview.StickyListHeadersAdapter;
import com.rennora.rennora.views.sticklistview.StickyListHeadersListView;
import com.squareup.otto.Subscribe;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.joda.time.DateTime;

public class PhotoStreamActivity extends RennoraBaseActivity {

    /**
     * Items requested per fetch; a page shorter than this is taken to mean no older photos remain,
     * both for the first load and for later pages.
     */
    private static final int PAGE_SIZE = 10;
    private RealTimeAdapter mPhotoAdapter;
    /**
     * Handed by reference to RealTimePhotoAdapter, so adding to this list changes what the list
     * view shows once the adapter is notified.
     */
    private List<RealTimePhoto> mCurrentPhotos = new LinkedList<RealTimePhoto>();
    /**
     * Hand-off slot between the network callback in cacheInBackground and appendCachedData; null
     * when nothing is waiting to be added.
     */
    private List<RealTimePhoto> mPendingImages;
    /**
     * A single fair permit used as a latch: the loader takes the permit before the request, then
     * blocks on a second acquire until a callback gives it back.
     */
    private volatile Semaphore blockingSemaphore = new Semaphore(1,true);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = FontUtil.inflate(getLayoutInflater(), R.layout.photo_stream_activity, null, false);
        setContentView(view);

        Crashlytics.setString("ACTIVITY" ,"PhotoStreamActivity");

        setup();
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.unregister(this);
    }

    @Override
    protected void onDestroy() {
        // Only the endless adapter owns a loading dialog; it is dismissed here so it does not
        // outlive the activity when a load is still running.
        if (mPhotoAdapter instanceof EndlessRealTimePhotoAdapter) {
            EndlessRealTimePhotoAdapter endlessAdapter = (EndlessRealTimePhotoAdapter) mPhotoAdapter;
            if (endlessAdapter.dialog != null) {
                endlessAdapter.dialog.dismiss();
                endlessAdapter.dialog = null;
            }
        }
        super.onDestroy();
    }

    private void setup() {
        // Action bar setup
        View actionBar = findViewById(R.id.real_time_actionbar);
        actionBar.findViewById(R.id.actionBarBackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity context = (Activity) v.getContext();
                context.onBackPressed();
            }
        });
        TextView actionBarTextView = (TextView) actionBar.findViewById(R.id.actionBarText);
        actionBarTextView.setText("Photo Stream");
        // Offset 0 requests the newest page.
        final GetRealTimePhotosPagedCommand getRealTimePhotosPagedCommand = new GetRealTimePhotosPagedCommand(RennoraApplication.getCurrentUser().getId(), PAGE_SIZE, 0) {
            @Override
            public void onSuccess(List<RealTimePhoto> realTimePhotosList) {
                // The callback can arrive after the activity started finishing, in which case the
                // views are left alone.
                if(!isFinishing()) {
                    ListView photoList = (ListView) findViewById(R.id.flyerList);
                    //Real-time photo is time descending and need to reverse for time ascending
                    Collections.reverse(realTimePhotosList);

                        // initialize the adapter
                        if (realTimePhotosList.size()<PAGE_SIZE) {
                            // A short first page means there is nothing older, so a plain adapter
                            // is used; for example 7 photos give a plain adapter, while exactly 10
                            // give the endless one even if the next fetch comes back empty.
                            mCurrentPhotos.addAll(realTimePhotosList);
                            mPhotoAdapter = new RealTimePhotoAdapter(PhotoStreamActivity.this, mCurrentPhotos, photoList);
                        } else {
                            mCurrentPhotos.addAll(realTimePhotosList);
                            mPhotoAdapter = new EndlessRealTimePhotoAdapter(new RealTimePhotoAdapter(PhotoStreamActivity.this, mCurrentPhotos, photoList));
                        }
                        setupList(photoList);
                }
            }

            @Override
            public void onFailure() {
                super.onFailure();
                if(!isFinishing()) {
                    Toast.makeText(PhotoStreamActivity.this, "Failed to load real time photos", Toast.LENGTH_SHORT).show();
                }
            }
        };
        getRealTimePhotosPagedCommand.execute();
    }

    protected void setupList(ListView photoList) {
        // Both adapter kinds are assumed to be ListAdapters.
        photoList.setAdapter((ListAdapter) mPhotoAdapter);

        ((StickyListHeadersListView)photoList).setOnHeaderClickListener(new StickyListHeadersListView.OnHeaderClickListener() {
            @Override
            public void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition, long headerId, boolean currentlySticky, int xPos) {
                // The header's tag carries its view holder; a header without one ignores the tap.
                RealTimeHeaderViewHolder headerView = (RealTimeHeaderViewHolder) header.getTag();
                if (headerView != null) {
                    // A tap within the buddy image's width from the left edge opens the poster's
                    // profile; a tap right of the mini flyer's left edge opens the flyer owner's
                    // profile starting at that flyer; taps in between do nothing.
                    if(xPos > 0 && headerView.getBuddyImage().getWidth()>xPos) {
                        RealTimePhoto realTimePhoto = headerView.getRealTimePhoto();
                        Intent intent = new Intent(PhotoStreamActivity.this, ProfileActivity.class);
                        intent.putExtra("profile", realTimePhoto.getProfile());
                        intent.putExtra("date", DateTime.now());
                        startActivity(intent);
                        PhotoStreamActivity.this.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_slight_out);
                    } else if(xPos > headerView.getMiniFlyerView().getLeft()) {
                        Flyer flyer = headerView.getFlyer();
                        Intent intent = new Intent(PhotoStreamActivity.this, ProfileActivity.class);
                        intent.putExtra("startingFlyer", flyer);
                        intent.putExtra("profile", flyer.getProfile());
                        intent.putExtra("date", DateTime.now());
                        startActivity(intent);
                        PhotoStreamActivity.this.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_slight_out);
                    }
                }
            }
        });
    }

    /**
     * Wraps the base adapter with a pending row at position 0 that triggers loading of the next
     * older page, so header lookups are shifted down by one.
     */
    class EndlessRealTimePhotoAdapter extends EndlessAdapterReversed implements StickyListHeadersAdapter, DynamicAdapter, RealTimeAdapter {
        private RotateAnimation rotate = null;
        private View pendingView = null;
        /**
         * Shown with the first pending view and cancelled when the first batch is appended, or
         * dismissed in onDestroy.
         */
        private Dialog dialog;
        private final StickyListHeadersAdapter mBaseAdapter;
        private boolean mHasMoreImages = true;

        EndlessRealTimePhotoAdapter(StickyListHeadersAdapter baseAdapter) {
            super(baseAdapter);
            this.mBaseAdapter = baseAdapter;

            // Spins the throbber about its own centre, one turn per 600 ms, repeating forever.
            rotate = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF,
                    0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

            rotate.setDuration(600);
            rotate.setRepeatMode(Animation.RESTART);
            rotate.setRepeatCount(Animation.INFINITE);
        }

        @Override
        protected View getPendingView(ViewGroup parent) {

            //show initial loading
            if(dialog == null) {
                // Created only while no dialog exists; appendCachedData clears it, so the next
                // load shows it again.
                dialog = new Dialog(parent.getContext());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.loading);
                dialog.setCancelable(true);
                dialog.show();
            }

            View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.row, null);

            // The row's text is hidden and its throbber shown; pendingView is left pointing at the
            // throbber so startProgressAnimation spins that view.
            pendingView = row.findViewById(android.R.id.text1);
            pendingView.setVisibility(View.GONE);
            pendingView = row.findViewById(R.id.throbber);
            pendingView.setVisibility(View.VISIBLE);
            startProgressAnimation();

            return (row);
        }

        @Override
        protected boolean cacheInBackground() {
            // Taking the permit before the request makes the second acquire below block until
            // onSuccess or onFailure releases it.
            blockingSemaphore.acquireUninterruptibly();
            // The offset is the number of photos already held, so the next page starts just past
            // them.
            GetRealTimePhotosPagedCommand getRealTimePhotosPagedCommand = new GetRealTimePhotosPagedCommand(RennoraApplication.getCurrentUser().getId(), PAGE_SIZE, mCurrentPhotos.size()) {
                @Override
                public void onSuccess(List<RealTimePhoto> realTimePhotosList) {
                    //Real-time photo is time descending and need to reverse for time ascending
                    Collections.reverse(realTimePhotosList);
                    mPendingImages = realTimePhotosList;
                    // A full page means more may exist; a shorter one stops further loading.
                    mHasMoreImages = realTimePhotosList.size() == PAGE_SIZE;
                    blockingSemaphore.release();
                }

                @Override
                public void onFailure() {
                    super.onFailure();
                    if(!isFinishing()) {
                        Toast.makeText(PhotoStreamActivity.this, "Failed to load real time photos", Toast.LENGTH_SHORT).show();
                    }
                    // Released on failure too, so the waiting thread wakes; mPendingImages and
                    // mHasMoreImages keep their previous values.
                    blockingSemaphore.release();
                }
            };
            getRealTimePhotosPagedCommand.execute();

            //wait till more photos are loaded
            blockingSemaphore.acquireUninterruptibly();
            // The permit is given straight back so the next cacheInBackground call can take it.
            blockingSemaphore.release();

            return mHasMoreImages;
        }

        @Override
        protected int appendCachedData() {
            //no cache data, appending directly to current images list
            int totalAdded = 0;
            if(mPendingImages != null){
                // Older photos go above the current ones, hence index 0; the returned count tells
                // the endless adapter how many rows were added.
                mCurrentPhotos.addAll(0,mPendingImages);
                totalAdded = mPendingImages.size();
            }
            mPendingImages = null;

            //was loading initially, dismiss dialog
            if(dialog!=null){
                dialog.cancel();
                dialog = null;
            }

            return totalAdded;
        }

        void startProgressAnimation() {
            if (pendingView != null) {
                pendingView.startAnimation(rotate);
            }
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            // Position 0 is the pending row, which has no header; any other position maps to base
            // position - 1.
            return position > 0 ? mBaseAdapter.getHeaderView(position-1,convertView,parent) : null;
        }

        @Override
        public long getHeaderId(int position) {
            // -1 marks the pending row's header id; other ids come from the base item one position
            // earlier.
            return position > 0 ? mBaseAdapter.getItemId(position-1) : -1;
        }

        @Override
        public boolean skipStickyHeaders() {
            return false;
        }
    }

    private PullToRefreshBase.OnRefreshListener<NonSwipingViewPager> getOnRefreshListener() {
        return new PullToRefreshBase.OnRefreshListener<NonSwipingViewPager>() {
            @Override
            public void onRefresh(PullToRefreshBase<NonSwipingViewPager> refreshView) {
                // Runs the first-page fetch again and rebuilds the adapter.
                setup();
            }
        };
    }

    @Subscribe public void handleViewBuddiesEvent(RefreshListEvent event){

    }

    /**
     * Fetches the pushed post and, if it carries an image, its flyer, then appends the pair at the
     * end of the list as the newest photo.
     */
    @Subscribe public void handleNewPhotoEvent(PushNewPostEvent event){

        final String flyerId = event.getFlyerId();

        GetPostCommand getPostCommand = new GetPostCommand(flyerId, event.getPostId()) {
            @Override
            public void onSuccess(final Post post) {

                if (!TextUtils.isEmpty(post.getImageBase())){
                    GetFlyerCommand getFlyerCommand = new GetFlyerCommand(flyerId) {
                        @Override
                        public void onSuccess(Flyer flyer) {
                            mCurrentPhotos.add(new RealTimePhoto(post,flyer));
                            // Before the first page arrives there is no adapter; the photo is
                            // still kept in mCurrentPhotos.
                            if (mPhotoAdapter != null) {
                                ((DynamicAdapter)mPhotoAdapter).notifyDataSetChanged();
                            }
                        }
                    };
                    getFlyerCommand.execute();
                }
            }
        };
        getPostCommand.execute();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Slides this screen down on the way out.
        this.overridePendingTransition(R.anim.no_op, R.anim.slide_down_out);
    }

}

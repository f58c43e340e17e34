/*
 * Shows the top pages in a list that can be ordered by rank or by title, with a follow toggle on
 * each row. onCreate selects the rank tab, shows progress and starts GetTopPagesCommand.
 * onDataLoaded keeps the server order as the rank list, builds a title-sorted copy and points
 * mCurrentList at the rank list. The tab listeners swap mCurrentList and refresh the single
 * TopPageAdapter, which reads whichever list is current. Follow and unfollow requests change each
 * TopPage's status before the server answers, and mPendingCommands holds the ids of pages whose
 * request is still in flight.
 */
package com.rennora.rennora;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.rennora.rennora.commands.GetTopPagesCommand;
import com.rennora.rennora.commands.RequestSubscriptionCommand;
import com.rennora.rennora.commands.UnfollowCommand;
import com.rennora.rennora.model.ScrollPosition;
import com.rennora.rennora.model.TopPage;
import com.rennora.rennora.model.UserStatus;
import com.rennora.rennora.utils.FontUtil;
import com.rennora.rennora.utils.ImageUtil;
import com.rennora.rennora.utils.MathUtils;
import com.rennora.rennora.views.RennoraAlertDialog;
import com.rennora.rennora.views.RoundImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.joda.time.DateTime;

public class TopUsersActivity extends RennoraBaseActivity {
    /**
     * After the first successful load, mCurrentList is always either mRankList or mNameList; all
     * three stay null until then, and tab clicks are ignored while they are null.
     */
    private List<TopPage> mCurrentList;
    private List<TopPage> mRankList;
    private List<TopPage> mNameList;

    /**
     * Holds the ids of pages whose follow or unfollow request has not returned yet; as a set, it
     * keeps each id only once.
     */
    private Set<String> mPendingCommands = new TreeSet<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View topPagesView = FontUtil.inflate(getLayoutInflater(), R.layout.top_pages_activity, null);
        setContentView(topPagesView);
        ((TextView) findViewById(R.id.actionBarText)).setText("Top Users");

        View backButton = findViewById(R.id.actionBarBackButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        setupTabs();
        // Rank order is the default view.
        setTabSelected(true);

        showProgress();

        new GetTopPagesCommand() {

            @Override
            public void onSuccess(List<TopPage> pageList) {
                onDataLoaded(pageList);
            }

            @Override
            public void onFailure() {
                // Skips the dialog if the screen is already closing.
                if (!isFinishing()) {
	                new RennoraAlertDialog.Builder(TopUsersActivity.this)
	                .setMessage("There was a problem getting the list of Pages. Please try again.")
	                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							onBackPressed();
						}
					}).create().show();
                }
            }
    
        }.execute();
    }

    private void onDataLoaded(List<TopPage> pageList) {
        if (!isFinishing()) {
            mRankList = pageList;
            // This is a copy, so sorting by title leaves the server's rank order intact in
            // mRankList. Both lists hold the same TopPage objects, so a status change shows in
            // either tab.
            mNameList = new ArrayList<TopPage>(mRankList);

            Collections.sort(mNameList, new NameComparator());
            mCurrentList = mRankList;

            hideProgress();
            ListView listView = (ListView) findViewById(R.id.top_pages_list);
            listView.setVisibility(View.VISIBLE);

            listView.setAdapter(new TopPageAdapter());
        }
    }

    /**
     * Captures the first visible row and its pixel offset. For example, row 12 scrolled 40 px past
     * the top gives (12, -40); a null list yields (0, 0).
     */
    protected ScrollPosition getScrollPosition(ListView view) {
        ScrollPosition scrollPosition;
        if (view != null) {
            int aIndex = view.getFirstVisiblePosition();
            final View v = view.getChildAt(0);
            // A list with no child views has no offset, so it falls back to 0.
            int top = (v == null) ? 0 : v.getTop();
            scrollPosition = new ScrollPosition(aIndex, top);
        } else {
            scrollPosition = new ScrollPosition(0, 0);
        }

        return scrollPosition;
    }

    protected void restoreScrollPosition(ListView view, ScrollPosition scrollPosition) {
        if ((view != null) && (scrollPosition != null)) {
            // Puts the stored row back at the stored offset; a null list or position does nothing.
            view.setSelectionFromTop(scrollPosition.index, scrollPosition.bottom);
        }
    }

    private void setupTabs() {
        final View rankTab = findViewById(R.id.top_pages_rank_tab);
        final ListView listView = (ListView) findViewById(R.id.top_pages_list);

        rankTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicking the already selected tab, or clicking before data arrives, does
                // nothing.
                if (!view.isSelected() && (mCurrentList != null)) {
                    setTabSelected(true);
                    mCurrentList = mRankList;

                    // Both tabs share one adapter; only the list it reads from changes.
                    TopPageAdapter adapter = (TopPageAdapter) listView.getAdapter();
                    adapter.notifyDataSetChanged();
                }
            }
        });

        final View nameTab = findViewById(R.id.top_pages_name_tab);
        nameTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!view.isSelected() && (mCurrentList != null)) {
                    setTabSelected(false);

                    mCurrentList = mNameList;

                    TopPageAdapter adapter = (TopPageAdapter) listView.getAdapter();
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    private void setTabSelected(boolean rankSelected) {
        TextView rankTab = (TextView) findViewById(R.id.top_pages_rank_tab);
        TextView nameTab = (TextView) findViewById(R.id.top_pages_name_tab);

        TextView selectedTab, deselectedTab;
        if (rankSelected) {
            selectedTab = rankTab;
            deselectedTab = nameTab;
        } else {
            selectedTab = nameTab;
            deselectedTab = rankTab;
        }

        // The active tab is marked by its selected state and a bold face; the other tab gets the
        // regular face.
        selectedTab.setSelected(true);
        selectedTab.setTypeface(FontUtil.getTypeface(this, "Roboto-Bold.ttf"));
        deselectedTab.setSelected(false);
        deselectedTab.setTypeface(FontUtil.getTypeface(this, "Roboto-Regular.ttf"));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Replaces the default close animation with a downward slide.
        overridePendingTransition(R.anim.no_op, R.anim.slide_down_out);
    }

    private class TopPageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // mRankList and mNameList are always the same size, so counting the rank list is
            // correct for either tab.
            return mRankList.size();
        }

        @Override
        public Object getItem(int position) {
            return mCurrentList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View topPageView = convertView;
            // Rows are recycled, so every field below is reset; a reused row then shows nothing
            // from its previous page.
            if (topPageView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                topPageView = FontUtil.inflate(inflater, R.layout.list_item_top_page, parent, false);
            }

            final TopPage page = (TopPage) getItem(position);
            TextView rankView = (TextView) topPageView.findViewById(R.id.top_page_rank);
            // The rank comes from the page, not the row position, so it stays correct in title
            // order. For example, rank 3 shows "3." wherever the row sits.
            rankView.setText(String.valueOf(page.getRank()) + ".");

            TextView nameView = (TextView) topPageView.findViewById(R.id.top_page_title);
            nameView.setText(page.getTitle());

            TextView followersView = (TextView) topPageView.findViewById(R.id.top_page_followers);
            followersView.setText(String.format("%s followers", MathUtils.roundCount(page.getFollowerCount())));

            RoundImageView pageView = (RoundImageView) topPageView.findViewById(R.id.top_page_image);
            // Clears the old image first, so a recycled row does not show the previous page's
            // photo while the new one loads.
            pageView.setImageResource(0);
            pageView.setDefaultImageResId(R.drawable.profilephotodefault);
            pageView.setProfileImageUrl(page.getId(), ImageUtil.image2x(page.getImageBase(), page.getImageUpdateAt()),
                    RennoraApplication.getImageLoader());

            setupFollowButton(page, topPageView);

            topPageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent profileActivity = new Intent(TopUsersActivity.this, ProfileActivity.class);
                    profileActivity.putExtra("profile", page);
                    // The profile screen also receives the moment it was opened.
                    profileActivity.putExtra( "date", new DateTime() );
                    startActivity(profileActivity);
                    overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_slight_out);
                }
            });

            topPageView.setTag(page);

            return topPageView;
        }

        private void setupFollowButton(final TopPage page, View topPageView) {
            final ToggleButton followButton = (ToggleButton) topPageView.findViewById(R.id.top_page_follow_button);
            // While a request for this page is pending, row taps are absorbed by an empty
            // listener.
            if (mPendingCommands.contains(page.getId())) {
                topPageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //do nothing
                    }
                });
            } else {
                topPageView.setOnClickListener(null);
            }

            // Dropping the old listener before setChecked stops a recycled row's state change from
            // sending a follow or unfollow request.
            followButton.setOnCheckedChangeListener(null);
            // publicUser and unFollowed show an unchecked button, and buddy and following show a
            // checked one; any other status hides the button.
            switch (page.getUserStatus()) {
                case publicUser:
                case unFollowed:
                    followButton.setVisibility(View.VISIBLE);
                    followButton.setChecked(false);
                    break;

                case buddy:
                case following:
                    followButton.setVisibility(View.VISIBLE);
                    followButton.setChecked(true);
                    break;

                default:
                    followButton.setVisibility(View.GONE);
                    break;
            }

            // Runs when a request returns. It clears the page's pending mark, and removes the
            // click blocker only when the button's tag is this exact page object.
            final Runnable onEnableButton = new Runnable() {
                @Override
                public void run() {
                    mPendingCommands.remove(page.getId());
                    if (followButton.getTag() == page) {
                        followButton.setOnClickListener(null);
                    }
                }
            };

            followButton.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isToggled) {
                    mPendingCommands.add(page.getId());
                    // An empty click listener is installed on the button while the request runs.
                    compoundButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            //do nothing
                        }
                    });
                    if (isToggled) {
                        // The status is set before the request, so the row already shows the new
                        // state. If subscribing fails, the status is reset to publicUser and the
                        // list is redrawn, which unchecks the button.
                        page.setUserStatus(UserStatus.buddy);
                        new RequestSubscriptionCommand(page.getId()) {

                            @Override
                            public void onSuccess() {
                                onEnableButton.run();
                            }

                            @Override
                            public void onFailure() {
                                page.setUserStatus(UserStatus.publicUser);
                                onEnableButton.run();
                                TopPageAdapter.this.notifyDataSetChanged();
                            }
                        }.execute();

                    } else {
                        // Unfollow sets publicUser up front; success and failure both only clear
                        // the pending mark.
                        page.setUserStatus(UserStatus.publicUser);
                        new UnfollowCommand(page.getId()) {
                            @Override
                            public void onSuccess() {
                            	onEnableButton.run();
                            }

                            @Override
                            public void onFailure() {
                                onEnableButton.run();
                            }
                        }.execute();
                    }
                }
            });
        }
   }

    private class NameComparator implements Comparator<TopPage> {

        @Override
        public int compare(TopPage topPage, TopPage topPage2) {
            String title1 = topPage.getTitle();
            String title2 = topPage2.getTitle();

            // When exactly one title is null, the null one sorts first. For example, (null, "abc")
            // gives -1.
            if ((title1 == null) ^ (title2 == null)) {
                return (title1 == null) ? -1 : 1;
            }

            if ((title1 == null) && (title2 == null)) {
                return 0;
            }

            // Case is ignored, so "apple" sorts before "Banana".
            return title1.compareToIgnoreCase(title2);
        }
    }
}

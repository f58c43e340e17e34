/*
 * Shows a list of picked users to follow, either as a plain explore screen or as an onboarding
 * step that requires a minimum number of follows. The picks and the minimum come from the intent.
 * mFollowCount goes up and down with follow and unfollow events from the bus and is set outright
 * by the follow-all button. Next checks the count against the minimum, then either passes the
 * picks and followed ids to the next onboarding screen or returns the picks as the result.
 */
package com.rennora.rennora;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.rennora.rennora.events.UserFollowedEvent;
import com.rennora.rennora.events.UserUnfollowedEvent;
import com.rennora.rennora.model.RennoraPick;
import com.rennora.rennora.utils.BusProvider;
import com.rennora.rennora.utils.FontUtil;
import com.rennora.rennora.views.RennoraAlertDialog;
import com.rennora.rennora.views.RennoraPickView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class FeaturedUsersActivity extends RennoraBaseActivity
{
    /**
     * Picks shown in the list. Follow-all changes their subscribed flags, and Next passes them on
     * or returns them.
     */
    private ArrayList<RennoraPick> mPicks;
    /**
     * True whenever the "minimumFollows" extra is present, even when its value is 0. It is handed
     * to every RennoraPickView.
     */
    private boolean mIsNewUserMode;
    /**
     * Counts follows made on this screen. It starts at 0 however many picks arrive already
     * subscribed.
     */
    private int mFollowCount;
    /**
     * Zero when the extra is missing, which makes every Next tap pass the check.
     */
    private int mMinimumFollowCount;

    public FeaturedUsersActivity()
    {
        mFollowCount = 0;
    }

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        // This value is written into the launching intent before super.onCreate is called.
        getIntent().putExtra("requireUser", false);
        super.onCreate(savedInstanceState);

        View root = FontUtil.inflate(getLayoutInflater(), R.layout.featured_users, null);
        setContentView(root);

        // The value proposition and the follow-all row appear only during onboarding.
        if (getIntent().getBooleanExtra("onboarding", false)) {
            findViewById(R.id.featured_value_prop).setVisibility(View.VISIBLE);
            findViewById(R.id.featured_follow_all_container).setVisibility(View.VISIBLE);
        }

        View back = findViewById(R.id.actionBarBackButton);
        back.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                onBackPressed();
            }
        });

        // The class loader must be set before reading the RennoraPick list, or the parcelables
        // cannot be unmarshalled.
        getIntent().setExtrasClassLoader(getClassLoader());
        mPicks = getIntent().getParcelableArrayListExtra("picks");
        mMinimumFollowCount = getIntent().getIntExtra("minimumFollows", 0);

        mIsNewUserMode = getIntent().hasExtra("minimumFollows");

        TextView title = (TextView) findViewById(R.id.actionBarText);
        TextView next = (TextView) findViewById(R.id.actionBarNextButton);
        // With a minimum of 5, the title reads "Select 5 People" and the button reads "Next". With
        // no minimum, the screen is titled "Explore" and the button reads "Close".
        if (mMinimumFollowCount != 0) {
            title.setText(String.format("Select %d People", mMinimumFollowCount));
            next.setText("Next");
        } else {
            title.setText("Explore");
            next.setText("Close");
        }

        final ListView featuredPagesList = (ListView) findViewById(R.id.featured_pages_list);
        featuredPagesList.setAdapter(new FeaturedUsersAdapter());

        // Colors the button for the starting count of 0, so any minimum above 0 starts it dimmed.
        updateNextButton();

        View followAll = findViewById(R.id.featured_follow_all);
        followAll.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                // Follow-all sets the flags directly and posts no follow events, so the count is
                // set to the list size here instead of rising once per pick.
                for (RennoraPick pick : mPicks) {
                    pick.setSubscribed(true);
                }
                mFollowCount = mPicks.size();

                updateFollowAllButton();
                updateNextButton();

                ((BaseAdapter) featuredPagesList.getAdapter()).notifyDataSetChanged();
            }
        });

        next.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                // For example, with a minimum of 5, four follows bring up the alert, while five or
                // more move the flow on.
                if (mFollowCount >= mMinimumFollowCount) {


                    if (getIntent().getBooleanExtra("onboarding", false)) {

                        Intent i = new Intent(FeaturedUsersActivity.this, FindFriendsValuePropActivity.class);
                        // All launching extras are carried forward. "picks" is then replaced with
                        // the updated list, and "pickIds" holds the user ids of the subscribed
                        // picks.
                        i.putExtras(getIntent().getExtras());
                        i.putParcelableArrayListExtra("picks", mPicks);

                        ArrayList<String> followedIds = new ArrayList<String>();
                        for (RennoraPick pick : mPicks)
                        {
                            if (pick.isSubscribed())
                                followedIds.add(pick.getUser().getId());
                        }
                        i.putStringArrayListExtra("pickIds", followedIds);


                        startActivity(i);
                        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_slight_out);

                    } else {
                        // Outside onboarding, the updated picks are returned with RESULT_OK and
                        // the screen slides down.
                        Intent data = new Intent();
                        data.putParcelableArrayListExtra("picks", mPicks);
                        setResult(RESULT_OK, data);
                        finish();
                        overridePendingTransition(R.anim.no_op, R.anim.slide_down_out);


                    }
                } else {
                    new RennoraAlertDialog.Builder(FeaturedUsersActivity.this)
                            .setMessage("You seem pretty cool. We're all about cool people. Select at least 5 of them to get started!")
                            .setPositiveButton("OK", null)
                            .create()
                            .show();
                }
            }
        });
    }

    private void updateNextButton()
    {
        Button next = (Button) findViewById(R.id.actionBarNextButton);
        // Below the minimum the text is dimmed to transparent_white, otherwise it is white. The
        // button stays clickable either way, because the click handler does the check.
        if (mFollowCount < mMinimumFollowCount) {
            next.setTextColor(getResources().getColor(R.color.transparent_white));
        } else {
            next.setTextColor(Color.WHITE);
        }
    }

    private void updateFollowAllButton()
    {
        View followAll = findViewById(R.id.featured_follow_all);
        // Disabled once the count equals the number of picks, for example 10 follows out of 10
        // picks.
        followAll.setEnabled(mFollowCount != mPicks.size());
    }

    @Subscribe
    public void handleUserFollowedEvent(UserFollowedEvent event)
    {
        // Otto delivers these events only between onResume and onPause. Each event moves the count
        // by one and refreshes both buttons.
        mFollowCount++;
        updateNextButton();
        updateFollowAllButton();
    }

    @Subscribe
    public void handleUserUnfollowedEvent(UserUnfollowedEvent event)
    {
        mFollowCount--;
        updateNextButton();
        updateFollowAllButton();
    }

    @Override public void onResume()
    {
        super.onResume();
        BusProvider.register(this);
    }

    @Override public void onPause()
    {
        super.onPause();
        BusProvider.unregister(this);
    }

    @Override public void onBackPressed()
    {
        // The exit animation follows the onboarding flag: a slide to the right during onboarding,
        // a slide down otherwise.
        super.onBackPressed();

        if (getIntent().getBooleanExtra("onboarding", false)) {
            overridePendingTransition(R.anim.slide_right_slight_in, R.anim.slide_right_out);
        } else {
            overridePendingTransition(R.anim.no_op, R.anim.slide_down_out);
        }
    }

    private class FeaturedUsersAdapter extends BaseAdapter
    {
        @Override public int getCount()
        {
            // A null pick list yields an empty list rather than an exception.
            return mPicks == null ? 0 : mPicks.size();
        }

        @Override public Object getItem(int position)
        {
            return mPicks.get(position);
        }

        @Override public long getItemId(int position)
        {
            return position;
        }

        @Override public View getView(int position, View convertView, ViewGroup parent)
        {
            final RennoraPickView pickView;
            // Every row is a RennoraPickView, so a recycled view can be cast directly and bound
            // again to the pick at this position.
            if (convertView != null) {
                pickView = (RennoraPickView) convertView;
            } else {
                pickView = new RennoraPickView(FeaturedUsersActivity.this, mIsNewUserMode);
            }
            pickView.setPick((RennoraPick) getItem(position));
            return pickView;
        }
    }
}

/*
 * Lets the user pick upcoming flyers to invite a buddy to, then sends the buddy request with those
 * picks. The flyers, the buddy's name and the buddy's id arrive as intent extras. Each row toggles
 * its flyer id in or out of mInviteFlyerIds, and the Done button runs mDoneAction, which passes
 * that list to FollowCommand. After the request succeeds, the current user's profile is fetched
 * again and the screen closes with RESULT_OK; backing out returns RESULT_CANCELED.
 */
package com.rennora.rennora;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.rennora.rennora.commands.FollowCommand;
import com.rennora.rennora.commands.GetUserProfileCommand;
import com.rennora.rennora.model.Flyer;
import com.rennora.rennora.model.User;
import com.rennora.rennora.utils.Action;
import com.rennora.rennora.utils.FontUtil;
import com.rennora.rennora.utils.ImageUtil;
import com.rennora.rennora.views.MiniFlyerView;
import com.rennora.rennora.views.RennoraAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class UpcomingFlyersActivity extends RennoraBaseActivity {
    private Action mDoneAction;
    /**
     * Holds the selected flyer ids in the order they were checked, and is sent as is with the
     * follow request.
     */
    private List<String> mInviteFlyerIds = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = FontUtil.inflate(getLayoutInflater(), R.layout.upcoming_flyers_activity,
                null, false);
        setContentView(view);

        TextView actionBarTitle = (TextView) findViewById(R.id.actionBarText);
        actionBarTitle.setText("Invite " + getIntent().getStringExtra("buddyName"));

        Button doneButton = (Button) findViewById(R.id.actionBarNextButton);
        doneButton.setText("Done");
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mDoneAction is set at the end of onCreate, so the back-press fallback applies
                // only while it is still null.
                if (mDoneAction != null) {
                    mDoneAction.execute();
                } else {
                    onBackPressed();
                }
            }
        });

        TextView inviteLabel = (TextView) findViewById(R.id.upcoming_flyers_invite_label);
        inviteLabel.setText(String.format(getString(R.string.upcoming_label),
                getIntent().getStringExtra("buddyName")));

        ListView flyerList = (ListView) findViewById(R.id.upcoming_flyers_list);
        // The "flyers" extra must be present, because the adapter counts this list directly.
        List<Flyer> flyers = getIntent().getParcelableArrayListExtra("flyers");
        flyerList.setAdapter(new UpcomingFlyersAdapter(flyers));

        mDoneAction = new Action() {
            @Override
            public void execute() {
            	sendBuddyRequest(getIntent().getStringExtra("buddyId"));
            }
        };
    }

    private void sendBuddyRequest(String buddyId) {
        new FollowCommand(buddyId, mInviteFlyerIds) {

            @Override
            public void onSuccess() {
            	// The reloaded profile is not used; either outcome closes the screen with
            	// RESULT_OK.
            	new GetUserProfileCommand(RennoraApplication.getCurrentUser().getId()) {

					@Override
					public void onSuccess(User profileUser) {
				        setResult(RESULT_OK);
				        finish();
				        overridePendingTransition(R.anim.no_op, R.anim.slide_down_out);
					}

					@Override
					public void onFailure(Throwable error, String errorResponse) {
				        setResult(RESULT_OK);
				        finish();
				        overridePendingTransition(R.anim.no_op, R.anim.slide_down_out);
					}
            		
            	}.execute();
            }

            @Override
            public void onFailure(String friendlyErrorMessage) {
                // On failure the screen stays open with the selections kept, so Done can be
                // pressed again.
                new RennoraAlertDialog.Builder(UpcomingFlyersActivity.this)
                .setMessage(R.string.error_buddy_request)
                .setPositiveButton("OK", null)
                .create()
                .show();
            }
        }.execute();
    }

    private class UpcomingFlyersAdapter extends BaseAdapter {
        private List<Flyer> mFlyers;

        public UpcomingFlyersAdapter(List<Flyer> flyers) {
            mFlyers = flyers;
        }

        @Override
        public int getCount() {
            return mFlyers.size();
        }

        @Override
        public Object getItem(int i) {
            return mFlyers.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            View flyerListItem;

            if (view != null) {
                flyerListItem = view;
            } else {
                flyerListItem = FontUtil.inflate(getLayoutInflater(), R.layout.list_item_flyer_invite, null);
            }

            final Flyer flyer = mFlyers.get(position);
            setupFlyerRowView(flyer, flyerListItem);

            return flyerListItem;
        }
    }

    private void setupFlyerRowView(final Flyer flyer, View row) {
        MiniFlyerView miniFlyer = (MiniFlyerView) row.findViewById(R.id.invite_mini_flyer);
        miniFlyer.setImageUrl(ImageUtil.largeThumbnail(flyer.getImageBase(), null));

        TextView inviteTitle = (TextView) row.findViewById(R.id.invite_title);
        inviteTitle.setText(flyer.getTitle());

        TextView inviteLocation = (TextView) row.findViewById(R.id.invite_location);
        inviteLocation.setText(flyer.getLocationTitle());

        ToggleButton inviteButton = (ToggleButton) row.findViewById(R.id.invite_button);
        // Clearing the listener before setChecked keeps a recycled row from adding or removing ids
        // while its state is restored.
        inviteButton.setOnCheckedChangeListener(null);
        // The checked state comes from the shared id list, so it survives row recycling.
        inviteButton.setChecked(mInviteFlyerIds.contains(flyer.getId()));
        inviteButton.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isToggled) {

                // The listener fires only on real changes, so each check adds the id once and each
                // uncheck removes one copy.
                if(isToggled) {
                    mInviteFlyerIds.add(flyer.getId());
                } else{
                    mInviteFlyerIds.remove(flyer.getId());
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Set before super.onBackPressed finishes the activity, so the caller receives
        // RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
        overridePendingTransition(R.anim.no_op, R.anim.slide_down_out);
    }
}

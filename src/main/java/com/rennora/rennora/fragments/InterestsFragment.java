/*
 * Shows a multiple-choice grid of interests and enables the next button once enough are selected,
 * then moves the user on to featured users. The interest list comes from arguments or saved state,
 * or is fetched in onStart by GetInterestsCommand when neither holds one. On next, a user with no
 * current account gets an onboarding intent built up front and then featured pages are fetched,
 * while an existing user first has the selected interest ids saved through SaveUserCommand. A
 * REQUEST_FEATURED_PAGES result then leads either to BirthdayActivity or to finishing the
 * activity. mInterests is shared by the adapter, the button logic and every outgoing intent, and
 * selection is read from each Interest's isSelected flag.
 */
package com.rennora.rennora.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.rennora.rennora.BirthdayActivity;
import com.rennora.rennora.FeaturedUsersActivity;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.RennoraBaseActivity;
import com.rennora.rennora.R;
import com.rennora.rennora.commands.GetFeaturedPagesCommand;
import com.rennora.rennora.commands.GetInterestsCommand;
import com.rennora.rennora.commands.SaveUserCommand;
import com.rennora.rennora.model.Interest;
import com.rennora.rennora.model.ParcelableDate;
import com.rennora.rennora.model.RennoraPick;
import com.rennora.rennora.model.User;
import com.rennora.rennora.utils.FontUtil;
import com.rennora.rennora.views.InterestView;
import com.rennora.rennora.views.RennoraAlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Implements InterestView.OnCheckedChangeListener so that each cell InterestAdapter creates
 * reports check changes back here, which re-runs updateNextButton.
 */
public class InterestsFragment extends BaseFragment implements InterestView.OnCheckedChangeListener {

    private TextView mTitle;
    private boolean mGuestMode;
    /**
     * Compared with "explore"; any other value, null included, adds a minimumFollows extra of 5 to
     * the next screen's intent.
     */
    private String mMode;

    /**
     * Null until interests arrive from arguments, saved state or the server; onStart uses null as
     * the signal to fetch.
     */
    private ArrayList<Interest> mInterests;
    private DateTime mBirthDate;

    public static InterestsFragment newInstance(Bundle args) {
        InterestsFragment fragment = new InterestsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saving the list with its selection state lets a recreated fragment skip the server
        // fetch, because onStart only fetches when mInterests is null.
        outState.putParcelableArrayList("interests", mInterests);
        outState.putSerializable("birthDate", mBirthDate);
        outState.putString("mode", mMode);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        // guestMode is not written to the saved state, so it is always read from the arguments,
        // which Android keeps across recreation.
        mGuestMode = getArguments().getBoolean("guestMode", false);

        // Saved state wins over the arguments, so selections made before recreation are not
        // replaced by the initial list.
        if (savedInstanceState == null) {
            mInterests = getArguments().getParcelableArrayList("interests");
            mBirthDate = (DateTime) getArguments().getSerializable("birthDate");
            mMode = getArguments().getString("mode");
        }
        else {
            mInterests = savedInstanceState.getParcelableArrayList("interests");
            mBirthDate = (DateTime) savedInstanceState.getSerializable("birthDate");
            mMode = savedInstanceState.getString("mode");
        }

        View view = FontUtil.inflate(inflater, R.layout.interests_fragment, container, false);

        if (getArguments().getBoolean("onboarding", false)) {
            View valueProp = view.findViewById(R.id.interests_value_prop);
            valueProp.setVisibility(View.VISIBLE);
        }

        mTitle = (TextView) view.findViewById(R.id.actionBarText);
        // This reads the hosting activity's intent, while updateNextButton reads the same key from
        // the fragment arguments; when its minimum branch runs it overwrites this title.
        if (!getActivity().getIntent().getBooleanExtra("requireMinimumInterestsCount", true)) {
            mTitle.setText("Pick Your Interests");
        }

        View back = view.findViewById(R.id.actionBarBackButton);
        if (getArguments().getBoolean("hideBackButton")) {
            back.setVisibility(View.INVISIBLE);
        }
        else {
            back.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });
        }

        // When the list is still null the grid stays empty here and is filled by the onStart fetch
        // instead.
        if (mInterests != null) {
            interestsLoaded(view, mInterests);
        }

        View next = view.findViewById(R.id.actionBarNextButton);
        next.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // No current user marks the onboarding path: the intent is built now and handed to
                // loadFeaturedPages, where a non-null intent is what marks a new user.
                User user = RennoraApplication.getCurrentUser();
                if (user == null) {
                    Intent intent = new Intent(getActivity(), FeaturedUsersActivity.class);
                    // The DateTime is wrapped in ParcelableDate for this intent, unlike the
                    // Serializable "birthDate" extra sent to BirthdayActivity later.
                    intent.putExtra("birthdate", new ParcelableDate(mBirthDate));
                    intent.putParcelableArrayListExtra("interests", mInterests);
                    intent.putExtra("guestMode", mGuestMode);
                    intent.putExtra("facebookUserJson", getArguments().getString("facebookUserJson"));
                    intent.putExtra("userId", getArguments().getString("userId"));
                    intent.putExtra("imageBase", getArguments().getString("imageBase"));

                    // support for wizard-style app use
                    intent.putExtra("onboarding", true);

                    // TextUtils.equals tolerates a null mMode, so a missing mode still counts as
                    // not explore and gets the minimum of 5.
                    if (!TextUtils.equals(mMode, "explore")) {
                        intent.putExtra("minimumFollows", 5);
                    }

                    showProgress();

                    loadFeaturedPages(intent);
                }
                else {
                    showProgress();

                    // Only selected interests are sent; for example, with five interests of which
                    // the 2nd and 4th are selected, the user is saved with two ids.
                    List<String> interestIds = new ArrayList<>();

                    for (Interest value : mInterests) {
                        if (value.isSelected()) {
                            interestIds.add(value.getId());
                        }
                    }

                    /*
                     * save interests then get featured pages
                     * */

                    user.setInterestIds(interestIds);

                    // Progress stays visible on success because loadFeaturedPages hides it only
                    // once its own request finishes.
                    new SaveUserCommand(user, null, false) {
                        @Override
                        public void onSuccess(String uploadOrUpdateImageResult) {
                            loadFeaturedPages(null);
                        };

                        @Override
                        public void onFailure(String message) {
                            // The save can finish after the fragment is detached or the activity
                            // is closing; returning early avoids touching a missing activity.
                            if (getActivity() == null || getActivity().isFinishing()) {
                                return;
                            }

                            hideProgress();

                            // display an error
                            new RennoraAlertDialog.Builder(getActivity())
                                    .setMessage("We had some trouble updating your interests. Please try again.")
                                    .setPositiveButton("OK", null).create().show();
                        };
                    }.execute();
                }
            }

            // intent is null for an existing user; it also picks the transition animation after
            // the start.
            protected void loadFeaturedPages(final Intent intent) {
                new GetFeaturedPagesCommand() {

                    @Override
                    public void onSuccess(java.util.ArrayList<RennoraPick> results) {
                        if (getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }

                        hideProgress();

                        Intent nextIntent;

                        // if intent != null, this is a new user
                        if (intent != null) {
                            nextIntent = intent;
                        }
                        else {
                            // existing user
                            nextIntent = new Intent(getActivity(), FeaturedUsersActivity.class);
                        }

                        // Picks are attached whichever intent was chosen, so both paths reach
                        // FeaturedUsersActivity with the fetched results.
                        nextIntent.putParcelableArrayListExtra("picks", results);
                        // REQUEST_FEATURED_PAGES is matched in onActivityResult to continue to the
                        // birthday screen or finish.
                        startActivityForResult(nextIntent, RennoraBaseActivity.REQUEST_FEATURED_PAGES);

                        // Existing users get a slide-up entrance; onboarding users get the
                        // sideways wizard slide.
                        if (intent == null) {
                            getActivity().overridePendingTransition(R.anim.slide_up_in, R.anim.no_op);
                        } else {
                            getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_slight_out);
                        }
                    };

                    @Override
                    public void onFailure(Throwable e, String content) {
                        if (getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }

                        hideProgress();

                        // display an error
                        new RennoraAlertDialog.Builder(getActivity())
                                .setMessage("We had some trouble talking to our server. Please try again.")
                                .setPositiveButton("OK", null).create().show();
                    };
                }.execute();
            }
        });

        updateNextButton(view);

        return view;
    }

    /**
     * Checked positions are collected before the adapter is set and then reapplied; for example,
     * if items 0 and 3 report isSelected, setItemChecked is called for 0 and 3 only.
     */
    private void interestsLoaded(View view, final ArrayList<Interest> result) {
        mInterests = result;

        GridView grid = (GridView) view.findViewById(R.id.interest_grid);

        final List<Integer> selected = new ArrayList<Integer>();
        for (int i = 0; i < result.size(); i++) {
            if (result.get(i).isSelected()) {
                selected.add(i);
            }
        }

        BaseAdapter adapter = new InterestAdapter();
        grid.setAdapter(adapter);
        // Multiple choice mode must be set before the setItemChecked calls below, or several
        // checked positions could not be kept.
        grid.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);

        for (int value : selected) {
            grid.setItemChecked(value, true);
        }
    }

    @Override
    public void onCheckedChanged(InterestView checkboxView, boolean checked) {
        updateNextButton(getView());
    }

    /**
     * With the minimum required: 0 selected shows "Select 3 Interests", 1 shows "Select 2 More", 2
     * shows "Select 1 More" with next disabled, and 3 or more shows "Select More" with next
     * enabled. Without it, one selection enables next.
     */
    public void updateNextButton(View view) {
        View next = view.findViewById(R.id.actionBarNextButton);

        int selectedCount = 0;
        if (mInterests != null) {
            for (Interest value : mInterests) {
                if (value.isSelected()) {
                    selectedCount++;
                }
            }
        }

        // A missing argument counts as true, so the three-item minimum is the default.
        if (getArguments().getBoolean("requireMinimumInterestsCount", true)) {
            String titleText;
            if (selectedCount < 3) {
                if (selectedCount == 0) {
                    titleText = "Select 3 Interests";
                }
                else if (selectedCount == 1) {
                    titleText = "Select 2 More";
                }
                else {
                    titleText = "Select 1 More";
                }
            }
            else {
                titleText = "Select More";
            }

            mTitle.setText(titleText);

            next.setEnabled(selectedCount > 2);
        }
        else {
            next.setEnabled(selectedCount > 0);
        }
    }

    /**
     * A cancelled birthday screen falls through with nothing to do, leaving the user on the grid;
     * any request or result pair not matched below is ignored as well.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // nothing to do on cancel
        if (requestCode == RennoraBaseActivity.REQUEST_BIRTHDAY && resultCode == Activity.RESULT_CANCELED) {

        }
        // on success, go right back in
        else if (requestCode == RennoraBaseActivity.REQUEST_FEATURED_PAGES && resultCode == Activity.RESULT_OK) {
            // A user still null after featured users means onboarding continues to the birthday
            // screen with REQUEST_BIRTHDAY.
            if (RennoraApplication.getCurrentUser() == null) {
                // The birth date goes out as the Serializable DateTime under "birthDate", along
                // with the current interests and the guest flag.
                Intent intent = new Intent(getActivity(), BirthdayActivity.class);
                intent.putExtra("birthDate", mBirthDate);
                intent.putParcelableArrayListExtra("interests", mInterests);
                intent.putExtra("guestMode", mGuestMode);
                intent.putExtra("facebookUserJson", getArguments().getString("facebookUserJson"));

                if (!TextUtils.equals(mMode, "explore")) {
                    intent.putExtra("minimumFollows", 5);
                }

                // Assumes the featured-users result carries a data Intent holding "picks"; data is
                // used without a null check.
                intent.putParcelableArrayListExtra("picks", data.getParcelableArrayListExtra("picks"));
                startActivityForResult(intent, RennoraBaseActivity.REQUEST_BIRTHDAY);
                getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_slight_out);
            }
            else {
                // existing user: done
                getActivity().finish();
            }
        }
    }

    /**
     * Returns the live list, so a caller sees and shares the same selection state the grid uses.
     */
    public ArrayList<Interest> getInterests() {
        return mInterests;
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStart runs on every start, so this null check keeps the fetch to the case where no
        // list came from arguments or saved state.
        if (mInterests == null) {
            showProgress();
            new GetInterestsCommand() {
                @Override
                public void onSuccess(ArrayList<Interest> result) {
                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }

                    hideProgress();

                    // By onStart the view from onCreateView exists, so getView() gives the grid's
                    // parent view.
                    interestsLoaded(getView(), result);
                    updateNextButton(getView());
                }

                @Override
                public void onFailure(Throwable e, String content) {
                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }

                    hideProgress();

                    // display an error
                    new RennoraAlertDialog.Builder(getActivity())
                            .setMessage("We had some trouble talking to our server. Please try again.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Without interests the screen cannot proceed, so dismissing
                                    // the error closes the hosting activity.
                                    getActivity().finish();
                                }
                            }).create().show();
                }
            }.execute();
        }
    }

    private class InterestAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Reports zero items before the list arrives, so the grid can hold the adapter while
            // mInterests is null.
            return mInterests == null ? 0 : mInterests.size();
        }

        @Override
        public Object getItem(int position) {
            return mInterests.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the item id; ids are not stable if the list were reordered.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells already carry the listener, so only newly created InterestViews
            // register the fragment.
            InterestView checkboxView = (InterestView) convertView;
            if (checkboxView == null) {
                checkboxView = new InterestView(getActivity());
                checkboxView.setOnCheckedChangeListener(InterestsFragment.this);
            }

            Interest interest = (Interest) getItem(position);
            checkboxView.setInterest(interest);

            return checkboxView;
        }

    }
}

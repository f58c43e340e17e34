/*
 * Shows the user's linked Twitter accounts, read from TwitterManager, and lets the user pick the
 * current one, unlink one in edit mode after a confirmation dialog, or link a new one through
 * TwitterManager.authenticate. After each change the fragment posts a
 * TwitterConnectStatusChangedEvent, rebuilds the row list from scratch and refreshes the Edit
 * button's visibility, always in that order. The view is built in onCreateView, but all wiring
 * that calls getView() waits for onActivityCreated, when the view exists. mIsEditMode is the only
 * state the rows share, and it decides whether their delete buttons show.
 */
package com.rennora.rennora.fragments;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.rennora.rennora.R;
import com.rennora.rennora.events.TwitterConnectStatusChangedEvent;
import com.rennora.rennora.model.TwitterManager;
import com.rennora.rennora.utils.Action1;
import com.rennora.rennora.utils.BusProvider;
import com.rennora.rennora.utils.FontUtil;
import com.rennora.rennora.utils.NetworkUtils;
import com.rennora.rennora.utils.ValidClickChecker;
import com.rennora.rennora.views.CheckableRelativeLayout;
import com.rennora.rennora.views.RennoraAlertDialog;

import java.util.Set;

public class TwitterAccountsFragment extends BaseFragment {
    /**
     * Starts false and flips on each action-bar tap. It is not saved in savedInstanceState, so it
     * is false again after recreation. updateDeleteButtons and setupAccountList apply it to rows.
     */
    private boolean mIsEditMode;

    /**
     * Attaches an empty argument Bundle. Nothing in this class reads arguments back.
     */
    public static TwitterAccountsFragment newInstance() {
        Bundle bundle = new Bundle();
        TwitterAccountsFragment fragment = new TwitterAccountsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Tags crash reports with a screen name under the FRAGMENT key before any view work.
        Crashlytics.setString("FRAGMENT", "TwitterConnectFragment");
        final View view = FontUtil.inflate(inflater, R.layout.preferences_twitter_connect, container, false);

        final TextView titleTextView = (TextView) view.findViewById(R.id.actionBarText);
        titleTextView.setText(R.string.twitter);
        view.findViewById(R.id.actionBarBackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow uses the activity's own back handling, the same exit a row tap
                // uses after choosing an account.
                getActivity().onBackPressed();
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This runs here and not in onCreateView because getView() returns null until onCreateView
        // has returned.
        final View addButton = getView().findViewById(R.id.twitter_add_account);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addTwitterAccount();
            }
        });

        // Rows are built before the Edit toggle is wired, so the first toggle always finds
        // existing rows to update.
        setupAccountList();

        final Button actionBarNextButton = (Button) getView().findViewById(R.id.actionBarNextButton);
        actionBarNextButton.setText(R.string.edit);
        actionBarNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mIsEditMode = !mIsEditMode;
                if (mIsEditMode) {
                    actionBarNextButton.setText(R.string.done);
                } else {
                    actionBarNextButton.setText(R.string.edit);
                }
                // Only the delete buttons on the rows already built change. Rows built later read
                // mIsEditMode themselves in setupAccountList.
                updateDeleteButtons();
            }
        });

        // With zero accounts the Edit button is hidden right away, so edit mode can't be entered
        // on an empty list.
        updateNextButtonVisibility();
    }

    /**
     * Walks every row in the container and shows or hides its delete button from mIsEditMode. A
     * child with no delete button is skipped by the null check, not treated as an error.
     */
    private void updateDeleteButtons() {
        final ViewGroup container = (ViewGroup)getView().findViewById(R.id.twitter_accounts_container);
        for (int i = 0; i < container.getChildCount(); i++) {
            View deleteButton = container.getChildAt(i).findViewById(R.id.twitter_account_delete_button);
            if (deleteButton != null) {
                deleteButton.setVisibility(mIsEditMode ? View.VISIBLE : View.GONE);
            }
        }
    }

    private void updateNextButtonVisibility() {
        final Button actionBarNextButton = (Button) getView().findViewById(R.id.actionBarNextButton);
        // INVISIBLE, not GONE, so the action bar keeps the button's space and its layout doesn't
        // shift as accounts come and go.
        if (TwitterManager.getAccounts().size() == 0) {
            actionBarNextButton.setVisibility(View.INVISIBLE);
        } else {
            actionBarNextButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds one row per account in the set TwitterManager returns. It is called again after
     * every link or unlink.
     */
    private void setupAccountList() {
        final ViewGroup accountsContainer = (ViewGroup)getView().findViewById(R.id.twitter_accounts_container);
        // Clears old rows first. Without this, each rebuild after a link or unlink would append a
        // second copy of every row.
        accountsContainer.removeAllViews();
        final ViewGroup accountsSuperContainer = (ViewGroup)getView().findViewById(R.id.twitter_accounts);

        final Set<String> accounts = TwitterManager.getAccounts();
        // An empty account set hides the whole accounts section, heading included, rather than
        // showing an empty container.
        if (accounts.size() > 0) {
            accountsSuperContainer.setVisibility(View.VISIBLE);

            // Read once before the loop. TextUtils.equals below treats two nulls as equal and a
            // null against a name as unequal, so no account is checked when the current account is
            // null.
            final String currentAccount = TwitterManager.getCurrentAccount();
            for (final String account : accounts) {
                final CheckableRelativeLayout view = (CheckableRelativeLayout)FontUtil.inflate(LayoutInflater.from(accountsContainer.getContext()), R.layout.twitter_account_row, accountsContainer, false);
                final TextView nameText = (TextView)view.findViewById(R.id.twitter_account_name);
                // An account stored as "example" is shown as "@example". The stored name itself
                // carries no "@".
                nameText.setText("@" + account);
                final View deleteButton = view.findViewById(R.id.twitter_account_delete_button);
                // New rows copy the current edit mode, so a rebuild after an unlink keeps the
                // delete buttons showing while editing.
                deleteButton.setVisibility(mIsEditMode ? View.VISIBLE : View.GONE);
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new RennoraAlertDialog.Builder(getView().getContext())
                                .setMessage("Unlink @" + account + "?")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Order matters: the account is removed before the event
                                        // is posted and the list rebuilt, so listeners and the new
                                        // rows both see the reduced set. If the last account goes,
                                        // the section and the Edit button are both hidden.
                                        TwitterManager.removeAccount(account);
                                        BusProvider.post(new TwitterConnectStatusChangedEvent());
                                        setupAccountList();
                                        updateNextButtonVisibility();
                                    }
                                }).setNegativeButton("Cancel", null).create().show();
                    }
                });
                // The current account's row is the only one marked checked and given white text.
                if (TextUtils.equals(account, currentAccount)) {
                    view.setChecked(true);
                    nameText.setTextColor(Color.WHITE);
                }
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The selection only goes through when ValidClickChecker.allowClick()
                        // returns true. Otherwise the tap does nothing.
                        if (ValidClickChecker.allowClick()) {
                            // Choosing an account makes it current and leaves the screen at once.
                            // No event is posted here, unlike on link or unlink.
                            TwitterManager.setCurrentAccount(account);
                            getActivity().onBackPressed();
                        }
                    }
                });

                accountsContainer.addView(view);
            }
        } else {
            accountsSuperContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Starts linking a new account. With no network it shows a dialog and returns without showing
     * progress or calling TwitterManager.
     */
    private void addTwitterAccount() {
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            new RennoraAlertDialog.Builder(getActivity())
                    .setMessage("Network unavailable. Please check your network connection and try again.")
                    .setPositiveButton("OK", null).create().show();
        } else {
            // The progress indicator stays up until one of the three callbacks below, or onResume,
            // hides it.
            showProgress();
            Action1<String> onSuccess = new Action1<String>() {
                @Override
                public void execute(String accountName) {
                    hideProgress();
                    BusProvider.post(new TwitterConnectStatusChangedEvent());
                    // On success the list is rebuilt from TwitterManager, not from accountName, so
                    // the new row comes from the stored set.
                    setupAccountList();
                    updateNextButtonVisibility();
                }
            };
            Runnable onFailure = new Runnable() {
                @Override
                public void run() {
                    hideProgress();
                    // The fragment may have been detached by the time the failure arrives.
                    // Progress is hidden first, then no dialog is built without an activity.
                    if (getActivity() == null) {
                        return;
                    }
                    new RennoraAlertDialog.Builder(getActivity())
                            .setMessage("Twitter account not linked. Please try again.")
                            .setPositiveButton("OK", null).create().show();
                }
            };
            Runnable onCancel = new Runnable() {
                @Override
                public void run() {
                    hideProgress();
                }
            };
            // Exactly the three callbacks defined above are passed. Each of them hides the
            // progress indicator.
            TwitterManager.authenticate(getActivity(), onSuccess, onFailure, onCancel);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides any progress left from addTwitterAccount each time the fragment resumes, whichever
        // callback has or has not run.
        hideProgress();
    }
}

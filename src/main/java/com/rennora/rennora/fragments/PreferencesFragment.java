/*
 * Shows the settings menu. Four rows post an event on BusProvider, and whatever listens to the bus
 * opens the matching screen. The log-out row asks for confirmation and then runs LogOutCommand. On
 * success it removes the saved user and the Facebook session, clears the in-memory user and every
 * cache the shown code reaches, and restarts the app at SplashActivity in a fresh task.
 */
package com.rennora.rennora.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.rennora.rennora.R;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.SplashActivity;
import com.rennora.rennora.commands.GetCommentsCommand;
import com.rennora.rennora.commands.GetPostsCommand;
import com.rennora.rennora.commands.LogOutCommand;
import com.rennora.rennora.events.EditProfileEvent;
import com.rennora.rennora.events.NotificationSettingsEvent;
import com.rennora.rennora.events.PrivacySettingsEvent;
import com.rennora.rennora.events.ViewSharePreferencesEvent;
import com.rennora.rennora.model.FacebookManager;
import com.rennora.rennora.model.User;
import com.rennora.rennora.utils.BusProvider;
import com.rennora.rennora.utils.FontUtil;
import com.rennora.rennora.views.RennoraAlertDialog;

/**
 * Settings menu opened from the side menu: each row opens a settings screen through the bus, and
 * the last one logs out.
 */
public class PreferencesFragment extends BaseFragment {

    /**
     * The arguments bundle is empty; the fragment reads no arguments.
     */
    public static PreferencesFragment newInstance() {
        Bundle args = new Bundle();
        PreferencesFragment fragment = new PreferencesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return FontUtil.inflate(inflater, R.layout.preferences_main, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Records this fragment under the FRAGMENT key, so a crash report shows which screen was
        // open.
        Crashlytics.setString("FRAGMENT", "PreferencesFragment");
        View view = getView();

        ((TextView) view.findViewById(R.id.actionBarText)).setText("Preferences");
        view.findViewById(R.id.actionBarBackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        // A single listener serves the four rows and chooses the event by view id. An id outside
        // this chain does nothing.
        View.OnClickListener rowListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.prefs_edit_profile) {
                    // Carries the current user's id. The current user is read at click time and
                    // must be non-null then.
                    BusProvider.post(new EditProfileEvent(RennoraApplication.getCurrentUser().getId()));
                } else if (id == R.id.prefs_notifications) {
                    BusProvider.post(new NotificationSettingsEvent());
                } else if (id == R.id.prefs_privacy) {
                    BusProvider.post(new PrivacySettingsEvent());
                } else if (id == R.id.prefs_share) {
                    BusProvider.post(new ViewSharePreferencesEvent());
                }
            }
        };
        view.findViewById(R.id.prefs_edit_profile).setOnClickListener(rowListener);
        view.findViewById(R.id.prefs_notifications).setOnClickListener(rowListener);
        view.findViewById(R.id.prefs_privacy).setOnClickListener(rowListener);
        view.findViewById(R.id.prefs_share).setOnClickListener(rowListener);

        view.findViewById(R.id.prefs_log_out).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is built on the activity current at click time. Cancel has a null
                // listener, so it only dismisses the dialog.
                new RennoraAlertDialog.Builder(getActivity())
                        .setMessage("Are you sure you want to log out?")
                        .setPositiveButton("Log Out", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                logOut();
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .create()
                        .show();
            }
        });
    }

    private void logOut() {
        // Only onSuccess is overridden below, and it hides the progress first.
        showProgress();
        new LogOutCommand() {
            @Override
            public void onSuccess() {
                hideProgress();
                // The application context is used so the log out completes even if this screen
                // went away while the request ran.
                Context context = RennoraApplication.getContext();
                // commit writes synchronously, so the saved user is gone before the splash screen
                // reads the preferences.
                context.getSharedPreferences(RennoraApplication.ACCOUNT_DATA_PREFERENCES, Context.MODE_PRIVATE)
                        .edit().remove("saved_user").commit();
                // The session, the current user and the caches are all cleared before the splash
                // screen starts, so the next screens begin with nothing from this account.
                FacebookManager.closeSession(context);
                RennoraApplication.setUser(null);
                RennoraApplication.clearCaches();
                RennoraApplication.clearInMemoryBitmapCaches();
                GetPostsCommand.clearCache();
                GetCommentsCommand.clearCache();
                User.USER_CACHE.clear();
                User.FOLLOWED_USER_CACHE.clear();

                // With no saved user the splash screen leads to the welcome screen.
                Intent intent = new Intent(context, SplashActivity.class);
                // NEW_TASK is required to start an activity from the application context.
                // CLEAR_TASK removes the old back stack so back cannot return to signed-in
                // screens.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
            }
        }.execute();
    }
}

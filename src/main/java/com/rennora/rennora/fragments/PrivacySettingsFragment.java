/*
 * Edits two privacy settings: a switch for private flyers and a radio group for follower
 * visibility. Each control shows the current user's stored value first and only then gets its
 * listener. A change disables the control, sends a command, and on success records the new value.
 * On failure it puts the control back and shows an error dialog. Each control has its own
 * in-flight flag, which also stops the revert on failure from sending a second save.
 */
package com.rennora.rennora.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.rennora.rennora.R;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.commands.SaveFlyerPrivacySettingCommand;
import com.rennora.rennora.commands.SetFollowerVisibilityCommand;
import com.rennora.rennora.model.FollowerVisibility;
import com.rennora.rennora.model.PrivacySettings;
import com.rennora.rennora.model.Settings;
import com.rennora.rennora.model.User;
import com.rennora.rennora.utils.FontUtil;
import com.rennora.rennora.views.RennoraAlertDialog;

/**
 * Who sees the user's flyers and who sees whom the user follows. Each change is saved at once and
 * reverted if the server refuses it.
 */
public class PrivacySettingsFragment extends BaseFragment {

    /**
     * Each flag is true while its control's request is running, and also while a failed change is
     * being reverted.
     */
    private boolean mIsSavingFlyerPrivacy = false;
    private boolean mIsSavingFollowerVisibility = false;
    /**
     * The last follower visibility the server accepted, which a failed change reverts to.
     */
    private FollowerVisibility mFollowerVisibility;

    public static PrivacySettingsFragment newInstance() {
        Bundle args = new Bundle();
        PrivacySettingsFragment fragment = new PrivacySettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return FontUtil.inflate(inflater, R.layout.preferences_privacy, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Crashlytics.setString("FRAGMENT", "PrivacySettingsFragment");
        View view = getView();

        ((TextView) view.findViewById(R.id.actionBarText)).setText("Privacy");
        view.findViewById(R.id.actionBarBackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        User user = RennoraApplication.getCurrentUser();
        Settings settings = user.getSettings();
        // A user without a stored follower visibility is treated as all.
        mFollowerVisibility = user.getFollowerVisibility() == null ? FollowerVisibility.all : user.getFollowerVisibility();

        // Both controls get their stored values before their listeners, so loading saves nothing.
        Switch privateFlyers = (Switch) view.findViewById(R.id.privacy_private_flyers);
        // Null settings show the switch off.
        privateFlyers.setChecked(settings != null && settings.enablePrivateFlyers);
        privateFlyers.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // The revert after a failure comes through here too and must not save again.
                if (mIsSavingFlyerPrivacy) {
                    return;
                }
                mIsSavingFlyerPrivacy = true;
                // Disabled until the answer arrives, so the user cannot start a second save in the
                // meantime.
                buttonView.setEnabled(false);
                // Checked means buddies only; unchecked means all.
                final PrivacySettings.Visibility visibility = isChecked ? PrivacySettings.Visibility.buddies : PrivacySettings.Visibility.all;
                new SaveFlyerPrivacySettingCommand(visibility) {
                    @Override
                    public void onSuccess() {
                        // The current user is read again when the answer arrives. If it is null by
                        // then, only the flag and the switch are reset.
                        User user = RennoraApplication.getCurrentUser();
                        if (user != null) {
                            if (user.getSettings() != null) {
                                user.getSettings().enablePrivateFlyers = isChecked;
                            }
                            // A missing PrivacySettings is created so that the new flyer
                            // visibility has somewhere to be stored.
                            PrivacySettings privacySettings = user.getPrivacySettings() == null ? new PrivacySettings() : user.getPrivacySettings();
                            privacySettings.setFlyerVisibility(visibility);
                            user.setPrivacySettings(privacySettings);
                        }
                        mIsSavingFlyerPrivacy = false;
                        buttonView.setEnabled(true);
                    }

                    @Override
                    public void onFailure() {
                        // setChecked fires the listener, which returns early because the flag is
                        // still true. Clearing the flag before this line would send the reverted
                        // value as a new save.
                        buttonView.setChecked(!isChecked);
                        showSaveError();
                        mIsSavingFlyerPrivacy = false;
                        buttonView.setEnabled(true);
                    }
                }.execute();
            }
        });

        final RadioGroup followerVisibility = (RadioGroup) view.findViewById(R.id.privacy_follower_visibility);
        // Set before the listener is attached, so loading the stored value sends nothing.
        followerVisibility.check(getRadioId(mFollowerVisibility));
        followerVisibility.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // check() in onFailure fires this listener as well, so the flag must still be true
                // at that point.
                if (mIsSavingFollowerVisibility) {
                    return;
                }
                mIsSavingFollowerVisibility = true;
                // The buttons are disabled one by one, because disabling the group alone would
                // leave its children enabled.
                setRadioButtonsEnabled(followerVisibility, false);
                // Any id other than nobody or buddies maps to all. For example, tapping the
                // buddies button sends FollowerVisibility.buddies.
                final FollowerVisibility visibility = checkedId == R.id.privacy_followers_nobody ? FollowerVisibility.nobody :
                        checkedId == R.id.privacy_followers_buddies ? FollowerVisibility.buddies : FollowerVisibility.all;
                // The command sets the user's follower visibility itself once the server accepts it.
                new SetFollowerVisibilityCommand(visibility) {
                    @Override
                    public void onSuccess() {
                        // Updated only after success, so a later failure reverts to the last value
                        // the server accepted.
                        mFollowerVisibility = visibility;
                        mIsSavingFollowerVisibility = false;
                        setRadioButtonsEnabled(followerVisibility, true);
                    }

                    @Override
                    public void onFailure() {
                        // For example, a change from all to nobody that fails checks the all
                        // button again.
                        followerVisibility.check(getRadioId(mFollowerVisibility));
                        showSaveError();
                        mIsSavingFollowerVisibility = false;
                        setRadioButtonsEnabled(followerVisibility, true);
                    }
                }.execute();
            }
        });
    }

    /**
     * The reverse of the mapping in the listener; all and any other value select the all button.
     */
    private int getRadioId(FollowerVisibility visibility) {
        return visibility == FollowerVisibility.nobody ? R.id.privacy_followers_nobody :
                visibility == FollowerVisibility.buddies ? R.id.privacy_followers_buddies : R.id.privacy_followers_all;
    }

    /**
     * Only direct children are changed; the group itself stays as it is.
     */
    private void setRadioButtonsEnabled(RadioGroup group, boolean enabled) {
        for (int i = 0; i < group.getChildCount(); i++) {
            group.getChildAt(i).setEnabled(enabled);
        }
    }

    private void showSaveError() {
        // The answer can arrive after the user has left the screen, so the dialog is shown only
        // while an activity is attached and not finishing.
        if (getActivity() != null && !getActivity().isFinishing()) {
            new RennoraAlertDialog.Builder(getActivity())
                    .setMessage("There was an error saving the new setting to the server. Please try again.")
                    .setPositiveButton("OK", null).create()
                    .show();
        }
    }
}

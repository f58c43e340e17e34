/*
 * Shows the current user's eight notification switches, push and email for each of four kinds of
 * event, and saves each toggle to the server as it happens. onActivityCreated fills the switches
 * from the user's Settings and only then attaches listeners, each built by getSettingClickListener
 * for one SettingType. A listener runs at most one SaveSettingCommand at a time. On success it
 * fetches the profile again and resaves if the switch moved in the meantime; on failure it flips
 * the switch back and shows an alert.
 */
package com.rennora.rennora.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.R;
import com.rennora.rennora.commands.GetUserProfileCommand;
import com.rennora.rennora.commands.SaveSettingCommand;
import com.rennora.rennora.model.SettingType;
import com.rennora.rennora.model.Settings;
import com.rennora.rennora.utils.FontUtil;
import com.rennora.rennora.views.RennoraAlertDialog;

/**
 * This fragment is responsible for displaying the various notification settings
 * to the user.
 */
public class NotificationSettingsFragment extends BaseFragment {

	/********************************************************
	 * Static Constructors
	 ********************************************************/

	public static NotificationSettingsFragment newInstance() {
		Bundle args = new Bundle();

		NotificationSettingsFragment fragment = new NotificationSettingsFragment();
		fragment.setArguments(args);

		return fragment;
	}

	/********************************************************
	 * Overridden base class methods
	 ********************************************************/

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return FontUtil.inflate(inflater, R.layout.preferences_notifications,
				container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Crashlytics.setString("FRAGMENT", "NotificationSettingsFragment");
		View rootView = getView();
		TextView titleView = ((TextView) rootView
				.findViewById(R.id.actionBarText));
		titleView.setText("Notifications");
		rootView.findViewById(R.id.actionBarBackButton).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getActivity().onBackPressed();
					}
				});

		// If the user has no Settings, the switches keep the checked state from the layout and are
		// not filled in below.
		Settings settings = RennoraApplication.getCurrentUser().getSettings();
		final Switch pushIfNewFlyer = (Switch) rootView
				.findViewById(R.id.notify_push_new_adventure);
		final Switch emailIfNewFlyer = (Switch) rootView
				.findViewById(R.id.notify_email_new_adventure);
		final Switch pushIfNewBuddy = (Switch) rootView
				.findViewById(R.id.notify_push_new_buddy);
		final Switch emailIfNewBuddy = (Switch) rootView
				.findViewById(R.id.notify_email_new_buddy);
		final Switch pushIfNewPost = (Switch) rootView
				.findViewById(R.id.notify_push_new_comment);
		final Switch emailIfNewPost = (Switch) rootView
				.findViewById(R.id.notify_email_new_comment);
		final Switch pushIfNewBalloon = (Switch) rootView
				.findViewById(R.id.notify_push_new_balloon);
		final Switch emailIfNewBalloon = (Switch) rootView
				.findViewById(R.id.notify_email_new_balloon);
		if (settings != null) {
			pushIfNewFlyer.setChecked(settings.pushIfNewFlyer);
			emailIfNewFlyer.setChecked(settings.emailIfNewFlyer);
			pushIfNewBuddy.setChecked(settings.pushIfNewBuddy);
			emailIfNewBuddy.setChecked(settings.emailIfNewBuddy);
			pushIfNewPost.setChecked(settings.pushIfNewPost);
			emailIfNewPost.setChecked(settings.emailIfNewPost);
			pushIfNewBalloon.setChecked(settings.pushIfNewBalloon);
			emailIfNewBalloon.setChecked(settings.emailIfNewBalloon);
		}

		// Listeners are attached only after the setChecked calls above, so filling the switches
		// from saved settings starts no save requests. Reversing this order would send one save
		// for each switch whose saved value differs from the layout's state.
		pushIfNewFlyer
				.setOnCheckedChangeListener(getSettingClickListener(SettingType.pushIfNewFlyer));
		emailIfNewFlyer
				.setOnCheckedChangeListener(getSettingClickListener(SettingType.emailIfNewFlyer));
		pushIfNewBuddy
				.setOnCheckedChangeListener(getSettingClickListener(SettingType.pushIfNewBuddy));
		emailIfNewBuddy
				.setOnCheckedChangeListener(getSettingClickListener(SettingType.emailIfNewBuddy));
		pushIfNewPost
				.setOnCheckedChangeListener(getSettingClickListener(SettingType.pushIfNewPost));
		emailIfNewPost
				.setOnCheckedChangeListener(getSettingClickListener(SettingType.emailIfNewPost));
		pushIfNewBalloon
				.setOnCheckedChangeListener(getSettingClickListener(SettingType.pushIfNewBalloon));
		emailIfNewBalloon
				.setOnCheckedChangeListener(getSettingClickListener(SettingType.emailIfNewBalloon));
	}

	/********************************************************
	 * Helper Methods
	 ********************************************************/

	private CompoundButton.OnCheckedChangeListener getSettingClickListener(
			final SettingType setting) {
		// Each call builds a new listener, so every switch has its own mIsSaving flag and saves
		// for different switches can run at the same time.
		return new CompoundButton.OnCheckedChangeListener() {
			// True from sending a save until its command reports back. Toggles made in that window
			// are not sent, but the recheck in onSuccess catches them.
			private boolean mIsSaving = false;

			@Override
			public void onCheckedChanged(final CompoundButton buttonView,
					final boolean isChecked) {
				// Have we sent in a save request yet?
				if (!mIsSaving) {
					mIsSaving = true;
					// Kept so that the success callback can run this same listener again for a
					// toggle made during the save.
					final CompoundButton.OnCheckedChangeListener listener = this;
					// Create a command to save this setting
					new SaveSettingCommand(setting, isChecked) {
						@Override
						public void onSuccess() {
							// Command was successful
							mIsSaving = false;
							// Reopening the screen reads the user's settings, so they are fetched anew.
							new GetUserProfileCommand(RennoraApplication.getCurrentUser().getId()).execute();
							// The switch was toggled again while saving, so the latest state is saved now.
							if (buttonView.isChecked() != isChecked) {
								// With mIsSaving false again, this call sends a new save for the
								// current state. For example, if the switch is turned on and then
								// off before the first save returns, the first save stores true
								// and this call stores false.
								listener.onCheckedChanged(buttonView, buttonView.isChecked());
							}
						}

						@Override
						public void onFailure() {
							// Command failed, revert the switch and tell the user
							buttonView.setChecked(!isChecked);
							// The fragment may be detached by the time the command fails, and the
							// dialog needs an activity.
							if (getActivity() != null) {
								new RennoraAlertDialog.Builder(getActivity())
										.setMessage(
												"There was an error saving the new setting to"
														+ " the server. Please try again.")
										.setPositiveButton("OK", null).create()
										.show();
							}
							mIsSaving = false;
						}
					}.execute();
				}
			}
		};
	}
}

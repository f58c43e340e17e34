/*
 * Lets the user change their password. onActivityCreated masks and styles three fields, wires the
 * back button, and turns the action bar's next button into Save. Save checks the inputs in a fixed
 * order and shows the first problem as an error on a field. Only when all checks pass does it send
 * a ChangePasswordCommand with the current and new passwords. The button stays disabled while that
 * command runs; success shows a confirmation whose OK goes back, and failure shows an alert.
 */
package com.rennora.rennora.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.rennora.rennora.R;
import com.rennora.rennora.commands.ChangePasswordCommand;
import com.rennora.rennora.utils.FontUtil;
import com.rennora.rennora.views.RennoraAlertDialog;

public class PasswordFragment extends BaseFragment {

	/********************************************************
	 * Static Constructor
	 ********************************************************/

	public static PasswordFragment newInstance() {
		Bundle args = new Bundle();

		PasswordFragment fragment = new PasswordFragment();
		fragment.setArguments(args);

		return fragment;
	}

	/********************************************************
	 * Overridden base class methods
	 ********************************************************/
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = FontUtil.inflate(inflater, R.layout.change_password,
				container, false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Crashlytics.setString("FRAGMENT", "PasswordFragment");
		View rootView = getView();
		// Each field gets a PasswordTransformationMethod, so typed characters are shown masked.
		final TextView currentPassword = (TextView) rootView
				.findViewById(R.id.currentPassowrd);
		currentPassword.setTypeface(FontUtil.getTypeface(getActivity(),
				"Roboto-Light.ttf"));
		currentPassword
				.setTransformationMethod(new PasswordTransformationMethod());
		final TextView newPassword = (TextView) rootView
				.findViewById(R.id.newPassword);
		newPassword.setTypeface(FontUtil.getTypeface(getActivity(),
				"Roboto-Light.ttf"));
		newPassword
				.setTransformationMethod(new PasswordTransformationMethod());
		final TextView newPasswordConf = (TextView) rootView
				.findViewById(R.id.confirmPassword);
		newPasswordConf.setTypeface(FontUtil.getTypeface(getActivity(),
				"Roboto-Light.ttf"));
		newPasswordConf
				.setTransformationMethod(new PasswordTransformationMethod());
		((TextView) rootView.findViewById(R.id.actionBarText))
				.setText("Change Password");
		ImageButton backButton = (ImageButton) rootView
				.findViewById(R.id.actionBarBackButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getActivity().onBackPressed();
			}
		});
		final Button saveButton = (Button) rootView
				.findViewById(R.id.actionBarNextButton);
		saveButton.setText("Save");
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Save is disabled while a request runs, so taps during that time do nothing.
				if (saveButton.isEnabled()) {
					// Checks run in this order: current password present, new password present,
					// new password equal to the confirmation, new password at least 6 characters.
					// Each passing step clears its field's earlier error. For example, new and
					// confirmation both "abc" pass the match check and then fail the length check.
					if (TextUtils.isEmpty(currentPassword.getText())) {
						currentPassword
								.setError("Please provide current password");
					} else {
						currentPassword.setError(null);
						if (TextUtils.isEmpty(newPassword.getText())) {
							newPassword.setError("Empty password not allowed");
						} else {
							newPassword.setError(null);
							if (!newPassword
									.getText()
									.toString()
									.equals(newPasswordConf.getText()
											.toString())) {
								newPassword.setError("Passwords do not match");
							} else {
								newPassword.setError(null);
								if (newPassword.getText().length() < 6) {
									newPassword
											.setError("Password must be at least 6 characters.");
								} else {
									newPassword.setError(null);
									// Disabled before executing so that a second tap cannot send
									// another request; both callbacks enable it again.
									saveButton.setEnabled(false);
									new ChangePasswordCommand(currentPassword
											.getText().toString(), newPassword
											.getText().toString()) {
										@Override
										public void onSuccess() {
											// The fragment may have been detached while the
											// request ran, so the dialog is shown only if there is
											// an activity. The button is re-enabled either way.
											FragmentActivity fragActivity = getActivity();
											if (fragActivity != null) {
												new RennoraAlertDialog.Builder(
														fragActivity)
														.setMessage(
																"Password Changed")
														.setPositiveButton(
																"OK",
																new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																		// Going back from the confirmation closes this
																		// screen after a successful change.
																		getActivity()
																				.onBackPressed();
																	}
																}).create()
														.show();
											}
											// Save button is clickable again
											saveButton.setEnabled(true);
										}

										@Override
										public void onFailure(String errorMsg) {
											FragmentActivity fragActivity = getActivity();
											if (fragActivity != null) {
												String message;
												// An error text containing "Forbidden" is taken as a
												// wrong current password. Any other text is shown
												// after a generic prefix.
												if (errorMsg != null
														&& errorMsg
																.contains("Forbidden")) {
													message = "Incorrect password. Try again.";
												} else {
													message = "Unable to change password: "
															+ errorMsg;
												}
												new RennoraAlertDialog.Builder(
														fragActivity)
														.setMessage(message)
														.setPositiveButton(
																"OK", null)
														.create().show();
											}
											// Save button is clickable again
											saveButton.setEnabled(true);
										}
									}.execute();
								}

							}
						}

					}
				}
			}
		});

	}

}

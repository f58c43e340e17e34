/*
 * Collects a birth date from a DatePicker, starting from the "birthDate" extra or 1 January of
 * INITIAL_YEAR, and never later than today. On Next the picked day becomes a midnight DateTime,
 * and the "guestMode" extra chooses between two paths. createGuest gathers the selected interest
 * ids and subscribed pick user ids from the intent, works out whether the person is under
 * ADULT_AGE, and runs CreateGuestUserCommand. On success it registers the device, saves the user
 * to "account_data" and restarts into MainActivity. continueSignUp instead forwards every extra to
 * SignUpActivity with the date added.
 */
package com.rennora.rennora;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.rennora.rennora.commands.CreateGuestUserCommand;
import com.rennora.rennora.commands.RegisterDeviceCommand;
import com.rennora.rennora.model.Interest;
import com.rennora.rennora.model.ParcelableDate;
import com.rennora.rennora.model.RennoraPick;
import com.rennora.rennora.model.User;
import com.rennora.rennora.utils.FontUtil;
import com.rennora.rennora.views.RennoraAlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Years;

/**
 * Onboarding step that asks for the birth date. A guest is created here and goes straight to
 * MainActivity; everyone else continues to SignUpActivity with the date as "birthdate".
 */
public class BirthdayActivity extends RennoraBaseActivity {
	/**
	 * Used as the starting year only when no "birthDate" extra was passed in.
	 */
	private static final int INITIAL_YEAR = 2000;
	/**
	 * Guests younger than this get the filtered, age-restricted content.
	 */
	private static final int ADULT_AGE = 18;

	private DatePicker mDatePicker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This screen does not require a signed-in user
		getIntent().putExtra("requireUser", false);
		super.onCreate(savedInstanceState);

		View rootView = FontUtil.inflate(getLayoutInflater(), R.layout.birthday_activity, null);
		setContentView(rootView);

		TextView actionBarText = (TextView) findViewById(R.id.actionBarText);
		actionBarText.setText("Your Birthday");
		findViewById(R.id.actionBarBackButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// A birth date known from Facebook is offered as the starting value.
		DateTime birthDate = (DateTime) getIntent().getSerializableExtra("birthDate");
		if (birthDate == null) {
			birthDate = new DateTime(INITIAL_YEAR, 1, 1, 0, 0);
		}
		mDatePicker = (DatePicker) findViewById(R.id.birthday_date_picker);
		// Setting the maximum date to now means a future birthday can't be picked.
		mDatePicker.setMaxDate(System.currentTimeMillis());
		// On a restore the picker keeps the user's own choice from its saved state, and calling
		// updateDate would overwrite it.
		if (savedInstanceState == null) {
			// Joda months run 1–12 while DatePicker months run 0–11, so March (3) is passed as 2.
			mDatePicker.updateDate(birthDate.getYear(), birthDate.getMonthOfYear() - 1, birthDate.getDayOfMonth());
		}

		findViewById(R.id.actionBarNextButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Here the conversion is reversed: picker month 2 plus 1 gives Joda month 3,
				// March, at 00:00.
				DateTime picked = new DateTime(mDatePicker.getYear(), mDatePicker.getMonth() + 1, mDatePicker.getDayOfMonth(), 0, 0);
				if (getIntent().getBooleanExtra("guestMode", false)) {
					createGuest(picked);
				} else {
					continueSignUp(picked);
				}
			}
		});
	}

	private void continueSignUp(DateTime birthDate) {
		Intent intent = new Intent(this, SignUpActivity.class);
		// getExtras() is non-null here because onCreate has already put "requireUser" into this
		// intent.
		intent.putExtras(getIntent().getExtras());
		intent.putExtra("birthdate", new ParcelableDate(birthDate));
		// SignUpActivity creates the account only in onboarding mode.
		intent.putExtra("onboarding", true);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_slight_out);
	}

	private void createGuest(DateTime birthDate) {
		List<String> interestIds = new ArrayList<String>();
		// The interest list may be absent. In that case, and when nothing is selected, the guest
		// is created with an empty id list.
		List<Interest> interests = getIntent().getParcelableArrayListExtra("interests");
		if (interests != null) {
			for (Interest interest : interests) {
				if (interest.isSelected()) {
					interestIds.add(interest.getId());
				}
			}
		}

		List<String> pickIds = new ArrayList<String>();
		List<RennoraPick> picks = getIntent().getParcelableArrayListExtra("picks");
		if (picks != null) {
			for (RennoraPick pick : picks) {
				if (pick.isSubscribed()) {
					// A pick is sent by its user's id, not by the pick's own id.
					pickIds.add(pick.getUser().getId());
				}
			}
		}

		// yearsBetween counts only whole years. A person one day short of their 18th birthday gets
		// 17 and is restricted; on the birthday they get 18 and are not.
		boolean ageRestricted = Years.yearsBetween(birthDate, DateTime.now()).getYears() < ADULT_AGE;

		showProgress();
		new CreateGuestUserCommand(birthDate, interestIds, pickIds, ageRestricted) {
			@Override
			public void onSuccess(User user) {
				// The device is registered before the isFinishing check, so registration runs even
				// if this screen has already closed.
				new RegisterDeviceCommand().execute();
				if (isFinishing()) {
					return;
				}
				hideProgress();

				// Mode 0 is Context.MODE_PRIVATE, so only this app can read the saved account
				// data.
				SharedPreferences settings = getSharedPreferences("account_data", 0);
				user.saveUser(settings);

				Intent intent = new Intent(BirthdayActivity.this, MainActivity.class);
				// NEW_TASK together with CLEAR_TASK empties the back stack, so Back from
				// MainActivity can't return into onboarding.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.putExtra("onboarding", true);
				startActivity(intent);
				overridePendingTransition(R.anim.no_op, R.anim.slide_down_out);
			}

			@Override
			public void onFailure(Throwable error, String errorResponse) {
				if (isFinishing()) {
					return;
				}
				hideProgress();
				new RennoraAlertDialog.Builder(BirthdayActivity.this)
						.setMessage("We had trouble talking to the server. Please try again.")
						.setPositiveButton("OK", null)
						.create().show();
			}
		}.execute();
	}

	@Override
	public void onBackPressed() {
		// The result is set before super.onBackPressed() finishes the activity, so a caller
		// waiting for a result sees a cancel.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_right_slight_in, R.anim.slide_right_out);
	}
}

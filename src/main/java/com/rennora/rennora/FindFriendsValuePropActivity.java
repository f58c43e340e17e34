/*
 * Offers two ways forward. Skip continues with null, while Find reads the contacts' phone numbers
 * in an AsyncTask off the main thread. When there are no numbers it continues with an empty list.
 * Otherwise it sends the numbers to FindUsersByPhoneCommand and continues with the distinct user
 * ids that were found. continueSignUp forwards every incoming extra to BirthdayActivity or
 * SignUpActivity, depending on whether a birth date is already known. Progress shows from the
 * start of the contact read until the wizard continues or an error dialog appears.
 */
package com.rennora.rennora;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.rennora.rennora.commands.FindUsersByPhoneCommand;
import com.rennora.rennora.model.ParcelableDate;
import com.rennora.rennora.model.UserPhoneSearchResult;
import com.rennora.rennora.utils.FontUtil;
import com.rennora.rennora.views.RennoraAlertDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Onboarding step after the featured users: offers to find friends from the phone's contacts.
 * Users found on Rennora are passed on as "followIds", which SignUpActivity follows when the
 * account is created. Without a birth date the wizard asks for one first.
 */
public class FindFriendsValuePropActivity extends RennoraBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This screen does not require a signed-in user
		getIntent().putExtra("requireUser", false);
		super.onCreate(savedInstanceState);

		View rootView = FontUtil.inflate(getLayoutInflater(), R.layout.find_friends_value_prop_activity, null);
		setContentView(rootView);

		TextView actionBarText = (TextView) findViewById(R.id.actionBarText);
		actionBarText.setText("Find Friends");
		findViewById(R.id.actionBarBackButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// Skip
		findViewById(R.id.actionBarNextButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passing null leaves "followIds" unset here, so any value that came in with the
				// intent's extras passes through unchanged.
				continueSignUp(null);
			}
		});

		findViewById(R.id.find_friends_value_prop_find).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findFriends();
			}
		});
	}

	private void findFriends() {
		showProgress();
		new AsyncTask<Void, Void, Set<String>>() {
			@Override
			protected Set<String> doInBackground(Void... params) {
				// The contacts query runs off the main thread, and any SecurityException is caught
				// inside getContactPhoneNumbers, so the result is never null.
				return getContactPhoneNumbers();
			}

			@Override
			protected void onPostExecute(Set<String> phoneNumbers) {
				if (isFinishing()) {
					return;
				}
				// No numbers means there is nothing to look up, so the wizard continues with an
				// empty list, which sets "followIds" to empty rather than leaving it unset.
				if (phoneNumbers.isEmpty()) {
					hideProgress();
					continueSignUp(new ArrayList<String>());
				} else {
					lookUpPhoneNumbers(phoneNumbers);
				}
			}
		}.execute();
	}

	private void lookUpPhoneNumbers(Set<String> phoneNumbers) {
		JSONObject jsonPhoneNumberList = new JSONObject();
		try {
			// If the put throws, the error is only logged and the command still runs with whatever
			// the object holds.
			jsonPhoneNumberList.put("phoneNumbers", new JSONArray(phoneNumbers));
		} catch (JSONException e) {
			Crashlytics.logException(e);
		}

		new FindUsersByPhoneCommand(jsonPhoneNumberList) {
			@Override
			public void onSuccess(Map<String, UserPhoneSearchResult> results) {
				if (isFinishing()) {
					return;
				}
				hideProgress();

				// Several numbers can belong to one user, so each id is kept once.
				Set<String> userIds = new HashSet<String>();
				for (UserPhoneSearchResult result : results.values()) {
					// Numbers that match no user come back with a null id and are skipped.
					if (result.getId() != null) {
						userIds.add(result.getId());
					}
				}
				// The ids come out of a HashSet, so their order follows no rule.
				continueSignUp(new ArrayList<String>(userIds));
			}

			@Override
			public void onFailure() {
				if (isFinishing()) {
					return;
				}
				hideProgress();
				new RennoraAlertDialog.Builder(FindFriendsValuePropActivity.this)
						.setMessage("There was a problem finding your friends. Please try again.")
						.setPositiveButton("OK", null)
						.create().show();
			}
		}.execute();
	}

	private Set<String> getContactPhoneNumbers() {
		Set<String> phoneNumbers = new HashSet<String>();
		Cursor phones = null;
		try {
			// The projection asks only for NUMBER, which is why the loop reads column 0.
			phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
			while (phones != null && phones.moveToNext()) {
				// Only exact duplicate strings collapse in the set. The same number written two
				// different ways is kept twice.
				phoneNumbers.add(phones.getString(0));
			}
		} catch (SecurityException e) {
			// No access to the contacts: nobody to find.
			Crashlytics.logException(e);
		} finally {
			// Closing the cursor in finally releases it whether the read succeeds or throws.
			if (phones != null) {
				phones.close();
			}
		}
		return phoneNumbers;
	}

	/**
	 * Everything the wizard has gathered so far travels on; followIds is null when the user
	 * skipped.
	 */
	private void continueSignUp(ArrayList<String> followIds) {
		ParcelableDate birthdate = getIntent().getParcelableExtra("birthdate");
		// A missing "birthdate" extra, or one whose birthday is null, sends the wizard to
		// BirthdayActivity; otherwise it goes straight to SignUpActivity.
		Class<?> next = (birthdate == null || birthdate.getBirthday() == null) ? BirthdayActivity.class : SignUpActivity.class;

		Intent intent = new Intent(this, next);
		// getExtras() is non-null because onCreate put "requireUser" into this intent.
		intent.putExtras(getIntent().getExtras());
		if (followIds != null) {
			intent.putStringArrayListExtra("followIds", followIds);
		}
		startActivity(intent);
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_slight_out);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_right_slight_in, R.anim.slide_right_out);
	}
}

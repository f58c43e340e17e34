/*
 * Lets the user pick followers from a filterable list and returns the chosen ids as the "buddies"
 * extra with RESULT_OK when the next button is pressed. Labels, the title and the initial
 * selection come from intent extras. UserAdapter holds the selection; the everyone/no-one toggles
 * mirror its counts and are refreshed after row clicks through the listener handed to the adapter.
 * An add-from-contacts link appears only when the caller passes a flyer with an id, and tapping it
 * posts a bus event.
 */
package com.rennora.rennora;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.rennora.rennora.adapters.UserAdapter;
import com.rennora.rennora.events.FindYourBuddiesEvent;
import com.rennora.rennora.model.Flyer;
import com.rennora.rennora.model.User;
import com.rennora.rennora.utils.BusProvider;
import com.rennora.rennora.utils.FontUtil;
import com.rennora.rennora.utils.UserUtil;

import java.util.List;

public class PickBuddiesActivity extends RennoraBaseActivity {
	private UserAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = FontUtil.inflate(getLayoutInflater(), R.layout.pick_buddies, null, false);
		setContentView(view);

		Button rightButton = (Button) findViewById(R.id.actionBarNextButton);
		// The caller supplies the button's label.
		rightButton.setText(getIntent().getStringExtra("nextLabel"));
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// The ids come from the adapter's current selection.
				intent.putExtra("buddies", mAdapter.getInvitedIds());
				PickBuddiesActivity.this.setResult(Activity.RESULT_OK, intent);
				finish();
				PickBuddiesActivity.this.overridePendingTransition(R.anim.no_op, R.anim.slide_down_out);
			}
		});

		// Action bar setup
		TextView actionBarTextView = (TextView) findViewById(R.id.actionBarText);
		actionBarTextView.setText(getIntent().getStringExtra("title"));
		findViewById(R.id.actionBarBackButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		ListView buddyListView = (ListView) findViewById(R.id.share_adventure_buddy_list);
		// The toggles and the search box live in this header, so they scroll with the list.
		final View header = FontUtil.inflate(getLayoutInflater(), R.layout.pick_buddies_header, null);
		buddyListView.addHeaderView(header);

		User user = RennoraApplication.getCurrentUser();
		List<String> buddyList = user.getFollowerIds();
		// The follower ids are sorted before they are handed to the adapter.
		UserUtil.sortUserList(buddyList);

		// Ids the caller has already chosen start out selected.
		List<String> invitedList = getIntent().getStringArrayListExtra("buddies");
		final ToggleButton everyoneButton = (ToggleButton) header.findViewById(R.id.pick_everyone_button);
		final ToggleButton noOneButton = (ToggleButton) header.findViewById(R.id.pick_noone_button);
		// The same label is used for both states, so checking a toggle never changes its text.
		everyoneButton.setTextOn(getIntent().getStringExtra("selectAllLabel"));
		everyoneButton.setTextOff(getIntent().getStringExtra("selectAllLabel"));
		noOneButton.setTextOn(getIntent().getStringExtra("unselectAllLabel"));
		noOneButton.setTextOff(getIntent().getStringExtra("unselectAllLabel"));
		mAdapter = new UserAdapter(	buddyList,
									invitedList,
									getIntent().getStringArrayListExtra("acceptedBuddies"),
									true,
									getIntent().getBooleanExtra("userShareStrings", false),
									new View.OnClickListener() {
										// Passed to the adapter so the toggles are recomputed
										// after the selection changes.
										@Override
										public void onClick(View v) {
											updateEveryoneNoOneButtons();
										}
									});
		buddyListView.setAdapter(mAdapter);

		TextView textView = (TextView) header.findViewById(R.id.search_buddies);
		textView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each edit refilters the list with the full current text.
				mAdapter.getFilter().filter(s.toString());
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The clear button is shown only while there is search text.
				if (!isFinishing()) {
					Button clearButton = (Button) findViewById(R.id.search_clear);
					if (s.length() > 0) {
						clearButton.setVisibility(View.VISIBLE);
					} else {
						clearButton.setVisibility(View.INVISIBLE);
					}
				}
			}
		});

		everyoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both toggles are set explicitly, so tapping "everyone" again keeps it checked
				// instead of flipping it off.
				everyoneButton.setChecked(true);
				noOneButton.setChecked(false);
				mAdapter.inviteAll(true);
			}
		});
		noOneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				everyoneButton.setChecked(false);
				noOneButton.setChecked(true);
				mAdapter.inviteAll(false);
			}
		});
		// Sets the toggles from the preselected ids before any user action.
		updateEveryoneNoOneButtons();

		Button clearButton = (Button) findViewById(R.id.search_clear);
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextView textView = (TextView) header.findViewById(R.id.search_buddies);
				// Emptying the text fires the watcher, which clears the filter and hides this
				// button.
				textView.setText("");
			}
		});

		final Flyer flyer = (Flyer) getIntent().getParcelableExtra("flyer");
		// Without a flyer id the contacts link stays hidden.
		if (flyer != null && flyer.getId() != null) {

			findViewById(R.id.pick_buddies_add_from_contacts).setVisibility(View.VISIBLE);

			TextView addFromContactsLink = (TextView) findViewById(R.id.pick_buddies_add_from_contacts_link);
			addFromContactsLink.setText(Html.fromHtml(getString(R.string.pick_buddies_add_from_contacts)));
			addFromContactsLink.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BusProvider.post(new FindYourBuddiesEvent(flyer, null));
				}
			});
		}
	}

	private void updateEveryoneNoOneButtons() {
		ToggleButton everyoneButton = (ToggleButton) findViewById(R.id.pick_everyone_button);
		ToggleButton noOneButton = (ToggleButton) findViewById(R.id.pick_noone_button);
		int inviteCount = mAdapter.getInviteCount();
		// The filtered count is not used, so a search does not change the toggles; with 5
		// followers all invited "everyone" is checked, with none "no one" is, and an empty
		// follower list checks both.
		everyoneButton.setChecked(inviteCount == mAdapter.getUnfilteredCount());
		noOneButton.setChecked(inviteCount == 0);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		setResult(Activity.RESULT_CANCELED);
		// Matches the exit animation used by the next button.
		this.overridePendingTransition(R.anim.no_op, R.anim.slide_down_out);
	}
}

/*
 * Shows a list of server names and URLs and a free-text field, and points the application backend
 * at the chosen server. A list tap, a non-empty custom entry, or clearing the custom entry each
 * call RennoraApplication.setBackend at once, and the list then redraws so the check mark follows
 * mCurrentServerUrl.
 */
package com.rennora.rennora;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rennora.rennora.utils.FontUtil;

public class SelectServerActivity extends Activity {
	
	/**
	 * Parallel arrays read from resources; index i of the names matches index i of the URLs.
	 */
	private String[] mServerNames;
	private String[] mServerUrls;
	/**
	 * URL that gets the check mark in the list; it matches the value last sent to setBackend.
	 */
	private String mCurrentServerUrl;
	
	/**
	 * Last URL picked from the list, or the backend at start. Clearing the custom field falls back
	 * to it.
	 */
	private String mLastPickedUrl;
	private TextView mCustomServerText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// no user required
		getIntent().putExtra("requireUser", false);
		
		super.onCreate(savedInstanceState);
		
		mServerNames = getResources().getStringArray(R.array.server_names);
		mServerUrls = getResources().getStringArray(R.array.server_urls);
		
		mCurrentServerUrl = RennoraApplication.getBackend();
		mLastPickedUrl = mCurrentServerUrl;
		
		setContentView(R.layout.select_server_activity);
		
		findViewById(R.id.select_server_done).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SelectServerActivity.this.onBackPressed();
			}
			
		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		ListView serverList = (ListView) findViewById(R.id.select_server_list);
		final ServerAdapter adapter = new ServerAdapter();
		serverList.setAdapter(adapter);
		serverList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position,
					long id) {
				mCurrentServerUrl = (String) adapter.getItem(position);
				// This must be set before the custom field is cleared below. Clearing fires
				// afterTextChanged with empty text, which reads mLastPickedUrl to choose the
				// backend.
				mLastPickedUrl = mCurrentServerUrl;
				
				RennoraApplication.setBackend(mCurrentServerUrl);
				
				adapter.notifyDataSetChanged();
				
				mCustomServerText.setText("");
			}
			
		});
		
		mCustomServerText = (TextView) findViewById(R.id.select_server_custom);
		mCustomServerText.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				String text = editable.toString();
				// Empty text means the custom entry was removed, so the backend goes back to the
				// last list choice.
				if (text.length() > 0) {
					RennoraApplication.setBackend(text);
					mCurrentServerUrl = text;
				} else {
					RennoraApplication.setBackend(mLastPickedUrl);
					mCurrentServerUrl = mLastPickedUrl;
				}
				adapter.notifyDataSetChanged();
			}
			
		});
	}

	private class ServerAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The count comes from the names array, so the URLs array must be at least as long.
			return mServerNames.length;
		}

		@Override
		public Object getItem(int position) {
			return mServerUrls[position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if (convertView != null) {
				view = convertView;
			} else {
				view = FontUtil.inflate(getLayoutInflater(), R.layout.list_item_server, null);
			}

			String serverName = mServerNames[position];
			String serverUrl = mServerUrls[position];
		    TextView name = (TextView) view.findViewById(R.id.server_name);
			// For example, the row whose URL equals the current backend reads "✓ Name", and every
			// other row shows just the name.
			name.setText((serverUrl.equals(mCurrentServerUrl) ? "\u2713 " : "") + serverName);
			
			TextView url = (TextView) view.findViewById(R.id.server_url);
			url.setText(mServerUrls[position]);
			
			return view;
		}

	}

}

/*
 * Lets the user type a query, shows suggestions while typing, runs an image search, shows
 * thumbnails four to a row, and returns the chosen image's URL and query to the caller. Typing
 * drives MyTextWatcher, which either filters the current suggestions locally or fetches new ones
 * from the server. Choosing a suggestion, pressing the editor action, or passing a "searchText"
 * extra runs searchForText. Its results go through getDefaultOnImageSuccess, which installs either
 * a plain ImageAdapter or, for 32 or more results, an ImageEndlessAdapter that fetches further
 * pages. Both adapters share the activity's mFullImageList, which the endless adapter grows
 * through mPendingImages, and command callbacks apply UI changes via runOnUiThread.
 */
package com.rennora.rennora;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.actionbarsherlock.app.SherlockActivity;
import com.commonsware.cwac.endless.EndlessAdapter;
import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.rennora.rennora.commands.GetRelatedSearchCommand;
import com.rennora.rennora.commands.GetSuggestionsCommand;
import com.rennora.rennora.commands.ImageSearchCommand;
import com.rennora.rennora.model.ImageSearchResult;
import com.rennora.rennora.utils.FontUtil;
import com.rennora.rennora.utils.UIUtils;
import com.rennora.rennora.views.SquareImageView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ImageSearchActivity extends SherlockActivity {

	/**
	 * Only gates the related-search branch of the watcher; the odd/even length handling below does
	 * not use it.
	 */
	private static final int MINIMUM_SEARCH_TEXT_LENGTH = 2;
	/**
	 * Despite the name, this is the number of images packed into one list row; it also turns a row
	 * count into a result offset when paging.
	 */
	static final int NUM_ROWS = 4;

	/**
	 * Backs mSuggestionsAdapter directly, so each change here is followed by notifyDataSetChanged;
	 * every change happens on the UI thread.
	 */
	private final List<String> mSuggestions = new LinkedList<String>();
	/**
	 * Rows shown by the newest ImageAdapter, assigned in its constructor; null until the first
	 * results arrive, which the watcher's empty-text check tests for.
	 */
	private ArrayList<ImageSearchResultWrapper> mFullImageList;
	/**
	 * Rows fetched by the last paging request, waiting for appendCachedData; null when nothing is
	 * pending.
	 */
	private ArrayList<ImageSearchResultWrapper> mPendingImages;

	private EditText mSearchText;
	private ListView mSuggestionList;
	private ListView mImageList;
	private Button mClearButton;
	private ArrayAdapter<String> mSuggestionsAdapter;
	private ListAdapter mImagesAdapter;
	private View mMask;

	private MyTextWatcher mTextWatcher = new MyTextWatcher();
	/**
	 * Starts as the "searchText" extra and then holds the last query whose search succeeded; it is
	 * sent back with the chosen image and used as the paging query.
	 */
	private String mLastSearchText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Written into the launching intent before super.onCreate, so it is already in place for
		// any code that reads the intent during creation.
		getIntent().putExtra("requireUser", false);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_suggestion);
		
		 ViewGroup actionBar = (ViewGroup) findViewById(R.id.rennora_actionbar);
		 actionBar.setVisibility(View.GONE);
		 

		mMask = findViewById(R.id.search_mask);
		// Tapping the dimming mask dismisses both the mask and the keyboard.
		mMask.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mMask.setVisibility(View.INVISIBLE);
				UIUtils.hideKeyboard(ImageSearchActivity.this);
			}
		});

		mSearchText = (EditText) findViewById(R.id.search_suggest_edit);
		mSearchText.addTextChangedListener(mTextWatcher);
		mSearchText.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Trimmed so that whitespace-only input starts no search; returning true consumes
				// every editor action, even when the text is empty.
				String searchText = mSearchText.getText().toString().trim();
				if (searchText.length() > 0) {
					searchForText(searchText, 0, true, getDefaultOnImageSuccess());
				}
				return true;
			}
		});

		mSuggestionsAdapter = new ArrayAdapter<String>(this, R.layout.suggest_list_item, mSuggestions);

		mSuggestionList = (ListView) findViewById(R.id.search_suggest_list);
		mImageList = (ListView) findViewById(R.id.search_image_list);

		mSuggestionList.setAdapter(mSuggestionsAdapter);

		mSuggestionList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes mSuggestions directly because the adapter is backed by that
				// list.
				String suggestion = mSuggestions.get(position);
				searchForText(suggestion, 0, true, getDefaultOnImageSuccess());
			}
		});

		mClearButton = (Button) findViewById(R.id.search_clear);
		mClearButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing runs through the text watcher, which takes the empty-text branch.
				mSearchText.setText("");
			}
		});

		
		
		mLastSearchText = getIntent().getStringExtra("searchText");
		// With a query passed in, the search starts at once; otherwise the soft keyboard is
		// requested 200 ms after creation.
		if (mLastSearchText != null) {
			searchForText(mLastSearchText, 0, true, getDefaultOnImageSuccess());
		}
		else {
			mSearchText.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(mSearchText, 0);
					
				}
			}, 200);
		}
	}

	/**
	 * Picks a strategy from the trimmed, lowercased text. Typing "cat " one key at a time: "c"
	 * filters locally, "ca" fetches suggestions, "cat" filters locally, and the trailing space
	 * fetches related searches for "cat".
	 */
	private class MyTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {

			// Follows the raw length, so "  " still shows the clear button even though the trimmed
			// text is empty.
			if (s.length() > 0) {
				mClearButton.setVisibility(View.VISIBLE);
			}
			else {
				mClearButton.setVisibility(View.INVISIBLE);
			}

			final String text = s.toString().toLowerCase().trim();

			if (text.length() == 0) {
				// With no earlier results there is nothing to reveal, so only the suggestions are
				// cleared.
				if (mFullImageList == null || mFullImageList.size() <= 0) {
				}
				else {
					mMask.setVisibility(View.VISIBLE);
					mImageList.setVisibility(View.VISIBLE);
					mSuggestionList.setVisibility(View.INVISIBLE);
				}

				mSuggestions.clear();
				mSuggestionsAdapter.notifyDataSetChanged();

			}
			else if (text.length() >= MINIMUM_SEARCH_TEXT_LENGTH && s.charAt(s.length() - 1) == ' ') {
				new GetRelatedSearchCommand(text) {

					@Override
					public void onSuccess(final List<String> results) {
						// Results may arrive off the UI thread, so the list is changed inside
						// runOnUiThread; the typed text goes first when the server did not return
						// it.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								mSuggestions.clear();
								mSuggestions.addAll(results);
								if (!results.contains(text)) {
									mSuggestions.add(0, text);
								}
								mSuggestionsAdapter.notifyDataSetChanged();
							}
						});
					}
				}.execute();

			}
			else if (text.length() % 2 == 0) {

				new GetSuggestionsCommand(text) {

					@Override
					public void onSuccess(final List<String> results) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								mSuggestions.clear();
								mSuggestions.addAll(results);
								if (!results.contains(text)) {
									mSuggestions.add(0, text);
								}
								mSuggestionsAdapter.notifyDataSetChanged();
							}
						});
					}
				}.execute();

			}
			else {

				// A first character typed while the mask is showing brings the suggestion list
				// back in place of the image list.
				if (text.length() == 1 && mMask.getVisibility() == View.VISIBLE) {
					mSuggestionList.setVisibility(View.VISIBLE);
					mImageList.setVisibility(View.INVISIBLE);
					mMask.setVisibility(View.INVISIBLE);
				}

				// Non-matches are collected first and removed afterwards, because removing from
				// the list while iterating it would throw ConcurrentModificationException.
				ArrayList<String> suggestionsToDelete = new ArrayList<String>();
				for (String suggestion : mSuggestions) {
					if (!suggestion.contains(text.toLowerCase())) {
						suggestionsToDelete.add(suggestion);
					}
				}

				mSuggestions.removeAll(suggestionsToDelete);

				// Keeps the typed text at the top so it can always be tapped as a search.
				if (!mSuggestions.contains(text)) {
					mSuggestions.add(0, text);
				}
				mSuggestionsAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Builds the callback for a new query; it replaces the image adapter, swaps the suggestion
	 * list for the image list, and empties the field.
	 */
	private OnImageSearchSuccess getDefaultOnImageSuccess() {
		return new OnImageSearchSuccess() {

			@Override
			public void onSuccess(final ArrayList<ImageSearchResult> results) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						UIUtils.hideKeyboard(ImageSearchActivity.this);

						// Fewer than 32 results are treated as the whole answer. A full page
						// installs the endless adapter, which pages with mLastSearchText;
						// searchForText has already set that to this query.
						if (results.size() < 32) {
							mImagesAdapter = new ImageAdapter(createWrapperFromResultArray(results));
						}
						else {
							// page further results for the query that produced these results
							mImagesAdapter = new ImageEndlessAdapter(results, mLastSearchText);
						}
						mImageList.setAdapter(mImagesAdapter);
						mImageList.setVisibility(View.VISIBLE);
						mSuggestionList.setVisibility(View.INVISIBLE);

						// The watcher is detached while the field is emptied, so clearing it does
						// not run the empty-text branch; it is reattached for the next typing.
						mSearchText.removeTextChangedListener(mTextWatcher);
						mSearchText.setText("");
						mClearButton.setVisibility(View.INVISIBLE);
						mSearchText.addTextChangedListener(mTextWatcher);

						// Set after every search, replacing the previous listener. Touching the
						// field while the suggestions are hidden empties them and raises the mask;
						// returning false lets the EditText still handle the touch.
						mSearchText.setOnTouchListener(new OnTouchListener() {

							@Override
							public boolean onTouch(View v, MotionEvent event) {

								if (mSuggestionList.getVisibility() != View.VISIBLE) {
									mSuggestions.clear();
									mSuggestionsAdapter.notifyDataSetChanged();
									mMask.setVisibility(View.VISIBLE);
								}
								return false;
							}
						});
					}
				});
			}
		};

	}

	private interface OnImageSearchSuccess {
		public void onSuccess(ArrayList<ImageSearchResult> results);
	}

	/**
	 * startNumber is the result offset (0 for a new query), and runInBackground is passed to the
	 * command unchanged. mLastSearchText changes only on success, before the caller's callback
	 * runs.
	 */
	private void searchForText(final String text, int startNumber, boolean runInBackground,
			final OnImageSearchSuccess onImageSearchSuccess) {
		new ImageSearchCommand(text, startNumber, runInBackground) {

			@Override
			public void onSuccess(ArrayList<ImageSearchResult> results) {
				mLastSearchText = text;
				onImageSearchSuccess.onSuccess(results);
			}
		}.execute();
	}

	/**
	 * Groups results in order, four per row. 10 results give rows starting at 0, 4 and 8, and the
	 * last row holds only one and two, with three and four null. An empty list gives no rows; the
	 * initial capacity (10 / 4 = 2) is only a hint.
	 */
	private static ArrayList<ImageSearchResultWrapper> createWrapperFromResultArray(ArrayList<ImageSearchResult> images) {

		ArrayList<ImageSearchResultWrapper> result = new ArrayList<ImageSearchResultWrapper>(images.size() / NUM_ROWS);
		for (int i = 0; i < images.size(); i += NUM_ROWS) {
			ImageSearchResultWrapper wrapper = new ImageSearchResultWrapper();
			wrapper.one = images.get(i);
			if (i + 1 < images.size()) {
				wrapper.two = images.get(i + 1);
			}
			if (i + 2 < images.size()) {
				wrapper.three = images.get(i + 2);
			}
			if (i + 3 < images.size()) {
				wrapper.four = images.get(i + 3);
			}
			result.add(wrapper);
		}
		return result;
	}

	static class ImageSearchResultWrapper {
		ImageSearchResult one;
		ImageSearchResult two;
		ImageSearchResult three;
		ImageSearchResult four;
	}

	private class ImageAdapter extends BaseAdapter {

		/**
		 * Stores its rows in the activity's mFullImageList, so the newest adapter owns that list,
		 * and the endless adapter appends to it.
		 */
		public ImageAdapter(ArrayList<ImageSearchResultWrapper> images) {
			mFullImageList = images;
		}

		public int getCount() {
			return mFullImageList.size();
		}

		public Object getItem(int position) {
			return mFullImageList.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		// one row of up to four images per item
		public View getView(int position, View convertView, ViewGroup parent) {

			final ImageSearchResultWrapper imageSearchResultWrapper = mFullImageList.get(position);

			LinearLayout imageRow = (LinearLayout) convertView;
			if (imageRow == null) { // not recycled, inflate a new row
				LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				imageRow = (LinearLayout) FontUtil.inflate(inflater, R.layout.image_row, parent, false);
			}

			setupImageFromWrapper(imageRow, imageSearchResultWrapper.one, R.id.imageOne);
			setupImageFromWrapper(imageRow, imageSearchResultWrapper.two, R.id.imageTwo);
			setupImageFromWrapper(imageRow, imageSearchResultWrapper.three, R.id.imageThree);
			setupImageFromWrapper(imageRow, imageSearchResultWrapper.four, R.id.imageFour);

			return imageRow;
		}

		/**
		 * Recycled rows can still carry an old image and click listener, so an empty slot is
		 * hidden with GONE and its listener removed.
		 */
		private void setupImageFromWrapper(View imageRow, final ImageSearchResult image, int resourceId) {
			SquareImageView squareImageView = (SquareImageView) imageRow.findViewById(resourceId);
			if (image != null) {
				squareImageView.setVisibility(View.VISIBLE);
				squareImageView.setImageUrl(image.thumbnailUrl, RennoraApplication.getImageLoader());
				squareImageView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Log.d("Timing", System.currentTimeMillis() + ": Image Selected");
						// Returns the result's url, not the thumbnail, with the query that found
						// it; RESULT_OK followed by finish delivers both to the caller.
						Intent intent = new Intent();
						intent.putExtra("url", image.url);
						intent.putExtra("searchText", mLastSearchText);
						setResult(Activity.RESULT_OK, intent);
						finish();
						overridePendingTransition(R.anim.no_op, R.anim.slide_down_out);

					}
				});
			}
			else {
				squareImageView.setVisibility(View.GONE);
				squareImageView.setOnClickListener(null);
			}
		}

	}

	/**
	 * Wraps an ImageAdapter built from the first page and fetches later pages when the list
	 * reaches its end, showing a spinning throbber row meanwhile.
	 */
	class ImageEndlessAdapter extends EndlessAdapter {
		private RotateAnimation rotate = null;
		private View pendingView = null;
		private boolean mHasMoreImages = true;
		private final String mCurrentText;

		ImageEndlessAdapter(ArrayList<ImageSearchResult> images, String currentText) {
			super(new ImageAdapter(createWrapperFromResultArray(images)));
			mCurrentText = currentText;
			// One full turn about the view's centre every 600 ms, repeated without end.
			rotate = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			rotate.setDuration(600);
			rotate.setRepeatMode(RotateAnimation.RESTART);
			rotate.setRepeatCount(RotateAnimation.INFINITE);
		}

		@Override
		protected View getPendingView(ViewGroup parent) {
			// The row's text is hidden, and pendingView ends up pointing at the throbber, which
			// startProgressAnimation spins.
			View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.row, null);

			pendingView = row.findViewById(android.R.id.text1);
			pendingView.setVisibility(View.GONE);

			pendingView = row.findViewById(R.id.throbber);
			pendingView.setVisibility(View.VISIBLE);
			startProgressAnimation();

			return (row);
		}

		@Override
		protected boolean cacheInBackground() {

			// has to run synchronous - cacheInBackground always runs on bg thread!!
			// A failed search never calls onSuccess, so it ends the paging.
			mHasMoreImages = false;
			// The next offset is rows times 4 plus 1: after one 32-result page, 8 rows give a
			// start of 33.
			searchForText(mCurrentText, mFullImageList.size() * NUM_ROWS + 1, false, new OnImageSearchSuccess() {

				@Override
				public void onSuccess(ArrayList<ImageSearchResult> results) {
					mPendingImages = createWrapperFromResultArray(results);
					// A page shorter than 32 is the last one.
					mHasMoreImages = (results.size() >= 32);

				}
			});

			// Returns whatever onSuccess has set by the time searchForText returns; false stops
			// further paging.
			return mHasMoreImages;
		}

		@Override
		protected void appendCachedData() {
			// Pending rows are null after a failed search; resetting afterwards keeps the same
			// page from being appended twice.
			if (mPendingImages != null) {
				mFullImageList.addAll(mPendingImages);
			}
			mPendingImages = null;
		}

		void startProgressAnimation() {
			if (pendingView != null) {
				pendingView.startAnimation(rotate);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		try {
			// Loads and initialises the AsyncTask class on this thread; if the class is missing,
			// the exception is only printed.
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		// Starts an analytics session for this activity.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Tags crash reports with this activity's name while it is in the foreground.
		Crashlytics.setString("ACTIVITY", "ImageSearchActivity");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Uses the same slide-down exit as when an image is chosen.
		overridePendingTransition(R.anim.no_op, R.anim.slide_down_out);
	}
}

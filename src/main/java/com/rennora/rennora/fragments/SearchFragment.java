/*
 * Runs a search screen in which each change to the search box text starts a SearchCommand, and its
 * results fill a ListView through SearchAdapter. The people and stories tabs narrow the object
 * types sent with the request. Typeahead mode asks for 7 results and adds a "see more" footer when
 * the response is full; tapping the footer switches to name search. Name search asks for a full
 * page, and when it gets one, wraps the adapter in an EndlessRealTimeSearchAdapter that loads
 * further pages on a background thread. mText, mSearchMode and mSearchResults are shared by these
 * callbacks and saved in the instance state, so the list and scroll position return after
 * recreation. A ViewFlipper moves between its first child and the results child, and back press
 * returns to the first.
 */
package com.rennora.rennora.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.android.volley.toolbox.NetworkImageView;
import com.commonsware.cwac.endless.EndlessAdapter;
import com.crashlytics.android.Crashlytics;
import com.rennora.rennora.InterestsActivity;
import com.rennora.rennora.PhotoStreamActivity;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.RennoraBaseActivity;
import com.rennora.rennora.R;
import com.rennora.rennora.TopUsersActivity;
import com.rennora.rennora.commands.GetInterestsCommand;
import com.rennora.rennora.commands.SearchCommand;
import com.rennora.rennora.commands.SearchResult;
import com.rennora.rennora.events.GoToSingleFlyerEvent;
import com.rennora.rennora.events.ViewProfileEvent;
import com.rennora.rennora.model.ActionBarMode;
import com.rennora.rennora.model.DynamicAdapter;
import com.rennora.rennora.model.Interest;
import com.rennora.rennora.model.ScrollPosition;
import com.rennora.rennora.model.SearchObject;
import com.rennora.rennora.model.SearchType;
import com.rennora.rennora.utils.BusProvider;
import com.rennora.rennora.utils.FontUtil;
import com.rennora.rennora.utils.ImageUtil;
import com.rennora.rennora.utils.UIUtils;
import com.rennora.rennora.views.MiniFlyerView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class SearchFragment extends BaseFragment {

    private static final String TAG = "SearchFragment";
    /**
     * Page size for name-search requests and the divisor that turns the list size into the next
     * page index; typeahead requests use a fixed 7 instead.
     */
    private static final int PAGE_SIZE = 14;

    /**
     * Last list handed to an adapter, saved and restored across recreation so results can be
     * redrawn without a new request; in endless mode it is the same list as mSearchObjects, so
     * appended pages are saved too.
     */
    private ArrayList<SearchObject> mSearchResults;

    private SearchMode mSearchMode = SearchMode.TypeAheadSearch;
    /**
     * Current query; performSearch reads it and each result callback compares its own query
     * against it to drop stale responses.
     */
    private String mText;
    private SearchFilter mCurrentSearchFilter = SearchFilter.none;

    /**
     * Backing list of the endless adapter, cleared and refilled when a new full first page arrives
     * and then grown by appendCachedData.
     */
    private ArrayList<SearchObject> mSearchObjects = new ArrayList<SearchObject>();
    private ListView mListView;
    /**
     * Page fetched on the background thread, held until appendCachedData adds it on the UI thread.
     */
    private List<SearchObject> mPendingSearchObjects;

    /**
     * Fair semaphore with a single permit that makes cacheInBackground wait until the search
     * callback has run; the callback hands the permit back.
     */
    private volatile Semaphore  blockingSemaphore = new Semaphore(1, true);
    /**
     * Footer currently attached to the list, kept so it can be removed before a new adapter is set
     * and is never added twice.
     */
    private View mMoreResultsFooter;


    public static SearchFragment newInstance() {
        Bundle args = new Bundle();
        SearchFragment fragment = new SearchFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public SearchFragment() {
    }

    /**
     * Captured when a result row is tapped and reapplied when the list is rebuilt from saved
     * results.
     */
    private ScrollPosition mScrollPosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only on recreation; on first creation the field defaults stand.
        if (savedInstanceState != null) {
            mScrollPosition = savedInstanceState.getParcelable("scrollPosition");
            mSearchMode = (SearchMode) savedInstanceState.getSerializable("searchMode");
            mText = savedInstanceState.getString("searchText");
            mSearchResults = savedInstanceState.getParcelableArrayList("searchResults");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("scrollPosition", mScrollPosition);
        outState.putSerializable("searchMode", mSearchMode);
        outState.putString("searchText", mText);
        outState.putParcelableArrayList("searchResults", mSearchResults);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return FontUtil.inflate(inflater, R.layout.search_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Crashlytics.setString("FRAGMENT", "SearchFragment");
        // Each setup calls getView(), which is available here because onCreateView has already
        // returned the layout.
        setupSearchBox();
        setupTabs();
        setupExploreButtons();
    }

    private void setupSearchBox() {
        final EditText searchBox = (EditText) getView().findViewById(R.id.search_suggest_edit);
        // Any editor action, including the keyboard's search key, only hides the keyboard, because
        // searching already runs on every text change; returning true consumes the action.
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                UIUtils.hideKeyboard(getActivity());
                return true;
            }
        });
        searchBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showSearchResultsInFlipper();
                }
            }
        });
        searchBox.setHint("Search Rennora");
        // The restored text is set before the TextWatcher is attached further down, so it starts
        // no new request, and the saved results are shown instead.
        if (mText != null) {
            searchBox.setText(mText);
            mListView = (ListView) getView().findViewById(R.id.search_suggest_list);
            if (mListView != null) {
                // Posting defers the adapter and scroll restore to a later turn of the UI thread,
                // after this setup has finished.
                mListView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Falls back to an empty list when no results were saved.
                        setupAdapterFromData(mSearchResults != null ? mSearchResults : new ArrayList<SearchObject>(), mListView);
                        restoreScrollPosition(mListView, mScrollPosition);
                    }
                });
            }
        }
        searchBox.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            // Every edit resets to typeahead mode and fires a new request; responses for older
            // text are dropped in performSearch.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Editable text = searchBox.getText();
                mSearchMode = SearchMode.TypeAheadSearch;
                mText = text.toString();
                performSearch();
            }
            public void afterTextChanged(Editable s) {
                if (getView() != null) {
                    Button clearButton = (Button) getView().findViewById(R.id.search_clear);
                    // The clear button is visible only while the box holds text.
                    if (s.length() > 0) {
                        clearButton.setVisibility(View.VISIBLE);
                    } else {
                        clearButton.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
        Button clearButton = (Button) getView().findViewById(R.id.search_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the box goes through the TextWatcher, which clears the list through
                // performSearch.
                searchBox.setText("");
                mSearchMode = SearchMode.TypeAheadSearch;
            }
        });
        // When text was restored, the results child is shown straight away.
        if (!TextUtils.isEmpty(searchBox.getText())) {
            showSearchResultsInFlipper();
        }
    }

    protected void showSearchResultsInFlipper() {
        ViewFlipper viewFlipper = (ViewFlipper) getView().findViewById(R.id.search_view_flipper);
        // Advances only from the first child, so repeated focus gains never cycle past the
        // results.
        if (viewFlipper.getDisplayedChild() == 0) {
            viewFlipper.showNext();
        }
    }

    private void setupTabs() {
        TextView peopleTab = (TextView) getView().findViewById(R.id.search_filter_people);
        TextView storiesTab = (TextView) getView().findViewById(R.id.search_filter_stories);
        peopleTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tab changes the object types sent, and the search reruns with the current
                // text and mode.
                mCurrentSearchFilter = SearchFilter.people;
                setTabSelected(true);
                performSearch();
            }
        });
        storiesTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCurrentSearchFilter = SearchFilter.stories;
                setTabSelected(false);
                performSearch();
            }
        });
    }

    /**
     * Exactly one tab is selected after any call: true selects people and deselects stories, false
     * does the reverse.
     */
    private void setTabSelected(boolean people) {
        TextView peopleTab = (TextView) getView().findViewById(R.id.search_filter_people);
        TextView storiesTab = (TextView) getView().findViewById(R.id.search_filter_stories);
        TextView selectedTab;
        TextView unselectedTab;
        if (people) {
            selectedTab = peopleTab;
            unselectedTab = storiesTab;
        }
        else {
            selectedTab = storiesTab;
            unselectedTab = peopleTab;
        }
        selectedTab.setSelected(true);
        unselectedTab.setSelected(false);
    }

    private void setupExploreButtons() {
        View exploreButton = getView().findViewById(R.id.search_explore);
        exploreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RennoraBaseActivity)getActivity()).showProgress();
                new GetInterestsCommand() {
                    @Override
                    public void onSuccess(final ArrayList<Interest> interests) {
                        FragmentActivity activity = SearchFragment.this.getActivity();
                        // The activity may be gone or finishing when the callback runs; in that
                        // case nothing is opened.
                        if (activity != null && !activity.isFinishing()) {
                            ((RennoraBaseActivity) activity).hideProgress();
                            Intent openInterests = new Intent(activity, InterestsActivity.class);
                            openInterests.putParcelableArrayListExtra("interests", interests);
                            openInterests.putExtra("mode", "explore");
                            // Opens interests in explore mode without requiring a minimum number
                            // of picks.
                            openInterests.putExtra("requireMinimumInterestsCount", false);
                            startActivity(openInterests);
                            activity.overridePendingTransition(R.anim.slide_up_in, R.anim.no_op);
                        }
                    }

                    @Override
                    public void onFailure(Throwable e, String errorMessage) {
                        FragmentActivity activity = SearchFragment.this.getActivity();
                        // On failure the progress indicator is hidden and a toast is shown,
                        // provided an activity is still attached.
                        if(activity != null){
                            ((RennoraBaseActivity)activity).hideProgress();
                            Toast.makeText(activity, "Unable to load, please try again", Toast.LENGTH_SHORT).show();
                        }
                    }
                }.execute();
            }
        });
        View topPagesButton = getView().findViewById(R.id.search_top_users);
        topPagesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), TopUsersActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_up_in, R.anim.no_op);
            }
        });
        View photoStreamButton = getView().findViewById(R.id.search_photo_stream);
        photoStreamButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PhotoStreamActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_up_in, R.anim.no_op);
            }
        });
    }

    private void performSearch() {
        // Null or empty text clears the list with an empty adapter instead of sending a request.
        if (TextUtils.isEmpty(mText)) {
            ListView listView = (ListView) getView().findViewById(R.id.search_suggest_list);
            setupAdapterFromData(new ArrayList<SearchObject>(), listView);
        } else {
            boolean isTypeahead = mSearchMode == SearchMode.TypeAheadSearch;
            // Typeahead asks for 7 results and name search for a full page of 14, both starting at
            // page 0.
            int maxResults = isTypeahead ? 7 : PAGE_SIZE;
            Log.d(TAG, "Starting search: " + mText);
            // This request's own copy of the query, compared with mText when the response arrives.
            final String searchText = mText;
            new SearchCommand(mText, getObjectTypes(), maxResults, 0, isTypeahead) {
                @Override
                public void onSuccess(final SearchResult searchResult) {
                    Log.d(TAG, "Search success: " + mText);
                    final View view = getView();
                    if (view != null) {
                        final ListView listView = (ListView) view.findViewById(R.id.search_suggest_list);
                        if (listView != null) {
                            // The adapter swap is posted so it runs on the UI thread.
                            listView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Drops a response whose query no longer matches the box, e.g.
                                    // results for "ca" that arrive after the user has typed "cat".
                                    if (searchText.equals(mText)) {
                                        setupAdapterFromData(searchResult.getResults(), listView);
                                    }
                                }
                            });
                        }
                    }
                }

                @Override
                public void onFailure() {
                    // Failures are only logged, and the list keeps what it showed before.
                    Log.d(TAG, "Search failure");
                }
            }.execute();
        }
    }

    private void setupAdapterFromData(ArrayList<SearchObject> data, ListView listView) {
        boolean typeAhead = mSearchMode == SearchMode.TypeAheadSearch;
        BaseAdapter adapter;

        // only add footer once, clear it if already added
        if(mMoreResultsFooter != null){
            listView.removeFooterView(mMoreResultsFooter);
            mMoreResultsFooter = null;
        }

        // Endless paging is used only in name search and only when the first page came back full;
        // for example, 14 name results get the endless adapter and 13 get a plain one, matching
        // the rule that a short page ends paging.
        if (data.size() >= PAGE_SIZE && !typeAhead) {
            // Copied into the shared list, so the pages the endless adapter appends land in the
            // same list that mSearchResults refers to.
            mSearchObjects.clear();
            mSearchObjects.addAll(data);
            adapter = new EndlessRealTimeSearchAdapter(new SearchAdapter(mSearchObjects));
            mSearchResults = mSearchObjects;
        }
        else {
            adapter = new SearchAdapter(data);
            mSearchResults = data;        }

        // If there are a lot of results, show a footer
        if (data.size() >= 7 && typeAhead) {
            // The threshold equals the typeahead request size, so the footer appears only when the
            // typeahead response came back full.
            mMoreResultsFooter = LayoutInflater.from(listView.getContext())
                    .inflate(R.layout.search_footer, listView, false);
            TextView seeMoreTextView = (TextView) mMoreResultsFooter.findViewById(R.id.searchSeeMore);
            seeMoreTextView.setText("See more results for " + mText);
            mMoreResultsFooter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Name search requests a full page and never gets this footer, because the
                    // footer is added only in typeahead mode.
                    mSearchMode = SearchMode.NameSearch;
                    performSearch();
                }
            });
            listView.addFooterView(mMoreResultsFooter);
        }

        // The footer is added before setAdapter, which is the order older ListView versions
        // require.
        listView.setAdapter(adapter);
    }

    /**
     * Comma-separated object types for the active tab; with no tab chosen, null is passed to
     * SearchCommand.
     */
    private String getObjectTypes() {
        String result;
        switch (mCurrentSearchFilter) {
            case people:
                result = "usersBuddies,buddiesBuddies,allUsers";
                break;
            case stories:
                result = "pastFlyers,activeFlyers";
                break;
            default:
                result = null;
        }
        return result;
    }

    private enum SearchFilter {
        people,
        stories,
        none
    }

    /**
     * Adapter over a list of SearchObject that picks a person or flyer row per item, highlights
     * the query inside the name, and posts a bus event when a row is tapped.
     */
    class SearchAdapter extends BaseAdapter {

        private List<SearchObject> mAllObjects;

        public SearchAdapter(List<SearchObject> allObjects) {
            mAllObjects = allObjects;
        }

        @Override
        public int getCount() {
            return mAllObjects.size();
        }

        @Override
        public Object getItem(int i) {
            return mAllObjects.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public int getViewTypeCount() {
            // getItemViewType returns getItemTypeId().toId(), which must fall within 0 to 2 for
            // ListView view recycling to work.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            SearchObject searchObject = mAllObjects.get(position);
            return searchObject.getItemTypeId().toId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final SearchObject searchObject = mAllObjects.get(position);
            final SearchType itemTypeId = searchObject.getItemTypeId();
            // The flyer layout is the default; users and orgs get the person row.
            int layoutId = R.layout.buddy_search_list_item_flyer;
            if (itemTypeId == SearchType.User || itemTypeId == SearchType.Org) {
                layoutId = R.layout.buddy_search_list_item;
            }
            View view;
            // ListView passes back a recycled view only of the same view type, so a reused
            // convertView already has the layout for this row's type.
            if (convertView == null) {
                LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
                view = FontUtil.inflate(layoutInflater, layoutId, parent, false);
            }
            else {
                view = convertView;
            }

            if (itemTypeId == SearchType.User || itemTypeId == SearchType.Org) {
                NetworkImageView networkImageView = (NetworkImageView) view.findViewById(R.id.thumbnail);
                if (networkImageView != null) {
                    networkImageView.setImageUrl(ImageUtil.smallThumbnail(searchObject.getImageBase(),
                            searchObject.getImageUpdatedAt()), RennoraApplication.getImageLoader());
                } else  {
                    networkImageView.setDefaultImageResId(R.drawable.profilephotodefault);
                }
            }
            else if (itemTypeId == SearchType.Flyer) {
                // Flyer rows show a mini flyer with the large thumbnail and the name.
                MiniFlyerView mini = (MiniFlyerView) view.findViewById(R.id.searchMiniFlyer);
                mini.setImageUrl(ImageUtil.largeThumbnail(searchObject.getImageBase(), searchObject.getImageUpdatedAt()), false);
                mini.setText(searchObject.getName());
            }
            TextView textView = (TextView) view.findViewById(R.id.text);
            String fullText = searchObject.getName();
            // A null name is shown as empty text.
            if (fullText == null) {
                fullText = "";
            }

            String text = mText;
            if (text == null) {
                text = "";
            }
            else {
                text = text.toLowerCase();
            }

            String lowerFullText = fullText.toLowerCase();
            // Case-insensitive match: for example, the query "Ann" in the name "Joanna" becomes
            // "ann", found at index 2, so characters 2 to 5 are highlighted.
            int textPosition = lowerFullText.indexOf(text);
            if (textPosition != -1 && !TextUtils.isEmpty(text)) {
                // Highlight the part that matches the search
                SpannableStringBuilder matchedStart = new SpannableStringBuilder(fullText);
                BackgroundColorSpan colorSpan = new BackgroundColorSpan(getResources().getColor(R.color.search_result_highlight));
                matchedStart.setSpan(colorSpan, textPosition, textPosition + mText.length(), 0);
                textView.setText(matchedStart);
            }
            else {
                textView.setText(fullText);
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The scroll position is saved before leaving, so it can be restored when the
                    // list is rebuilt.
                    ListView listView = (ListView) SearchFragment.this.getView().findViewById(R.id.search_suggest_list);
                    mScrollPosition = getScrollPosition(listView);

                    // Users and orgs open a profile; other types open a flyer, but only when they
                    // carry an id.
                    if (itemTypeId == SearchType.User || itemTypeId == SearchType.Org) {
                        UIUtils.hideKeyboard(getActivity());
                        BusProvider.post(new ViewProfileEvent(searchObject.getProfile(), null));
                    }
                    else {
                        String flyerId = searchObject.getId();
                        if (flyerId != null) {
                            UIUtils.hideKeyboard(getActivity());
                            BusProvider.post(new GoToSingleFlyerEvent(flyerId, ActionBarMode.FlyerBack, null, null));
                        }
                    }
                }
            });
            return view;
        }
    }

    @Override
    public boolean handleBackPress() {
        ViewFlipper viewFlipper = (ViewFlipper) getView().findViewById(R.id.search_view_flipper);
        boolean handled;
        // On the results child, back press clears the text (which also empties the list), moves
        // focus off the box and returns to the first child; otherwise the base class handles it.
        if (viewFlipper.getDisplayedChild() == 1) {
            EditText editText = (EditText) getView().findViewById(R.id.search_suggest_edit);
            editText.setText("");
            getView().requestFocus();
            viewFlipper.showPrevious();
            handled = true;
        } else {
            handled = super.handleBackPress();
        }
        return handled;
    }

    public enum SearchMode {
        TypeAheadSearch,
        NameSearch
    };

    // Own endless adapter using SearchCommand
    class EndlessRealTimeSearchAdapter extends EndlessAdapter implements DynamicAdapter {

        /**
         * Throbber spin: one full turn around the view's centre every 600 ms, repeating forever.
         */
        private RotateAnimation rotate = null;

        private View pendingView = null;
        private Dialog dialog;
        /**
         * Updated by each page fetch; it stays true until a page comes back short or fails.
         */
        private boolean mHasMoreSearchResults = true;

        EndlessRealTimeSearchAdapter(BaseAdapter wrapped) {
            super(wrapped);
            rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(600);
            rotate.setRepeatMode(Animation.RESTART);
            rotate.setRepeatCount(Animation.INFINITE);
        }

        @Override
        protected View getPendingView(ViewGroup parent) {
            // Only one non-cancelable loading dialog is shown per pending load, and
            // appendCachedData dismisses it.
            if(this.dialog == null) {
                this.dialog = new Dialog(parent.getContext());
                this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                this.dialog.setContentView(R.layout.loading);
                this.dialog.setCancelable(false);
                this.dialog.show();
            }
            // In the pending row, the text is hidden and the throbber is shown spinning.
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
            // This acquire takes the only permit, and the search callback hands it back; the
            // acquire after the request starts waits for that release. The next page index is the
            // list size divided by PAGE_SIZE, e.g. 28 loaded objects request page 2.
            blockingSemaphore.acquireUninterruptibly();
            final SearchCommand searchCommand = new SearchCommand(mText, getObjectTypes(), PAGE_SIZE, mSearchObjects.size() / PAGE_SIZE, false) {
                @Override
                public void onSuccess(SearchResult searchResult) {
                    final Activity activity = SearchFragment.this.getActivity();
                    if (activity != null) {
                        // pending search objects will be appended to the array when the downloaded list is appended
                        // into the list view
                        mPendingSearchObjects = searchResult.getResults();
                        // A full page means there may be more to load: 14 results keep paging,
                        // while 9 stop it.
                        mHasMoreSearchResults = searchResult.getResults().size() == PAGE_SIZE;
                    }
                    // Releasing the permit unblocks the background thread waiting below.
                    blockingSemaphore.release();
                }

                @Override
                public void onFailure() {
                    super.onFailure();
                    final Activity activity = SearchFragment.this.getActivity();
                    if(activity != null) {
                        Toast.makeText(activity, "Failed to load search results", Toast.LENGTH_SHORT).show();
                    }
                    mHasMoreSearchResults = false;
                    // A failure ends paging and still releases the permit, so the background
                    // thread does not stay blocked.
                    blockingSemaphore.release();
                }
            };
            // Started from the main thread: the JSON response handler posts its result through
            // the looper of the thread that makes it, and this background thread has none.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    searchCommand.execute();
                }
            });

            // wait for the current download command to finish downloading the current page
            blockingSemaphore.acquireUninterruptibly();
            // Handing the permit straight back leaves the semaphore with one permit for the next
            // load.
            blockingSemaphore.release();

            // Tells EndlessAdapter whether to keep showing a pending row and loading further
            // pages.
            return mHasMoreSearchResults;
        }

        @Override
        protected void appendCachedData() {
            // Runs on the UI thread after cacheInBackground returns and adds the fetched page to
            // the list that the wrapped SearchAdapter reads.
            if (mPendingSearchObjects != null) {
                mSearchObjects.addAll(mPendingSearchObjects);
                // Once the list grows beyond the first page, any leftover footer is taken off the
                // list.
                if (mSearchObjects.size() > PAGE_SIZE) {
                    // remove the footer
                    if (mMoreResultsFooter != null) {
                        mListView.removeFooterView(mMoreResultsFooter);
                    }
                }
            }
            // Cleared so that each fetched page is added only once.
            mPendingSearchObjects = null;
            // Closes the loading dialog opened by getPendingView, so the next pending load opens a
            // new one.
            if(this.dialog != null){
                this.dialog.cancel();
                this.dialog = null;
            }
        }

        void startProgressAnimation() {
            if (pendingView != null) {
                pendingView.startAnimation(rotate);
            }
        }
    }
}

/*
 * Carries the state of a search screen: the last query, its results, a saved scroll position and
 * the search mode.
 */
package com.rennora.rennora.events;

import com.rennora.rennora.fragments.SearchFragment;
import com.rennora.rennora.model.ScrollPosition;
import com.rennora.rennora.model.SearchObject;

import java.util.List;

public class ViewSearchEvent extends BaseEvent {
	private CharSequence mPreviousSearchString;
	/**
	 * Null until setData is called.
	 */
	private List<SearchObject> mData;
	private ScrollPosition mScrollPosition;
	/**
	 * Type-ahead search unless setSearchMode changes it.
	 */
	private SearchFragment.SearchMode mSearchMode = SearchFragment.SearchMode.TypeAheadSearch;
	
	public CharSequence getPreviousSearchString() {
		return mPreviousSearchString;
	}
	public void setPreviousSearchString(CharSequence query) {
		mPreviousSearchString = query;
	}
	public void setData(List<SearchObject> data) {
		mData = data;
	}
	public List<SearchObject> getData() {
		return mData;
	}
	
	public void saveScrollPosition(ScrollPosition position) {
		mScrollPosition = position;
	}
	
	/**
	 * Unlike the single-flyer and calendar events, reads are not gated here, so the same position
	 * comes back on every call until saveScrollPosition replaces it.
	 */
	public ScrollPosition getScrollPosition() {
		return mScrollPosition;
	}

	public SearchFragment.SearchMode getSearchMode() {
		return mSearchMode;
	}
	public void setSearchMode(SearchFragment.SearchMode mSearchMode) {
		this.mSearchMode = mSearchMode;
	}

}

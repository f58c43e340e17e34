/*
 * Flattens new events and then old events into one list of row items, each tagged with a header
 * id, and serves that list to a sticky-header list. The list is built once in the constructor, so
 * later changes to the passed event lists are not shown. Row and header views come from each row
 * item's own inflate methods.
 */
package com.rennora.rennora.adapters;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import com.rennora.rennora.model.Event;
import com.rennora.rennora.model.NotificationListRowItem;
import com.rennora.rennora.views.sticklistview.StickyListHeadersAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class NotificationAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer {

	private WeakReference<FragmentActivity> mActivity = new WeakReference<FragmentActivity>(null);
	/**
	 * Header id for the next batch; each add method raises it by one even when its list is null,
	 * so old events get id 1 either way.
	 */
	private int mCurrentHeaderPosition = 0;
	private List<NotificationListRowItem> mBackingList = new ArrayList<NotificationListRowItem>();
	private final List<Event> mOldEvents, mNewEvents;

	public NotificationAdapter(FragmentActivity activity, List<Event> oldEvents, List<Event> newEvents) {

		mActivity = new WeakReference<FragmentActivity>(activity);
		mOldEvents = oldEvents;
		mNewEvents = newEvents;

		// Order matters: new events fill the top rows and take header id 0, then old events follow
		// with 1.
		addNewEventsToList();
		addOldEventsToList();
	}

	/**
	 * No sections are provided, and every section lookup maps to 0.
	 */
	@Override
	public Object[] getSections() {
		return new Object[0];
	}

	@Override
	public int getPositionForSection(int i) {
		return 0;
	}

	@Override
	public int getSectionForPosition(int i) {
		return 0;
	}

	private void addOldEventsToList() {
		if (mOldEvents == null) {
			mCurrentHeaderPosition++;
			return;
		}

		for (Event event : mOldEvents) {
			addItemToList(new NotificationListRowItem(event, mCurrentHeaderPosition));
		}

		mCurrentHeaderPosition++;
	}

	private void addNewEventsToList() {
		if (mNewEvents == null) {
			mCurrentHeaderPosition++;
			return;
		}

		for (Event event : mNewEvents) {
			addItemToList(new NotificationListRowItem(event, mCurrentHeaderPosition));
		}

		mCurrentHeaderPosition++;
	}

	private void addItemToList(NotificationListRowItem notificationListRowItem) {
		mBackingList.add(notificationListRowItem);
	}

	@Override
	public boolean skipStickyHeaders() {
		return false;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		// Headers appear only when both old and new events exist; with a single group, no header
		// is drawn.
		if (mOldEvents.size() > 0 && mNewEvents.size() > 0) {
			return mBackingList.get(position).inflateHeader(mActivity.get().getLayoutInflater(), parent);
		}
		else {
			return null;
		}
	}

	@Override
	public long getHeaderId(int position) {
		return mBackingList.get(position).getHeaderId();
	}

	@Override
	public int getCount() {
		return mBackingList.size();
	}

	@Override
	public Object getItem(int position) {
		return mBackingList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Each call inflates a new view through the row item, and convertView is not reused.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return mBackingList.get(position).inflateView(mActivity.get().getLayoutInflater(), parent);
	}
}

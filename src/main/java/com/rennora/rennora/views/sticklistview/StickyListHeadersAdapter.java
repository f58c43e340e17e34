package com.rennora.rennora.views.sticklistview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * Extends ListAdapter so one adapter supplies item views and, per item position, a header view and
 * header ID.
 */
public interface StickyListHeadersAdapter extends ListAdapter {

    public boolean skipStickyHeaders();

	/**
	 * @param position
	 *            the position of the item within the adapter's data set whose
	 *            header view we want.
	 * @return a view that can be used as the header for the item.
	 */
	View getHeaderView(int position, View convertView, ViewGroup parent);

	/**
	 * @param position
	 *            the position of the item within the adapter's data set whose
	 *            header ID we want.
	 * @return the header ID.
	 */
	long getHeaderId(int position);
}

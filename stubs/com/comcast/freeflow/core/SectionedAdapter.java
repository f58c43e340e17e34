/*
 * Small working replacement for FreeFlow's SectionedAdapter: the data and views a FreeFlowContainer
 * shows.
 */
package com.comcast.freeflow.core;

import android.view.View;
import android.view.ViewGroup;

public interface SectionedAdapter {
    long getItemId(int section, int position);

    View getItemView(int section, int position, View convertView, ViewGroup parent);

    View getHeaderViewForSection(int section, View convertView, ViewGroup parent);

    int getNumberOfSections();

    Section getSection(int index);

    /**
     * Every class that getViewType can return.
     */
    Class[] getViewTypes();

    boolean shouldDisplaySectionHeaders();

    /**
     * Views are recycled only between items of the same view type.
     */
    Class getViewType(FreeFlowItem proxy);
}

/*
 * Small working replacement for FreeFlow's Section: a titled list of data items.
 */
package com.comcast.freeflow.core;

import java.util.ArrayList;
import java.util.List;

public class Section {
    private final ArrayList<Object> mData = new ArrayList<Object>();
    private String mSectionTitle;

    public void setSectionTitle(String sectionTitle) {
        mSectionTitle = sectionTitle;
    }

    public String getSectionTitle() {
        return mSectionTitle;
    }

    /**
     * The live list: changes to it change the section.
     */
    public List<Object> getData() {
        return mData;
    }

    public int getDataCount() {
        return mData.size();
    }

    public Object getDataAtIndex(int index) {
        return mData.get(index);
    }

    public void addItem(Object item) {
        mData.add(item);
    }
}

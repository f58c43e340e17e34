/*
 * A closing row for a section: it inflates a fixed footer layout and has no profile. It hands
 * header creation to the row it belongs to, so its header is built the same way as that row's
 * header. getParentRow exposes that row to callers.
 */
package com.rennora.rennora.model;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rennora.rennora.R;
import com.rennora.rennora.utils.FontUtil;

public class BuddyListSectionFooter extends BuddyListRowItem {

    private final BuddyListRowItem mParentRow;

    public BuddyListSectionFooter(long headerId, BuddyListRowItem parentRow) {
        super(headerId, null, false);
        mParentRow = parentRow;
    }

    @Override
    public View inflateView(LayoutInflater inflater, View convertView, ViewGroup parent) {
        return FontUtil.inflate(inflater, R.layout.buddy_section_footer, parent, false);
    }

    @Override
    public View inflateHeader(LayoutInflater layoutInflater, ViewGroup parent) {
        return mParentRow.inflateHeader(layoutInflater, parent);
    }

    public BuddyListRowItem getParentRow() {
        return mParentRow;
    }
}

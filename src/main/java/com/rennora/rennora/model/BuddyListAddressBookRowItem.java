/*
 * A buddy-list row that shows one line of styled text with an icon on the left and a gray chevron
 * on the right, and runs the given click listener when the text is tapped.
 */
package com.rennora.rennora.model;

import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rennora.rennora.R;
import com.rennora.rennora.utils.FontUtil;

public class BuddyListAddressBookRowItem extends BuddyListRowItem {

    private final Spanned mText;
    private final int mImageId;
    private final View.OnClickListener mOnClickListener;
    private TextView mTextView;

    public BuddyListAddressBookRowItem(final Spanned text, final int imageId, int headerId, View.OnClickListener onClickListener) {
        super(headerId, null, false);
        mText = text;
        mImageId = imageId;
        mOnClickListener = onClickListener;
    }

    public int getImageId() {
        return mImageId;
    }

    public void updateText(final Spanned spanned) {

    }

    @Override
    public View inflateView(final LayoutInflater inflater, final View convertView,
                            final ViewGroup parent) {
        // A new view is inflated on every call and convertView is not used; mTextView keeps only
        // the latest one.
        View inflatedView = FontUtil.inflate(inflater, R.layout.buddy_row_address_book, parent, false);
        mTextView = (TextView)inflatedView.findViewById(R.id.address_text);
        mTextView.setText(mText);
        // Drawable ids are given in the order left, top, right, bottom, with 0 meaning none.
        mTextView.setCompoundDrawablesWithIntrinsicBounds(mImageId, 0, R.drawable.menu_chevron_gray, 0);
        mTextView.setOnClickListener(mOnClickListener);
        return inflatedView;
    }

    @Override
    public View inflateHeader(LayoutInflater layoutInflater, ViewGroup parent) {
        // This row supplies no header view.
        return null;
    }

}
